/*
 * Shows the user's devices and groups from the local newdevstats table as a list, with group
 * navigation, search, sorting and a long-press menu for editing, delegating and deleting. On a
 * tablet it also shows a Yandex or osmdroid map of the current group. DataUpdater returns results
 * through dataUpdaterResult, which requeries the list and, on tablets, refreshes Mcursor and sends
 * a message to yaRedoHandler or osmRedoHandler. Those handlers start a YaRedoTask or OsmRedoTask,
 * which groups cursor rows into grid sectors in the background and then draws markers or clusters
 * on the UI thread. Group state (struct_level, cur_parent_id, cur_group_name, struct_where) is
 * static and is also kept in shared preferences. Mcursor is shared between the UI thread and the
 * redraw tasks under cursorLock, and mapCreate must run before any redraw message because it
 * creates both handlers.
 */
package ru.soltetix;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.DirectionChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaLayer;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;
import com.yandex.mapkit.places.PlacesFactory;
import com.yandex.mapkit.places.panorama.Player;
import com.yandex.runtime.image.ImageProvider;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.DeviceForMap;
import ru.soltetix.DB.NewDevice;
import ru.soltetix.DB.NewDeviceType;
import ru.soltetix.osm.AFOsmClusterMarker;
import ru.soltetix.osm.AFOsmMarker;
import ru.soltetix.osm.AFRadiusMarkerClusterer;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.map.CameraUpdateReason;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.widget.ImageView;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObject;
import com.yandex.runtime.ui_view.ViewProvider;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.overlay.MapEventsOverlay;
import ru.soltetix.yakit.YaClusterImageProvider;
import ru.soltetix.yakit.YaMarker;
import ru.soltetix.yakit.YaUserData;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import androidx.appcompat.widget.SearchView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import com.yandex.mapkit.MapKitFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import ru.soltetix.utils.LanguageSelector;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import androidx.appcompat.widget.Toolbar;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.app.Activity;
import android.widget.CheckBox;
import com.google.gson.stream.JsonReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import java.util.HashMap;
import java.util.Iterator;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Implements DataUpdater.DataUpdaterInterface so the shared updater can deliver results to
 * dataUpdaterResult. Implements PanoramaService.SearchListener so findNearest results arrive in
 * onPanoramaSearchResult or onPanoramaSearchError.
 */
@SuppressWarnings("deprecation")
public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener {
    /**
     * Log tag. Most Log calls in this class write the same literal string directly instead of
     * using this constant.
     */
    private static final String TAGd = "devlistact";
    public static boolean getdevfinished = false;
    public static boolean getdevtypefinished = false;
    /**
     * Stays true until the first data result or the first map opening, and is saved as ftload_fl.
	 * Static, so it is shared by every instance and outlives recreation of the activity while the
	 * process lives.
     */
    public static boolean firsttimeload = true;
    /**
     * Title of the group open in the list. It is shown in the toolbar, and gotoAllMap passes it as
     * the name extra when struct_level is above 0.
     */
    public static String cur_group_name = "";
    /**
     * sid of the group whose children the list shows, with 0 meaning the top level. It sets
     * struct_where and is also the first id in every map parent_id filter.
     */
    public static int cur_parent_id = 0;
	/**
	 * This is the depth of group nesting, where 0 is the top level.
     * The navigation state is static and mirrored in the preferences under struct_level,
     * cur_parent_id and cur_group_name. Both copies must be changed together.
	 */
    public static int struct_level = 0;
    /**
     * WHERE clause for the unfiltered list, always parent_id=<cur_parent_id>. It is rebuilt on
     * each level change and reused when the search text is cleared or the sort order changes.
     */
    public static String struct_where = "";
    OutputStreamWriter bw;
    /**
     * Database helper opened in onCreate and closed in onDestroy or gotoAllMap. Its db handle
     * backs the list adapter cursor, Mcursor and most one-row lookups in the menus and listeners.
     */
    SolteTixDB releaseDB;
    SolteTixDB mapreleaseDB;
    /**
     * Updater shared through getsInstance. preparationWork, getDevStats and getDevsTypesTask call
     * onceUpdate and startUpdate, onStart restarts it, and onStop calls stopUpdate unless the
     * activity is leaving for the all-devices map.
     */
    DataUpdater mDataUpdater;
    /**
     * Credentials read from preferences in onCreate and appended to each server URL. user_pwd is
     * URL-encoded as UTF-8 every time, while api_key is appended exactly as stored.
     */
    public String api_key = "";
    public String user_pwd = "";
    /**
     * Id of the last server notification and whether it has already been shown. Both are loaded
     * from preferences in onCreate and overwritten from the update result in dataUpdaterResult.
     */
    public long notificationId;
    public boolean notificationOnce;
    /**
     * Gate for reloadHandler: getDevStats runs only while this is true. onCreate and onResume set
     * it, and onStop, onDestroy and unlogin clear it. Because it is static, every instance shares
     * it.
     */
    public static boolean loadtimer_fl = false;
    /**
     * Thread started in onStart that sends header_clock_handler a message every 15 seconds, so the
     * subtitle clock is redrawn on the UI thread. onStop interrupts it.
     */
    Thread header_clock_task;
    Handler header_clock_handler;

    /**
     * Static reference to the most recently created instance, set first thing in onCreate.
     * Listeners, tasks, dialogs and toasts all use it as their Context.
     */
    public static Context context;

    /**
     * Yandex map view. mapCreate looks it up only when mapsource is yandex, so it stays null on
     * phones and with the osm source.
     */
    MapView mapView;
    /**
     * Root object collection of mapView. It holds the user-location and panorama placemarks
     * directly, plus the two child collections below.
     */
    MapObjectCollection mapObjects;
    /**
     * Child collection for device placemarks, accuracy circles and the clusterized collection.
     * yaClearObjects empties it at the start of every Yandex redraw, so nothing drawn here
     * survives a redraw.
     */
    MapObjectCollection mapMarkers;
    /**
     * Child collection for the info balloon. markerTapListener clears it on every tap, so at most
     * one balloon exists at a time.
     */
    MapObjectCollection mapBalloons;
    /**
     * Created in InitMap. balloonTapListener opens the state screen of the device whose balloon
     * was tapped. markerTapListener, added to every device placemark by YaRedoTask, toggles that
     * balloon.
     */
    private MapObjectTapListener balloonTapListener;
    private MapObjectTapListener markerTapListener;
    /**
     * Created in mapCreate and added to the Yandex map. When a camera move ends it requests a
     * redraw if the view has moved far enough, and it updates the ruler label.
     */
    private CameraListener cameraListener;
    /**
     * Styles each new cluster with a count icon and attaches clusterTapListener. YaRedoTask passes
     * it to addClusterizedPlacemarkCollection on every redraw.
     */
    private ClusterListener clusterListener;
    private ClusterTapListener clusterTapListener;
    /**
     * Whether nearby devices are merged into clusters. It comes from map_cluster_toggle and
     * defaults to on at 50 or more rows. When it is off, both redraw tasks key each device by its
     * own _id, so no clusters form.
     */
    private boolean clustersOn;
    /**
     * Receives the list's touch events so MyGestureListener can treat a fast downward fling as a
     * reload request.
     */
    private GestureDetectorCompat mDetector;
    /**
     * Base server URL from preferences, reread in onResume. serverV13 is the same string with /v1/
     * replaced by /v1.3/.
     */
    public  String server = "";
    public  String serverV13 = "";
    /**
     * Tablet two-pane layout holding the list pane and the map pane. It is only set in the tablet
     * branch of onCreate, so every use is guarded by isTablet.
     */
    NoSlidingPaneLayout slidelay;
    MaterialToolbar toolbar;
    /**
     * Device list and its cursor adapter. Each re-query swaps in a new cursor with changeCursor,
     * which closes the previous one.
     */
    private ListView new_devices;
    private NewDeviceAdapter newdeviceAdapter;
    /**
     * Progress dialog shared by several tasks and dataUpdaterResult. Each new task replaces it,
     * and later code dismisses whichever dialog is current.
     */
    ProgressDialog waitd;
    /**
     * Created at the end of mapCreate. Callers treat "both handlers null" as meaning mapCreate has
     * not run yet for this instance.
     */
    Handler osmRedoHandler;
    /**
     * Starts a YaRedoTask for any message unless the previous one is still RUNNING. The message
     * codes 1, 2, 3 and 4 only mark who sent the request.
     */
    Handler yaRedoHandler;
    /**
     * On any message, requeries the list cursor and dismisses waitd if one exists.
     */
    Handler refreshHandler;
    /**
     * Calls getDevStats on any message while loadtimer_fl is true. A fast downward fling sends 7
     * and a successful group removal sends 11.
     */
    Handler reloadHandler;
    /**
     * Parallel arrays from resources: label i is shown in the sort popup and value i is the column
     * name placed into ORDER BY.
     */
    String[] sortSelectLbls;
    String[] sortSelectValues;
    /**
     * Sort popup built on each open and dismissed when an option is picked or the sort button is
     * pressed again.
     */
    PopupWindow sortSelectWindow;
    /**
     * Projection for every list query. It keeps the adapter's columns the same whether the cursor
     * comes from query or from the raw SELECT built in onQueryTextChange.
     */
    public final String[] mainlistcolumns={"_id","sid","name","v","v_state","ts","_on","off_30days","owner","type","delegatecount","group_type","group_level","obj_count","gsm","sat","epwr_n","ipwr","tmp","alarm_n","panic_n","textinfopak","textinfo","device_limit_edit","version"};
    public int pos = 0;
    /**
     * Filled by inetRequest from the devices and device_type objects of a reply. getDevsTypesTask
     * writes devTypeList into the newdevtypes table.
     */
    List<NewDevice> devList;
    List<NewDeviceType> devTypeList;
    /**
     * Obtained in InitMap and used by startRequestLocation and stopRequestLocation. onDestroy sets
     * it to null on tablets.
     */
    private LocationManager locationManager;
    /**
     * Marker for the user's position on the Yandex map. It is created on the first fix and only
     * moved after that.
     */
    PlacemarkMapObject myLocPlacemark;
    /**
     * Set once loading has started through preparationWork or getDevsTypesTask. onStart restarts
     * the updater only when this is true and the first load is over.
     */
    public boolean allowDataUpdate = false;
    public boolean notificationEmpty = true;
    /**
     * True while a server notification dialog is on screen. dataUpdaterResult checks it so a
     * second notification is not stacked on the first.
     */
    public boolean notificationNow = false;
    public String notificationNew = "";
    /**
     * Builder for the notification dialog, recreated by every ShowNotification call.
     */
    AlertDialog.Builder notificationDialog=null;
    public boolean backpress_semafor = true;
    /**
     * Device time-zone offset such as +03:00 or -05:30, computed in preparationWork. It is sent to
     * the server or saved as system_tz.
     */
    String curtzstrfinal = "";
    /**
     * True only when the device is a tablet and the show_as_tablet preference allows the two-pane
     * layout. Every map code path depends on it.
     */
    public boolean isTablet = false;
    int devStatList;

    //====================
    private boolean gotoAllMapFlag = false;
    /**
     * Panorama service and search session. A map tap while the panorama layer is valid starts a
     * findNearest search, with this activity as the listener.
     */
    private PanoramaService panoramaService;
    /**
     * Panorama view from the Yandex layout. It is shown when a search result arrives while
     * panoramaVisible is set, and hidden again when a search fails.
     */
    PanoramaView panoramaView;
    private PanoramaService.SearchSession searchSession;
    PlacemarkMapObject mPanoramaMark;
    /**
     * Panorama coverage layer created on the map window in mapCreate. Taps search for panoramas
     * only while it is valid.
     */
    PanoramaLayer panoramaLayer;
    /**
     * Checked in onPanoramaSearchResult: a found panorama is opened only while this is true.
     */
    boolean panoramaVisible = false;
    //====================
    // OSMDROID
    org.osmdroid.views.MapView osmmap;
    /**
     * Scale bar added to the osm overlays in InitMap, offset from the top-left corner by a
     * density-scaled margin.
     */
    ScaleBarOverlay scaleBarOverlay;
    /**
     * Controller of osmmap, used to set the zoom and center.
     */
    IMapController osmmapController;
	//====================
    Marker myLocMark;
    /**
     * Bounds of all plotted objects; universalZoomSpan recomputes them only while a bound still
     * holds its -Double.MAX_VALUE or Double.MAX_VALUE starting value, and otherwise reuses them.
     */
    Double gl_maxLat,gl_maxLon,gl_minLat,gl_minLon;
	private final int sectorMagnifierLarge=4;
    //devs in box and sector magnify
    /**
     * Multiplier for sector size in camera-move detection. It is raised to 4 for very large device
     * lists.
     * Multiplies the Yandex sector width; larger values make fewer, wider cells.
     */
    private int sectorMagnifier=1;
    Thread yaThread;
    /**
     * Last redraw task for each map source. The handlers start a new one only when the stored task
     * is not RUNNING, so a redraw request that arrives during a redraw is dropped.
     */
    YaRedoTask yaRedoTask = null;
    OsmRedoTask osmRedoTask = null;
    /**
     * Whether the osm map shows satellite tiles. It is loaded from osmmap_sat_layer in onCreate
     * and toggled and saved by the layers button.
     */
    private boolean isSat = false;

    // a tap on the map looks for the nearest panorama while the panorama layer is shown
    private final InputListener inputListener = new InputListener() {
        // Runs for any map tap. While the panorama layer is valid, the tapped point starts a
        // nearest-panorama search.
        @Override
        public void onMapTap(Map map, Point point) {
            // The context is cast to this activity because findNearest needs a SearchListener. The
            // result then arrives in onPanoramaSearchResult or onPanoramaSearchError.
            if (panoramaLayer.isValid()) {
                searchSession = panoramaService.findNearest(point, (NewSolteTixActivity) context);
            }
        }

        @Override
        public void onMapLongTap(Map map, Point point) {
        }
    };

    // rotates the panorama marker to the current view direction
    private final DirectionChangeListener directionChangeListener = new DirectionChangeListener() {
        // Called whenever the panorama view direction changes. It keeps the map's panorama marker
        // pointing the same way.
        @Override
        public void onPanoramaDirectionChanged(Player player) {
            Log.d(TAGd, "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            // The marker is redrawn from the unrotated drawable each time, and the matrix uses the
            // absolute azimuth, so rotations never add up on top of one another.
            if (mPanoramaMark != null) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pan_marker);
                // Draws the drawable into an ARGB_8888 bitmap of its intrinsic size, because a
                // Matrix rotation needs a Bitmap rather than a Drawable.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                Matrix matrix = new Matrix();
                matrix.postRotate((float) player.direction().getAzimuth());
                // createBitmap with a rotation matrix returns a bitmap sized to the rotated
                // bounds. For example, a 20x30 icon turned 90 degrees becomes 30x20.
                mPanoramaMark.setIcon(ImageProvider.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)));
            }
        }
    };

    /**
     * Moves the panorama placemark to the position of each newly opened panorama.
     */
    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
        @Override
        public void onPanoramaChanged(Player player) {
            Log.d(TAGd, "panorama changed: " + String.valueOf(player.position().getLatitude()) + ", " + String.valueOf(player.position().getLongitude()));
            placePanMark(player.position());
        }
    };

    //OSM

    public void yaClearObjects() {
        // Removes device placemarks, circles and the previous clusterized collection. The
        // user-location and panorama placemarks live in mapObjects and are kept.
        this.mapMarkers.clear();
    }
    /**
     * Removes device markers, cluster markers and clusterer overlays from the osm map before a
     * redraw. The scale bar, the events overlay and the user-location marker stay. Classes are
     * compared exactly, so subclasses of these three types are not removed.
     */
    public void osmClearObjescts() {
        Marker marker;
        // Closes every info window first, so no bubble stays on screen for a marker that is about
        // to be removed.
        InfoWindow.closeAllInfoWindowsOn(osmmap);
        // Loops over a copy of the overlay list, because removing items from the live list while
        // iterating it would throw ConcurrentModificationException.
        for (Overlay mOverlay : new ArrayList<Overlay>(osmmap.getOverlays())) {
            if (mOverlay.getClass() == AFOsmMarker.class) {
                marker = (Marker) mOverlay;
                marker.closeInfoWindow();
                osmmap.getOverlays().remove(mOverlay);
            }
            if (mOverlay.getClass() == AFOsmClusterMarker.class) {
                marker = (Marker) mOverlay;
                marker.closeInfoWindow();
                osmmap.getOverlays().remove(mOverlay);
            }
            if (mOverlay.getClass() == AFRadiusMarkerClusterer.class) {
                osmmap.getOverlays().remove(mOverlay);
            }
        }
    }

    /**
     * Context-menu item ids. onCreateContextMenu adds these items and onContextItemSelected
     * dispatches on them.
     */
    public static int CM_DELETE=1;
    public static int CM_EDIT=3;
    public static int CM_FLINKS=4;
	public static int CM_DELEGATE=2;
    public static int CM_PASTE=5;

    /**
     * Fits the camera to every plotted device. The bounds are computed only while one of them
     * still holds its starting extreme. After a pass that finds at least one fix, later calls
     * reuse the same bounds even when Mcursor has since been reopened for another group.
     */
    public void universalZoomSpan() {
        // Holds cursorLock for the whole method, so a redraw task cannot move or close Mcursor
        // while this method walks it.
        cursorLock.lock();
        try {
            if (Mcursor !=null && !Mcursor.isClosed()) {
                // zoom to objects span
                if (gl_maxLat == -Double.MAX_VALUE || gl_maxLon == -Double.MAX_VALUE || gl_minLat == Double.MAX_VALUE || gl_minLon == Double.MAX_VALUE) {
                    // Walks every row from the first. Rows whose lat or lng is null, "0" or
                    // contains no digit have no fix and do not widen the bounds.
                    Mcursor.moveToFirst();
                    writelog("allmap zoomspan start calculate");
                    while (!Mcursor.isAfterLast()) {
                        String singleLatS = Mcursor.getString(Mcursor.getColumnIndex("lat"));
                        String singleLngS = Mcursor.getString(Mcursor.getColumnIndex("lng"));
                        // Example: with the bounds at their starting extremes, a first valid row
                        // with lat "55.7" and lng "37.6" sets all four bounds to those values,
                        // because each comparison is against plus or minus Double.MAX_VALUE.
                        if (singleLatS != null && !singleLatS.equals("0") && singleLatS.matches(".*\\d+.*")) {
                            if (singleLngS != null && !singleLngS.equals("0") && singleLngS.matches(".*\\d+.*")) {
                                Double lt = Double.valueOf(singleLatS);
                                Double lg = Double.valueOf(singleLngS);
                                gl_maxLat = Math.max(lt, gl_maxLat);
                                gl_minLat = Math.min(lt, gl_minLat);
                                gl_maxLon = Math.max(lg, gl_maxLon);
                                gl_minLon = Math.min(lg, gl_minLon);
                            }
                        }
                        Mcursor.moveToNext();
                    }
                    writelog("allmap zoomspan end calculate");
                }
                // No camera move while no device has a fix.
                if (mapsource.equals("yandex") && gl_minLat != Double.MAX_VALUE) {
                    // Fits the bounding box with a 2-second linear animation. When that move
                    // finishes, the callback zooms out one more level, leaving a margin around the
                    // outermost markers.
                    mapView.getMap().move(mapView.getMap().cameraPosition(new BoundingBox(new Point(gl_minLat, gl_minLon), new Point(gl_maxLat, gl_maxLon))), new Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {
                        @Override
                        public void onMoveFinished(boolean b) {
                            mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1.0f, 0, 0), new Animation(Animation.Type.LINEAR, 2), null);
                        }
                    });
                } else if (mapsource.equals("osm") && gl_minLat != Double.MAX_VALUE) {
                    // The osmdroid BoundingBox takes north, east, south and west in that order, so
                    // the maxima come first.
                    org.osmdroid.util.BoundingBox box = new org.osmdroid.util.BoundingBox(gl_maxLat, gl_maxLon, gl_minLat, gl_minLon);
                    // Centers on the midpoint first, then zooms to the box without animation.
                    // invalidate then asks for a repaint.
                    osmmapController.setCenter(new GeoPoint((gl_maxLat + gl_minLat) / 2, (gl_maxLon + gl_minLon) / 2));
                    osmmap.zoomToBoundingBox(box, false);
                    osmmap.invalidate();
                }
            }
        }
        catch (Exception ex) {
            // Any failure while reading the cursor is only logged. The finally block still
            // releases the lock.
            Log.d(TAGd,"error read DB: "+ex.toString());
        } finally {
            cursorLock.unlock();
        }
    }

    /**
     * Language index from preferences. When the layers button returns to street tiles, 0 selects
     * MAPNIK and any other value selects DEFAULT_TILE_SOURCE.
     */
    private int localeIndex = 0;
    /**
     * Map rows of the current group and its direct subgroups, limited to group_type 0 or 2. The
     * redraw tasks read columns by index, so the projection order is fixed: 0 lat, 1 lng, 2 _id, 3
     * sid, 4 lbs_radius, 5 azimuth, 6 v_state, 7 name. The osm projection continues with _on,
     * off_30days, timeoff, gps, ts, v, icon_type, icon_color, group_type and place.
     */
    Cursor Mcursor = null;
    /**
     * Guards Mcursor while it is walked or closed. doInBackground of both redraw tasks,
     * universalZoomSpan, closeCursorLocked and the requery in dataUpdaterResult all take it.
     */
    private final ReentrantLock cursorLock = new ReentrantLock();
    /**
     * Ensures that the delayed runnable in onStart and the update path in dataUpdaterResult zoom
     * to fit only once. InitMap resets it to false.
     */
    boolean spanonce = false;
    boolean mapr = false;
    /**
     * Compared with "yandex" and "osm" in every map branch. The default depends on whether the UI
     * language is Russian, and onStart reads it again.
     */
    public  String mapsource="";
    /**
     * From map_hd_mode. When true, the osm street layer uses a 512-pixel XYTileSource with four
     * base URLs instead of the stock osmdroid source.
     */
    public  boolean osmNew2000 = false;
    /**
     * Update warnings from the last DataUpdater result. They pick the message of the one-time
     * upgrade prompt.
     */
    boolean upd_warningA = false;
    boolean upd_warningB = false;
    /**
     * Column name from main_list_sort placed into ORDER BY between group_type DESC and pos. Groups
     * therefore always list first, and pos breaks ties.
     */
    String mainListSort = "pos";
    /**
     * Tracks whether the sort popup is open, so the same button opens it on one press and closes
     * it on the next.
     */
    boolean sortBtnToggle = false;
    int subtitleshift = 0;
    /**
     * Sector indices of the last redraw, compared with the 5-sector threshold.
     * Center sector at the last redraw. The scroll handler compares the current center sector
     * against this and the one below.
     */
    int oldSC_X = 0;
    int oldSC_Y = 0;
    Vector<DeviceForMap> deviceForMaps = new Vector<DeviceForMap>();
    public boolean justStarted = false;
    /**
     * Receives the fixes requested in startRequestLocation. Each fix is posted to the main thread,
     * where the map objects are created or moved.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // put a marker at the user's current location
            final Location l = location;
            Log.d(TAGd, "location result= "+l.getLatitude()+", "+l.getLongitude());
            // The listener callback may run on another thread, so the marker work is wrapped in a
            // Runnable for the main-thread executor.
            AppExecutors.getInstance().mainThread().execute(new Runnable() {
                @Override
                public void run() {

                    // With the yandex source the placemark is created once and later only moved.
                    // Any other source takes the osm path, which creates or moves myLocMark in the
                    // same way.
                    if (mapsource.equals("yandex")) {
                        if (myLocPlacemark==null) {
                            myLocPlacemark = mapObjects.addPlacemark(new Point(l.getLatitude(), l.getLongitude()));
                            myLocPlacemark.setIcon(ImageProvider.fromResource(context, R.drawable.person));
                            // Z index 8 is also the value used for the panorama placemark.
                            myLocPlacemark.setZIndex(8);
                        }
                        else
                        {
                            myLocPlacemark.setGeometry(new Point(l.getLatitude(),l.getLongitude()));
                            myLocPlacemark.setZIndex(8);
                        }
                    } else {
                        if (myLocMark == null) {
                            myLocMark = new Marker(osmmap);
                            myLocMark.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                            myLocMark.setIcon(context.getResources().getDrawable(R.drawable.person));
                            osmmap.getOverlays().add(myLocMark);
                            myLocMark.setPosition(new GeoPoint(l.getLatitude(), l.getLongitude()));
                        } else {
                            myLocMark.setPosition(new GeoPoint(l.getLatitude(), l.getLongitude()));
                        }
                    }
                }
            });
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

	/**
	 * sid of the device whose balloon is open. A second tap on the same device resets it to 0 and
	 * leaves the balloon closed.
	 */
	long lastTappedId = 0;


    /**
     * Opens the found panorama with move, rotation, zoom and marker controls, then places the map
     * marker at its position. Nothing happens while panoramaVisible is false.
     */
    @Override
    public void onPanoramaSearchResult(String panoId)
    {
        if (panoramaVisible)
        {
            panoramaView.setVisibility(View.VISIBLE);
            panoramaView.getPlayer().openPanorama(panoId);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();
            placePanMark(panoramaView.getPlayer().position());
        }
    }

    /**
     * Called when no panorama is found near the tapped point. The panorama view is hidden.
     */
    @Override
    public void onPanoramaSearchError(com.yandex.runtime.Error error)
    {
        Log.d("devlistact", "panorama search error: " + error.toString());
        panoramaView.setVisibility(View.GONE);
    }

    /**
     * Creates the panorama placemark on first use. Later calls move it and make it visible again,
     * so one placemark serves every panorama.
     */
    private void placePanMark(Point point)
    {
        // The new placemark goes straight into mapObjects, so yaClearObjects, which only clears
        // mapMarkers, never removes it.
        if (mPanoramaMark == null)
        {
            mPanoramaMark = mapObjects.addPlacemark(point);
            mPanoramaMark.setIcon(ImageProvider.fromResource(context, R.drawable.pan_marker));
            mPanoramaMark.setZIndex(8f);
        }
        else
        {
            mPanoramaMark.setGeometry(point);
            mPanoramaMark.setZIndex(8f);
            if (!mPanoramaMark.isVisible())
                mPanoramaMark.setVisible(true);
        }
    }

    /**
     * Builds the map named by mapsource, opens Mcursor for the current group and its direct
     * subgroups, and creates both redraw handlers at the end. InitMap, which wires the controls
     * and tap listeners, runs only when the cursor has rows. The handlers are created either way,
     * so later redraw messages still have a target.
     */
    public void mapCreate()
    {
        writelog("start mapcreate");
        Log.d("devlistact", "map create start");

        // The Yandex branch sets up collections, buttons, the camera listener and the panorama
        // objects. The osm branch sets the tile source and touch options. Both create an idle
        // redraw task.
        if (mapsource.equals("yandex"))
        {
            mapView = findViewById(R.id.map);

            // Two child collections let balloons and device markers be cleared independently of
            // each other.
            mapObjects = mapView.getMap().getMapObjects();
            mapBalloons = mapObjects.addCollection();
            mapMarkers = mapObjects.addCollection();

            // The my-location button moves to the user's placemark and zooms in one level. A toast
            // is shown if no fix has arrived yet.
            findViewById(R.id.ya_map_myloc_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // myLocPlacemark is set only by locationListener, so it is null until the
                    // first fix.
                    if (myLocPlacemark != null)
                        mapView.getMap().move(new CameraPosition(myLocPlacemark.getGeometry(), mapView.getMap().getCameraPosition().getZoom() + 1, 0.0f, 0.0f));
                    else
                        Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                }
            });

            findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The zoom buttons step by one level and do nothing when the step would pass
                    // the map's max or min zoom.
                    if (mapView.getMap().getCameraPosition().getZoom() + 1 <= mapView.getMap().getMaxZoom())
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1, 0.0f, 0.0f));
                }
            });

            findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mapView.getMap().getCameraPosition().getZoom() - 1 >= mapView.getMap().getMinZoom())
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1, 0.0f, 0.0f));
                }
            });

            // Acts only when a camera move has finished. It measures the sector width, requests a
            // redraw after a large enough move, and updates the ruler label.
            cameraListener = new CameraListener()
            {
                @Override
                public void onCameraPositionChanged(@NonNull Map map, @NonNull CameraPosition cameraPosition, @NonNull CameraUpdateReason cameraUpdateReason, boolean finished)
                {
                    // Ignoring unfinished updates avoids redraws and label changes during the
                    // animation itself.
                    if (finished)
                    {
                        //линейка - обновляем
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        // The sector width is the longitude between screen x=100 and x=100+width/5
                        // at mid-height. On a 1080-pixel-wide screen that is the span of 216
                        // pixels, and YaRedoTask uses the same rule.
                        Point t1 = mapView.screenToWorld(new ScreenPoint(100.f, dm.heightPixels/2));
                        Point t2 = mapView.screenToWorld(new ScreenPoint(100 + dm.widthPixels/5, dm.heightPixels/2));
                        // sectorMagnifier is 1, or 4 above 9000 rows, so large lists use sectors
                        // four times wider.
                        double sqd = sectorMagnifier*(t2.getLongitude()-t1.getLongitude());
                        Point p = mapView.getMap().getCameraPosition().getTarget();
                        // The int cast truncates toward zero, so positions just either side of the
                        // equator or the prime meridian share index 0.
                        int ind_x = (int) (p.getLongitude()/sqd), ind_y = (int)(p.getLatitude()/sqd);
                        // Redraws only after the target moves at least 5 sectors on an axis. For
                        // example, with oldSC_X=10 a redraw needs ind_x<=5 or ind_x>=15. The new
                        // indices then become the reference.
                        if ((ind_x <= oldSC_X-5) || (ind_x >= oldSC_X+5) || (ind_y <= oldSC_Y-5) || (ind_y >= oldSC_Y+5))
                        {
                            oldSC_X = ind_x;
                            oldSC_Y = ind_y;
                            yaRedoHandler.sendEmptyMessage(4);
                        }
                        // Converts the visible longitude span to metres at 111120 m per degree (60
                        // nautical miles of 1852 m) and the cosine of the latitude. The ruler label
                        // below shows sc*60*m metres.
                        double m = (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120 * Math.cos(Math.toRadians(cameraPosition.getTarget().getLatitude())) / mapView.getWidth();
                        // Example: 0.1 degrees of visible longitude at latitude 60 on a 1000-pixel
                        // view gives m = 0.1*111120*0.5/1000 = 5.556, and with scale factor 2 the
                        // label reads 666 metres.
                        double sc = mapView.getScaleFactor();
                        TextView tv = (TextView) findViewById(R.id.ya_ruler);
                        // The cast truncates the metres value before the metre suffix is added.
                        tv.setText(String.valueOf((int)(sc*60*m)) + getString(R.string.metr));
                        Log.d("devlistact", "yamap scroll event");
                    }
                }
            };

            // Panorama setup: the view's player reports position and direction changes, and the
            // layer and service are created on this map's window.
            mapView.getMap().addCameraListener(cameraListener);
            panoramaView = (PanoramaView) findViewById(R.id.panview);
            panoramaView.getPlayer().addPanoramaChangeListener(panoramaChangeListener);
            panoramaView.getPlayer().addDirectionChangeListener(directionChangeListener);
            // The panorama layer is created on the map window. The service performs the
            // nearest-panorama searches started by inputListener.
            panoramaLayer = PlacesFactory.getInstance().createPanoramaLayer(mapView.getMapWindow());
            panoramaService = PlacesFactory.getInstance().createPanoramaService();
            // The input listener sends map taps to the panorama search.
            mapView.getMap().addInputListener(inputListener);
            findViewById(R.id.ya_map_panorama_btn).setOnClickListener(new PanoramaToggleListener(this));

            // An idle task, so the handler's status check has something to test before the first
            // redraw.
            yaRedoTask = new YaRedoTask();
        }
        else if (mapsource.equals("osm"))
        {

            // The osm map's tile source comes from isSat and osmNew2000 read in onCreate. The
            // layers button in InitMap switches it later and saves the choice.
            osmmap = (org.osmdroid.views.MapView) findViewById(R.id.osmmapview);


            SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            // Satellite mode uses ARCGIS World Imagery tiles and the matching attribution text,
            // and shows the pressed layers icon.
            if (isSat)
            {
                TextView copytv = (TextView) findViewById(R.id.osmmap_copyright);
                copytv.setText(getString(R.string.osm_copyright_lbl2));
                String[] baseUrl = { "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/" };
                osmmap.setTileSource(new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "", baseUrl)
                {
                    @Override
                    public String getTileURLString(long pMapTileIndex)
                    {
                        // Tile URL is base + zoom/y/x.png, with y before x. For example, zoom 10,
                        // x 600 and y 300 give ".../10/300/600.png".
                        return getBaseUrl()
                                + MapTileIndex.getZoom(pMapTileIndex)
                                + "/" + MapTileIndex.getY(pMapTileIndex)
                                + "/" + MapTileIndex.getX(pMapTileIndex)
                                + ".png";
                    }
                });
                ((ImageButton)findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);

            }
            else
            {
                // In HD mode: an XYTileSource with zoom 1 to 18, 512-pixel tiles and four base
                // URLs. Without it, the stock source chosen by language is used.
                if (osmNew2000)
                {
                    String[] osmautofonmap = {
                            "https://osm.tiles.example/osm/",
                            "https://a.osm.tiles.example/osm/",
                            "https://b.osm.tiles.example/osm/",
                            "https://c.osm.tiles.example/osm/"};
                    // osmdroid picks one of the listed base URLs for each tile request.
                    XYTileSource autofoncustommap = new XYTileSource(
                            "AF",
                            1, 18, 512, ".png",
                            osmautofonmap,
                            "© OpenStreetMap contributors");
                    osmmap.setTileSource(autofoncustommap);
                }
                else
                {
                    // The default language index is 0 for a Russian locale and 1 otherwise, the
                    // same rule that sets localeIndex in onCreate.
                    int lang = sharedPrefs.getInt("language" , (getResources().getConfiguration().locale.getLanguage().equals("ru") ? 0 : 1));
                    if (lang == 0)
                        osmmap.setTileSource(TileSourceFactory.MAPNIK);
                    else
                        osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                }

                ((ImageButton)findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);

            }

            // The map's built-in zoom controls are off because the layout supplies its own
            // buttons. Multitouch enables pinch zoom, and tiles are scaled to the screen density.
            osmmap.setBuiltInZoomControls(false);
            osmmap.setMultiTouchControls(true);
            osmmap.setTilesScaledToDpi(true);
            osmmapController = osmmap.getController();

            osmRedoTask = new OsmRedoTask();
        }

        // args holds the ids inside "(parent_id=": the current group, then " OR parent_id=<sid>"
        // for each direct subgroup, then ")". Group 7 with subgroups 12 and 15 gives "(parent_id=7
        // OR parent_id=12 OR parent_id=15)".
        String args = String.valueOf(cur_parent_id) + getParentIdsForMap(cur_parent_id);
        args += ")";
        Log.d("devlistact", args);
        //args = Устройство, где parent_id является дочерним для parent_id (переданного из основной активити) или равен
        try
        {
            // Rows with group_type 0 or 2 are plotted, while plain groups (type 1) are not. The
            // two projections differ because only the osm redraw builds its info bubbles from
            // cursor columns.
            if (mapsource.equals("yandex"))
                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"}, "(group_type=0 OR group_type=2) AND (parent_id=" + args, null, null, null, null);
            else
                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color", "group_type", "place"}, "(group_type=0 OR group_type=2) AND (parent_id=" + args, null, null, null, null);
        }
        catch(Exception e)
        {
            Log.d("devlistact", "read DB with " + e.toString());
        };

        SharedPreferences sharedPrefs = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        // An empty group skips InitMap, so the map gets no zoom buttons, tap listeners or scale
        // bar until mapCreate runs again with rows.
        if ((Mcursor.moveToFirst()))
        {
            // More than 9000 rows make each sector four times wider, which gives fewer, larger
            // cells to draw.
            if (Mcursor.getCount() > 9000)
                sectorMagnifier = 4;

            // Clustering defaults to off under 50 rows and on at 50 or more, unless the user has
            // saved map_cluster_toggle.
            clustersOn = sharedPrefs.getBoolean("map_cluster_toggle", (Mcursor.getCount() < 50 ? false : true));
            updateDevicesVector();
            Log.d("devlistact", "pre initmap");
            writelog("pre initmap");
            InitMap();
            Log.d("devlistact", "post initmap");
            writelog("post initmap");
        }
        else
        {
            //else: список устройств пуст
            Log.d("devlistact", "no record, no markers to show");
        }

        // Both handlers ignore the message value and start a new task only if the last one is not
        // RUNNING. A finished AsyncTask cannot be executed again, so a fresh instance is made each
        // time.
        yaRedoHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                    // yaRedoTask is created only in the Yandex branch, so this handler is meant to
                    // receive messages only when the source is yandex.
                    if (yaRedoTask.getStatus() != AsyncTask.Status.RUNNING)
                    {
                        yaRedoTask = new YaRedoTask();
                        yaRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
            }
        };
        osmRedoHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                    if (osmRedoTask.getStatus() != AsyncTask.Status.RUNNING)
                    {
                        osmRedoTask = new OsmRedoTask();
                        osmRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
            }
        };

    }

    /**
     * Wires map interaction for the chosen source. For Yandex it creates the cluster, balloon and
     * marker listeners that YaRedoTask attaches to what it draws. For osm it sets the buttons, the
     * delayed scroll and zoom listener, the scale bar and a tap overlay. It also resets spanonce
     * and fetches the LocationManager.
     */
    public void InitMap() {
        // Reset so the next onStart or update result fits the camera to the devices again.
        spanonce=false;

        if(mapsource.equals("yandex")) {

            // A cluster tap fits the camera to the box around the cluster's placemarks, then zooms
            // out one level when that move finishes. Returning true marks the tap as handled.
            clusterTapListener = new ClusterTapListener() {
                @Override
                public boolean onClusterTap(Cluster cluster) {
                    // Starting extremes ensure the first placemark sets all four bounds.
                    double maxLat = -Double.MAX_VALUE;
                    double minLat = Double.MAX_VALUE;
                    double maxLon = -Double.MAX_VALUE;
                    double minLon = Double.MAX_VALUE;

                    for (PlacemarkMapObject ppl : cluster.getPlacemarks()) {
                        maxLat = Math.max(ppl.getGeometry().getLatitude(), maxLat);
                        minLat = Math.min(ppl.getGeometry().getLatitude(), minLat);
                        maxLon = Math.max(ppl.getGeometry().getLongitude(), maxLon);
                        minLon = Math.min(ppl.getGeometry().getLongitude(), minLon);
                    }

                    // fit the cluster's bounding box, then zoom out one step
                    mapView.getMap().move(
                            mapView.getMap().cameraPosition(new BoundingBox(new Point(minLat, minLon), new Point(maxLat, maxLon))),
                            new com.yandex.mapkit.Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {
                                @Override
                                public void onMoveFinished(boolean finished) {
                                    // The callback zooms out one level around the new target, so
                                    // the outermost members are not at the very edge.
                                    mapView.getMap().move(new com.yandex.mapkit.map.CameraPosition(
                                                    mapView.getMap().getCameraPosition().getTarget(),
                                                    (float) mapView.getMap().getCameraPosition().getZoom() - 1,
                                                    0,
                                                    0),
                                            new com.yandex.mapkit.Animation(Animation.Type.LINEAR, 2), null);
                                }
                            });

                    return true;
                }
            };

            clusterListener = new ClusterListener() {
                @Override
                public void onClusterAdded(Cluster cluster) {
                    // The icon shows the member count, for example "12" for twelve placemarks.
                    cluster.getAppearance().setIcon(new YaClusterImageProvider(context, Integer.toString(cluster.getSize())));
                    cluster.addClusterTapListener(clusterTapListener);
                }
            };

            // Balloon placemarks carry the device sid as user data. The sid is mapped back to the
            // row _id, which is what gotoDevState expects.
            balloonTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(MapObject mapObject, Point point) {
                    try {
                        long id = (long) mapObject.getUserData();
                        // The sid is concatenated into the WHERE clause. If no row matches,
                        // nothing happens and the cursor is still closed.
                        Cursor rowCursor = releaseDB.db.query("newdevstats", new String[]{"_id"}, "sid=" + String.valueOf(id), null, null, null, null);
                        if (rowCursor.moveToFirst())
                            gotoDevState(rowCursor.getLong(0));
                        rowCursor.close();
                    } catch (Exception e) {
                        Log.d("devlistact", "balloon tap exception: "+e.toString());
                    }

                    return true;
                }
            };

            // Device placemarks carry a YaUserData, and anything else is ignored. A tap on the
            // device whose balloon is open closes it, and a tap on another device opens a balloon
            // for that one.
            markerTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(MapObject mapObject, Point point) {
                    YaUserData ud;
                    try {
                        // A balloon placemark holds a Long, so its cast fails here and the tap is
                        // consumed without changes.
                        ud = (YaUserData) mapObject.getUserData();
                    } catch (Exception e) {
                        Log.d("devlistact", "tap ya marker with exc.: "+e.toString());
                        return true;
                    }
                    // Clearing first means every tap either closes the current balloon or replaces
                    // it.
                    mapBalloons.clear();
                    SolteTixDB db = new SolteTixDB(context);
                    // Indexes used below: 0 sid, 1 name, 2 _on, 3 off_30days, 4 timeoff, 5 gps, 6
                    // ts, 7 v, 8 group_type, 9 place, 10 lbs_radius.
                    Cursor cursor = releaseDB.db.query("newdevstats",
                            new String[]{"sid", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "group_type", "place", "lbs_radius"},
                            "sid=" + String.valueOf(ud.id), null, null, null, null);
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {

                        // Toggle example: tapping device A opens its balloon and sets lastTappedId
                        // to A. Tapping A again resets it to 0 with no balloon, and a third tap
                        // opens it again.
                        if (lastTappedId != ud.id) {
                            lastTappedId = ud.id;
                            // The balloon is placed at the tapped point, not at the device
                            // coordinates. Its user data is the sid that balloonTapListener reads.
                            PlacemarkMapObject pl = mapBalloons.addPlacemark(point);
                            pl.setZIndex(YaMarker.BalloonZ);
                            pl.setUserData(ud.id);

                            View view = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);

                            ((TextView) view.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(1));

                            // Status dot: _on "1" is green. _on "0" is red when off_30days is "1"
                            // and yellow otherwise. Any other _on value keeps the layout default.
                            if (cursor.getString(2).equals("1"))   //on
                                ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
                            else if (cursor.getString(2).equals("0")) {
                                if (cursor.getString(3).equals("1"))   //off_30days
                                    ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
                                else
                                    ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
                            }

                            ((TextView) view.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(4));

                            // Balloon text: ts, then the gps source line. v is put in front unless
                            // it equals the nodata string.
                            String balltext = cursor.getString(6) + "\n" + getString(R.string.nm_gpsfrom) + " " + cursor.getString(5);
                            if (!cursor.getString(7).equals(getString(R.string.nodata)))
                                balltext = cursor.getString(7) + "\n" + balltext;

                            // When lbs_radius is positive, a coordinate-error line is appended.
                            // For example, "350" adds the error label, 350 and the metre suffix.
                            double lbs_rad = Double.valueOf(cursor.getString(10));
                            if (lbs_rad > 0)
                                balltext += "\n" + getString(R.string.koord_error) + " " + cursor.getString(10) + getString(R.string.metr);


                            ((TextView) view.findViewById(R.id.yk_balloon_text)).setText(balltext);

                            // The place line is shown only for a non-empty value that is not the
                            // nodata string. Otherwise the layout keeps its default visibility.
                            String placeStr = cursor.getString(9);
                            if (placeStr != null && !placeStr.isEmpty() && !placeStr.equals(getString(R.string.nodata))) {
                                ((TextView) view.findViewById(R.id.yk_balloon_place)).setText(placeStr);
                                view.findViewById(R.id.yk_balloon_place).setVisibility(View.VISIBLE);
                            }


                            String groupStr = "";


                            // Only rows with group_type 0 or 2 reach the map, so a value above 0
                            // here is type 2. Those rows show ud.groupName in the group line.
                            if (cursor.getInt(8) > 0)
                                groupStr = getString(R.string.allmap_balloon_group_hint);

                            if (groupStr != null && !groupStr.isEmpty()) {
                                ((TextView) view.findViewById(R.id.yk_balloon_gname)).setText(ud.groupName);
                                view.findViewById(R.id.yk_balloon_gname).setVisibility(View.VISIBLE);
                            }

                            // The inflated layout becomes the placemark icon, centred horizontally
                            // and anchored at YaMarker.anchorY. Taps on it go to
                            // balloonTapListener.
                            pl.setView(new ViewProvider(view), new IconStyle().setAnchor(new PointF(0.5f, YaMarker.anchorY)));

                            pl.addTapListener(balloonTapListener);
                        } else
                            lastTappedId = 0;


                    }

                    cursor.close();
                    db.close();
                    return true;

                }


            };

        } else
        if(mapsource.equals("osm")) {

            // osm zoom buttons call the controller directly. The zoom event then triggers the
            // redraw through the map listener below.
            findViewById(R.id.osmmap_zoomin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osmmap.getController().zoomIn();
                }
            });
            findViewById(R.id.osmmap_zoomout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osmmap.getController().zoomOut();
                }
            });

            // DelayedMapListener with a 300 ms delay merges bursts of scroll and zoom events, so
            // the sector check runs once after movement settles.
            osmmap.setMapListener(new DelayedMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {

                    // redraw only when the map center moved by at least 5 sectors
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // A sector is a fifth of the visible longitude span, so a move of 5 sectors,
                    // the redraw threshold, is about one screen width.
                    double sectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
                    GeoPoint currentMapCenter = (GeoPoint) osmmap.getProjection().fromPixels(dm.widthPixels / 2, dm.heightPixels / 2);
                    // The center point is converted to integer sector indices by the same rule
                    // OsmRedoTask uses, so the trigger and the drawing agree.
                    int scx = (int) (currentMapCenter.getLongitude() / sectorSize);
                    int scy = (int) (currentMapCenter.getLatitude() / sectorSize);
                    // Example: with oldSC_Y=40, a redraw needs scy<=35 or scy>=45. The current
                    // indices then become the reference.
                    if (scx <= oldSC_X - 5 || scx >= oldSC_X + 5 || scy <= oldSC_Y - 5 || scy >= oldSC_Y + 5) {
                        osmmap.invalidate();
                        oldSC_X = scx;
                        oldSC_Y = scy;
                        osmRedoHandler.sendEmptyMessage(9);
                    }


                    Log.d("devlistact", "osmmap scroll event");
                    return true;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {
                    // Any zoom changes the sector size, so the reference sector is reset to the
                    // current center and a redraw is always requested.
                    osmmap.invalidate();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    double sectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
                    GeoPoint currentMapCenter = (GeoPoint) osmmap.getProjection().fromPixels(dm.widthPixels / 2, dm.heightPixels / 2);
                    oldSC_X = (int) (currentMapCenter.getLongitude() / sectorSize);
                    oldSC_Y = (int) (currentMapCenter.getLatitude() / sectorSize);
                    osmRedoHandler.sendEmptyMessage(9);
                    Log.d("devlistact", "osmmap zoom event");
                    return true;
                }
            }, 300));

            // The my-location button is ignored while the map animates. Otherwise it centers on
            // the last user fix, or shows a toast if there is none.
            findViewById(R.id.osmmap_mylocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if( !osmmap.isAnimating()) {
                            if (myLocMark != null)
                                osmmapController.setCenter(myLocMark.getPosition());
                            else
                                Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        Log.d("devlistact", "osm my position failed:" + e.toString());
                    }
                }
            });

            // The layers button switches between satellite and street tiles, updates the
            // attribution text and button icon, and saves the choice to osmmap_sat_layer so
            // mapCreate restores it next time.
            findViewById(R.id.osmmap_layers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( !osmmap.isAnimating()) {
                        SharedPreferences preferences = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Going to satellite uses the same ARCGIS source and y/x URL order as
                        // mapCreate.
                        if (!isSat) {
                            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl2));
                            isSat = true;
                            String[] baseUrl = {"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
                            final OnlineTileSourceBase ARCGIS = new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "", baseUrl) {
                                @Override
                                public String getTileURLString(long pMapTileIndex) {
                                    return getBaseUrl()
                                            + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + ".png";
                                }
                            };
                            osmmap.setTileSource(ARCGIS);
                            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);
                        } else {
                            isSat = false;
                            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl));
                            // Returning to street tiles applies the same HD or language choice as
                            // mapCreate, but reads the language from localeIndex.
                            if(osmNew2000) {
                                final XYTileSource AFOSM = new XYTileSource("AF",
                                        1, 18, 512, ".png", new String[]{
                                        "https://osm.maptiles.example/osm/", "https://a.osm.maptiles.example/osm/",
                                        "https://b.osm.maptiles.example/osm/", "https://c.osm.maptiles.example/osm/",
                                }, "© OpenStreetMap contributors");
                                osmmap.setTileSource(AFOSM);
                            }
                            else {
                                if (localeIndex == 0)
                                    osmmap.setTileSource(TileSourceFactory.MAPNIK);
                                else
                                    osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                            }
                            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);
                        }
                        // Saved with apply, so the write happens asynchronously. Nothing is saved
                        // while the map is animating, because the whole toggle is skipped then.
                        editor.putBoolean("osmmap_sat_layer", isSat).apply();
                    }
                }
            });

            // The starting zoom of 13 applies until universalZoomSpan fits the devices.
            osmmapController.setZoom(13);

            // The scale bar is not centred and is offset by the same amount from the left and top.
            scaleBarOverlay = new ScaleBarOverlay(osmmap);
            scaleBarOverlay.setCentred(false);
            osmmap.getOverlays().add(scaleBarOverlay);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The offset is 48 dp on phones and 80 dp on tablets, converted to pixels. At density
            // 2 a tablet gets 160 px.
            int scale_k = 48;
            if (isTablet)
                scale_k = 80;
            int leftOffset = (int)(scale_k * dm.density);
            scaleBarOverlay.setScaleBarOffset(leftOffset, leftOffset);

            // The attribution text opens the source's link in a browser, either the satellite link
            // or the street-map link.
            findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    if (isSat)
                        url = getString(R.string.osm_copyright_link2);
                    else
                        url = getString(R.string.osm_copyright_link);
                    Uri address = Uri.parse(url);
                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(openLinkIntent);

                }
            });

        }

        // The events overlay goes in at index 0. osmdroid passes taps to overlays from top to
        // bottom, so it sees a tap only after the markers above it have declined it.
        if(mapsource.equals("osm")) {
            MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(context, new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                    InfoWindow.closeAllInfoWindowsOn(osmmap);
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint geoPoint) {
                    return false;
                }
            });
            // A tap on empty map closes every info window. Returning false leaves the tap
            // unconsumed.
            osmmap.getOverlays().add(0, mapEventsOverlay);
        }




        // Used by startRequestLocation, so InitMap must run before onResume's location request can
        // succeed.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);



    }

    /**
     * Looks up the drawable named marker_<statecolor>_<directionLength>. Color 3 and type 9, for
     * example, give marker_3_9. getIdentifier returns 0 when no such drawable exists, and
     * getDrawable(0) then throws.
     */
    public int getMarkerIcon(int statecolor, int directionLength) {
        String marker = "marker_"+String.valueOf(statecolor)+"_"+String.valueOf(directionLength);
        return getResources().getIdentifier(marker, "drawable", getPackageName());
    }

    /**
     * Looks up the direction arrow drawable named marker_triangle_<statecolor>. The redraw tasks
     * draw it under the device icon.
     */
    public int getMarkerArrowIcon(int statecolor) {
        String marker = "marker_triangle_"+String.valueOf(statecolor);
        return getResources().getIdentifier(marker, "drawable", getPackageName());
    }

    /**
     * Reads the isTablet resource flag, whose value depends on the device's resource
     * configuration.
     */
    public boolean isTabletDevice(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

	// a fast downward fling on the list triggers a reload
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Only mostly vertical, downward flings faster than 5000 px/s reload. velocityX 800 with
		 * velocityY 6000 reloads, while velocityY -6000 (upward) does not.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d("devlistact", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
			// Comparing absolute speeds keeps horizontal swipes from counting.
			if (Math.abs(velocityX) < Math.abs(velocityY))
				if (velocityY > 5000) reloadHandler.sendEmptyMessage(7);
			return true;
		}

		/**
		 * Returning true from onDown is what lets the detector go on to report a fling for this
		 * gesture.
		 */
		public boolean onDown(MotionEvent event) {
			return true;
		}
	}

	/**
	 * Reads credentials, server, locale, map source and group state from preferences and chooses
	 * the tablet two-pane or phone layout. It then sets up the toolbar, list, search, sort popup,
	 * gestures and handlers before calling preparationWork. On a phone whose first page is the
	 * map, and when not arriving from that map, it opens the all-devices map and returns early, so
	 * nothing after that point is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		writelog("dev oncreate begin");

		// Set before anything else because later listeners, dialogs and tasks use the static
		// context.
		context = this;

		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

		api_key = sharedPref.getString("api_key", "");
		user_pwd = sharedPref.getString("user_pwd", "");
		// Loaded from preferences. It may be forced back to true below when the app version has
		// changed.
		firsttimeload = sharedPref.getBoolean("ftload_fl", true);
		// The updater gets the application context and this activity as its result interface.
		mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(), getApplicationContext(), this);

		osmNew2000 = sharedPref.getBoolean("map_hd_mode", false);

		// The default server comes from the newhost string resource.
		server = sharedPref.getString("server", getString(R.string.newhost));
		serverV13 = server.replace("/v1/", "/v1.3/");

		// The minimums start at Double.MAX_VALUE so the first smaller coordinate replaces them.
		// The maximums start at -Double.MAX_VALUE so the first larger coordinate replaces them.
		gl_maxLon = gl_maxLat = -Double.MAX_VALUE;
		// Sentinel starting values for the span bounds used by universalZoomSpan.
		gl_minLon = gl_minLat = Double.MAX_VALUE;

		Resources res = getResources();
		Configuration conf1 = res.getConfiguration();
		// The locale is the locale_list entry at the saved language index, or at the index
		// LanguageSelector matches for the system language. updateConfiguration applies it, so
		// later getString calls use that language.
		conf1.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", new LanguageSelector(context).matchLangLocale(conf1.locale.getLanguage()))]);
		res.updateConfiguration(conf1, res.getDisplayMetrics());

		// The language index defaults to 0 for Russian and 1 otherwise.
		localeIndex = sharedPref.getInt("language", conf1.locale.getLanguage().equals("ru") ? 0 : 1);

		// The default map source depends on the now-applied language: default_map_source for
		// Russian, alt_map_source for others.
		if (res.getConfiguration().locale.getLanguage().equals("ru")) {
			mapsource = sharedPref.getString("map_source", getString(R.string.default_map_source));
		} else {
			mapsource = sharedPref.getString("map_source", getString(R.string.alt_map_source));
		}
		// Restores the satellite choice and the group state saved by the last navigation.
		isSat = sharedPref.getBoolean("osmmap_sat_layer", false);
		cur_group_name = sharedPref.getString("cur_group_name", getString(R.string.nma_title));
		cur_parent_id = sharedPref.getInt("cur_parent_id", 0);
		struct_level = sharedPref.getInt("struct_level", 0);

		sortSelectLbls = getResources().getStringArray(R.array.mainlist_sort_lbls);
		sortSelectValues = getResources().getStringArray(R.array.mainlist_sort_values);

		notificationOnce = sharedPref.getBoolean("notificationOnce", true);
		notificationId = sharedPref.getLong("notificationId", 0);

		//определяем тип устройства: телефон или планшет. На планшете (если show_as_tablet) лэйаут
		//из 2 частей, в которых список и карта
		boolean show_as_tablet = sharedPref.getBoolean("show_as_tablet", isTabletDevice(context));
		// Set when arriving from a map opened as the first page. It keeps the phone branch from
		// jumping straight back to that map.
		boolean fromMap = getIntent().getBooleanExtra("fromMapFirstPage", false);

		if (isTabletDevice(context) && show_as_tablet) {
			writelog("is tablet");
			isTablet = true;

			if (mapsource.equals("yandex")) {
				// MapKit is initialized before the layout is inflated, because its map views need
				// the initialized library.
				MapKitFactory.initialize(this);
			}

			setContentView(R.layout.tablet_main_layout);

			if (mapsource.equals("yandex")) {
				// The map stub for the chosen source is inflated into the map pane target.
				getLayoutInflater().inflate(R.layout.map_stub_ya, (LinearLayout) findViewById(R.id.main_map_pane_target));
			} else {
				View view = getLayoutInflater().inflate(R.layout.map_stub_osm, null);
				((LinearLayout) findViewById(R.id.main_map_pane_target)).addView(view);
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				Context ctx = getApplicationContext();
				// Loads osmdroid settings from the default preferences and sets the user agent
				// sent with tile requests.
				org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
				org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix");
			}

			writelog("start calculation screen size");
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The list pane takes a third of the width, or width/2.5 in portrait. 1200 px in
			// landscape gives 400 px, and 800 px in portrait gives 320 px.
			int statepanewidth = metrics.widthPixels / 3;

			if (metrics.heightPixels > metrics.widthPixels) {
				statepanewidth = (int) (metrics.widthPixels / 2.5);
				Log.d("devlistact", "orientation portrait");
				writelog("orientation portrait");
			}

			SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
					((LinearLayout) findViewById(R.id.main_list_pane)).getLayoutParams();
			params.width = statepanewidth;
			((LinearLayout) findViewById(R.id.main_list_pane)).setLayoutParams(params);

			slidelay = findViewById(R.id.tablet_main_lay);

			boolean openMainPane = sharedPref.getBoolean("open_main_pane", true);

			// The saved pane state decides the map width. With the list open it is screen width
			// minus list width plus 10 px, and with the list closed it is screen width plus 10.
			if (openMainPane) {
				slidelay.openPane();
				SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
				params1.width = metrics.widthPixels - statepanewidth + 10;
				((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params1);
			} else {
				((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
				SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
				params1.width = metrics.widthPixels + 10;
				((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params1);
			}

			// A transparent fade color keeps the map from dimming while the list pane slides over
			// it.
			slidelay.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

			// The slide handle toggles the list pane and swaps the chevron to show the direction
			// it will move next.
			findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (slidelay.isOpen()) {
						slidelay.closePane();
						((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
					} else {
						slidelay.openPane();
						((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
					}
				}
			});

			// Copied to a final local so the anonymous listener can read it.
			final int statepanewidthf = statepanewidth;
			slidelay.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(@NonNull View view, float v) {
					Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
					SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
							((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
					// Resizes the map as the list slides, where v runs from 0 to 1. With a 1200 px
					// screen and a 400 px list, v=0.5 gives 1200-200+10 = 1010 px.
					params.width = metrics.widthPixels - (int)(statepanewidthf*v) + 10;
					((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params);
				}

				@Override
				public void onPanelOpened(@NonNull View view) {
					SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
							((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
					// When fully open, the map pane has the same width as in the open branch
					// above.
					params.width = metrics.widthPixels - statepanewidthf + 10;
					((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params);
				}

				@Override
				public void onPanelClosed(@NonNull View view) {
					SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
							((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
					params.width = metrics.widthPixels + 10;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params);
				}
			});

		} else {
			// Phone start: firstpage 0 shows the list, and 1 opens the all-devices map and
			// finishes. Any other value falls through to the list.
			if (!fromMap) {
				int firstscreen = sharedPref.getInt("firstpage", 0);
				if (firstscreen == 0) setContentView(R.layout.newmain);
				else if (firstscreen == 1) {
					gotoAllMap();
					return;
				}
			}

			setContentView(R.layout.newmain);
			writelog("is phone. ususal startup");
		}

 		// The toolbar becomes the action bar, so the home button calls onOptionsItemSelected with
 		// android.R.id.home.
 		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Home icon: inside a group it is "previous". At the top level it is "logout" when the
		// list is the first page or the tablet layout is used, and "previous" otherwise. This
		// matches what onBackPressed does in each case.
		int firstscreen = sharedPref.getInt("firstpage", 0);

		if (struct_level > 0)
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);
		else {
			if (firstscreen == 0 || (isTabletDevice(context) && show_as_tablet)) {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
			} else {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.newmain_activity_title));

		writelog("dev read sharedpref for api key, pwd and ftl_flag");
		// A saved search filter is restored into the search box and applied to the first list
		// query.
		String filter = sharedPref.getString("filter", "");
		String app_ver = sharedPref.getString("app_ver", "");
		String new_app_ver = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			new_app_ver = pinfo.versionName;
		} catch (Exception e) {
			Log.d("devlistact", "couldn't get new_app_ver");
		}

		// A changed app version forces a first-time load, so device types and all data are fetched
		// again, and the new version is stored.
		if (!app_ver.equals(new_app_ver)) {
			SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
			prefsEditr2.putBoolean("ftload_fl", true);
			prefsEditr2.putString("app_ver", new_app_ver);
			prefsEditr2.commit();
			firsttimeload = true;
			Log.d("devlistact", "new app version:" + new_app_ver);
		}

		// Start empty and are filled by inetRequest.
		devList = new ArrayList<NewDevice>();
		devTypeList = new ArrayList<NewDeviceType>();
        new_devices = (ListView) findViewById(R.id.new_devices);

		// Builds struct_where from the restored group state and sets the title: the group name
		// inside a group, or the app title at the top.
		if (struct_level > 0) {
			struct_where = "parent_id=" + String.valueOf(cur_parent_id);
			toolbar.setTitle(cur_group_name);
		} else {
			toolbar.setTitle(getString(R.string.newmain_activity_title));
			struct_where = "parent_id=0";
		}

		// Runs on the UI thread for each clock-thread message and redraws the subtitle time.
		header_clock_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateSubtitle();
			}
		};

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// The zone id is "GMT" plus the stored offset, such as GMT+03:00. The time shown therefore
		// follows the user's chosen zone and not the device zone, and the offset is appended after
		// it.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT" + sharedPref.getString("user_tz", "+03:00")));
		String tz = sharedPref.getString("user_tz", "+03:00");
		toolbar.setSubtitle(sdf.format(new Date()) + tz);

        releaseDB = new SolteTixDB(this);

		Cursor MC;

		mainListSort = sharedPref.getString("main_list_sort", "pos");

		// With a saved filter, the list shows devices only (group_type 0) from all levels whose
		// name_lc, imei or phone contains the text. The text is bound three times, wrapped in %
		// wildcards. Without a filter, struct_where selects the current level.
		if (!filter.equals("")) {
			String where = "group_type=0 AND (name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? OR phone LIKE ? COLLATE NOCASE)";
			MC = releaseDB.db.query("newdevstats", mainlistcolumns, where, new String[]{"%" + filter + "%","%" + filter + "%","%" + filter + "%"} ,
					null, null,"group_type DESC," + mainListSort + ",pos");
		} else MC = releaseDB.db.query("newdevstats", mainlistcolumns, struct_where, null, null, null,
				"group_type DESC," + mainListSort + ",pos");

		newdeviceAdapter = new NewDeviceAdapter(this, MC);
		// Same clustering default as mapCreate: on at 50 or more rows of the first list query
		// unless the user saved a choice.
		clustersOn = sharedPref.getBoolean("map_cluster_toggle", MC.getCount() >= 50);

		// The search box is always expanded and shows the saved filter without submitting it.
		final SearchView eSearch2 = (SearchView) findViewById(R.id.eSearch2);
		eSearch2.setQuery(sharedPref.getString("filter", ""), false);
		eSearch2.setIconifiedByDefault(false);
		eSearch2.setQueryHint(getString(R.string.main_search_hint));
		eSearch2.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.main_search_fg));

		((ImageView)eSearch2.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("devlistact", "main filter save=");
				eSearch2.setQuery("",false);
				// The clear button empties the query and saves an empty filter. The text change
				// then re-queries the list at the current level.
				SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
				prefsEditr2.putString("filter", "");
				prefsEditr2.commit();
				eSearch2.clearFocus();
			}
		});

		// Submitting only saves the filter. The list itself is re-queried on every text change
		// below.
		eSearch2.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				Log.d("devlistact", "main filter save="+s);
				SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
				prefsEditr2.putString("filter", s);
				prefsEditr2.commit();
				eSearch2.clearFocus();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				Cursor PaloCursor;
				// Empty text falls back to struct_where, so clearing the box restores the current
				// level. Non-empty text uses the same three LIKE parameters as onCreate.
				String where = (!s.equals("")) ? "group_type=0 AND ("+"name_lc LIKE ? COLLATE NOCASE OR "+"imei LIKE ? OR "+
						"phone LIKE ? COLLATE NOCASE)" : struct_where;
				String cols = "";
				for (String mct: mainlistcolumns)
					cols += mct+",";
				// The SELECT is built from mainlistcolumns with the trailing comma cut off. With
				// the default sort it ends "ORDER BY group_type DESC,pos,pos".
				String query = "SELECT "+cols.substring(0, cols.length() - 1) +" FROM "+
						"newdevstats"+ " WHERE "+where+" ORDER BY "+"group_type DESC," + mainListSort + ",pos";

				try {
					// Only the search clause contains "?", so this decides whether the three
					// parameters are bound.
					if (query.contains("?")) {
						PaloCursor = releaseDB.db.rawQuery(query, new String[]{"%" + s + "%", "%" + s + "%", "%" + s + "%"});
						// changeCursor closes the previous cursor, so a new cursor per keystroke
						// does not pile up open cursors.
						newdeviceAdapter.changeCursor(PaloCursor);
					} else {
						PaloCursor = releaseDB.db.rawQuery(query, null);
						newdeviceAdapter.changeCursor(PaloCursor);
					}
					Log.d("devlistact", "main filter=" + s);
					s.equals("");
				} catch (Exception e) {
					Log.d("devlistact", "query with exc.: " + e.getMessage());
				}
				return false;
			}
		});

		// Closing the search view saves an empty filter. Returning true stops the default close
		// handling.
		eSearch2.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				Log.d("devlistact", "main filter save=");
				SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
				prefsEditr2.putString("filter", "");
				prefsEditr2.commit();
				return true;
			}
		});

		// The sort button builds one row per sort option and marks the current one. Picking a row
		// saves the column, re-runs the current search or level query with the new ORDER BY, and
		// closes the popup.
		findViewById(R.id.main_header_sortselect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!sortBtnToggle) {
					sortBtnToggle = true;

					View sortSelctorView = getLayoutInflater().inflate(R.layout.mainsort, null);
					LinearLayout sortSelctorLay = (LinearLayout) sortSelctorView.findViewById(R.id.main_sort_lay);

					for (int i = 0; i < sortSelectLbls.length; i++) {
						View mainSortItemView = getLayoutInflater().inflate(R.layout.mainsortitem, null);

						// The check mark appears on the row whose value equals mainListSort.
						if (mainListSort.equals(sortSelectValues[i]))
							mainSortItemView.findViewById(R.id.main_sort_item_chk).setVisibility(View.VISIBLE);

						((TextView) mainSortItemView.findViewById(R.id.main_sort_item_text)).setText(sortSelectLbls[i]);

						// j is a final copy of i so the click listener can capture it.
						final int j = i;
						((TextView) mainSortItemView.findViewById(R.id.main_sort_item_text)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The chosen column is saved before the query, so the order is
								// kept across restarts.
								mainListSort = sortSelectValues[j];
								SharedPreferences.Editor prefsEdit = sharedPref.edit();
								prefsEdit.putString("main_list_sort", mainListSort);
								prefsEdit.commit();

								// The query reads the live search text, not the saved filter, so
								// an unsubmitted search keeps its results in the new order.
								String filter = eSearch2.getQuery().toString();
								Cursor MC;
								if (!filter.equals("")) {
									String where = "group_type=0 AND (name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? " +
											"OR phone LIKE ? COLLATE NOCASE)";
									MC = releaseDB.db.query("newdevstats", mainlistcolumns, where, new String[]{"%" + filter + "%",
													"%" + filter + "%", "%" + filter + "%"}, null, null,
											"group_type DESC," + mainListSort + ",pos");
									newdeviceAdapter.changeCursor(MC);
								} else {
									String where = struct_where;
									MC = releaseDB.db.query("newdevstats", mainlistcolumns, where, null, null, null,
											"group_type DESC," + mainListSort + ",pos");
									newdeviceAdapter.changeCursor(MC);
								}
								sortBtnToggle = false;
								sortSelectWindow.dismiss();
							}
						});

						sortSelctorLay.addView(mainSortItemView);
					}

					sortSelectWindow = new PopupWindow(sortSelctorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					sortSelectWindow.setTouchInterceptor(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
								sortSelectWindow.dismiss();
								return true;
							}
							return false;
						}
					});

					// The popup is anchored below the sort button.
					sortSelectWindow.showAsDropDown(view);
				} else {
					// A second press on the button closes the popup.
					sortBtnToggle = false;
					if (sortSelectWindow != null)
						sortSelectWindow.dismiss();
				}
			}
		});

		new_devices.setAdapter(this.newdeviceAdapter);
		writelog("dev setup list query and list adapter");

		// Looks up the clicked row by the adapter id, which is the row _id. A group (group_type
		// above 0) is entered: level and parent are advanced and saved, the list is re-queried,
		// and on tablets Mcursor is replaced and a redraw requested. A device goes to goToMap.
		new_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Log.d("devlistact", "loadtimer = false");

				//query the clicked row: SELECT sid, name, group_type FROM newdevstats WHERE _id=id
				String[] projection = {"sid", "name", "group_type"};
				String where = "_id = " + String.valueOf(id);
				Cursor cs = releaseDB.db.query("newdevstats", projection, where, null, null, null, null);
				if (cs.moveToFirst()) {
					if (cs.getInt(cs.getColumnIndex("group_type")) > 0) {
						//a group: step into it and re-query the list with its children
						cur_group_name = cs.getString(cs.getColumnIndex("name"));
						// The static fields and the preferences below are changed together, so a
						// restart resumes inside this group.
						struct_level++;
						cur_parent_id = cs.getInt(cs.getColumnIndex("sid"));
						struct_where = "parent_id=" + String.valueOf(cur_parent_id);

						toolbar.setTitle(cur_group_name);
						getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);

						SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
						prefsEditr2.putInt("struct_level", struct_level);
						prefsEditr2.putInt("cur_parent_id", cur_parent_id);
						prefsEditr2.putString("cur_group_name", cur_group_name);
						prefsEditr2.commit();

						Cursor MC2 = releaseDB.db.query("newdevstats", mainlistcolumns, struct_where, null, null, null,
								"group_type DESC," + mainListSort + ",pos");

						// The list now shows the group's direct children.
						newdeviceAdapter.changeCursor(MC2);

						if (isTablet) {
							// ids fills the "(parent_id=" clause below. For example, group 7 with
							// subgroup 12 gives "7 OR parent_id=12)".
							String ids = String.valueOf(cur_parent_id) + getParentIdsForMap(cur_parent_id) + ")";
							// The old cursor is closed under cursorLock, so it is never closed
							// while a redraw task is walking it. A task that finishes later with
							// the old cursor sees that Mcursor has changed and requests another
							// redraw.
							if (Mcursor != null && !Mcursor.isClosed()) closeCursorLocked(Mcursor);

							try {
								if (mapsource.equals("yandex")) {
									String[] projection1 = {"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state","name",
											"icon_type", "icon_color", "group_type"};
									Mcursor = releaseDB.db.query("newdevstats", projection1, "(group_type=0 OR group_type=2) AND (parent_id=" +
											ids, null, null, null, null);
								} else {
									String[] projection1 = {"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name",
											"_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color",
											"group_type", "place"};
									Mcursor = releaseDB.db.query("newdevstats", projection1, "(group_type=0 OR group_type=2) AND (parent_id=" +
											ids, null, null, null, null);
								}

							} catch (Exception e) {
								Log.d("devlistact", "read DB with " + e.toString());
							}

							updateDevicesVector();

							// The redraw request goes to the handler of the active source.
							if (mapsource.equals("yandex")) yaRedoHandler.sendEmptyMessage(2);
							else if (mapsource.equals("osm")) {
								osmRedoHandler.sendEmptyMessage(2);
							}
						}
					} else {
						// goToMap opens the device map for the row, or its state screen, and
						// finishes this activity.
						goToMap(id);
					}
				}
				// The lookup cursor is closed after both branches.
				cs.close();
			}
		});

		mDetector = new GestureDetectorCompat(this, new MyGestureListener());

		// Touch events go to the gesture detector, but false is returned, so the list still
		// scrolls and handles clicks normally.
		new_devices.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mDetector.onTouchEvent(event);
				return false;
            }
        });

		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(new_devices);

		// Allows reloadHandler to fetch data from now on.
		loadtimer_fl = true;

		//main list reload handler
		reloadHandler = new Handler() {

			public void handleMessage(Message msg) {

				// Requests are ignored after onStop until onResume sets the flag again.
				if (loadtimer_fl) {
					backpress_semafor = false;
					getDevStats();
                }
            }
        };

		refreshHandler = new Handler() {
			public void handleMessage(Message msg) {
				// requery refreshes the list from the table in place.
				if (newdeviceAdapter != null && newdeviceAdapter.getCursor() != null)
					newdeviceAdapter.getCursor().requery();
				if (waitd != null)
					waitd.dismiss();
			}
		};

		// On tablets the map is created now, unless a first-time load is pending. In that case
		// dataUpdaterResult creates it once data has arrived.
		if (isTablet && (!firsttimeload))
			mapCreate();

		try {
			// Restores the visibility of the "data not ready" panel saved in onDestroy, with GONE
			// as the default.
			findViewById(R.id.newmain_download_notready_lay).setVisibility(sharedPref.getInt("loadingplatestate", View.GONE));
		} catch (Exception e) {
		}
		// Loading starts only after the time-zone and profile checks in preparationWork.
		preparationWork(false);
	}

    /**
     * Runs the checks before data loading. If the device offset matches the saved system zone with
     * no pending user change, or matches the user zone, it may first ask once to complete the
     * profile. It then starts the updater, or fetches device types when a first load is due or the
     * month has changed. Otherwise it asks whether to send the device zone to the server. The "No"
     * answer and a finished TzChangeTask both call this method again.
     */
    public void preparationWork(final boolean passProfileCheck) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String user_tz = prefs.getString("user_tz", "+03:00");
        String system_tz = prefs.getString("system_tz", "+03:00");
        boolean user_tz_changed = prefs.getBoolean("user_tz_changed", true);

        TimeZone tz = TimeZone.getDefault();
        Calendar c = GregorianCalendar.getInstance(tz);
        // The offset is taken at the current instant, so daylight saving time is included.
        int offsetInMillis = tz.getOffset(c.getTimeInMillis());
        // Formats milliseconds as HH:MM with the sign added after. +19800000 gives +05:30 and
        // -18000000 gives -05:00. Math.abs keeps the minutes positive for negative zones.
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        curtzstrfinal = offset;
        Log.d("TIMEZONE", offset + " " + user_tz + " " + system_tz + " " + user_tz_changed);
        // The check passes when the zone is unchanged since the user last declined, or when the
        // device already matches the user's server-side zone.
        if ((offset.equals(system_tz) && !user_tz_changed) || user_tz.equals(offset)) {
            // The profile prompt appears only when phone or email is empty and
            // need_to_check_profile is set. The flag is cleared first, so the prompt is shown at
            // most once per setting of that flag.
            if (!passProfileCheck && (prefs.getString("user_profile_phone", "").equals("") ||
                    prefs.getString("user_profile_email", "").equals("")) && prefs.getBoolean("need_to_check_profile", false)) {
                prefs.edit().putBoolean("need_to_check_profile", false).apply();
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.profile_not_full));
                builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                                // "Later" retries with passProfileCheck true, so the prompt is
                                // skipped and loading continues.
                                preparationWork(true);
                            }
                        }
                );
                // "To profile" opens the profile screen and finishes this activity, so loading
                // does not start here.
                builder.setPositiveButton(getString(R.string.to_profile), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent intent = new Intent(NewSolteTixActivity.context, ProfileActivity.class);
                                    startActivity(intent);
                                    finish();
                                } catch (Exception e) {
                                }
                            }
                        }
                );
                // The early return leaves loading to one of the buttons. If show throws, loading
                // continues below.
                try {
                    builder.show();
                    return;
                } catch (Exception e) {
                }
            }
            // Calendar.MONTH runs from 0 to 11. The value is compared with the month saved at the
            // last device-type load, so types are refreshed once a month.
            Calendar cal = Calendar.getInstance();
            int month = cal.get(Calendar.MONTH);
            int typeloadmonth = prefs.getInt("typeloadmonth", 0);

            boolean fromFirstPage = getIntent().getBooleanExtra("fromMapFirstPage", false);

            // Data already loaded and types current: request one update now and start the periodic
            // ones.
            if (!firsttimeload && month == typeloadmonth) {
                justStarted = true;
                allowDataUpdate = true;
                mDataUpdater.onceUpdate();
                mDataUpdater.startUpdate();
            }
            else {
                // Otherwise the device types are fetched first. The task starts the updater when
                // it finishes.
                getDevTypes(fromFirstPage);
            }
        }
        else {
            // Asks whether to send the device's current offset to the server as the user zone. The
            // dialog cannot be cancelled.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.tzneedtochange));
            final SharedPreferences.Editor prefEdittz = prefs.edit();
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                                // The request carries api_key, the encoded password and the
                                // offset. +03:00 is sent as GMT=%2B03%3A00.
                                String fullURL = server + "user/edit_tz?api_key=" + api_key;
                                try {
                                    fullURL += "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&GMT=" + URLEncoder.encode(curtzstrfinal, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Log.d("devlistact", e.toString());
                                }
                                // Without a network only a toast is shown, and preparationWork is
                                // not called again.
                                new TzChangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullURL);
                            } else {
                                Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            prefEdittz.putBoolean("user_tz_changed", false);
                            // "No" stores the device offset as system_tz and clears
                            // user_tz_changed. The retry then passes the first half of the zone
                            // check while the device zone stays the same.
                            prefEdittz.putString("system_tz", curtzstrfinal);
                            prefEdittz.commit();
                            preparationWork(passProfileCheck);
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Callback from DataUpdater. The result extra may be ok, no_devices, requery, error.invalid
     * url, auth error or monitoring error. It shows the upgrade prompt once, applies the result to
     * the list and, on tablets, the map, and ends the first-time load. It returns at once when the
     * activity is finishing.
     */
    @Override
    public void dataUpdaterResult(Intent intentdata) {
        if (isFinishing()) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();

        String updResultMsg = intentdata.getStringExtra("result");
        Log.d("devlistact", "dataUpdater result: " + updResultMsg);

        // Both warnings are read on every result, but the prompt below is shown only until
        // onetimeupgradewarning is set. unlogin clears that flag again.
        upd_warningA = intentdata.getBooleanExtra("updwarning_a", false);
        upd_warningB = intentdata.getBooleanExtra("updwarning_b", false);

        if (waitd != null) {
            waitd.dismiss();
        }
        // The flag is saved before the dialog is shown, so the prompt does not appear again even
        // if the app is closed while it is open.
        if ((upd_warningA || upd_warningB) && !prefs.getBoolean("onetimeupgradewarning", false)) {
            prefEdit.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setCancelable(false);
            builder.setTitle(R.string.login_upd_warning_title);
            // If both warnings are set, B's message wins because it is set last. Only B offers a
            // Cancel button.
            if (upd_warningA) {
                builder.setMessage(R.string.login_upd_warning_a);
            }
            if (upd_warningB) {
                builder.setMessage(R.string.login_upd_warning_b);
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The market: URI opens an installed store app. Without one,
                                // ActivityNotFoundException falls back to the web store page. The
                                // activity finishes either way.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            NewSolteTixActivity.this.finish();
                        }
                    }
            );
            // The warnings are cleared once the prompt is built.
            upd_warningA = upd_warningB = false;
            builder.show();
        }
        try {
            // ok: updates the notification state, shows the list, hides the empty and not-ready
            // views, requeries the list, and refreshes the map on tablets.
            if (updResultMsg.equals("ok")) {
                notificationOnce = intentdata.getBooleanExtra("notification_once", notificationOnce);
                notificationId = intentdata.getLongExtra("notification_id", notificationId);
                notificationNew = intentdata.getStringExtra("notification_new");
                notificationEmpty = intentdata.getBooleanExtra("notification_empty", notificationEmpty);
                // A notification is shown when the server says it has not been shown yet, its text
                // is not empty and no other one is on screen. The id and the shown flag are saved
                // as it opens.
                if (!notificationOnce && !notificationEmpty && !notificationNow) {
                    prefEdit.putLong("notificationId", notificationId);
                    notificationNow = true;
                    notificationOnce = true;
                    prefEdit.putBoolean("notificationOnce", notificationOnce);
                    ShowNotification(notificationNew, notificationId);
                    prefEdit.commit();
                }

                if (new_devices != null) {
                    new_devices.setVisibility(View.VISIBLE);
                    TextView nodevtext = (TextView) findViewById(R.id.newmain_nodev);
                    View notReadyField = findViewById(R.id.newmain_download_notready_lay);
                    notReadyField.setVisibility(View.GONE);
                    nodevtext.setVisibility(View.GONE);
                    // Requery makes the adapter read the rows the updater has just written.
                    newdeviceAdapter.getCursor().requery();
                    // Opens the only device automatically: at the top level, after the first load,
                    // with exactly one row of view type 2 and one_device_enable set, a click on
                    // row 0 is simulated. That click leads to goToMap.
                    if (!firsttimeload && struct_level == 0 && newdeviceAdapter.getCursor().getCount() == 1 &&
                            prefs.getBoolean("one_device_enable", false) && new_devices.getAdapter().getItemViewType(0) == 2) {
                        new_devices.performItemClick(new_devices.getAdapter().getView(0, null, null),
                                0, new_devices.getAdapter().getItemId(0));
                    }

                    /* update the map view -- if tablet -- positions, zoom, zoomspan, etc. - after update !!!
                    what is in visible window on the map */

                    if (isTablet) {
                        // First load on a tablet: create the map, set the magnifier from the row
                        // count, fit the camera to every device, then redraw.
                        if (firsttimeload) {
                            mapCreate();
                            //TODO: count check to make a variable ?
                            if (Mcursor.getCount() > 9000) {
                                sectorMagnifier = 4;
                            }
                            else {
                                sectorMagnifier = 1;
                            }
                            // The static firsttimeload is still true here, so mapCreate is called
                            // from this branch rather than from the block at the end of the
                            // method.
                            universalZoomSpan();
                            if (mapsource.equals("yandex")) {
                                yaRedoHandler.sendEmptyMessage(3);
                            } else {
                                osmRedoHandler.sendEmptyMessage(3);
                            }
                        } else {
                            // Later updates: under the lock, create the map if needed, requery
                            // Mcursor, set the magnifier from the row count, fit once, then
                            // redraw.
                            cursorLock.lock();
                            try {
                                // Neither handler exists when the map was never created, for
                                // example when the first load ended before the tablet layout had a
                                // map.
                                if (yaRedoHandler == null && osmRedoHandler == null) {
                                    mapCreate();
                                }
                                // requery reloads the same query, so Mcursor keeps the same object
                                // and any redraw task holding it stays valid.
                                if (!Mcursor.isClosed()) {
                                    Mcursor.requery();
                                    if (Mcursor.moveToFirst()) {
                                        //TODO: count check to make a variable ?
                                        if (Mcursor.getCount() <= 9000) {
                                            sectorMagnifier = 1;
                                        } else {
                                            sectorMagnifier = 4;
                                        }
                                        // Fits only on the first non-empty update. Later updates
                                        // keep the user's view.
                                        if (!spanonce) {
                                            spanonce = true;
                                            Log.d("devlistact", "span once");
                                            universalZoomSpan();
                                        }
                                        if (mapsource.equals("yandex")) {
                                            yaRedoHandler.sendEmptyMessage(2);
                                        } else if (mapsource.equals("osm")) {
                                            osmRedoHandler.sendEmptyMessage(2);
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                writelog("try panto after db write with " + e1.toString());
                            } finally {
                                cursorLock.unlock();
                            }
                        }
                    }
                }
            } else if (updResultMsg.equals("no_devices")) {
                // no_devices: clears the local table if the list still shows rows, and swaps the
                // list for the empty-state text.
                SolteTixDB db = new SolteTixDB(context);
                if (newdeviceAdapter.getCursor().getCount() > 0) {
                    db.db.delete("newdevstats", null, null);
                }
                db.close();

                if (new_devices != null) {
                    new_devices.setVisibility(View.GONE);
                    View notReadyField = findViewById(R.id.newmain_download_notready_lay);
                    notReadyField.setVisibility(View.GONE);
                    TextView nodevtext = (TextView) findViewById(R.id.newmain_nodev);
                    nodevtext.setVisibility(View.VISIBLE);
                }
            } else if (updResultMsg.equals("requery")) {
                // requery: refreshes the list and hides the empty text without touching the map.
                if (new_devices != null) {
                    new_devices.setVisibility(View.VISIBLE);
                    TextView nodevtext = (TextView) findViewById(R.id.newmain_nodev);
                    if (waitd != null) {
                        waitd.dismiss();
                    }
                    nodevtext.setVisibility(View.GONE);
                    newdeviceAdapter.getCursor().requery();
                }
            } else if (updResultMsg.equals("error.invalid url")) {
                // A connection error is only logged, so the list keeps its last data.
                Log.d("devlistact", getString(R.string.error_conn_error));
            } else if (updResultMsg.equals("auth error")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                // An auth error logs the user out and returns to the login screen.
                unlogin();
            } else if (updResultMsg.equals("monitoring error")) {
                Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d("devlistact", "try process data update result with exc.: " + e.toString());
        }

        // The first result of any kind ends the first-time load. The flag is saved false,
        // one_device_enable is cleared, and a tablet without a map gets one now.
        if (firsttimeload) {
            firsttimeload = false;
            prefEdit.putBoolean("ftload_fl", firsttimeload);
            prefEdit.putBoolean("one_device_enable", false);
            prefEdit.commit();
            // Catches a tablet whose map was not created in the ok branch, for example after a
            // no_devices result.
            if (isTablet && yaRedoHandler == null && osmRedoHandler == null) {
                mapCreate();
            }
        }
    }

    /**
     * Returns " OR parent_id=<sid>" for each direct child group (group_type 1) of the given
     * parent, or an empty string when there are none. Parent 7 with groups 12 and 15 gives " OR
     * parent_id=12 OR parent_id=15". Only one level is followed, so devices of grandchild groups
     * are not matched.
     */
    public String getParentIdsForMap(int in_parent_idm) {
        SolteTixDB redb = new SolteTixDB(context);
        String[] fromRDB = {"sid", "group_type"};
        Cursor recursiveDB = redb.db.query("newdevstats", fromRDB,
                "parent_id=" + String.valueOf(in_parent_idm) + " AND " + "group_type=1",
                null, null, null, null);
        String querystringforparent_ids = "";
        // Rows are added in cursor order, which does not affect the OR clause.
        if (recursiveDB.moveToFirst()) {
            while (!recursiveDB.isAfterLast()) {
                querystringforparent_ids += " OR " + "parent_id=" + String.valueOf(recursiveDB.getInt(recursiveDB.getColumnIndex("sid")));
                recursiveDB.moveToNext();
            }
        }
        if (recursiveDB != null) {
            recursiveDB.close();
        }
        redb.close();
        return querystringforparent_ids;
    }

    /**
     * Opens the all-devices map for the current level and finishes this activity. It closes the
     * list cursor and releaseDB first. At the top level it includes every group (all group_type 1
     * rows), and deeper down only direct subgroups. The parent_id extra ends with ")" to close the
     * receiver's "(parent_id=" clause.
     */
    public void gotoAllMap() {
        Log.d("devlistact", "main gotoAllMap start");
        // These are closed before leaving because this activity finishes immediately after
        // startActivity.
        if (newdeviceAdapter != null) {
            newdeviceAdapter.getCursor().close();
        }
        if (releaseDB != null) {
            releaseDB.close();
        }

        Intent intent = new Intent(context, NewYMactivityAll.class);
        // parent ids of the current level and of its groups, for the map query
        String sql_parent_ids = String.valueOf(cur_parent_id);

        SolteTixDB lastadb = new SolteTixDB(context);
        // At the top level, all groups at any depth are added, so devices in nested groups are
        // included too.
        if (cur_parent_id == 0) {
            String[] fromDB = {"sid", "parent_id", "group_type"};
            String sql = "group_type=1";
            Cursor lastadbcursor = lastadb.db.query("newdevstats", fromDB, sql, null, null, null, null);
            try {
                if (lastadbcursor.moveToFirst()) {
                    while (!lastadbcursor.isAfterLast()) {
                        sql_parent_ids += " OR " + "parent_id=" + String.valueOf(lastadbcursor.getLong(lastadbcursor.getColumnIndex("sid")));
                        lastadbcursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.d("devlistact", "try to get parent ids before gotomapall w/ex: " + e.toString());
            }
            lastadbcursor.close();
        } else {
            sql_parent_ids += getParentIdsForMap(cur_parent_id);
        }
        lastadb.close();
        // For example, at the top level with groups 12 and 15 the extra is "0 OR parent_id=12 OR
        // parent_id=15)".
        intent.putExtra("parent_id", sql_parent_ids + ")");
        // The name extra is empty at the top level.
        if (struct_level > 0) {
            intent.putExtra("name", cur_group_name);
        } else {
            intent.putExtra("name", "");
        }
        Log.d("devlistact", "main gotoallmap ends");
        // Tells onStop to leave the updater running this once, then onStop resets the flag.
        gotoAllMapFlag = true;
        startActivity(intent);
        finish();
    }

    /**
     * Opens the single-device map that matches mapsource for the row _id. Rows whose _on equals
     * the nodata string open nothing. When lat or lng is "0" or has no digit, a toast is shown and
     * the device state screen opens instead. In both opening cases this activity finishes.
     */
    public void goToMap(long id) {
        // The first-load flag is cleared and saved, because leaving through a device map counts as
        // having loaded.
        if (firsttimeload) {
            firsttimeload = false;
            SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putBoolean("ftload_fl", firsttimeload);
            prefEdit.commit();
        }
        Intent intent;
        // An unknown source leaves intent null.
        if (mapsource.equals("yandex")) {
            intent = new Intent(context, NewYMactivity.class);
        } else if (mapsource.equals("osm")) {
            intent = new Intent(context, OSMMapActivity.class);
        } else {
            intent = null;
        }
        // Only the fields passed as extras are read. The row _id is formatted with Locale.US so
        // the digits stay ASCII.
        String[] fromRDB = {"_on", "sid", "name", "lat", "lng"};
        Cursor recursiveDB = releaseDB.db.query("newdevstats", fromRDB,
                "_id=" + String.format(Locale.US, "%d", id),
                null, null, null, null);
        if (recursiveDB.moveToFirst() && !recursiveDB.getString(recursiveDB.getColumnIndex("_on")).equals(getString(R.string.nodata))) {
            intent.putExtra("sid", recursiveDB.getInt(recursiveDB.getColumnIndex("sid")));
            intent.putExtra("name", recursiveDB.getString(recursiveDB.getColumnIndex("name")));
            intent.putExtra("lat", recursiveDB.getString(recursiveDB.getColumnIndex("lat")));
            intent.putExtra("lng", recursiveDB.getString(recursiveDB.getColumnIndex("lng")));
            // A bad position is any lat or lng equal to "0" or containing no digit. The map would
            // have nothing to center on, so the state screen opens instead.
            if (recursiveDB.getString(recursiveDB.getColumnIndex("lat")).equals("0") ||
                    !recursiveDB.getString(recursiveDB.getColumnIndex("lat")).matches(".*\\d+.*") ||
                    recursiveDB.getString(recursiveDB.getColumnIndex("lng")).equals("0") ||
                    !recursiveDB.getString(recursiveDB.getColumnIndex("lng")).matches(".*\\d+.*") ) {
                Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
                Intent intent5 = new Intent(context, NewDeviceStatesActivity.class);
                intent5.putExtra("id", String.valueOf(id));

                startActivity(intent5);
                finish();

            }
            else {
                // Coordinates are passed as the stored strings.
                startActivity(intent);
                finish();
            }
        }
        recursiveDB.close();
    }

    /**
     * Opens the device state screen for a row _id, given as a string extra, and finishes this
     * activity.
     */
    public void gotoDevState(long id) {
        Intent intent5 = new Intent(context, NewDeviceStatesActivity.class);
        intent5.putExtra("id", String.valueOf(id));
        startActivity(intent5);
        finish();
    }

    /**
     * Redraws the subtitle as the time in the user's zone followed by the stored offset. Called
     * every 15 seconds through header_clock_handler.
     */
    public void updateSubtitle() {
        SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // The zone id is built the same way as in onCreate, so the clock and the first subtitle
        // match.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + prefs.getString("user_tz", "+03:00")));
        String currentDateTime = sdf.format(new Date()) + prefs.getString("user_tz", "+03:00");
        getSupportActionBar().setSubtitle(currentDateTime);
    }

    /**
     * Restyles the toolbar subtitle, starts the clock thread if needed, and rereads the map source
     * and HD mode. On tablets it restarts MapKit and, after a completed first load, schedules map
     * creation, one fit and a redraw 500 ms later. It also restores the list position and restarts
     * the updater.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("devlistact", "start dev");

        writelog("dev onstart");

        //Fix subtitle marquee
        try {
            // mSubtitleTextView is a private Toolbar field read through reflection. If it is not
            // there, the exception is only logged and the subtitle keeps its default look.
            Field f = Toolbar.class.getDeclaredField("mSubtitleTextView");
            f.setAccessible(true);
            TextView subtitleTextView = (TextView) f.get(((Toolbar) findViewById(R.id.toolbar)));
            subtitleTextView.setTextSize(18);
            subtitleTextView.setTextColor(getResources().getColor(R.color.text_hint));
            subtitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll forever. setSelected(true) is what
            // starts it.
            subtitleTextView.setMarqueeRepeatLimit(-1);
            subtitleTextView.setSelected(true);
        } catch (Exception e) {
            Log.d("devlistact", "updatesubtitle with ex:" + e.toString());
        }

        // A new clock thread is started only when none is alive. onStop interrupts it, which ends
        // the loop through the caught InterruptedException.
        if (header_clock_task == null || !header_clock_task.isAlive()) {
            header_clock_task = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            TimeUnit.SECONDS.sleep(15);
                            header_clock_handler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        Log.d("devlistact", "header clock task run with ex:" + e.toString());
                    }
                }
            });
            header_clock_task.start();
        }

        // mapsource is read again because settings may have changed it. A map already created
        // keeps the source it was built with.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        if (getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            mapsource = prefs.getString("map_source", getString(R.string.default_map_source));
        } else {
            mapsource = prefs.getString("map_source", getString(R.string.alt_map_source));
        }
        osmNew2000 = prefs.getBoolean("map_hd_mode", false);

        // On tablets, MapKit's lifecycle calls are paired here with the ones in onStop.
        if (isTablet) {
            if (mapsource.equals("yandex")) { //restart just attached map view if it was destroyed or firstly created
                if (mapView != null) {
                    mapView.onStart();
                }
                MapKitFactory.getInstance().onStart();
            }
            // Skipped during a first load, because dataUpdaterResult creates and fits the map
            // then.
            if (!firsttimeload) {
                // Runs 500 ms later on the main looper. It creates the map if neither redo handler
                // exists, fits once, and requests a redraw.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (yaRedoHandler == null && osmRedoHandler == null) {
                            mapCreate();
                        }
                        if (!spanonce) {
                            spanonce = true;
                            universalZoomSpan();
                        }
                        if (mapsource.equals("yandex")) {
                            yaRedoHandler.sendEmptyMessage(1);
                        } else {
                            osmRedoHandler.sendEmptyMessage(1);
                        }
                    }
                }, 500);
            }
        }

        // Restores the first visible row saved in onStop.
        int lastVisPos = prefs.getInt("last_vis_pos", 0);

        if (!firsttimeload && lastVisPos > 0 && new_devices.getAdapter() != null) {
            new_devices.setSelection(lastVisPos);
        }

        // Restarts the periodic updates 500 ms after start, once loading has been allowed.
        if (!firsttimeload && allowDataUpdate) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDataUpdater.startUpdate();
                }
            }, 500);
        }
    }

    /**
     * Stops list reloads and the clock thread, saves the pane state, stops location updates and
     * MapKit on tablets, saves the list position, and stops the updater unless gotoAllMap is
     * leaving.
     */
    @Override
    public void onStop() {
        Log.d("devlistact","stop dev");
        // Cleared first, so no reload starts while the activity is stopping.
        loadtimer_fl=false;
        writelog("dev onstop loadtimer=false");
        if (header_clock_task.isAlive()) header_clock_task.interrupt();

        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), 0);
        SharedPreferences.Editor editor = settings.edit();
        // The pane state is saved so onCreate can reopen or close the list pane the same way.
        if (isTablet) {
            Log.d("devlistact", "is open " + String.valueOf(slidelay.isOpen()));
            editor.putBoolean("open_main_pane", slidelay.isOpen());
            editor.commit();
            stopRequestLocation();
            if (mapsource.equals("yandex")) {
                if (mapView != null) mapView.onStop();
                MapKitFactory.getInstance().onStop();
            } else if (mapsource.equals("osm")) {


            }
        }



        // Saved for onStart to scroll back to.
        editor.putInt("last_vis_pos",new_devices.getFirstVisiblePosition());

        // After gotoAllMap the updater keeps running across the switch to the all-devices map. The
        // flag is reset so the next stop does stop it.
        if (!gotoAllMapFlag) mDataUpdater.stopUpdate(); else gotoAllMapFlag=false;

        // Cleared on every stop, so the automatic open of a single device needs a fresh enable.
        editor.putBoolean("one_device_enable", false);
        editor.commit();
        super.onStop();
    }

    /**
     * Requests fixes every 35 s, with no distance threshold, from each enabled provider. Both
     * providers feed locationListener. Without location permission it throws SecurityException,
     * which onResume catches.
     */
    public void startRequestLocation() throws SecurityException {
        Log.d("devlistact","location updates started");
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0, locationListener);
        }
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,35000, 0, locationListener);
        }
    }

    /**
     * Removes locationListener from every provider it was registered with.
     */
    public void stopRequestLocation() throws SecurityException {
        Log.d("devlistact", "location updates stopped");
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Inside a group, goes up one level: to the top when struct_level is 1, otherwise to the
     * parent of the current group read from newdevstats. It saves the new state, re-queries the
     * list and, on tablets, the map cursor. At the top level it asks to log out when the list is
     * the first page or the tablet layout is used, and otherwise opens the all-devices map.
     */
    @Override
    public void onBackPressed()
    {
        SharedPreferences settings = context.getSharedPreferences(getString(R.string.preference_file_key), 0);

                if (struct_level>0)
                {
                    Log.d("devlistact", "struct_level "+String.valueOf(struct_level)+" cur_parent_id "+String.valueOf(cur_parent_id));

                    // Leaving a first-level group goes straight to the top and resets the saved
                    // state. The logout icon returns only when the list is the first page.
                    if (struct_level-1==0)
                    {
                        if (settings.getInt("firstpage",0)==0) getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
                        toolbar.setTitle(getString(R.string.newmain_activity_title));
                        struct_where="parent_id=0";

                        SharedPreferences.Editor editor = context.getSharedPreferences(getString(R.string.preference_file_key), 0).edit();
                        editor.putInt("struct_level",0);
                        editor.putInt("cur_parent_id",0);
                        editor.putString("cur_group_name","");
                        editor.commit();

                        cur_parent_id=0;

                    } else {
                        String[] columns = new String[]{
                                "sid",
                                "name",
                                "group_type",
                                "parent_id",
                        };
                        // The current group's row gives its parent_id, which becomes
                        // cur_parent_id. The parent's own row is then read for its name, unless
                        // the parent is the top.
                        String where="sid = "+cur_parent_id;
                        Cursor parentCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
                        if (parentCursor.moveToFirst())
                        {

                            // The parent's id sets struct_where before the name lookup, so the
                            // list query below uses it in either case.
                            cur_parent_id=parentCursor.getInt(parentCursor.getColumnIndex("parent_id"));
                            struct_where="parent_id="+String.valueOf(cur_parent_id);

                            if (cur_parent_id>0)
                            {
                                where="sid = "+cur_parent_id;
                                Cursor groupCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
                                if (groupCursor.moveToFirst())
                                {
                                    cur_group_name=groupCursor.getString(groupCursor.getColumnIndex("name"));
                                    toolbar.setTitle(cur_group_name);

                                }
                                groupCursor.close();
                            } else
                            {
                                toolbar.setTitle(getString(R.string.newmain_activity_title));

                                Log.d("devlistact", "set parent=0");
                            }
                            // Saved with struct_level-1 because the static field is decremented
                            // only after the list query below.
                            SharedPreferences.Editor editor = context.getSharedPreferences(getString(R.string.preference_file_key), 0).edit();
                            editor.putInt("struct_level",struct_level-1);
                            editor.putInt("cur_parent_id",cur_parent_id);
                            editor.putString("cur_group_name",cur_group_name);
                            editor.commit();
                        }
                        parentCursor.close();
                    }

                    // The list is re-queried for the new level with the current sort.
                    Cursor dbCursor=releaseDB.db.query("newdevstats", mainlistcolumns, struct_where, null, null, null, "group_type DESC,"+mainListSort+",pos");
                    newdeviceAdapter.changeCursor(dbCursor);
                    // The static level now matches the value written to preferences.
                    struct_level--;
                    if (isTablet)
                    {
                        String add_where;
                        // The map filter is rebuilt for the new parent and its direct subgroups,
                        // as in the item click.
                        String all_parents=String.valueOf(cur_parent_id)+getParentIdsForMap(cur_parent_id);
                        // Closed under cursorLock, so a running redraw task is not reading it when
                        // it closes.
                        if (Mcursor != null && !Mcursor.isClosed()) closeCursorLocked(Mcursor);
                        add_where="(group_type=0 OR group_type=2) AND (parent_id="+all_parents+")";
                        try {
                            if (mapsource.equals("yandex")) {
                                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"}, add_where, null, null, null, null);

                            } else
                            {
                                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color", "group_type", "place"}, add_where, null, null, null, null);

                            }
                        } catch (Exception e) {
                            Log.d("devlistact", "read DB with "+e.toString());
                        }
                        updateDevicesVector();
                        if (mapsource.equals("yandex")) {
                            yaRedoHandler.sendEmptyMessage(2);
                        } else if (mapsource.equals("osm")) {
                            osmRedoHandler.sendEmptyMessage(2);
                        }
                    }
                    Log.d("devlistact", "after struct_level "+String.valueOf(struct_level)+" cur_parent_id "+String.valueOf(cur_parent_id));
        } else
                {
                    // The same rule as the home icon: exit confirmation for list-first or tablet
                    // layouts, otherwise back goes to the all-devices map.
                    if ((settings.getInt("firstpage", 0) == 0) || ((isTabletDevice(context)) && (settings.getBoolean("show_as_tablet", isTabletDevice(context))) ))
                    {
                        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        dialogBox.setCancelable(true);
                        dialogBox.setTitle(context.getString(R.string.newmain_exitdialog_text));
                        dialogBox.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        unlogin();
                                    }
                                });
                        dialogBox.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        dialogBox.show();
                    } else
                    {
                        // gotoAllMap finishes this activity.
                        gotoAllMap();
                    }
                }


    }

    /**
     * Tablets inflate a separate menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if (isTablet) inflater.inflate(R.menu.newmain_menu_tablet, menu);
        else inflater.inflate(R.menu.newmain_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button behaves like Back, so it goes up a level or leads to logout or the map.
        if (item.getItemId() == android.R.id.home) this.onBackPressed();

        if (item.getItemId()==R.id.action_newmain_add)
        {
            Intent oIntent = new Intent(context, NewAddDevice.class);
            startActivity(oIntent);
        }
        if (item.getItemId()==R.id.action_newmain_addgroup)
        {
            // A group can only be created when the list has at least one row.
            if ((new_devices!=null) && (newdeviceAdapter.getCount()>0)) {
                Intent oIntent = new Intent(context, AddGroupActivity.class);
                startActivity(oIntent);
            } else
            {
                Toast toast=Toast.makeText(context, getString(R.string.main_group_no_device), Toast.LENGTH_LONG); toast.show();
            }
        }
        if (item.getItemId()==R.id.action_newmain_about)
        {
            Intent aboutIntent = new Intent(context, newAboutActivity.class);
            aboutIntent.putExtra("from_main", true);
            startActivity(aboutIntent);
        }
        if (item.getItemId()==R.id.action_contact_us)
        {
            Intent aboutIntent = new Intent(context, ConnectUsActivity.class);
            aboutIntent.putExtra("from_main", true);
            startActivity(aboutIntent);
        }

        if (item.getItemId()==R.id.action_newmain_map)
        {
            gotoAllMap();
        }
        if (item.getItemId()==R.id.action_newmain_settings)
        {
            Intent oIntent = new Intent(context, SettingsActivity.class);
            oIntent.putExtra("source",true);
            // Passes the clustering default (true at 50 or more rows) only when the table has
            // rows. Settings then replaces this activity.
            Cursor mCursor=releaseDB.db.query("newdevstats", new String[]{"_id"}, null, null, null, null, null);
            if(mCursor.moveToFirst()) {
                oIntent.putExtra("map_cluster_toggle", (!(mCursor.getCount()<50)) );
            }
            mCursor.close();
            startActivity(oIntent);
            // Finishing here means returning from settings recreates the list with any new source
            // or layout.
            finish();
        }

        if (item.getItemId()==R.id.action_newmain_profile)
        {
            Intent oIntent = new Intent(context, ProfileActivity.class);
            startActivity(oIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Long press on a row: Edit unless delegation is limited. For devices (group_type 0 or less)
     * it also adds Friend links and Delegate: owners always get Delegate, non-owners only when
     * neither limit is set. Delete is always added. A press outside the rows (id -1) offers Paste
     * instead.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // An id of -1 means the press was not on a list row.
        if (acmi.id==-1)
        {
            menu.add(0, CM_PASTE, 0, getString(android.R.string.paste));
        } else
        {
            String[] columns = new String[]{
                    "owner",
                    "group_type",
                    "device_delegate_limited",
                    "device_limit_edit",
            };
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                // device_delegate_limited 0 is the only case that shows Edit, for both groups and
                // devices.
                if (mCursor.getInt(mCursor.getColumnIndex("device_delegate_limited")) == 0)
                    menu.add(0, CM_EDIT, 0, getString(R.string.newmain_editdev));
                // group_type 0 or below marks a device, so Friend links and Delegate are
                // device-only items.
                if (mCursor.getInt(mCursor.getColumnIndex("group_type"))<=0)
                {
                    menu.add(0, CM_FLINKS, 0, getString(R.string.fl_title));
                    if (mCursor.getInt(mCursor.getColumnIndex("owner")) == 1)
                        menu.add(0, CM_DELEGATE, 0, getString(R.string.newmain_delegatedev));
                    else if ((mCursor.getInt(mCursor.getColumnIndex("device_delegate_limited")) == 0) && (mCursor.getInt(mCursor.getColumnIndex("device_limit_edit")) == 0))
                        menu.add(0, CM_DELEGATE, 0, getString(R.string.newmain_delegatedev));
                }
            }
            mCursor.close();
            menu.add(0, CM_DELETE, 0, getString(R.string.delete));
        }
    }

    /**
     * Handles the chosen item for the row in item.getMenuInfo(). Delete has three outcomes for
     * devices: a non-owner is asked to refuse the delegation, an owner with device_limit_edit 1
     * gets a refusal toast, and other owners confirm deletion with the name and IMEI. Groups are
     * confirmed and then removed by sid.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getItemId()==CM_DELETE) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Reads the fields shown in the dialogs and the sid needed for group removal.
            String[] columns = new String[]{"name","imei","owner","device_limit_edit","group_type","sid",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                final String dname = mCursor.getString(mCursor.getColumnIndex("name"));
                final long gsid = mCursor.getLong(mCursor.getColumnIndex("sid"));
                AlertDialog.Builder dialogBox;
                //сейчас мы удаляем отдельное устройство
                if (mCursor.getInt(mCursor.getColumnIndex("group_type")) == 0) {
                    final String imei = mCursor.getString(mCursor.getColumnIndex("imei"));
                    // owner other than 1 means the device is delegated to this user, so removing
                    // it means opting out.
                    if (mCursor.getInt(mCursor.getColumnIndex("owner")) != 1){
                        //если не владелец то отказываемся от делегирования с запросом подтверждения
                        dialogBox = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        dialogBox.setCancelable(true);

                        // The message is built from spans: a bold name, a bold IMEI and a bold
                        // closing warning between plain text parts.
                        SpannableString p1a=new SpannableString(getString(R.string.deleg_sec2_delstr_p1a));
                        SpannableString nn=new SpannableString(" "+dname);
                        nn.setSpan(new StyleSpan(Typeface.BOLD), 0, nn.length(), 0);
                        SpannableString p2=new SpannableString(", "+getString(R.string.deleg_sec2_delstr_p2)+" ");
                        SpannableString imi=new SpannableString(imei);
                        imi.setSpan(new StyleSpan(Typeface.BOLD), 0, imi.length(), 0);
                        SpannableString p3=new SpannableString("?\n");
                        SpannableString p4=new SpannableString(getString(R.string.deleg_sec2_delstr_p4a));
                        p4.setSpan(new StyleSpan(Typeface.BOLD), 0, p4.length(), 0);
                        SpannableStringBuilder ssb=new SpannableStringBuilder(p1a);
                        ssb.append(nn);
                        ssb.append(p2);
                        ssb.append(imi);
                        ssb.append(p3);
                        ssb.append(p4);
                        dialogBox.setMessage(ssb);


                        dialogBox.setPositiveButton(getString(R.string.delete),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("devlistact", "start refuse to delegate:"+dname );
                                        // The row _id is passed on. refuseDelegate sends it as
                                        // device_id, and the task deletes that local row on
                                        // success.
                                        refuseDelegate(acmi.id);
                                    }
                                });
                        dialogBox.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialogBox.show();



                        } else if (String.valueOf(mCursor.getInt(mCursor.getColumnIndex("device_limit_edit"))).equals("1")) {
                            //запрещаем удаление устройства при ограничении делегата
                            Toast toast = Toast.makeText(context, getString(R.string.delete_restricted), Toast.LENGTH_LONG);
                            toast.show();
                        } else
                            {
                            //владелец и ограничения не установлены - удаляем устройство
                            dialogBox = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                            dialogBox.setCancelable(true);
                            dialogBox.setMessage(context.getString(R.string.newmain_deletedev) + " \"" + dname + "\" " + context.getString(R.string.with) + " IMEI " + imei + ". " + context.getString(R.string.newmain_deldevplus));
                            dialogBox.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // deleteDev sends the server request and deletes the
                                            // local row right away.
                                            deleteDev(acmi.id);
                                        }
                                    });
                            dialogBox.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialogBox.show();
                        }
                    } else {
                        dialogBox = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        dialogBox.setCancelable(true);
                        SpannableString qq = new SpannableString(context.getString(R.string.newmain_delgroup) + " \"" + dname + "\"?");
                        qq.setSpan(new StyleSpan(Typeface.BOLD), 0, qq.length(), 0);
                        dialogBox.setMessage(qq);
                        dialogBox.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Groups are removed by sid, not by row _id.
                                        delGroup(String.valueOf(gsid));

                                    }
                                });
                        dialogBox.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialogBox.show();
                    }

            }
            mCursor.close();
            return true;
        }
        // Edit opens AddGroupActivity for a group and NewEditDeviceActivity for a device, passing
        // the sid in both cases.
        if (item.getItemId()==CM_EDIT) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Intent oIntent = new Intent(context, NewEditDeviceActivity.class);
            String[] columns = new String[]{"sid","group_type",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                // group_type above 0 means a group, which is edited in the same screen that
                // creates groups.
                if (mCursor.getInt(mCursor.getColumnIndex("group_type"))>0) //если это группа переходим на окно ее редактирования (создания)
                {
                    Intent groupIntent= new Intent(context, AddGroupActivity.class);
                    groupIntent.putExtra("sid",mCursor.getLong(mCursor.getColumnIndex("sid")));
                    startActivity(groupIntent);
                } else {
                    oIntent.putExtra("sid",mCursor.getLong(mCursor.getColumnIndex("sid")));
                    startActivity(oIntent);
                }
            }
            mCursor.close();
            return true;
        }
        // Delegate passes the row _id together with name, IMEI, phone, owner and the edit limit
        // (as dle) to DelegateActivity.
        if (item.getItemId()==CM_DELEGATE) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Intent oIntent = new Intent(context, DelegateActivity.class);
            String[] columns = new String[]{"name","imei","phone","device_limit_edit","owner",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                oIntent.putExtra("dle",mCursor.getString(mCursor.getColumnIndex("device_limit_edit")));
                oIntent.putExtra("_id",acmi.id);
                oIntent.putExtra("name",mCursor.getString(mCursor.getColumnIndex("name")));
                oIntent.putExtra("imei",mCursor.getString(mCursor.getColumnIndex("imei")));
                oIntent.putExtra("phone",mCursor.getString(mCursor.getColumnIndex("phone")));
                oIntent.putExtra("owner",mCursor.getInt(mCursor.getColumnIndex("owner")));
                startActivity(oIntent);
            }
            mCursor.close();
            return true;
        }
        // Friend links pass the name and the sid, with the sid widened to long.
        if (item.getItemId()==CM_FLINKS) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Intent oIntent = new Intent(context, FriendLinks.class);
            String[] columns = new String[]{"name","sid",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                oIntent.putExtra("devname",mCursor.getString(mCursor.getColumnIndex("name")));
                // The sid is read as int and widened to long, so the extra is a long.
                oIntent.putExtra("devsid",(long)mCursor.getInt(mCursor.getColumnIndex("sid")));
                startActivity(oIntent);
            }
            mCursor.close();
            return true;
        }

        // Paste puts plain-text clipboard content into the search box. The text change then
        // filters the list.
        if (item.getItemId()==CM_PASTE) {
            SearchView sv = (SearchView) findViewById(R.id.eSearch2);
           if (sv!=null)
           {
               ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
               String pasteData = null;
               if(clipboard.hasPrimaryClip()){
                   ClipData clip = clipboard.getPrimaryClip();
                   // Only plain-text clips are used. Other clip types leave pasteData null and
                   // nothing is pasted.
                   if(clip.getDescription().hasMimeType(android.content.ClipDescription.MIMETYPE_TEXT_PLAIN))
                       pasteData = clip.getItemAt(0).coerceToText(this).toString();
               }

               // setQuery without submit triggers onQueryTextChange, which runs the search.
               if (!TextUtils.isEmpty(pasteData)) {
                   sv.setQuery(pasteData, false);
               }
           }
        }


        // Items not handled above go to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Sends the server removal in the background and deletes the local row at once, without
     * waiting for the answer. The list is then requeried. delDevTask only reports errors.
     */
    public void deleteDev(long id)
    {
        // The row _id is sent as device_id.
        delDev(String.valueOf(id));
        SolteTixDB localDB=new SolteTixDB(context);
        localDB.deleteDevice(id);
        localDB.close();
        newdeviceAdapter.getCursor().requery();
    }

    /**
     * Posts the opt-out for the row id when online. The local row is removed only when
     * refuseDelegateTask receives code 1001.
     */
    public void refuseDelegate(long id)
    {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            // inetRequest-style POST: everything after "?" becomes the request body.
            String urlString = server+"monitoring/delegated_optout?api_key="+api_key;

            try {
                urlString += "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&device_id=" + String.valueOf(id);
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }

            // The id travels as a second parameter so the task can delete the local row
            // afterwards.
            new refuseDelegateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlString, String.valueOf(id)});
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Clears session preferences. With remember-me, login and password are kept and filleditors is
     * set; without it, login, password and filter are wiped too. It then stops reloads, deletes
     * every device row 500 ms later, closes the list cursor, restores the first-load state and
     * opens the login screen, finishing the activity in context.
     */
    public void unlogin(){
        Log.d("devlistact", "enter unlogin");
        writelog("dev unlogin begin");
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key),MODE_PRIVATE);
        // Remember-me decides which credentials survive.
        boolean rememberme = sPref.getBoolean("rememberme_key",false);
        SharedPreferences.Editor ed2 = sPref.edit();
        ed2.putBoolean("notificationOnce",false);
        ed2.putBoolean("one_device_enable",false);
        ed2.putBoolean("onetimeupgradewarning", false);
        ed2.putString("user_profile_phone", "");
        ed2.putString("user_profile_email", "");
        ed2.putInt("last_vis_pos", 0);
        ed2.putBoolean("service_loop_stop", false);
        ed2.remove("map_cluster_toggle");
        ed2.remove("simbal_refresh_hint");
        // Both branches clear api_key and remember-me. Only the second also clears the password,
        // login, filter and language flag.
        if (rememberme)
        {
            ed2.putBoolean("rememberme_key", false);
            ed2.putBoolean("filleditors", true);
            ed2.putString("api_key", "");
            ed2.commit();
        }
        else {
            ed2.putBoolean("rememberme_key", false);
            ed2.putBoolean("filleditors", false);
            ed2.putString("api_key", "");
            ed2.putString("user_pwd", "");
            ed2.putString("user_login", "");
            ed2.putString("filter", "");
            ed2.putBoolean("lang_not_set", true);
            ed2.commit();
        }
        writelog("dev unlogin write sharedpref");
        Log.d("devlistact", "keys purge");

        // Stops reloadHandler from fetching data during logout.
        loadtimer_fl=false;

        // The table is cleared 500 ms later with its own database helper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SolteTixDB db3 = new SolteTixDB(context);
                db3.db.delete("newdevstats", null, null);
                db3.close();
            }
        },500);

        // The list cursor is closed here, because the activity is leaving right after.
        newdeviceAdapter.getCursor().close();
        // The next login starts with a full first-time load.
        firsttimeload = true;
        ed2.putBoolean("ftload_fl",true);
        ed2.commit();
        writelog("dev unlogin db erase");
        // The login screen is started from the static context, which is then finished.
        Intent intent = new Intent(context, loginActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Builds a TLS socket factory whose trust managers come from the keystore in the raw
     * testcontrol resource, loaded with the platform's default keystore type.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(context.getResources().openRawResource(R.raw.testcontrol), "".toCharArray());
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    /**
     * POSTs the query part of urlString and parses the JSON reply. code 1001 gives ok; 2001, 2115
     * or 2116 give auth error; 3001 gives monitoring error; other codes leave the result empty.
     * devices and device_type are parsed only after ok, so code must come earlier in the reply. A
     * non-200 status or any exception gives error.invalid url.
     */
    private String inetRequest(String urlString) throws IOException {
        writelog("dev inetrequest begin");
        String result="";
        InputStream is = null;
        try {
            // Splits at "?": the part before is the URL, the part after becomes the POST body. A
            // URL without "?" throws, and the catch returns error.invalid url.
            String url=urlString.split("\\?")[0];
            String data=urlString.split("\\?")[1];
            URL u = new URL(url);
            HttpURLConnection conn;
            // An "https" in the URL selects HttpsURLConnection. Both types use POST.
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            // Read timeout 20 s and connect timeout 25 s. A timeout throws and ends as
            // error.invalid url.
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // writeBytes writes only the low byte of each char, which suits the URL-encoded body.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();
            int response = ((HttpURLConnection) conn).getResponseCode();
            // Only HTTP 200 is parsed. Any other status returns at once.
            if (response == 200) {
                is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(isr);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // The code value is read as a string, so a numeric JSON code is converted to
                    // its text.
                    if (name.equals("code")) {
                        String n = reader.nextString();
                        if (n.equals("1001")) {
                            result="ok";
                        } else if (n.equals("2001") || n.equals("2115") || n.equals("2116")) {
                            result="auth error";
                        }
                        else if (n.equals("3001")) {
                            result="monitoring error";
                        }
                    }
                    else if (result.equals("ok") && name.equals("devices")) {
                        // A new list replaces the old one. Each key of the devices object is
                        // ignored, and its value is parsed as one device.
                        devList=new ArrayList<NewDevice>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            // Devices under an empty key are not parsed.
                            if (!reader.nextName().equals("")) {
                                reader.beginObject();
                                String name2;
                                String deviceName="";
                                String simPhone="";
                                String simPhone2="";
                                int id=-1;
                                int sid=-1;
                                int type=-1;
                                int owner=-1;
                                String imei="";
                                while (reader.hasNext()) {
                                    name2 = reader.nextName();
                                    if (name2.equals("id")) {
                                        id = reader.nextInt();
                                    } else if (name2.equals("server_device_id")) {
                                        sid = reader.nextInt();
                                    } else if (name2.equals("type")) {
                                        type = reader.nextInt();
                                    } else if (name2.equals("imei")) {
                                        // A numeric IMEI is turned into decimal text and then
                                        // padded with leading zeros, or cut, to 15 digits. 12345
                                        // becomes 000000000012345.
                                        long imeiLong=reader.nextLong();
                                        imei=String.format(Locale.US,"%d",imeiLong);
                                        // A longer number keeps its first 15 digits.
                                        int imeilen=15-imei.length();
                                        if (imeilen>0) {
                                            for (int i=0;i<imeilen;i++) {
                                                imei="0"+imei;
                                            }
                                        }
                                        else if (imeilen<0) {
                                            imei=imei.substring(0,15);
                                        }
                                    } else if (name2.equals("phone")) {
                                        simPhone=reader.nextString();
                                    } else if (name2.equals("phone_2")) {
                                        simPhone2=reader.nextString();
                                    } else if (name2.equals("name")) {
                                        deviceName=reader.nextString();
                                    } else if (name2.equals("owner")) {
                                        owner=reader.nextInt();
                                    }
                                    else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                // Fields missing from the object keep their defaults: -1 for
                                // numbers and empty text for strings.
                                NewDevice newdev= new NewDevice(id,sid,type,imei,deviceName,simPhone,simPhone2,owner);
                                devList.add(newdev);
                            }
                        }
                        reader.endObject();
                    }
                    else if (result.equals("ok") && name.equals("device_type")) {
                        // Device types are parsed the same way into id, code and name.
                        devTypeList=new ArrayList<NewDeviceType>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if (!reader.nextName().equals("")) {
                                reader.beginObject();
                                String name2;
                                String dtName="";
                                int id=-1;
                                int code=-1;
                                while (reader.hasNext()) {
                                    name2 = reader.nextName();
                                    if (name2.equals("id")) {
                                        id=reader.nextInt();
                                    } else if (name2.equals("code")) {
                                        code=reader.nextInt();
                                    } else if (name2.equals("name")) {
                                        dtName=reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                NewDeviceType newdt= new NewDeviceType(id,code,dtName);
                                devTypeList.add(newdt);

                            }
                        }
                        reader.endObject();
                    } else {
                        // Unknown top-level fields, and devices or types seen before ok, are
                        // skipped.
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            } else {
                writelog("dev inetrequest error");
                // A non-200 status is reported like a bad URL.
                return "error.invalid url";
            }
            writelog("dev inetrequest exit");
            if (is != null)
                is.close();
            return result;

        } catch (Exception e) {
            if (is != null)
                is.close();
            // Any parse or network exception is reported the same way.
            return "error.invalid url";

        }
        finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * Starts getDevsTypesTask when online. refreshOnly becomes the task's fromMap flag, which adds
     * one immediate update before the periodic ones on a first load. Offline shows a toast and
     * nothing else happens.
     */
    public void getDevTypes(boolean refreshOnly) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            String  url = server + "monitoring/device_type?";
            try {
                // The password is URL-encoded. inetRequest then sends this query as the POST body.
                url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }
            writelog("dev start getdevtypestask");
            // Runs with execute, on AsyncTask's default serial executor, unlike the other tasks
            // here, which use the thread pool.
            new getDevsTypesTask(refreshOnly).execute(url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Closes the list cursor and the database helper, clears the static first-load and reload
     * flags, and dismisses waitd. It saves the pane state and the not-ready panel visibility. On
     * tablets it closes Mcursor under the lock and drops the location references.
     */
    @Override
    public void onDestroy() {
        Log.d("devlistact", "destroy dev");
        if (newdeviceAdapter != null)
            newdeviceAdapter.getCursor().close();
        if (releaseDB !=null)
        releaseDB.close();
        firsttimeload=false;

        loadtimer_fl =false;

        if (waitd!=null)
            waitd.dismiss();

        writelog("dev ondestroy");
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Pane state is saved here as well as in onStop.
        if (isTablet) {
            Log.d("devlistact", "is open "+String.valueOf(slidelay.isOpen()));
            editor.putBoolean("open_main_pane", slidelay.isOpen());
            editor.commit();
            // Mcursor is closed under cursorLock, so a redraw still walking it finishes first.
            if (Mcursor!=null)
                if (!Mcursor.isClosed())
                    closeCursorLocked(Mcursor);

            mapr=false;
            yaThread=null;
            if (locationListener!=null) {
                locationListener=null;
            }
            if (locationManager!=null) {
                locationManager = null;
            }
        }

        // Saves whether the not-ready panel was showing, so onCreate can restore it.
        if (findViewById(R.id.newmain_download_notready_lay)!=null) {
            editor.putInt("loadingplatestate",findViewById(R.id.newmain_download_notready_lay).getVisibility()).apply();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads are allowed again while the activity is in the foreground.
        loadtimer_fl =true;

        SharedPreferences sPref;
        sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Reread so a server change made in settings applies to the next requests.
        server = sPref.getString("server",getString(R.string.newhost));
        if (isTablet) {
            try {
                // On tablets location updates restart. A SecurityException from missing permission
                // is caught and logged.
                startRequestLocation();
            }
            catch (Exception e){
                Log.d("devlistact", "try start locations update with exc." + e.getMessage());
            }
            mapsource.equals("osm");
        }
        NewSolteTixActivity.this.justStarted=false;
        Log.d("devlistact", "resume dev");
        writelog("dev onresume");
        // The list is refreshed from the table every time the activity returns.
        newdeviceAdapter.getCursor().requery();
    }

    /**
     * Shows a non-cancelable dialog with the message and a "do not show again" box. OK with the
     * box checked reports the id through noNotification. notificationNow is cleared in both cases.
     */
    public void ShowNotification(String message, long notificationId) {
        notificationDialog = new AlertDialog.Builder(NewSolteTixActivity.context);
        // Non-cancelable, so the only way out is OK, which runs the cleanup below.
        notificationDialog.setCancelable(false);

        final View view = getLayoutInflater().inflate(R.layout.login_notification,null);
        ((TextView)view.findViewById(R.id.login_noteText)).setText(message+"\n\n");
        ((CheckBox)view.findViewById(R.id.login_noteHide)).setChecked(false);
        notificationDialog.setView(view);
        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a checked box reports the id to the server.
                if (((CheckBox)view.findViewById(R.id.login_noteHide)).isChecked())
                {
                    noNotification(notificationId);
                }
                // Clearing the flag lets a later update show another notification.
                NewSolteTixActivity.this.notificationNow=false;
                dialog.dismiss();
            }
        });

        notificationDialog.show();
    }

    /**
     * When online, sends notify_noshow with the id so the server stops sending this notification.
     * Offline, nothing is sent.
     */
    public void noNotification(long notificationid) {
        //закрытие уведомления
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            String url=server+"user/notify_noshow?";
            try {
                url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }
            // The id is added after the encoded password.
            url+="&id="+String.valueOf(notificationid);
            Log.d("devlistact", "notify_noshow id=" + String.valueOf(notificationid));
            new noNotifyTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Sends a GET to the full URL. Only the status matters: 200 gives ok, another status gives
     * error.invalid url, and an exception gives exception.
     */
    private String noNotifyRequest(String urlString) throws IOException {
        InputStream is = null;
        try {
            URL u = new URL(urlString);
            HttpURLConnection conn;
            //проверяем, https или http соединение
            //выполняем запрос
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("GET");
            }
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The response body is not read, only its status.
            conn.connect();
            //разбираем ответ
            int response = ((HttpURLConnection) conn).getResponseCode();
            // The stream is opened and closed at once on success.
            if (response == 200) {
                is = conn.getInputStream();

                if (is != null)
                    is.close();
                return "ok";

            } else {
                return "error.invalid url";
            }
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "exception";

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Asks the updater for one refresh when online, otherwise shows an offline toast. The result
     * comes back through dataUpdaterResult.
     */
    public void getDevStats(){
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            // onceUpdate is the only call, so the periodic state is unchanged.
            mDataUpdater.onceUpdate();
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * POSTs to the full URL with no body and returns "OK" for code 1001, or the code itself
     * otherwise. A non-200 status is returned as its number in text, such as "404". An exception
     * gives error.invalid url.
     */
    private String delDevRequest(String urlString) throws IOException {
        InputStream is = null;
        try {
            URL u = new URL(urlString);
            HttpURLConnection conn;
            // "OK" when the last code is 1001 or no code was sent, otherwise the last code
            String resultCode="OK";

            //проверяем, https или http соединение
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setReadTimeout(20 * 1000 /* milliseconds */);
            conn.setConnectTimeout(25 * 1000 /* milliseconds */);
            conn.setDoInput(true);

            //разбираем ответ
            Log.d("devlistact", "send deldev request " + u.getPath());
            conn.connect();
            int response = ((HttpURLConnection) conn).getResponseCode();

            // Only a 200 reply is parsed for the code field.
            if (response == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on deldev");

                InputStreamReader isr = new InputStreamReader(is,"UTF-8");
                JsonReader reader=new JsonReader(isr);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name=reader.nextName();
                    if (name.equals("code")) {
                        resultCode =reader.nextString();
                        // 1001 is turned into "OK", the value delDevTask treats as success.
                        if (resultCode.equals("1001")) {
                            resultCode = "OK";
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            }
            else  return String.valueOf(response);
            if (is != null)
                is.close();
            return resultCode;
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "error.invalid url";

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Builds the device_remove URL with the encoded password and the device id, then runs
     * delDevTask in the thread pool. Offline shows a toast.
     */
    public void delDev(String devid){
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            String  url = server + "monitoring/device_remove?api_key="+api_key;
            try {
                // devid is the row _id as text.
                url += "&pwd="+URLEncoder.encode(user_pwd,"UTF-8") + "&device_id="+devid;
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }

            new delDevTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * POSTs the query part as the body, like inetRequest, but returns the raw code string (1001 on
     * success) without mapping it. The result is empty when the reply has no code, and
     * error.invalid url for a non-200 status or an exception.
     */
    private String refuseDelegateRequest(String urlString) throws IOException {
        Log.d("devlistact", "delegate request begin");
        InputStream is = null;
        String result="";
        try {
            String urls=urlString.split("\\?")[0];
            String data=urlString.split("\\?")[1];

            URL u = new URL (urls);
            HttpURLConnection conn;
            //проверяем, https или http соединение
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }

            conn.setReadTimeout(20 * 1000 /* milliseconds */);
            conn.setConnectTimeout(25 * 1000 /* milliseconds */);
            conn.setDoInput (true);
            conn.setDoOutput (true);
            DataOutputStream dos= new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();
            // The code is read only from a 200 reply.
            int response = ((HttpURLConnection)conn).getResponseCode();
            //разбираем ответ

            if (response == 200) {
                is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is,"UTF-8");
                JsonReader reader=new JsonReader(isr);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name=reader.nextName();
                    if (name.equals("code")) {
                        // The last code field in the reply wins.
                        result=reader.nextString();

                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
                if (is != null)
                    is.close();
                // refuseDelegateTask compares this raw code with its known values.
                return result;
            }
            else {
                Log.d("devlistact", "deleg request error");
                return "error.invalid url";
            }
            } catch (Exception e) {
                if (is != null)
                    is.close();
                return "error.invalid url";
            }
            finally {
                if (is != null)
                    is.close();

        }
    }

    /**
     * Requests the group removal in the thread pool when online. The local group is deleted and
     * the list requeried whether or not the request was sent.
     */
    public void delGroup(String gid){
        //удаляем группу, после чего обновляем список групп
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // The url carries the group sid as id.
        if (netInfo != null && netInfo.isConnected()) {
            String  url = server + "monitoring/group_remove?api_key="+api_key;
            try {
                url += "&pwd="+URLEncoder.encode(user_pwd,"UTF-8") + "&id="+gid;
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }

            new delGroupTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
        // The group is deleted locally even when offline.
        SolteTixDB db0=new SolteTixDB(context);
        db0.deleteGroup(Long.valueOf(gid));
        db0.close();
        newdeviceAdapter.getCursor().requery();
    }

    void updateDevicesVector() {
    }

    /**
     * Closes under cursorLock, so it waits for a redraw task or universalZoomSpan that is reading
     * the cursor.
     */
    private void closeCursorLocked(Cursor c) {
        cursorLock.lock();
        try {
            c.close();
        } finally {
            cursorLock.unlock();
        }
    }

    public void writelog(String t){
    }

    /**
     * Same contract as delDevRequest: "OK" for code 1001 or no code, otherwise the code. A non-200
     * status is returned as its number, and an exception gives error.invalid url.
     */
    private String delGroupRequest(String urlString) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);

            // Starts the query
            Log.d("devlistact","send delgroup request "+url.getPath());
            // Stays "OK" when a 200 reply has no code field.
            String resText = "OK";

            conn.connect();
            int response = ((HttpURLConnection) conn).getResponseCode();
            if (response == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on delgroup");
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(isr);

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {

                        resText = reader.nextString();
                        // code 1001 is reported as success
                        if (resText.equals("1001")) {
                            resText = "OK";
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                reader.close();

                return resText;
            }
            else {
                // A non-200 status is returned as its number, for example "500".
                return String.valueOf(response);
            }

        } catch (Exception er) {
            Log.d("devlistact", er.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return "error.invalid url";

    }

    /**
     * Sends the zone change as a POST with no body and returns "OK" for code 1001 or no code,
     * otherwise the code. A non-200 status comes back as its number, and an exception gives
     * error.invalid url.
     */
    public String tzChangeRequest(String urlString) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);

            // Starts the query
            Log.d("devlistact","send tzchange request "+url.getPath());
            // Stays "OK" when a 200 reply has no code field, which TzChangeTask treats as success.
            String resText = "OK";

            conn.connect();
            int response = ((HttpURLConnection) conn).getResponseCode();
            if (response == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on tzchange");
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(isr);

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {

                        resText = reader.nextString();
                        // code 1001 is reported as success
                        if (resText.equals("1001")) {
                            resText = "OK";
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                reader.close();

                return resText;
            }
            else {
                return String.valueOf(response);
            }

        } catch (Exception er) {
            Log.d("devlistact", er.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return "error.invalid url";

    }

    /**
     * Redraws the osm map in three steps. onPreExecute measures the sector size (a fifth of the
     * visible longitude span) and the center sector, and captures Mcursor. doInBackground groups
     * row positions by sector under cursorLock. onPostExecute replaces the markers. Only rows
     * within 7 sectors of the center on both axes are grouped, a 15 by 15 block about three screen
     * widths across.
     */
    public class OsmRedoTask extends android.os.AsyncTask<Void, String, String> {
        boolean tanyMarkersExists;
        double  tosmSectorSize;
        int     tcurcenterX, tcurcenterY;
        /**
         * Maps each key to cursor positions. With clustering, and below max zoom, the key is the
         * packed sector; otherwise it is the row's _id, so each device has its own entry.
         */
        java.util.Map<Long, Vector<Integer>> tintbySector;
        Cursor tcursor;

        /**
         * Starts with an empty sector map and zeroed center indices.
         */
        public OsmRedoTask() {
            tintbySector = new HashMap<Long, Vector<Integer>>();
            tcurcenterX = tcurcenterY = 0;
            tanyMarkersExists = false;
        }

        /**
         * Runs on the UI thread, where the projection can be read.
         */
        @Override
        protected void onPreExecute() {
            Log.d("devlistact", "osmRedoTask pre");
            DisplayMetrics metrics;
            metrics =  context.getResources().getDisplayMetrics();

            // A screen width spans five sectors, so 7 sectors either side covers about 1.5 screen
            // widths past each edge of the center.
            tosmSectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
            GeoPoint osmLatiLong = (GeoPoint) osmmap.getProjection().fromPixels(metrics.widthPixels / 2, metrics.heightPixels / 2);
            // The center indices are truncated toward zero with the same rule used for each row.
            tcurcenterX = (int) (osmLatiLong.getLongitude()/tosmSectorSize);
            tcurcenterY = (int) (osmLatiLong.getLatitude()/tosmSectorSize);
            // The captured cursor lets onPostExecute check whether Mcursor was replaced in the
            // meantime.
            tcursor = Mcursor;

            Log.d("devlistact","osmRedotask pre end");
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";

            Log.d("devlistact", "osmRedotask do begin");
            // The cursor is walked under the lock, so it cannot be closed or moved by others
            // meanwhile.
            cursorLock.lock();
            try {
                // An empty or null cursor leaves the sector map empty, and the post step then just
                // clears the map.
                if (tcursor != null && tcursor.moveToFirst()) {
                    tanyMarkersExists=true;
                    long tsect;
                    do {
                        String s1 = tcursor.getString(0);
                        String s2 = tcursor.getString(1);
                        if (s1 != null && !s1.equals("0") && s1.matches(".*\\d+.*")) {
                            if (s2 != null && !s2.equals("0") && s2.matches(".*\\d+.*")) {

                                // x is the longitude and y the latitude, matching the center
                                // indices.
                                double x = Double.valueOf(s2);
                                double y = Double.valueOf(s1);
                                int lx = (int) (x / tosmSectorSize);
                                int ly = (int) (y / tosmSectorSize);
                                double deltaX=7;
                                // deltaX 7 example: with the center sector at 100, lx from 93
                                // through 107 is accepted.
                                if (lx >= tcurcenterX-deltaX && lx <= tcurcenterX+deltaX && ly>=tcurcenterY-deltaX && ly <=tcurcenterY+deltaX) {
                                    // Below max zoom with clustering on, the key packs lx into the
                                    // upper bits and ly into the lower 16. lx 3 and ly 5 give
                                    // 3*65536+5 = 196613. The shift is done in int before widening
                                    // to long.
                                    if ((osmmap.getZoomLevel() != osmmap.getMaxZoomLevel()) && clustersOn) {
                                        tsect = (long) (lx << 16) + ly;
                                    } else {
                                        // Column 2 is _id, so every device gets its own entry and
                                        // no clusters form.
                                        tsect = tcursor.getLong(2);
                                    }
                                    Vector<Integer> bs=tintbySector.get(tsect);
                                    if (bs == null) bs=new Vector<Integer>();

                                    // Only positions are stored. onPostExecute moves Mcursor back
                                    // to each one to read the row.
                                    bs.add(tcursor.getPosition());
                                    tintbySector.put(tsect,bs);
                                }
                            }
                        }

                    } while (tcursor.moveToNext());
                }

                Log.d("devlistact", "osmRedotask do end");
                // result "ok" is not checked in onPostExecute.
                result = "ok";

            } catch (Exception er) {
                Log.d("devlistact", "yaredotask exception:" + er.toString());
            } finally {
                cursorLock.unlock();
            }
            return result;
        }


        /**
         * Runs on the UI thread. It clears old markers and draws one marker per single-row entry
         * and one cluster marker per multi-row entry.
         */
        @Override
        protected void onPostExecute(String result) {

            Log.d("devlistact", "osmRedotask post begin");

            // The stored positions belong to tcursor; when Mcursor has been replaced since, the
            // map is redrawn from the new one instead.
            if (tcursor != Mcursor && !isFinishing()) {
                osmRedoHandler.sendEmptyMessage(2);
                return;
            }

            if (!isFinishing()) {
				// All device and cluster markers are removed before the new ones are added.
				osmClearObjescts();

                // Counters used only for the log line at the end.
                Integer markersmade = 0;
                Integer clustersmade = 0;

                // Проходим по мапе секторов
                for (java.util.Map.Entry<Long, Vector<Integer>> entry : tintbySector.entrySet()) {

                    try {
						 if (entry.getValue()!=null) {

							 // One position gives a device marker, more than one give a cluster
							 // marker.
							 if ((entry.getValue().size() == 1)) {
								 // Positions came from tcursor, which is Mcursor here, so they can
								 // be reused.
								 Mcursor.moveToPosition(entry.getValue().get(0));

								 Drawable dr;
								 Bitmap dr_bmp;

								 AFOsmMarker amark = new AFOsmMarker(osmmap, Double.valueOf(Mcursor.getString(4)));
								 amark.setPosition(new GeoPoint(Double.valueOf(Mcursor.getString(0)), Double.valueOf(Mcursor.getString(1))));
								 // The info window is bound to the row _id. Its background click
								 // then calls goToMap with that id.
								 amark.setInfoWindow(new SoltetixInfoWindow(osmmap, Mcursor.getLong(2)));
								 // The first click opens this marker's bubble after closing the
								 // others. A second click while it is shown closes every bubble.
								 // Both return true, so the tap is consumed.
								 amark.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
									 @Override
									 public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
										 Log.d("devlistact", "on marker click " + marker.getTitle());
										 // При клике закрываем ранее открытые инфовиндов и открываем окно этого маркера, повторный клик его закрывает
										 if (!marker.isInfoWindowShown()) {
											 InfoWindow.closeAllInfoWindowsOn(mapView);
											 marker.showInfoWindow();
										 } else {
											 InfoWindow.closeAllInfoWindowsOn(mapView);
											 return true;
										 }
										 return true;
									 }
								 });


								 amark.setTitle(Mcursor.getString(7));
								 // Same status rule as the Yandex balloon: _on "1" green, "0" red
								 // when off_30days is "1" and yellow otherwise.
								 if (Mcursor.getString(8).equals("1")) {
									 amark.setImage(context.getResources().getDrawable(R.drawable.green32));
								 } else
								 if (Mcursor.getString(8).equals("0")) {
									 if (Mcursor.getString(9).equals("1")) {
										 amark.setImage(context.getResources().getDrawable(R.drawable.red32));
									 } else {
										 amark.setImage(context.getResources().getDrawable(R.drawable.yellow32));
									 }
								 }

								 // Column 10 is timeoff. The bubble lines below use gps (11), ts
								 // (12) and v (13).
								 amark.setSubDescription(Mcursor.getString(10));
								 // Установка дополнительной информации

								 ((SoltetixInfoWindow) amark.getInfoWindow()).setCoordStr( getString(R.string.nm_gpsfrom) + " " + Mcursor.getString(11));

								 ((SoltetixInfoWindow) amark.getInfoWindow()).setTs( Mcursor.getString(12) );
								 ((SoltetixInfoWindow) amark.getInfoWindow()).setV( Mcursor.getString(13) );
								 // A positive lbs_radius (column 4) shows the coordinate-error
								 // line in metres, otherwise the line is hidden.
								 if (Double.valueOf(Mcursor.getString(4))>0){
									 ((SoltetixInfoWindow) amark.getInfoWindow()).setLbsStr( getString(R.string.koord_error) + " " + Mcursor.getString(4) + getString(R.string.metr), true);
								 } else {
								     ((SoltetixInfoWindow) amark.getInfoWindow()).setLbsStr( "", false);
                                 }

								 // Column 16 is group_type. A value above 0 shows the group hint
								 // line.
								 if (Mcursor.getInt(16)>0) {
									 ((SoltetixInfoWindow) amark.getInfoWindow()).setGroupName(NewSolteTixActivity.this.getString(R.string.allmap_balloon_group_hint));
                                 }


								 // The plain device icon is set first. Arrow-type icons replace it
								 // further down with a composite when v_state is 2 or more.
								 amark.setIcon(context.getResources().getDrawable(
                                         getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                 Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))));
								 amark.setAnchor(0.5f, 0.5f);

								 // The same icon as a Bitmap, needed for the composite drawing.
								 dr = context.getResources().getDrawable(
								 	getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
								 			Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))
								 );

								 dr_bmp = ((BitmapDrawable) dr).getBitmap();
								 markersmade++;

								 Bitmap mbitmap;
								 // icon_type 2 rotates the device icon itself. Other types rotate
								 // a direction arrow drawn on a taller transparent canvas.
								 if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))==2){
									 Resources resources = getResources();
									 mbitmap = BitmapFactory.decodeResource(
											 resources,
											 getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
													 Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))
									 );
								 }else {

								 	 Resources resources = getResources();
									 Bitmap marker = BitmapFactory.decodeResource(resources,
											 getMarkerArrowIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color"))));

									 // Per-type factor for the extra canvas height under the
									 // arrow: height = (h + floor(h*koeff))*2. A 20-pixel arrow
									 // with type 0 (0.75) gives (20+15)*2 = 70.
									 double koeff;
									 switch (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))) {
										 case 0:
											 koeff = 0.75;
											 break;
										 case 9:
											 koeff = 1.06;
											 break;
										 case 12:
										 case 13:
											 koeff=1.09;
											 break;
										 case 21:
											 koeff=1.156;
											 break;
										 case 22:
											 koeff=1.313;
											 break;
										 case 23:
											 koeff=1.187;
											 break;
										 case 24:
											 koeff=1.06;
											 break;
										 case 25:
											 koeff=0.843;
											 break;
										 default:
											 koeff=1;
									 }
									 // Холст под стрелку для поворота, высота зависит от коэффициента типа иконки
									 Bitmap md = Bitmap.createBitmap(marker.getWidth(), (marker.getHeight()+(int)Math.floor(marker.getHeight()*koeff))*2,
											 Bitmap.Config.ARGB_8888);

									 // The arrow sits at the top of a tall transparent canvas.
									 // Rotating the whole canvas swings it around the canvas
									 // center, so the arrow circles the device icon that is later
									 // centred on the same point.
									 Canvas canvas = new Canvas(md);
									 canvas.drawBitmap( marker, 0, 0, null);

									 mbitmap = md;

								 }
								 Matrix mtx = new Matrix();
								 // Column 5 is the azimuth in degrees. Positive Matrix rotation
								 // turns clockwise on screen.
								 mtx.postRotate(Mcursor.getInt(5));

								 // filter=true smooths the rotated edges, and the result is sized
								 // to the rotated bounds.
								 Bitmap roatebm = Bitmap.createBitmap(mbitmap, 0, 0, mbitmap.getWidth(), mbitmap.getHeight(), mtx, true);
								 Resources resources = getResources();
								 Drawable dra_front = new BitmapDrawable(resources, roatebm);

								 // For icon_type 2 the rotated icon is the final marker image.
								 if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))==2) {
									 amark.setIcon(dra_front);
								 } else {
									 // dr_bmp - иконка устройства, roatebm - повернутая стрелка под ней
									 if (Mcursor.getInt(6) >= 2) {

										 // v_state (column 6) of 2 or more draws a composite: the
										 // canvas is as large as the bigger of the two bitmaps,
										 // and the rotated arrow and the device icon are both
										 // centred on it. Lower states keep the plain icon.
										 Bitmap resultbm = Bitmap.createBitmap(Math.max(dr_bmp.getWidth(), roatebm.getWidth()), Math.max(dr_bmp.getHeight(), roatebm.getHeight()), dr_bmp.getConfig());
										 Canvas canvas = new Canvas(resultbm);
										 canvas.drawBitmap(roatebm, (resultbm.getWidth() - roatebm.getWidth()) / 2, (resultbm.getHeight() - roatebm.getHeight()) / 2, null);
										 canvas.drawBitmap(dr_bmp, (resultbm.getWidth() - dr_bmp.getWidth()) / 2, (resultbm.getHeight() - dr_bmp.getHeight()) / 2, null);

										 dra_front = new BitmapDrawable(resources, resultbm);
										 amark.setIcon(dra_front);
									 }

								 }

								 // добавление в список маркеров карты
								 osmmap.getOverlays().add(amark);

							 } else {
								 // Если значений больше одного, создаем кластер
								 if (entry.getValue().size()>1) {

									 // Starting extremes ensure the first member sets every bound.
									 double lat_max = -Double.MAX_VALUE;
									 double lat_min = Double.MAX_VALUE;
									 double lng_max = -Double.MAX_VALUE;
									 double lng_min = Double.MAX_VALUE;

									 // The bounds of all members make the cluster's zoom target
									 // and position.
									 for ( int pozition : entry.getValue() ) {
										 if (pozition>=0) {
											 Mcursor.moveToPosition(pozition);
											 lat_max=Math.max(Double.valueOf(Mcursor.getString(0)),lat_max);
											 lat_min=Math.min(Double.valueOf(Mcursor.getString(0)),lat_min);
											 lng_max=Math.max(Double.valueOf(Mcursor.getString(1)),lng_max);
											 lng_min=Math.min(Double.valueOf(Mcursor.getString(1)),lng_min);
										 }
									 }

									 // маркер кластера
									 org.osmdroid.util.BoundingBox bb_single = new org.osmdroid.util.BoundingBox (lat_max, lng_max, lat_min, lng_min);

									 // The cluster marker stores its bounding box and member count
									 // for the click handler.
									 AFOsmClusterMarker amclustermark = new AFOsmClusterMarker(context, osmmap, bb_single, entry.getValue().size());
									 amclustermark.setIcon(getResources().getDrawable(R.drawable.osm_cluster_icon));

									 amclustermark.setAnchor(0.5f, 0.5f);

									 // The cluster is placed at the center of its members' box,
									 // not at any one device.
									 amclustermark.setPosition(new GeoPoint(((lat_max + lat_min) / 2), ((lng_min + lng_max) / 2)));

									 amclustermark.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
										 @Override
										 public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
											AFOsmClusterMarker amm=((AFOsmClusterMarker) marker);
											 // A click zooms to the cluster's box and requests a
											 // redraw, so the members split into smaller groups or
											 // single markers.
											 mapView.zoomToBoundingBox(amm.thisBB, false);
											 osmRedoHandler.sendEmptyMessage(11);
											 // Returning false leaves the tap unconsumed by this
											 // marker.
											 return false;
										 }
									 });

									 osmmap.getOverlays().add(amclustermark);
									 clustersmade++;
								 }

							 }
						 }
                     }
                     catch (Exception e){
						// A failure on one entry is logged, and the loop moves on to the next.
						Log.d("devlistact","osmRedoTask exception: " + e.toString());
					 }

                }
                Log.d("devlistact", "markers: "+markersmade.toString()+", clusters: " + clustersmade.toString());
                // A single invalidate after all overlays are added repaints the map once.
                osmmap.invalidate();
            }
        }
    }

    /**
     * Groups cursor rows into longitude and latitude grid cells around the camera target and then
     * draws them on the Yandex map. onPreExecute and onPostExecute run on the UI thread, while
     * doInBackground reads the Mcursor taken in onPreExecute on a worker thread, under cursorLock.
     */
    public class YaRedoTask extends android.os.AsyncTask<Void, String, String> {
        /**
         * Sector width in degrees, set in onPreExecute from the screen and sectorMagnifier.
         */
        double  tyaSectorSize;
        double  tmetersIn100Pixels;
        int     tcurcenterX, tcurcenterY;
        /**
         * Maps each key to cursor positions. With clustering and below max zoom the key is the
         * packed sector, otherwise the row's _id.
         */
        java.util.Map<Long, Vector<Integer>> tintbySector;

        /**
         * maxzoom_reached makes every device its own entry at the map's max zoom, even with
         * clustering on.
         */
        boolean tanyMarkersExists, maxzoom_reached;
        Cursor tcursor;

        /**
         * Starts with an empty sector map and no max-zoom flag.
         */
        public YaRedoTask() {
            tintbySector = new HashMap<Long, Vector<Integer>>();
            tcurcenterX = tcurcenterY = 0;
            tanyMarkersExists = false;
            maxzoom_reached=false;
        }

        @Override
        protected void onPreExecute() {
            Log.d("devlistact", "yaRedoTask pre");
            DisplayMetrics metrics;
            metrics =  context.getResources().getDisplayMetrics();

            // Same width rule as the camera listener, so the redraw trigger and the grouping use
            // the same sectors.
            Point pt0=mapView.screenToWorld(new ScreenPoint(100,metrics.heightPixels/2));
            Point pt1=mapView.screenToWorld(new ScreenPoint(100+metrics.widthPixels/5,metrics.heightPixels/2));
            tyaSectorSize = sectorMagnifier * (pt1.getLongitude()-pt0.getLongitude());

            // The center is the camera target, not the middle of the screen.
            Point yaLatiLong = mapView.getMap().getCameraPosition().getTarget();
            tcurcenterX = (int) (yaLatiLong.getLongitude()/tyaSectorSize);
            tcurcenterY = (int) (yaLatiLong.getLatitude()/tyaSectorSize);

            // Exact equality with the max zoom, so a zoom just below it still clusters.
            maxzoom_reached=(mapView.getMap().getCameraPosition().getZoom()==mapView.getMap().getMaxZoom());
            // The captured cursor lets onPostExecute detect a replaced Mcursor.
            tcursor = Mcursor;

            Log.d("devlistact","yaRedotask pre end");
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";

            Log.d("devlistact", "yaRedotask do begin");

            // The cursor is walked under the lock, so it cannot be closed or moved by other code
            // meanwhile.
            cursorLock.lock();
            try {
                if (tcursor != null && tcursor.moveToFirst()) {
                    tanyMarkersExists=true;
                    long tsect;
                    do {
                        String s1 = tcursor.getString(0); //lati
                        String s2 = tcursor.getString(1); //longi
                        if (s1 != null && !s1.equals("0") && s1.matches(".*\\d+.*")) {
                            if (s2 != null && !s2.equals("0") && s2.matches(".*\\d+.*")) {
                                double y = Double.valueOf(s1);
                                double x = Double.valueOf(s2);
                                int ly = (int) (y / tyaSectorSize);
                                int lx = (int) (x / tyaSectorSize);
                                double deltaX=7;
                                if (lx >= tcurcenterX-deltaX && lx <= tcurcenterX+deltaX && ly>=tcurcenterY-deltaX && ly <=tcurcenterY+deltaX) {
                                    // Keyed by _id at max zoom or without clustering, so each
                                    // device stays separate.
                                    if (maxzoom_reached || !clustersOn) {
                                        tsect=tcursor.getLong(2);
                                    }
                                    else {
                                        // Same packing as OsmRedoTask: lx shifted 16 bits plus ly.
                                        // lx 2 and ly 7 give 131079.
                                        tsect = (long) (lx << 16) + ly;
                                    }
                                    Vector<Integer> bs=tintbySector.get(tsect);
                                    if (bs == null) bs=new Vector<Integer>();
                                    // The cursor position, not the row data, is stored. The post
                                    // step reads the row again.
                                    bs.add(tcursor.getPosition());
                                    tintbySector.put(tsect,bs);
                                }
                            }
                        }

                    } while (tcursor.moveToNext());
                }
                Log.d("devlistact", "yaRedotask do end");
                result = "ok";

            } catch (Exception er) {
                Log.d("devlistact", "yaredotask exception:" + er.toString());
            } finally {
                cursorLock.unlock();
            }
            return result;
        }

        /**
         * Runs on the UI thread. It rebuilds the Yandex device layer from the grouped positions,
         * unless the activity is finishing or Mcursor was replaced.
         */
        @Override
        protected void onPostExecute(String result) {

            Log.d("devlistact", "yaRedoTask post begin");
            if (isFinishing())
                return;
            // As in OsmRedoTask, positions from a replaced cursor do not apply; redraw again.
            if (tcursor != Mcursor) {
                yaRedoHandler.sendEmptyMessage(2);
                return;
            }

            // Old objects are cleared, then a fresh clusterized collection is added, whose
            // clusters clusterListener styles.
            yaClearObjects();
            ClusterizedPlacemarkCollection devicesclusterizedCollection =
                    mapMarkers.addClusterizedPlacemarkCollection(clusterListener);

            // Each entry's rows are drawn one by one. Single-row entries become plain placemarks,
            // while rows of multi-row entries go into the clusterized collection for MapKit to
            // merge.
            for (java.util.Map.Entry<Long,Vector<Integer>> entry : tintbySector.entrySet()) {
                try {
                    Vector<Integer> va = entry.getValue();
                    if (va != null) {

                        // The entry size decides both the collection and whether icons are
                        // composed.
                        int vcnt = va.size();

                        for (Integer il: va) {
                            try {
                                Mcursor.moveToPosition(il);
                                PlacemarkMapObject placemarkMapObject;
                                // A single row gets a plain placemark, with an accuracy circle
                                // when lbs_radius is positive.
                                if (va.size() == 1) {
                                    if (Double.valueOf(Mcursor.getString(4)) > 0) {
                                        // The circle radius is lbs_radius in metres. Stroke and
                                        // fill colors come from resources, and the circle is drawn
                                        // at YaMarker.OvalZ.
                                        Circle circle = new Circle(
                                                new Point(Double.valueOf(Mcursor.getString(0)),
                                                        Double.valueOf(Mcursor.getString(1))),
                                                (float) (Float.valueOf(Mcursor.getString(4)).floatValue()));
                                        mapMarkers.addCircle(circle, getResources().getColor((R.color.soltetix_map_aprox_stroke)),
                                                YaMarker.OvalStrokeWidth, getResources().getColor((R.color.soltetix_map_aprox)))
                                                .setZIndex(YaMarker.OvalZ);
                                    }

                                    placemarkMapObject =  mapMarkers.addPlacemark(new Point(Double.valueOf(Mcursor.getString(0)),
                                            Double.valueOf(Mcursor.getString(1))));
                                }
                                else {
                                    // Rows that share a sector go into the clusterized collection,
                                    // and clusterPlacemarks below groups them.
                                    placemarkMapObject = devicesclusterizedCollection.addPlacemark(new Point(Double.valueOf(Mcursor.getString(0)),
                                            Double.valueOf(Mcursor.getString(1))));

                                }
                                try {
                                    // Entries of more than 100 rows use the plain resource icon,
                                    // skipping per-row bitmap rotation and composition.
                                    if (vcnt > 100) {
                                        placemarkMapObject.setIcon(ImageProvider.fromResource(NewSolteTixActivity.context, getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))));
                                    }
                                    else {
                                        Bitmap bm;
                                        // Same split as OsmRedoTask: icon_type 2 rotates the
                                        // device icon itself, and other types use the arrow drawn
                                        // at the top of a tall canvas.
                                        if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type")) == 2) {
                                            bm = BitmapFactory.decodeResource(getResources(), getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                    Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))));
                                        } else {
                                            Bitmap newReal = BitmapFactory.decodeResource(getResources(), getMarkerArrowIcon((Mcursor.getInt(Mcursor.getColumnIndex("icon_color")))));
                                            double graterY;

                                            switch (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))) {
                                                case 0: graterY = 0.75; break;
                                                case 9: graterY = 1.06; break;
                                                case 24: graterY = 1.06; break;

                                                case 12: graterY = 1.09; break;
                                                case 13: graterY = 1.09; break;
                                                case 23: graterY = 1.187; break;
                                                case 22: graterY = 1.313; break;
                                                case 21: graterY = 1.156; break;
                                                case 25: graterY = 0.843; break;
                                                default: graterY = 1; break;
                                            }

                                            int tw = newReal.getWidth();
                                            int th = newReal.getHeight();
                                            // A 20-pixel arrow with graterY 1.06 gives floor(21.2)
                                            // = 21, so rasy = 2*(21+20) = 82 pixels of height.
                                            int curvYcorrection = (int) (Math.floor(th * graterY));

                                            int rasy = 2 * (curvYcorrection + th);

                                            bm = Bitmap.createBitmap(tw, rasy, Bitmap.Config.ARGB_8888);

                                            Canvas comboImage = new Canvas(bm);
                                            comboImage.drawBitmap(newReal, 0, 0, null);
                                        }

                                        Matrix matrix = new Matrix();
                                        // Column 5 is the azimuth in degrees, turned clockwise.
                                        matrix.postRotate(Mcursor.getInt(5));
                                        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                                        BitmapDrawable dr = new BitmapDrawable(getResources(), rotatedBitmap);

                                        // For icon_type 2 the rotated icon is the final image.
                                        if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type")) == 2) {
                                            placemarkMapObject.setIcon(ImageProvider.fromBitmap(rotatedBitmap));
                                        } else {
                                            int state = Mcursor.getInt(6);
                                            Drawable osmDrawable = getResources().getDrawable(getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                    Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))));
                                            // v_state (column 6) below 2 shows only the plain
                                            // device icon. 2 or more gets the arrow composite.
                                            if (state < 2) {
                                                placemarkMapObject.setIcon(ImageProvider.fromResource(NewSolteTixActivity.context, getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                        Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))));
                                            } else {
                                                // The device icon is drawn centred over the rotated
                                                // arrow on a canvas as large as the bigger of the
                                                // two bitmaps.
                                                Bitmap secondBitmap = ((BitmapDrawable) osmDrawable).getBitmap();

                                                // marker icon drawn centered over the rotated arrow
                                                Bitmap bitmap = Bitmap.createBitmap(Math.max(secondBitmap.getWidth(), rotatedBitmap.getWidth()),
                                                        Math.max(secondBitmap.getHeight(), rotatedBitmap.getHeight()), secondBitmap.getConfig());
                                                Canvas canvas = new Canvas(bitmap);
                                                canvas.drawBitmap(rotatedBitmap, (bitmap.getWidth() - rotatedBitmap.getWidth()) / 2, (bitmap.getHeight() - rotatedBitmap.getHeight()) / 2, null);
                                                canvas.drawBitmap(secondBitmap, (bitmap.getWidth() - secondBitmap.getWidth()) / 2,
                                                        (bitmap.getHeight() - secondBitmap.getHeight()) / 2, null);
                                                placemarkMapObject.setIcon(ImageProvider.fromBitmap(bitmap));
                                            }
                                        }
                                    }


                                    // The user data is the sid (column 3), which markerTapListener
                                    // uses to look up the balloon row.
                                    placemarkMapObject.setUserData(new YaUserData(Mcursor.getLong(3)));
                                    // Every device placemark, clustered or not, gets the same tap
                                    // listener.
                                    placemarkMapObject.addTapListener(markerTapListener);
                                } catch (Exception e) {
                                    Log.d("devlistact", "read device from cursor exc.: " + e.toString());
                                }


                            } catch (Exception e) {
                                Log.d("devlistact", "read device from cursor exc.: " + e.toString());
                            }
                        }

                    }

                } catch (Exception er) {
                    Log.d("devlistact", "yaredotask with exception: " + er.toString());
                }
            }

            // MapKit merges the placemarks in the clusterized collection with cluster radius 30
            // and zoom argument 15. Each resulting cluster passes through clusterListener.
            devicesclusterizedCollection.clusterPlacemarks(30, 15);

            Log.d("devlistact", "yaRedoTask post ends");
            }
    }

    /**
     * Shows a blocking progress dialog and posts the opt-out. On code 1001 it deletes the local
     * row (params[1] is the row id) and requeries the list. Auth codes 2001, 2115 and 2116 log the
     * user out, and other known codes show their own message.
     */
    public class refuseDelegateTask extends AsyncTask<String, Void, String> {
    	/**
    	 * The row id from params[1]. It stays -1 until doInBackground runs, and the local delete
    	 * needs a positive value.
    	 */
    	long did=-1;
        /**
         * The dialog is stored in the shared waitd field and is not cancelable.
         */
        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(NewSolteTixActivity.context);
            waitd.setMessage(getString(R.string.deleg_wait_del));
            waitd.setCancelable(false);
            waitd.show();
        }
        /**
         * params[0] is the full URL with its query, params[1] is the row id.
         */
        @Override
        protected String doInBackground(String... params) {
        	did=Long.valueOf(params[1]);
            try {
				return refuseDelegateRequest(params[0]);
			} catch (IOException e) {
                if (waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
			}
        }

        /**
         * Only runs the result handling when the activity is not finishing.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!isFinishing()) {
                if(waitd!=null) waitd.dismiss();
                // Success deletes the local row and requeries the list.
                if (result.equals("1001") && did>0) {
                    SolteTixDB afd = new SolteTixDB(NewSolteTixActivity.context);
                    afd.deleteDevice(did);
                    afd.close();

                    NewSolteTixActivity.this.newdeviceAdapter.getCursor().requery();
                	
                } else if (result.equals("3112")) {
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                } else if (result.equals("3113")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
                } else if (result.equals("2002")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                } else if (result.equals("2001") || result.equals("2115") || result.equals("2116") ){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                	// An auth code logs the user out after the toast.
                	unlogin();
                } else if (result.equals("3001")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                } else if (result.equals("1012")){
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
                } else {
                	// Unknown codes, and error.invalid url, show the generic error message.
                	Toast.makeText(NewSolteTixActivity.context, getString(R.string.ec), Toast.LENGTH_LONG).show();
                }
                Log.d("devlistact", result);
            }
      }
    }

	/**
	 * Bubble for one osm device marker. It keeps the row _id, so a click on the bubble background
	 * opens that device's map. The setters fill views of the bonuspack_bubble layout, and setV and
	 * setLbsStr hide their line when there is nothing to show.
	 */
	private class SoltetixInfoWindow extends MarkerInfoWindow {
		/**
		 * Row _id used by goToMap.
		 */
		public long devid;

		/**
		 * bonuspack_bubble is the layout inflated into mView.
		 */
		public SoltetixInfoWindow(org.osmdroid.views.MapView mapView, long devId) {
			super(R.layout.bonuspack_bubble, mapView);
			devid = devId;
		}
	
		/**
		 * super.onOpen fills title and description before the click listener is attached.
		 */
		@Override
		public void onOpen(Object item) {
			super.onOpen(item);

			// The bubble background is the click target for opening the device.
			LinearLayout layout = (LinearLayout) mView.findViewById(R.id.bonuspack_buble_fon);

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// goToMap finishes this activity when it opens a screen.
					goToMap(devid);
				}
			});
		}

		public void setV(String v) {
			TextView tv;
			tv = mView.findViewById(R.id.bubble_v);
			// v equal to the nodata string hides the line.
			if (!v.equals(getString(R.string.nodata))) {
				tv.setText(v);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		/**
		 * The ts text is set as given, with no visibility change.
		 */
		public void setTs(String ts) {
			TextView tv = mView.findViewById(R.id.bubble_ts);
			tv.setText(ts);
		}

		public void setCoordStr(String coordStr) {
			TextView tv = mView.findViewById(R.id.bubble_coord_str);
			tv.setText(coordStr);
		}

		/**
		 * The line is shown only when showLbs is true, and then gets the text.
		 */
		public void setLbsStr(String lbsStr, boolean showLbs) {
			TextView tv;
			tv = mView.findViewById(R.id.bubble_lbs_str);
			if (showLbs) {
				tv.setText(lbsStr);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

		}

		/**
		 * Shows the group line with the given text.
		 */
		public void setGroupName(String gname) {
			TextView tv = mView.findViewById(R.id.bubble_gname);
			tv.setVisibility(View.VISIBLE);
			tv.setText(gname);
		}
	}

	/**
	 * Fetches device types through inetRequest, stores them in newdevtypes, and saves the day and
	 * month of the load. On a first load it starts the updater (with one immediate update when
	 * fromMap is set), shows the not-ready panel and a wait dialog. Otherwise it sets
	 * service_loop_stop and runs getDevStats. allowDataUpdate is set after any ok result.
	 */
	public class getDevsTypesTask extends AsyncTask<String, Void, String> {
		/**
		 * Its own progress dialog, separate from waitd.
		 */
		ProgressDialog dtwaitd = null;
		/**
		 * When true, a first load also asks for one update before starting the periodic ones.
		 */
		boolean fromMap;

		public getDevsTypesTask(boolean frommap) {
			fromMap = frommap;
		}

		/**
		 * The dialog is always built but shown only during a first load.
		 */
		@Override
		protected void onPreExecute() {
			dtwaitd = new ProgressDialog(context);
			dtwaitd.setMessage(getString(R.string.newmain_wait2));
			dtwaitd.setCancelable(false);
			if (firsttimeload) {
				dtwaitd.show();
			}

		}

		/**
		 * inetRequest catches its own exceptions, so this catch only covers an IOException from
		 * closing the stream.
		 */
		@Override
		protected String doInBackground(String... urlArr) {
			String r = "";
			try {
				r = inetRequest(urlArr[0]);
			} catch (IOException e) {
				if (dtwaitd.isShowing()) {
					dtwaitd.dismiss();
				}
				return "error.invalid url";
			}
			return r;
		}

		/**
		 * The dialog is dismissed on every path. A finishing activity skips all other handling.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				try {
					if (dtwaitd != null) {
						dtwaitd.dismiss();
					}
				} catch (Exception e) {
				}
				return;
			}
			try {
				if (dtwaitd != null) {
					dtwaitd.dismiss();
				}
			} catch (Exception e) {
			}
			// Each failure result shows its own toast, and nothing else changes.
			if (result.equals("error.invalid url")) {
				Toast.makeText(context, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();
			} else if (result.equals("auth error")) {
				Toast.makeText(context, getString(R.string.auth_error), Toast.LENGTH_LONG).show();
			} else if (result.equals("monitoring error")) {
				Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
			} else if (result.equals("ok")) {
				// Each type is written with insert or replace, so reloading overwrites rows with
				// the same _id.
				if (!devTypeList.isEmpty()) {
					Iterator<NewDeviceType> it = devTypeList.iterator();
					NewDeviceType t;

					SolteTixDB db = new SolteTixDB(context);

					while (it.hasNext()) {
						t = it.next();
						// id and sid are formatted with Locale.US so the digits stay ASCII. The
						// name is bound as a parameter.
						db.db.execSQL(String.format(Locale.US, "insert or replace into newdevtypes (_id,sid,name) values (%d,%d,?)", t.id, t.sid), new Object[]{t.name});
					}
					db.close();
				}
				// preparationWork compares the month saved here, so types are fetched again in a
				// new month.
				Calendar cal = Calendar.getInstance();

				int lastloadday = cal.get(Calendar.DAY_OF_MONTH);
				int lastloadmonth = cal.get(Calendar.MONTH);
				SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("typeloadday", lastloadday);
				ed.putInt("typeloadmonth", lastloadmonth);
				ed.commit();

				// A first load starts the updater and shows the not-ready panel and a cancelable
				// wait dialog. dataUpdaterResult dismisses that dialog.
				if (firsttimeload) {
					justStarted = true;
					try {
						// fromMap asks for one update before startUpdate.
						if (fromMap) {
							mDataUpdater.onceUpdate();
						}
						mDataUpdater.startUpdate();
						// The panel stays visible until the ok or no_devices result hides it.
						findViewById(R.id.newmain_download_notready_lay).setVisibility(View.VISIBLE);
						waitd = new ProgressDialog(context);
						waitd.setMessage(getString(R.string.newmain_wait));
						waitd.setCancelable(true);
						waitd.show();
					} catch (Exception e) {
						Log.d("devlistact", "firsttimeload exc.: " + e.toString());
					}
				} else {
					// The flag is set once and only written when it was false.
					boolean stopped = prefs.getBoolean("service_loop_stop", false);
					if (!stopped) {
						ed.putBoolean("service_loop_stop", true);
						ed.commit();
						Log.d("devlistact", "service_loop_stop=true");
					}
					// Without a first load, only a single refresh is requested here.
					getDevStats();
				}
				// Allows onStart to restart the updater from now on.
				allowDataUpdate = true;
			}
			writelog("dev getdevtypestask exit");
		}

	}

	/**
	 * Shows a blocking wait dialog while the hide request runs. The result is ignored apart from
	 * closing the dialog.
	 */
	public class noNotifyTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			waitd = new ProgressDialog(context);
			waitd.setMessage(getString(R.string.login_notewait));
			waitd.setCancelable(false);
			waitd.show();
		}

		/**
		 * noNotifyRequest returns its own strings, so only a close error reaches this catch.
		 */
		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return noNotifyRequest(urlArr[0]);
			} catch (IOException e) {
				waitd.dismiss();
				return "error.invalid url";
			}

		}

		/**
		 * The dialog is left alone when the activity is finishing.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}

			if (waitd != null) {
				waitd.dismiss();
			}

		}
	}

	/**
	 * Runs delDevRequest in the background. The local row was already deleted by deleteDev, so the
	 * result only picks a message.
	 */
	public class delDevTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * The URL already holds the credentials and the device id.
		 */
		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return delDevRequest(urlArr[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}

		}

		/**
		 * Maps the result to a toast. OK shows nothing, and auth codes 2001, 2115 and 2116 also
		 * log the user out.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}

			// "OK" comes from code 1001 or a reply with no code.
			if (result.equals("OK")) {
				// success needs no message
			} else if (result.equals("3112")) {
				Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (result.equals("3113")) {
				Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (result.equals("2002")) {
				Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
				// An auth code logs the user out after the toast.
				Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
				unlogin();
			} else if (result.equals("3001")) {
				Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
			} else if (result.equals("1012")) {
				Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			} else if (result.equals("3120")) {
				Toast.makeText(context, getString(R.string.ec3120), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact", result);
		}

	}

	/**
	 * Runs delGroupRequest in the background. Success asks reloadHandler for a fresh data load.
	 */
	public class delGroupTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return delGroupRequest(urlArr[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}

		}

		/**
		 * Nothing happens when the activity is finishing.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}
			// The reload goes through reloadHandler, so it happens only while loadtimer_fl is
			// true.
			if (result.equals("OK")) {
				reloadHandler.sendEmptyMessage(11);
			} else if (result.equals("3112")) {
				Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (result.equals("3113")) {
				Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (result.equals("2002")) {
				Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
				Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
				unlogin();
			} else if (result.equals("3001")) {
				Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
			} else if (result.equals("1012")) {
				Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact", result);
		}

	}

	/**
	 * Sends the device offset as the user's zone. On OK that offset becomes both user_tz and
	 * system_tz and user_tz_changed is cleared, so the zone check in preparationWork then passes.
	 * Any other result shows the generic error. preparationWork runs again in both cases.
	 */
	public class TzChangeTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return tzChangeRequest(urlArr[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}

		}

		/**
		 * Returns without calling preparationWork when the activity is finishing.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}

			if (result.equals("OK")) {
				Log.d("devlistact", "timezone changed:" + curtzstrfinal);
				// здесь нужно записать новый пользовательский тз
				SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				// With these three values equal to the device offset, both halves of the zone
				// check in preparationWork pass.
				ed.putBoolean("user_tz_changed", false);
				ed.putString("system_tz", curtzstrfinal);
				ed.putString("user_tz", curtzstrfinal);
				ed.commit();
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact", result);
			// Retries the checks: after a failure the zone dialog appears again, and after success
			// loading starts.
			preparationWork(false);
		}

	}
}
