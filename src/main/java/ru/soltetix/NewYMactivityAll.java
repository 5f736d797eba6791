/*
 * Shows every device of the current group and its nested groups on either a Yandex MapKit map or
 * an osmdroid map, chosen by the map_source preference, and opens device screens from marker taps.
 * onCreate reads preferences, builds the layout for one map engine and opens a cursor over the
 * newdevstats table; dataUpdaterResult swaps in a new cursor whenever the background updater
 * reports fresh data. Redraws go through yaRedoHandler or osmRedoHandler, which start a YaRedoTask
 * or OsmRedoTask: the task takes the cursor on the main thread, sorts nearby rows into sector
 * buckets under cursorLock in the background, then rebuilds markers and clusters on the main
 * thread. The cursor field, the sector state and the group bounds are shared by these paths, and
 * InitMap sets up the tap listeners and the location manager that the redraw and location code
 * use.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.PlacesFactory;
import com.yandex.mapkit.places.panorama.DirectionChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaLayer;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;
import com.yandex.mapkit.places.panorama.Player;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.DeviceForMap;
import ru.soltetix.osm.AFOsmClusterMarker;
import ru.soltetix.osm.AFOsmMarker;
import ru.soltetix.osm.AFRadiusMarkerClusterer;
import ru.soltetix.utils.LanguageSelector;
import ru.soltetix.yakit.YaClusterImageProvider;
import ru.soltetix.yakit.YaMarker;
import ru.soltetix.yakit.YaUserData;

/**
 * Implements DataUpdater.DataUpdaterInterface so the updater delivers its results to
 * dataUpdaterResult, and PanoramaService.SearchListener so panorama searches started from map taps
 * report back to onPanoramaSearchResult or onPanoramaSearchError.
 */
public class NewYMactivityAll extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener {
    private static final String TAGd = "mapact";
    SolteTixDB releaseDB;
    /**
     * Static flag set true in onCreate and onResume and false in onStop and onDestroy; this class
     * only writes it and never reads it.
     */
    public static boolean loadtimer_flM = false;
    ProgressDialog waitd;
    Handler reloadHandlerM;
    DataUpdater mDataUpdater;
    /**
     * Static, so the camera listener and onStart reach it as NewYMactivityAll.yaRedoHandler; each
     * onCreate reassigns it, and it then starts redraws on the instance that created it.
     */
    static Handler yaRedoHandler;
    /* Map */
    Thread yaThread;
    /**
     * Column index of lat in both cursor layouts; lng is read at latIndexO + 1, so lat and lng
     * must stay the first two columns of every query this class runs.
     */
    private final int latIndexO = 0;
    /**
     * Half-width, in sectors, of the square window kept by YaRedoTask: with 7, a device is drawn
     * only when its sector lies within 7 sectors of the camera sector on both axes, which is a 15
     * by 15 sector area.
     */
    private int sectorSurplus = 7;
    /**
     * Multiplies the Yandex sector width; it is set to sectorMagnifierLarge when the cursor holds
     * more than 9000 rows and to 1 otherwise, so large fleets use sectors four times wider and
     * fewer, larger buckets.
     */
    private int sectorMagnifier = 1;
    private final int sectorMagnifierLarge = 4;  //только после 9000 точек
    /**
     * Longitude width in degrees of one Yandex sector, measured in the camera listener as the span
     * of a fifth of the screen width, times sectorMagnifier.
     */
    double yaSectorSize;
    /* osm */
    Thread osmThread;
    /**
     * Longitude width of one osmdroid sector, which is the visible longitude span divided by 5; it
     * is recomputed on each scroll and zoom.
     */
    double osmSectorSize;
    Handler osmRedoHandler;
    org.osmdroid.views.MapView osmmap;
    IMapController osmmapController;
    ScaleBarOverlay scaleBarOverlay;
    /**
     * Sector coordinates of the camera center at the last requested redraw; both map engines
     * compare the current center with them and request a redraw only after a move of five sectors
     * or more on either axis.
     */
    int oldSC_X, oldSC_Y;
    /**
     * sid of the device whose Yandex balloon is open, or 0 when none is open; a second tap on the
     * same device closes the balloon instead of reopening it.
     */
    long lastTappedId = 0;
    private boolean isSat = false;
    public boolean notificationOnce, justStarted;
    /**
     * Mirrors the ftload_fl preference: while it is true, onCreate does not build the map, the
     * first updater result builds it, and the flag is then cleared and stored.
     */
    boolean firsttimeload;
    private int localeIndex = 0;

    Vector<DeviceForMap> deviceForMaps = new Vector<>();

    /**
     * When false, or at maximum zoom, each device gets its own bucket and nothing is clustered;
     * the default taken from map_cluster_toggle is true for 50 or more rows.
     */
    private boolean clustersOn;
    /**
     * Current query over newdevstats, replaced on each data refresh; each redraw task keeps its
     * own reference and compares it with this field when it finishes.
     */
    Cursor cursor;
    /**
     * Held while a background task walks a cursor, while universalZoomSpan scans it and while
     * closeCursorLocked closes a replaced one, so a close waits for a pass that is still running.
     */
    private final ReentrantLock cursorLock = new ReentrantLock();
    /**
     * Read from preferences in onCreate; server is the API base used by noNotification, and
     * serverV13 is the same base with /v1/ replaced by /v1.3/.
     */
    public String api_key, user_pwd, mapsource, server, serverV13;
    public boolean osmNew2000;
    MapView mapView;
    public static Context context;
    /**
     * upd_warningA and upd_warningB hold the updater's upgrade flags only until the warning dialog
     * is built, and are then reset to false.
     */
    boolean mapr, upd_warningA, upd_warningB;
    int ii;
    public long notificationId;
    /**
     * Notification state taken from the updater: notificationNow stays true while the notice
     * dialog is on screen so a later result cannot stack a second one, and notificationOnce and
     * notificationId are saved so a shown notice is not repeated.
     */
    public boolean notificationEmpty = true, notificationNow;
    public String notificationNew;
    AlertDialog.Builder notificationDialog;
    /**
     * firstPage is 1 when the map is the app's first screen: home then shows a logout icon, back
     * asks to log out and the options menu is inflated. With 0, back returns to the device list.
     */
    int firstPage, subtitleshift;
    /**
     * Tail of the row filter, for example 5 OR parent_id=7), appended after (parent_id= in each
     * newdevstats query; it carries the closing parenthesis of that condition.
     */
    String parent_ids_str;
    /**
     * Set just before switching to the device list so the next onStop does not stop the updater;
     * onStop then resets it.
     */
    private boolean gotoDevicesFlag;
    public int pos;
    /**
     * Dialog saying that there are no devices for the map; a redraw task shows it through
     * ndfmAdbHandler when its cursor has no rows.
     */
    public AlertDialog.Builder ndfmAdb;
    Handler ndfmAdbHandler;
    /**
     * Latitude and longitude bounds of all devices with valid coordinates, filled by
     * universalZoomSpan and used to fit the camera.
     */
    double gl_maxLat, gl_maxLon;
    double gl_minLat, gl_minLon;
    private LocationManager locationManager;
    Handler header_clock_handler;
    Thread header_clock_task;

    /**
     * mapObjects is the root Yandex collection and holds the location and panorama placemarks;
     * mapBalloons and mapMarkers are child collections of it, so clearing mapMarkers on each
     * redraw leaves balloons and those two placemarks in place.
     */
    MapObjectCollection mapObjects;
    MapObjectCollection mapMarkers;
    MapObjectCollection mapBalloons;
    private ClusterTapListener clusterTapListener;
    private ClusterListener clusterListener;
    private CameraListener cameraListener;
    private MapObjectTapListener markerTapListener;
    private MapObjectTapListener balloonTapListener;
    PlacemarkMapObject myLocPlacemark, mPanoramaMark;
    Marker myLocMark;

    PanoramaView panoramaView;
    PanoramaLayer panoramaLayer;
    private PanoramaService panoramaService;
    private PanoramaService.SearchSession searchSession;

    private final InputListener inputListener = new InputListener() {
        @Override
        public void onMapTap(@NonNull Map map, @NonNull Point point) {
            // Taps search for the nearest panorama only while the panorama layer is valid; the
            // result comes back to this activity, since context is this activity and it implements
            // the listener, and the session is kept in searchSession.
            if (panoramaLayer.isValid()) {
                searchSession = panoramaService.findNearest(point, (PanoramaService.SearchListener)context);
            }
        }

        @Override
        public void onMapLongTap(@NonNull Map map, @NonNull Point point) {
        }
    };

    private final DirectionChangeListener directionChangeListener = new DirectionChangeListener() {
        @Override
        public void onPanoramaDirectionChanged(@NonNull Player player) {
            Log.d(TAGd, "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            // Each direction change draws the pan_marker drawable into a new bitmap and rotates it
            // by the player's azimuth in degrees, so the placemark points where the panorama
            // looks; nothing happens until placePanMark has created the placemark.
            if (mPanoramaMark != null) {
                Drawable arrowDrawable = ContextCompat.getDrawable(context, R.drawable.pan_marker);
                Bitmap b = Bitmap.createBitmap(arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                arrowDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                arrowDrawable.draw(canvas);

                Matrix matrix = new Matrix();
                matrix.postRotate((float) player.direction().getAzimuth());
                // createBitmap with a rotation matrix returns a bitmap large enough for the
                // rotated image, so at a 45 degree azimuth a 40 by 40 pixel arrow becomes about 57
                // by 57 pixels.
                Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                mPanoramaMark.setIcon(ImageProvider.fromBitmap(rotatedBitmap));
            }
        }
    };

    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
        @Override
        public void onPanoramaChanged(@NonNull Player player) {
            Log.d(TAGd, "panorama changed: " + String.valueOf(player.position().getLatitude())+", "+String.valueOf(player.position().getLongitude()));
            // Moving inside the panorama moves the map placemark to the player's new position.
            placePanMark(player.position());
        }
    };

    /**
     * onPanoramaSearchResult shows a found panorama only while this is true.
     */
    boolean panoramaVisible = false;

    /**
     * Current redraw tasks; the handlers start a new task only when the current one is not
     * RUNNING, so a redraw request that arrives during a run starts nothing.
     */
    YaRedoTask yaRedoTask = null;
    OsmRedoTask osmRedoTask = null;
    /**
     * InitMap clears this; whichever comes first of the delayed runnable in onStart and a
     * refreshed result in dataUpdaterResult sets it and fits the camera to all devices.
     */
    volatile boolean spanonce = false;

    /* location */
    private LocationListener locationListener = new LocationListener() {
        // The first fix creates the position marker on the active map engine, with the person
        // icon, and later fixes only move it; the work runs through AppExecutors' mainThread
        // executor.
        @Override
        public void onLocationChanged(@NonNull Location location) {
            Log.d(TAGd, "location result= " + location.getLatitude() + ", " + location.getLongitude());
            AppExecutors.getInstance().mainThread().execute(() -> {
                if (mapsource.equals("yandex")) {
                    if (myLocPlacemark == null) {
                        myLocPlacemark = mapObjects.addPlacemark(new Point(location.getLatitude(), location.getLongitude()));
                        myLocPlacemark.setIcon(ImageProvider.fromResource(context, R.drawable.person));
                        myLocPlacemark.setZIndex(8);
                    } else {
                        myLocPlacemark.setGeometry(new Point(location.getLatitude(), location.getLongitude()));
                        myLocPlacemark.setZIndex(8);
                    }
                } else {
                    if (myLocMark == null) {
                        myLocMark = new Marker(osmmap);
                        myLocMark.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        myLocMark.setIcon(context.getResources().getDrawable(R.drawable.person));
                        osmmap.getOverlays().add(myLocMark);
                        myLocMark.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    } else {
                        myLocMark.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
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

    public void startRequestLocation() throws SecurityException {
        Log.d(TAGd, "location updates started");
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Each enabled provider, GPS and network, is asked for updates at most every 35000 ms
            // with no minimum distance, both to the same listener, so the last source to report
            // sets the marker. A provider that is disabled now is skipped until the next call.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0F, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000, 0F, locationListener);
        }
    }

    /**
     * Removes the listener from all providers in one call; onPause calls this and onResume calls
     * startRequestLocation again.
     */
    public void stopRequestLocation() throws SecurityException {
        Log.d(TAGd, "location updates stopped");
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting extremes for the group bounds: universalZoomSpan rescans the cursor only while
        // any bound still holds its starting value.
        gl_maxLat = gl_maxLon = -Double.MAX_VALUE;
        gl_minLat = gl_minLon = Double.MAX_VALUE;
        // Static reference to this activity, used by listeners, dialogs, AsyncTasks and unlogin;
        // each onCreate replaces it.
        context = this;

        Resources res;
        Configuration conf;

        SharedPreferences sP = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        api_key = sP.getString("api_key", "");
        user_pwd = sP.getString("user_pwd", "");
        mapsource = sP.getString("map_source", getString(R.string.default_map_source));
        osmNew2000 = sP.getBoolean("map_hd_mode", false);
        server = sP.getString("server", getString(R.string.newhost));
        // A server value containing /v1/ yields the same base with /v1.3/ instead; a value without
        // /v1/ is copied unchanged.
        serverV13 = server.replace("/v1/", "/v1.3/");
        notificationOnce = sP.getBoolean("notificationOnce", true);
        notificationId = sP.getLong("notificationId", 0);

        res = getResources();
        conf = res.getConfiguration();
        String[] locale_list = getResources().getStringArray(R.array.locale_list);
        LanguageSelector mcl = new LanguageSelector(this);
        // The language preference, defaulting to the match for the system language, indexes
        // locale_list and sets the activity's locale before any layout is inflated.
        int localeIndex = sP.getInt("language",
                mcl.matchLangLocale(conf.locale.getLanguage()));
        conf.locale = new Locale(locale_list[localeIndex]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        // The field localeIndex reads the same preference but defaults to 0 for Russian and 1
        // otherwise; when the layers button leaves satellite mode, it picks the MAPNIK source only
        // when this is 0.
        this.localeIndex = sP.getInt("language",
                conf.locale.getLanguage().equals("ru") ? 0 : 1);
        isSat = sP.getBoolean("osmmap_sat_layer", false);

        // The updater gets this activity as its callback, so its results arrive in
        // dataUpdaterResult.
        mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(), getApplicationContext(), this);
        firsttimeload = sP.getBoolean("ftload_fl", true);
        firstPage = sP.getInt("firstpage", 0);

        ndfmAdb = new AlertDialog.Builder(context);
        ndfmAdb.setMessage(getString(R.string.no_dev_for_map));
        ndfmAdb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Redraw tasks show the no-devices dialog through this handler; it does not show while the
        // activity is finishing, and a failure to show is only logged.
        ndfmAdbHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (!isFinishing()) {
                        ndfmAdb.show();
                    }
                } catch (Exception e) {
                    Log.d(TAGd, "try to show ndfm message with exc: " + e.toString());
                }
            }
        };

        /* layout */
        if (mapsource.equals("yandex")) {
            // MapKit is initialized before the layout holding the MapView is inflated.
            MapKitFactory.initialize(this);
            setContentView(R.layout.newyandexmapall);
            mapView = (MapView) findViewById(R.id.map);
            mapObjects = mapView.getMap().getMapObjects();
            // Balloons and markers live in separate child collections, so a redraw clears markers
            // without touching an open balloon.
            mapBalloons = mapObjects.addCollection();
            mapMarkers = mapObjects.addCollection();

            findViewById(R.id.ya_map_myloc_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myLocPlacemark != null) {
                        // Centers on the last known position and zooms in one level; before any
                        // location fix only a toast is shown.
                        mapView.getMap().move(new CameraPosition(myLocPlacemark.getGeometry(), mapView.getMap().getCameraPosition().getZoom() + 1.0f, 0.0f, 0.0f));
                    } else {
                        Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                    }
                }
            });

            findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zooms in one level only when the result stays within getMaxZoom, and the
                    // zoom-out button does the same against getMinZoom; tilt and azimuth are reset
                    // to 0 on each move.
                    if (mapView.getMap().getCameraPosition().getZoom() + 1.0f <= mapView.getMap().getMaxZoom()) {
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1.0f, 0.0f, 0.0f));
                    }
                }
            });

            findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapView.getMap().getCameraPosition().getZoom() - 1.0f >= mapView.getMap().getMinZoom()) {
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1.0f, 0.0f, 0.0f));
                    }
                }
            });

            cameraListener = new CameraListener() {
                @Override
                public void onCameraPositionChanged(@NonNull Map map, @NonNull CameraPosition cameraPosition, @NonNull CameraUpdateReason cameraUpdateReason, boolean b) {
                    // Only the final camera position of a gesture or animation, with the finished
                    // flag true, is handled, so the sector check and the ruler update once per
                    // move.
                    if (b) {
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        // The sector width is the longitude between two points a fifth of the
                        // screen width apart on the middle row. Example: on a 1080 px wide screen
                        // the points are 216 px apart; if they span 0.5 degrees and the magnifier
                        // is 1, sectors are 0.5 degrees wide.
                        Point p1 = mapView.screenToWorld(new ScreenPoint(100, dm.heightPixels / 2));
                        Point p2 = mapView.screenToWorld(new ScreenPoint(dm.widthPixels / 5 + 100, dm.heightPixels / 2));
                        yaSectorSize = ((p2.getLongitude() - p1.getLongitude()) * sectorMagnifier);
                        Point mCam = mapView.getMap().getCameraPosition().getTarget();
                        int sc_x = (int) (mCam.getLongitude() / yaSectorSize),
                                sc_y = (int) (mCam.getLatitude() / yaSectorSize);
                        // With 0.5 degree sectors, a camera at longitude 37.6 lies in sector 75; a
                        // redraw is requested once the center reaches sector 80 or 70 on either
                        // axis, here a move of 2.5 degrees.
                        if (sc_x <= oldSC_X - 5 || sc_x >= oldSC_X + 5 ||
                                sc_y <= oldSC_Y - 5 || sc_y >= oldSC_Y + 5) {
                            oldSC_X = sc_x;
                            oldSC_Y = sc_y;
                            yaRedoHandler.sendEmptyMessage(4);
                        }
                        // 111120 m is one degree (60 nautical miles of 1852 m). The visible
                        // longitude span, scaled by the cosine of the camera latitude, is divided
                        // by the view width. Example: 0.1° over 2000 px at the equator gives
                        // 5.556 m per pixel.
                        double metrsPerPixel = 111120 * (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * Math.cos(Math.toRadians(mCam.getLatitude())) / mapView.getWidth();
                        // The ruler shows the ground length of 60 units scaled by the map's scale
                        // factor: at factor 2.625 and 5.556 m per pixel that is 157.5 px, shown as
                        // 875 m.
                        double metrs = (mapView.getScaleFactor() * 60) * metrsPerPixel;
                        TextView ruler = (TextView) findViewById(R.id.ya_ruler);
                        ruler.setText(String.valueOf((int) metrs) + getString(R.string.metr));

                        Log.d(TAGd, "yamap scroll event");
                    }
                }
            };
            mapView.getMap().addCameraListener(cameraListener);
            panoramaView = (PanoramaView) findViewById(R.id.panview);
            panoramaView.getPlayer().addPanoramaChangeListener(panoramaChangeListener);
            panoramaView.getPlayer().addDirectionChangeListener(directionChangeListener);
            // The panorama layer is bound to this map's window, and the panorama service runs the
            // nearest-panorama searches started by map taps.
            panoramaLayer = PlacesFactory.getInstance().createPanoramaLayer(mapView.getMapWindow());
            panoramaService = PlacesFactory.getInstance().createPanoramaService();
            mapView.getMap().addInputListener(inputListener);
            findViewById(R.id.ya_map_panorama_btn).setOnClickListener(new NewYMactivityAllPanoramaToggleListener(this));
            // An unstarted task, so yaRedoHandler can read its status before any redraw has run.
            yaRedoTask = new YaRedoTask();
        } else if (mapsource.equals("osm")) {
            setContentView(R.layout.osmmaplayoutall);
            osmmap = (org.osmdroid.views.MapView) findViewById(R.id.osmmapview);
            // permitAll lifts StrictMode's thread policy for the main thread, so disk and network
            // work done there by this screen is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            Context ctx = getApplicationContext();
            // osmdroid's configuration is loaded from the default shared preferences and given a
            // user agent before any tile is requested.
            org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
            org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix");
            // The saved osmmap_sat_layer choice picks the starting tiles; the layers button set up
            // in InitMap switches between the same sources later.
            if (isSat) {
                String arcGISOnline = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/";
                TextView ctext = (TextView) findViewById(R.id.osmmap_copyright);
                ctext.setText(getString(R.string.osm_copyright_lbl2));

                osmmap.setTileSource(new OnlineTileSourceBase("ARCGisOnline",
                        0, 18, 256, "",
                        new String[]{arcGISOnline}) {

                    @Override
                    public String getTileURLString(long pMapTileIndex) {
                        // Builds zoom/y/x.png under the base URL, with y before x: zoom 5, x 19
                        // and y 10 give the base followed by 5/10/19.png.
                        return getBaseUrl()
                                + MapTileIndex.getZoom(pMapTileIndex)
                                + "/" + MapTileIndex.getY(pMapTileIndex)
                                + "/" + MapTileIndex.getX(pMapTileIndex)
                                + ".png";
                    }
                });

                ImageButton mli = (ImageButton) findViewById(R.id.osmmap_layers);
                mli.setImageResource(R.drawable.maplayers_pressed);
            } else {

                // In HD mode a source of 512 pixel tiles for zoom 1 to 18 with four base URLs is
                // used; otherwise one of osmdroid's standard sources.
                if (osmNew2000) {
                    final OnlineTileSourceBase AFTILESOURCE = new XYTileSource("AF", 1, 18, 512, ".png",
                            new String[]{"https://tiles.example/osm/",
                                    "https://a.tiles.example/osm/",
                                    "https://b.tiles.example/osm/",
                                    "https://c.tiles.example/osm/"},
                            "© OpenStreetMap contributors");
                    osmmap.setTileSource(AFTILESOURCE);
                } else {
                    int localeIndex2 = sP.getInt("language",
                            conf.locale.getLanguage().equals("ru") ? 0 : 1);
                    if (localeIndex2 == 0) {
                        osmmap.setTileSource(TileSourceFactory.MAPNIK);
                    } else {
                        osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                    }
                }
                ImageButton mli = (ImageButton) findViewById(R.id.osmmap_layers);
                mli.setImageResource(R.drawable.maplayers);
            }

            // The built-in zoom buttons are off and the layout's own buttons are wired in InitMap;
            // pinch zoom stays on and tiles scale with screen density.
            osmmap.setBuiltInZoomControls(false);
            osmmap.setMultiTouchControls(true);
            osmmap.setTilesScaledToDpi(true);

            osmmapController = osmmap.getController();
            // An unstarted task, so osmRedoHandler can read its status before any redraw has run.
            osmRedoTask = new OsmRedoTask();
        }
        /* layout */

        /* action bar */
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow routes to onBackPressed through onOptionsItemSelected; when the map is the
        // first page it shows a logout icon instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (firstPage == 1)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
        String cur_group_name = sP.getString("cur_group_name", getString(R.string.nma_title));
        int cur_parent_id = sP.getInt("cur_parent_id", 0);
        Intent intent = getIntent();
        String pids = intent.getStringExtra("parent_id");
        // The parent_id extra is used only when it has the expected form, such as 12 OR
        // parent_id=40); null, exactly 0), or any other text falls back to the stored
        // cur_parent_id expanded by checkParentIds. Example: cur_parent_id 0 with no sub-groups
        // gives 0).
        if (pids == null || pids.equals("0)") || !pids.matches("-?\\d+( OR parent_id=-?\\d+)*\\)")) {
            pids = String.valueOf(checkParentIds(cur_parent_id)) + ")";
        }
        parent_ids_str = pids;
        // A name extra replaces the stored group name; an empty name shows the default title.
        String cgname = intent.getStringExtra("name");
        if (cgname != null)
            cur_group_name = cgname;

        if (!cur_group_name.equals("")) {
            getSupportActionBar().setTitle(cur_group_name);
        } else {
            getSupportActionBar().setTitle(getString(R.string.nma_title));
        }
        // The header clock thread started in onStart sends a message here every 15 seconds to
        // refresh the subtitle on the main thread.
        header_clock_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                updateSubtitle();
            }
        };
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // The subtitle is the current time in the user's offset, dd.MM.yyyy HH:mm followed by the
        // offset text: user_tz +03:00 selects zone GMT+03:00 and appends +03:00.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT" + sP.getString("user_tz", "+03:00")));
        getSupportActionBar().setSubtitle(dateFormat.format(new Date()) + sP.getString("user_tz", "+03:00"));
        /* action bar */

        releaseDB = new SolteTixDB(this);

        /* markers load */
        try {
            // Both queries select devices (group_type 0) and type 2 groups under the parent
            // filter, and later code reads many columns by position: lat 0, lng 1, _id 2, sid 3,
            // lbs_radius 4, azimuth 5, v_state 6, name 7 in both. The osmdroid list goes on with
            // _on 8, off_30days 9, timeoff 10, gps 11, ts 12, v 13, icon_type, icon_color,
            // group_type 16 and place. Reordering columns changes what those reads return.
            if (mapsource.equals("yandex"))
                cursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"},
                        "(group_type=0 OR group_type=2) AND (parent_id=" + parent_ids_str, null, null, null, null);
            else
                cursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius",
                                "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v",
                                "icon_type", "icon_color", "group_type", "place"},
                        "(group_type=0 OR group_type=2) AND (parent_id=" + parent_ids_str, null, null, null, null);
            // With exactly one row and one_device_enable on, the screen jumps straight to that
            // device.
            if (cursor.getCount() == 1 && sP.getBoolean("one_device_enable", false)) {
                cursor.moveToFirst();
                gotoOneDevice(cursor.getLong(cursor.getColumnIndex("_id")));
            }
        } catch (Exception e) {
            Log.d(TAGd, "read DB with " + e.toString());
        }
        // More than 9000 rows make YaRedoTask's sectors four times wider: 0.5 degree sectors
        // become 2 degrees, so the 15 by 15 window covers 30 degrees instead of 7.5.
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 9000) {
                sectorSurplus = 7;
                sectorMagnifier = sectorMagnifierLarge;
            }
            // On later opens the map is built now from the stored rows; on the first load InitMap
            // waits for dataUpdaterResult.
            if (!firsttimeload) {
                clustersOn = sP.getBoolean("map_cluster_toggle", (cursor.getCount() >= 50 ? true : false));
                InitMap();
            }
        } else {
            /* нет записей об устройтвах в БД */

            if (firstPage != 1) {
                // With no rows, the device list opens and this screen finishes, unless the map is
                // the first page.
                writelog("no record, goto main");
                Intent i_main = new Intent(context, NewSolteTixActivity.class);
                startActivity(i_main);
                finish();
            }
        }

        // The first load shows a wait dialog that cannot be cancelled; dataUpdaterResult dismisses
        // it.
        if (firsttimeload) {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.newmain_wait));
            waitd.setCancelable(false);
            waitd.show();
            mDataUpdater.startUpdate();
        }

        justStarted = true;
        loadtimer_flM = true;
        // Any message asks for one data refresh through getDevStatsM.
        reloadHandlerM = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                getDevStatsM();
            }
        };

        // The message code is ignored: any message starts a new YaRedoTask on the thread pool
        // unless the current one is RUNNING. A new task object is built each time because an
        // AsyncTask instance executes only once.
        yaRedoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (yaRedoTask.getStatus() != AsyncTask.Status.RUNNING) {
                    yaRedoTask = new YaRedoTask();
                    yaRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };

        // Same as yaRedoHandler for osmdroid: any message code starts a new OsmRedoTask unless the
        // current one is RUNNING.
        osmRedoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if ((osmRedoTask.getStatus() != AsyncTask.Status.RUNNING)) {
                    osmRedoTask = new OsmRedoTask();
                    osmRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
    }

    @Override
    public void dataUpdaterResult(Intent intent) {
        if (waitd != null) waitd.dismiss();
        SharedPreferences sP = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sP.edit();
        String result = intent.getStringExtra("result");
        Log.d(TAGd, "dataservice result: " + result);
        upd_warningA = intent.getBooleanExtra("updwarning_a", false);
        upd_warningB = intent.getBooleanExtra("updwarning_b", false);
        // Shown once until unlogin resets onetimeupgradewarning. With both flags set, the second
        // setMessage replaces the first, so the B text and its cancel button are what the user
        // sees.
        if ((upd_warningA || upd_warningB) && !sP.getBoolean("onetimeupgradewarning", false)) {
            ed.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName();
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setCancelable(false);
            adb.setTitle(R.string.login_upd_warning_title);
            if (upd_warningA) {
                adb.setMessage(R.string.login_upd_warning_a);
            }
            if (upd_warningB) {
                adb.setMessage(R.string.login_upd_warning_b);
                adb.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            // OK opens the store page through the market scheme, falls back to the web page when
            // no app handles that, and closes the map in both cases.
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }
            });
            upd_warningA = false;
            upd_warningB = false;
            adb.show();
        }
        if (result.equals("ok")) {
            notificationOnce = intent.getBooleanExtra("notification_once", notificationOnce);
            notificationId = intent.getLongExtra("notification_id", notificationId);
            notificationNew = intent.getStringExtra("notification_new");
            notificationEmpty = intent.getBooleanExtra("notification_empty", notificationEmpty);
            // A notice is shown only when the server marks it non-empty and not yet shown and no
            // notice dialog is open; its id and the shown flag are saved at once so it does not
            // repeat on the next start.
            if (!notificationOnce && !notificationEmpty && !notificationNow) {
                ed.putLong("notificationId", notificationId);
                notificationNow = true;
                notificationOnce = true;
                ed.putBoolean("notificationOnce", true);
                ShowNotification(notificationNew, notificationId);
                ed.commit();
            }
            // On the first page, a single plain device (group_type 0) opens directly, while a
            // single group stays on the map; this reads the cursor from before the refresh.
            if (cursor.getCount() == 1 && sP.getBoolean("one_device_enable", false) && firstPage == 1) {
                cursor.moveToFirst();
                if (cursor.getInt(cursor.getColumnIndex("group_type")) == 0) {
                    gotoOneDevice(cursor.getLong(cursor.getColumnIndex("_id")));
                }
            }
            // Later loads swap in a new cursor and redraw; the first load instead rebuilds the
            // filter, builds the map and fits the camera.
            if (!firsttimeload) {
                try {
                    if (!cursor.isClosed()) {
                        // The new cursor is assigned before the old one is closed, so a redraw
                        // task holding the old one sees the mismatch in onPostExecute and requests
                        // another redraw; closeCursorLocked waits while a background pass still
                        // walks the old cursor.
                        Cursor oldCursor = cursor;
                        if (mapsource.equals("yandex"))
                            cursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"},
                                    "(group_type=0 OR group_type=2) AND (parent_id=" + parent_ids_str, null, null, null, null);
                        else
                            cursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius",
                                            "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v",
                                            "icon_type", "icon_color", "group_type", "place"},
                                    "(group_type=0 OR group_type=2) AND (parent_id=" + parent_ids_str, null, null, null, null);
                        closeCursorLocked(oldCursor);
                        updateDevicesVector();
                        if (cursor.moveToFirst()) {
                            sectorSurplus = 7;
                            // Recomputed on each refresh: 9001 rows give the large magnifier 4,
                            // 9000 rows give 1.
                            sectorMagnifier = cursor.getCount() > 9000 ? sectorMagnifierLarge : 1;
                            // The camera is fitted to all devices only once after each InitMap.
                            if (!spanonce) {
                                spanonce = true;
                                Log.d(TAGd, "span once");
                                universalZoomSpan();
                            }
                            if (mapsource.equals("yandex")) {
                                yaRedoHandler.sendEmptyMessage(2);
                            } else if (mapsource.equals("osm")) {
                                osmRedoHandler.sendEmptyMessage(2);
                            }
                        } else if (firstPage != 1) {
                            Log.d(TAGd, "no record, goto main");
                            Intent i_main = new Intent(context, NewSolteTixActivity.class);
                            startActivity(i_main);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    writelog("try panto after db write with " + e.toString());
                }
            } else {
                // The first load ignores the intent extra and builds the filter from the stored
                // cur_parent_id.
                parent_ids_str = checkParentIds(sP.getInt("cur_parent_id", 0)) + ")";
                Cursor oldCursor = cursor;
                if (mapsource.equals("yandex"))
                    cursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"},
                            "(group_type=0 OR group_type=2) AND (parent_id=" + parent_ids_str, null, null, null, null);
                else
                    cursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius",
                                    "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v",
                                    "icon_type", "icon_color", "group_type", "place"},
                            "(group_type=0 OR group_type=2) AND (parent_id=" + parent_ids_str, null, null, null, null);
                closeCursorLocked(oldCursor);
                // The result of moveToFirst is not checked: with no rows the map is still built,
                // and the redraw task's empty cursor then shows the no-devices dialog.
                cursor.moveToFirst();
                sectorSurplus = 7;
                sectorMagnifier = cursor.getCount() > 9000 ? sectorMagnifierLarge : 1;
                clustersOn = sP.getBoolean("map_cluster_toggle", cursor.getCount() >= 50);
                updateDevicesVector();
                InitMap();
                universalZoomSpan();
                if (mapsource.equals("yandex")) {
                    yaRedoHandler.sendEmptyMessage(3);
                } else {
                    osmRedoHandler.sendEmptyMessage(3);
                }
            }
            // Clearing and committing ftload_fl makes later opens build the map in onCreate from
            // the stored rows.
            if (firsttimeload) {
                firsttimeload = false;
                ed.putBoolean("ftload_fl", false);
                ed.commit();
            }
        } else if (result.equals("no_devices")) {
            // Rows are deleted only when the current cursor had some; the no-devices dialog shows
            // in both cases.
            SolteTixDB autodb = new SolteTixDB(context);
            if (cursor.getCount() > 0) {
                autodb.db.delete("newdevstats", null, null);
            }
            autodb.close();
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setMessage(getString(R.string.newmain_nodevices));
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
        } else if (!result.equals("requery")) {
            if (result.equals("error.invalid url")) {
                Log.d(TAGd, getString(R.string.error_conn_error));
            } else if (result.equals("auth error")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                unlogin();
            } else if (result.equals("monitoring error")) {
                Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /* builds the parent_id condition including nested groups */
    String checkParentIds(int parent_id) {
        // Walks sub-groups whose obj_count is not 0 depth first, adding each as another OR
        // parent_id term. Example: group 5 holding type 1 group 7, which has no sub-groups,
        // returns 5 OR parent_id=7 OR parent_id=7, since a type 1 sid is added directly and again
        // as the start of its own recursive result; a type 2 sid appears once. Callers append the
        // closing parenthesis.
        String pids = String.valueOf(parent_id);
        SolteTixDB autodb = new SolteTixDB(context);
        Cursor c = autodb.db.rawQuery("select sid,group_type from newdevstats where group_type>0 AND parent_id=" + pids
                + " AND obj_count<>0", null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                if (c.getInt(c.getColumnIndex("group_type")) == 1) {
                    pids = pids + " OR parent_id=" + String.valueOf(c.getInt(c.getColumnIndex("sid")));
                }
                pids = pids + " OR parent_id=" + checkParentIds(c.getInt(c.getColumnIndex("sid")));
                c.moveToNext();
            }
        }
        c.close();
        autodb.close();
        return pids;
    }

    public void InitMap() {
        // Clearing spanonce makes the next refresh or the delayed step in onStart fit the camera
        // to all devices again.
        spanonce = false;
        if (mapsource.equals("yandex")) {
            clusterTapListener = new ClusterTapListener() {
                @Override
                public boolean onClusterTap(@NonNull Cluster cluster) {
                    // Takes the bounding box of the cluster's placemarks, animates the camera to
                    // it over 2 seconds, then zooms out one more level, leaving a margin around
                    // the markers.
                    double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
                    double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
                    for (PlacemarkMapObject pm : cluster.getPlacemarks()) {
                        maxLat = Math.max(pm.getGeometry().getLatitude(), maxLat);
                        minLat = Math.min(pm.getGeometry().getLatitude(), minLat);
                        maxLon = Math.max(pm.getGeometry().getLongitude(), maxLon);
                        minLon = Math.min(pm.getGeometry().getLongitude(), minLon);
                    }
                    mapView.getMap().move(
                            mapView.getMap().cameraPosition(new BoundingBox(new Point(minLat, minLon), new Point(maxLat, maxLon))),
                            new Animation(Animation.Type.LINEAR, 2),
                            new Map.CameraCallback() {
                                @Override
                                public void onMoveFinished(boolean b) {
                                    mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1.0f, 0.0f, 0.0f),
                                            new Animation(Animation.Type.LINEAR, 2), null);
                                }
                            });
                    return true;
                }
            };

            clusterListener = new ClusterListener() {
                @Override
                public void onClusterAdded(@NonNull Cluster cluster) {
                    // Each new cluster gets an icon drawn with its placemark count and the
                    // zoom-to-fit tap listener.
                    cluster.getAppearance().setIcon(new YaClusterImageProvider(context, Integer.toString(cluster.getSize())));
                    cluster.addClusterTapListener(clusterTapListener);
                }
            };

            // Balloon user data is the row _id, which gotoDevState opens; any other user data only
            // logs an exception.
            balloonTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(@NonNull MapObject mapObject, @NonNull Point point) {
                    try {
                        long id = (Long) mapObject.getUserData();
                        gotoDevState(id);
                    } catch (Exception e) {
                        Log.d(TAGd, "balloon tap exception: " + e.toString());
                    }
                    return true;
                }
            };

            markerTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(@NonNull MapObject mapObject, @NonNull Point point) {
                    // Marker user data is a YaUserData holding the sid; the row is looked up by
                    // sid and a balloon is built from it at the tap point. Balloons are cleared
                    // first, so tapping A opens its balloon, tapping A again closes it and resets
                    // lastTappedId, and tapping B then opens B's.
                    YaUserData ud;
                    try {
                        ud = (YaUserData) mapObject.getUserData();
                    } catch (Exception e) {
                        Log.d(TAGd, "tap ya marker with exc.: " + e.toString());
                        return true;
                    }
                    mapBalloons.clear();
                    SolteTixDB autodb = new SolteTixDB(context);
                    // The columns are read by position below: name 1, _on 2, off_30days 3, timeoff
                    // 4, gps 5, ts 6, v 7, group_type 8, place 9, lbs_radius 10, _id 11.
                    Cursor cb = releaseDB.db.query("newdevstats", new String[]{"sid", "name", "_on", "off_30days", "timeoff",
                                    "gps", "ts", "v", "group_type", "place", "lbs_radius", "_id"},
                            "sid=" + String.valueOf(ud.id), null, null, null, null);
                    if (cb.moveToFirst()) {
                        try {
                            if (lastTappedId != ud.id) {
                                String name = cb.getString(1);
                                String on = cb.getString(2);
                                String off30 = cb.getString(3);
                                String timeoff = cb.getString(4);
                                String gps = cb.getString(5);
                                String ts = cb.getString(6);
                                String v = cb.getString(7);
                                int groupType = cb.getInt(8);
                                String place = cb.getString(9);
                                String lbsRadius = cb.getString(10);
                                lastTappedId = ud.id;
                                PlacemarkMapObject balloon = mapBalloons.addPlacemark(point);
                                balloon.setZIndex(YaMarker.BalloonZ);
                                balloon.setUserData(cb.getLong(11));
                                View view = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);
                                ((TextView) view.findViewById(R.id.yk_balloon_name)).setText(name);
                                // _on 1 shows green; _on 0 shows red when off_30days is 1 and
                                // yellow otherwise; any other value keeps the layout's default
                                // image.
                                if (on.equals("1")) {
                                    ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
                                } else if (on.equals("0")) {
                                    if (off30.equals("1")) {
                                        ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
                                    } else {
                                        ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
                                    }
                                }
                                ((TextView) view.findViewById(R.id.yk_balloon_stext)).setText(timeoff);
                                // The text is v first unless it is the nodata text, then ts, then
                                // the GPS source, then the coordinate error only when lbs_radius
                                // is above 0; a radius of 250 appends the error label, 250 and the
                                // metre suffix.
                                String text = ts + "\n" + getString(R.string.nm_gpsfrom) + " " + gps;
                                if (!v.equals(getString(R.string.nodata))) {
                                    text = v + "\n" + text;
                                }
                                if (Double.parseDouble(lbsRadius) > 0) {
                                    text = text + "\n" + getString(R.string.koord_error) + " " + lbsRadius + getString(R.string.metr);
                                }
                                ((TextView) view.findViewById(R.id.yk_balloon_text)).setText(text);
                                if (place != null && !place.isEmpty() && !place.equals(getString(R.string.nodata))) {
                                    ((TextView) view.findViewById(R.id.yk_balloon_place)).setText(place);
                                    view.findViewById(R.id.yk_balloon_place).setVisibility(View.VISIBLE);
                                }
                                // For groups, group_type above 0, the balloon also shows
                                // ud.groupName in its group line.
                                String ghint = groupType > 0 ? getString(R.string.allmap_balloon_group_hint) : "";
                                if (!ghint.isEmpty()) {
                                    ((TextView) view.findViewById(R.id.yk_balloon_gname)).setText(ud.groupName);
                                    view.findViewById(R.id.yk_balloon_gname).setVisibility(View.VISIBLE);
                                }
                                // The balloon view is centered horizontally over the tap point
                                // with YaMarker.anchorY as its vertical anchor, and a tap on it
                                // opens the device state screen.
                                balloon.setView(new ViewProvider(view), new IconStyle().setAnchor(new PointF(0.5f, YaMarker.anchorY)));
                                balloon.addTapListener(balloonTapListener);
                            } else {
                                lastTappedId = 0;
                            }
                        } catch (Exception e) {
                            Log.d(TAGd, "tap ya marker get db data with exc.: " + e.toString());
                            cb.close();
                            autodb.close();
                            return true;
                        }
                    }
                    cb.close();
                    autodb.close();
                    return true;
                }
            };
        } else if (mapsource.equals("osm")) {
            ((ImageView) findViewById(R.id.osmmap_zoomin)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zoom button taps are ignored while the map is animating, so each step starts
                    // from a settled zoom level.
                    if (!osmmap.isAnimating()) {
                        osmmap.getController().zoomIn();
                    }
                }
            });
            ((ImageView) findViewById(R.id.osmmap_zoomout)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!osmmap.isAnimating()) {
                        osmmap.getController().zoomOut();
                    }
                }
            });
            // Wrapped in DelayedMapListener, so scroll and zoom callbacks run only after events
            // pause for 300 ms.
            osmmap.setMapListener(new DelayedMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // With a visible longitude span of 1 degree, sectors are 0.2 degrees; a center
                    // at 30.1 lies in sector 150, and scrolling to 31.1, sector 155, requests a
                    // redraw, a move of a full screen width.
                    osmSectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
                    GeoPoint gp = (GeoPoint) osmmap.getProjection().fromPixels(dm.widthPixels / 2, dm.heightPixels / 2);
                    int sc_x = (int) (gp.getLongitude() / osmSectorSize),
                            sc_y = (int) (gp.getLatitude() / osmSectorSize);
                    if (sc_x <= oldSC_X - 5 || sc_x >= oldSC_X + 5 ||
                            sc_y <= oldSC_Y - 5 || sc_y >= oldSC_Y + 5) {
                        osmmap.invalidate();
                        oldSC_X = sc_x;
                        oldSC_Y = sc_y;
                        osmRedoHandler.sendEmptyMessage(9);
                    }
                    Log.d(TAGd, "osmmap scroll event");
                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {
                    // Every zoom changes the sector size, so it always requests a redraw and
                    // stores the new center's sector as the reference for later scrolls.
                    osmmap.invalidate();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    osmSectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
                    GeoPoint gp = (GeoPoint) osmmap.getProjection().fromPixels(dm.widthPixels / 2, dm.heightPixels / 2);
                    oldSC_X = (int) (gp.getLongitude() / osmSectorSize);
                    oldSC_Y = (int) (gp.getLatitude() / osmSectorSize);
                    osmRedoHandler.sendEmptyMessage(9);
                    Log.d(TAGd, "osmmap zoom event");
                    return false;
                }
            }, 300));
            ((ImageView) findViewById(R.id.osmmap_mylocation)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Centers on the last location fix; with no fix, or if centering throws, a
                        // toast says the position is unknown.
                        if (!osmmap.isAnimating()) {
                            if (myLocMark != null) {
                                osmmapController.setCenter(myLocMark.getPosition());
                            } else {
                                Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        Log.d(TAGd, "osm my position failed:" + e.toString());
                    }
                }
            });
            ((ImageView) findViewById(R.id.osmmap_layers)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!osmmap.isAnimating()) {
                        SharedPreferences.Editor ed = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
                        if (!isSat) {
                            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl2));
                            isSat = true;
                            String arcGISOnline = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/";
                            osmmap.setTileSource(new OnlineTileSourceBase("ARCGisOnline",
                                    0, 18, 256, "",
                                    new String[]{arcGISOnline}) {

                                @Override
                                public String getTileURLString(long pMapTileIndex) {
                                    return getBaseUrl()
                                            + MapTileIndex.getZoom(pMapTileIndex)
                                            + "/" + MapTileIndex.getY(pMapTileIndex)
                                            + "/" + MapTileIndex.getX(pMapTileIndex)
                                            + ".png";
                                }
                            });
                            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);
                        } else {
                            isSat = false;
                            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl));
                            if (osmNew2000) {
                                final OnlineTileSourceBase AFTILESOURCE = new XYTileSource("AF", 1, 18, 512, ".png",
                                        new String[]{"https://tiles.example/osm/",
                                                "https://a.tiles.example/osm/",
                                                "https://b.tiles.example/osm/",
                                                "https://c.tiles.example/osm/"},
                                        "© OpenStreetMap contributors");
                                osmmap.setTileSource(AFTILESOURCE);
                            } else if (localeIndex == 0) {
                                osmmap.setTileSource(TileSourceFactory.MAPNIK);
                            } else {
                                osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                            }
                            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);
                        }
                        ed.putBoolean("osmmap_sat_layer", isSat).apply();
                    }
                }
            });
            // The map starts at zoom 4 until universalZoomSpan fits the devices.
            osmmapController.setZoom(4);
            scaleBarOverlay = new ScaleBarOverlay(osmmap);
            scaleBarOverlay.setCentred(false);
            osmmap.getOverlays().add(scaleBarOverlay);
            // The scale bar is offset 48 dp on both axes: at density 2.0 that is 96 px.
            int offset = (int) (context.getResources().getDisplayMetrics().density * 48);
            scaleBarOverlay.setScaleBarOffset(offset, offset);
            findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(getString(isSat ? R.string.osm_copyright_link2 : R.string.osm_copyright_link));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                }
            });
        }
        if (mapsource.equals("osm")) {
            MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(context, new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint p) {
                    InfoWindow.closeAllInfoWindowsOn(osmmap);
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint p) {
                    return false;
                }
            });
            // Inserted at index 0, so it lies beneath all markers; a single tap on empty map
            // closes every open info window, and returning false lets other overlays see the tap
            // as well.
            osmmap.getOverlays().add(0, mapEventsOverlay);
        }
        // Location updates can start only after this, so onResume and onPause before the first
        // InitMap hit a null manager and just log.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One redraw pass: onPreExecute captures the sector size, camera sector, max-zoom state and
     * cursor on the main thread, doInBackground groups row positions by bucket key under
     * cursorLock, and onPostExecute replaces all markers. Each instance runs once.
     */
    public class YaRedoTask extends AsyncTask<Void, String, String> {
        /**
         * Maps a bucket key to the cursor row positions inside it; the key is a packed sector, or
         * the row _id when clustering is off.
         */
        int tcurcenterX = 0, tcurcenterY = 0;
        double tyaSectorSize, tmetersIn100Pixels;
        java.util.Map<Long, Vector<Integer>> tintbySector = new HashMap<>();
        boolean tanyMarkersExists = false, maxzoom_reached = false;
        Cursor tcursor;

        @Override
        protected void onPreExecute() {
            Log.d(TAGd, "yaRedoTask pre");
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Point p1 = mapView.screenToWorld(new ScreenPoint(100, dm.heightPixels / 2));
            Point p2 = mapView.screenToWorld(new ScreenPoint(dm.widthPixels / 5 + 100, dm.heightPixels / 2));
            tyaSectorSize = ((p2.getLongitude() - p1.getLongitude()) * sectorMagnifier);
            Point mCam = mapView.getMap().getCameraPosition().getTarget();
            tcurcenterX = (int) (mCam.getLongitude() / tyaSectorSize);
            tcurcenterY = (int) (mCam.getLatitude() / tyaSectorSize);
            // With clusters on, reaching the exact maximum zoom still gives every device its own
            // bucket.
            maxzoom_reached = (mapView.getMap().getCameraPosition().getZoom() == mapView.getMap().getMaxZoom());
            // The cursor is taken here on the main thread; onPostExecute compares it with the
            // field to detect a refresh that happened in between.
            tcursor = cursor;
            Log.d(TAGd, "yaRedotask pre end");
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.d(TAGd, "yaRedotask do begin");
            cursorLock.lock();
            try {
                if ((tcursor != null) && (tcursor.moveToFirst())) {
                    tanyMarkersExists = true;
                    while (!tcursor.isAfterLast()) {
                        String lat_str = tcursor.getString(latIndexO);
                        String lng_str = tcursor.getString(latIndexO + 1);
                        // Rows are skipped when lat or lng is null, exactly 0, or has no digit;
                        // such rows draw nothing, but any row at all sets tanyMarkersExists.
                        if ((lat_str != null) &&
                                (!lat_str.equals("0")) && (lat_str.matches(".*\\d+.*")) &&
                                (lng_str != null) &&
                                (!lng_str.equals("0")) && (lng_str.matches(".*\\d+.*"))) {

                            int sc_x = (int) (Double.valueOf(lng_str) / tyaSectorSize),
                                    sc_y = (int) (Double.valueOf(lat_str) / tyaSectorSize);
                            // Keeps only sectors within sectorSurplus of the camera sector; with
                            // 0.5 degree sectors and 7, that is 3.5 degrees each way from the
                            // center.
                            if ((sc_x >= tcurcenterX - sectorSurplus) && (sc_x <= tcurcenterX + sectorSurplus) &&
                                    (sc_y >= tcurcenterY - sectorSurplus) && (sc_y <= tcurcenterY + sectorSurplus)) {
                                long si;
                                if (maxzoom_reached || !clustersOn) {
                                    si = tcursor.getLong(2);
                                } else {
                                    // The key is sc_x shifted left 16 bits plus sc_y: sectors (3,
                                    // 5) give 3 * 65536 + 5 = 196613.
                                    si = (long) (sc_x << 16) + sc_y;
                                }
                                Vector<Integer> v = tintbySector.get(si);
                                if (v == null) {
                                    v = new Vector<>();
                                }
                                v.add(tcursor.getPosition());
                                tintbySector.put(si, v);
                            }
                        }
                        tcursor.moveToNext();
                    }
                }
                Log.d(TAGd, "yaRedotask do end");
            } catch (Exception e) {
                Log.d(TAGd, "yaredo backgroung with exc: " + e.toString());
            } finally {
                cursorLock.unlock();
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.d(TAGd, "yaRedotask post begin");
            // The rows were bucketed from tcursor; when a refresh has replaced the cursor since,
            // the stored positions do not apply, so another redraw is requested instead.
            if (tcursor != cursor) {
                yaRedoHandler.sendEmptyMessage(2);
                return;
            }
            // Only mapMarkers is cleared, so the position placemark, the panorama placemark and an
            // open balloon stay on the map.
            yaClearObjects();

            ClusterizedPlacemarkCollection clusterizedCollection = mapMarkers.addClusterizedPlacemarkCollection(clusterListener);
            /* clustered markers */
            for (java.util.Map.Entry<Long, Vector<Integer>> value : tintbySector.entrySet()) {
                try {
                    PlacemarkMapObject marker;
                    Vector<Integer> vl = value.getValue();
                    if (vl != null) {
                        int vsize = vl.size();
                        for (int i = 0; i < vsize; i++) {
                            Integer pos = vl.get(i);
                            cursor.moveToPosition(pos);
                            // A bucket of one becomes a free placemark, with an accuracy circle of
                            // lbs_radius metres when that is above 0; larger buckets go into the
                            // clusterized collection.
                            if (vl.size() == 1) {
                                if (Double.valueOf(cursor.getString(4)) > 0) {
                                    Circle circle = new Circle(new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))), Float.valueOf(cursor.getString(4)));
                                    MapObject min_mark = mapMarkers.addCircle(circle, getResources().getColor(R.color.soltetix_map_aprox_stroke), YaMarker.OvalStrokeWidth, getResources().getColor(R.color.soltetix_map_aprox));
                                    min_mark.setZIndex(YaMarker.OvalZ);
                                }

                                marker = mapMarkers.addPlacemark(new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))));
                            } else {
                                marker = clusterizedCollection.addPlacemark(new Point(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))));
                            }
                            // Buckets of more than 100 placemarks use the resource icon as it is;
                            // smaller ones build a rotated bitmap for each device.
                            if (vsize > 100) {
                                marker.setIcon(ImageProvider.fromResource(context, getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                        cursor.getInt(cursor.getColumnIndex("icon_type")))));
                            } else {
                                Bitmap b = null;
                                if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                    b = BitmapFactory.decodeResource(getResources(), getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                            cursor.getInt(cursor.getColumnIndex("icon_type"))));
                                } else {
                                    // The direction triangle is drawn at the top of a transparent
                                    // bitmap of height 2 * (h + floor(karr * h)), so rotating the
                                    // whole bitmap swings the triangle around its center; karr
                                    // sets that distance per icon type. Example: h 20 and
                                    // icon_type 0, karr 0.75, give 35, a 70 px tall bitmap.
                                    Bitmap src = BitmapFactory.decodeResource(getResources(), getMarkerArrowIcon(
                                            cursor.getInt(cursor.getColumnIndex("icon_color"))));

                                    double karr;
                                    switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                                        case 0:
                                            karr = 0.75;
                                            break;
                                        case 9:
                                        case 24:
                                            karr = 1.06;
                                            break;
                                        case 12:
                                        case 13:
                                            karr = 1.09;
                                            break;
                                        case 21:
                                            karr = 1.156;
                                            break;
                                        case 22:
                                            karr = 1.313;
                                            break;
                                        case 23:
                                            karr = 1.187;
                                            break;
                                        case 25:
                                            karr = 0.843;
                                            break;
                                        default:
                                            karr = 1.0;
                                            break;
                                    }

                                    double karrD = Math.floor(karr * src.getHeight());
                                    int newbmH = src.getHeight() + (int) karrD;
                                    Bitmap newbm = Bitmap.createBitmap(src.getWidth(), newbmH * 2, Bitmap.Config.ARGB_8888);
                                    Canvas cv = new Canvas(newbm);
                                    cv.drawBitmap(src, 0f, 0f, null);
                                    b = newbm;
                                }
                                Matrix matrix = new Matrix();
                                // Rotates by the azimuth in column 5, in degrees; icon_type 2
                                // rotates the device icon itself instead of a triangle.
                                matrix.postRotate(cursor.getInt(5));
                                Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                                BitmapDrawable d = new BitmapDrawable(getResources(), scaledBitmap);


                                if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                    marker.setIcon(ImageProvider.fromBitmap(scaledBitmap));
                                } else {
                                    // With v_state, column 6, at 2 or more the device icon is
                                    // drawn centered over the rotated triangle on a bitmap sized
                                    // to the larger of the two; below 2 only the plain icon is
                                    // used and no triangle shows.
                                    int sgord = cursor.getInt(6);
                                    Drawable dr = getResources().getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                            cursor.getInt(cursor.getColumnIndex("icon_type"))));
                                    if (sgord >= 2) {
                                        Bitmap emoticon = ((BitmapDrawable) (dr)).getBitmap();

                                        Bitmap combined = Bitmap.createBitmap(
                                                Math.max(emoticon.getWidth(), scaledBitmap.getWidth()),
                                                Math.max(emoticon.getHeight(), scaledBitmap.getHeight()),
                                                emoticon.getConfig());
                                        Canvas canvas = new Canvas(combined);
                                        canvas.drawBitmap(scaledBitmap, (combined.getWidth() - scaledBitmap.getWidth()) / 2,
                                                (combined.getHeight() - scaledBitmap.getHeight()) / 2, null);
                                        canvas.drawBitmap(emoticon, (combined.getWidth() - emoticon.getWidth()) / 2,
                                                (combined.getHeight() - emoticon.getHeight()) / 2, null);

                                        marker.setIcon(ImageProvider.fromBitmap(combined));
                                    } else {
                                        marker.setIcon(ImageProvider.fromResource(context, getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                                cursor.getInt(cursor.getColumnIndex("icon_type")))));
                                    }
                                }
                            }

                            // The sid from column 3 becomes the tap key that markerTapListener
                            // looks up.
                            long si = cursor.getLong(3);
                            marker.setUserData(new YaUserData(si));
                            marker.addTapListener(markerTapListener);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAGd, "add to yandex map with ex:" + e.toString());
                }
            }
            // Called after all placemarks are added, with 30 and 15 as MapKit's clustering radius
            // and minimum zoom arguments.
            clusterizedCollection.clusterPlacemarks(30, 15);
            // A cursor with no rows shows the no-devices dialog once the markers are cleared.
            if (!tanyMarkersExists) {
                ndfmAdbHandler.sendEmptyMessage(1);
            }
            Log.d(TAGd, "yaRedoTask post ends");
        }
    }

    /**
     * Same three phases as YaRedoTask for osmdroid: the sector size is a fifth of the visible
     * longitude span, the window is a fixed 7 sectors each way, and clustering is off at maximum
     * zoom or when clustersOn is false.
     */
    public class OsmRedoTask extends AsyncTask<Void, String, String> {
        int tcurcenterX = 0, tcurcenterY = 0;
        double tosmSectorSize;
        java.util.Map<Long, Vector<Integer>> tintbySector = new HashMap<>();
        boolean tanyMarkersExists = false;
        Cursor tcursor;

        @Override
        protected void onPreExecute() {
            Log.d(TAGd, "osmRedoTask pre");
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            tosmSectorSize = (osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5);
            GeoPoint gp = (GeoPoint) osmmap.getProjection().fromPixels(dm.widthPixels / 2, dm.heightPixels / 2);

            tcurcenterX = (int) (gp.getLongitude() / tosmSectorSize);
            tcurcenterY = (int) (gp.getLatitude() / tosmSectorSize);
            tcursor = cursor;
            Log.d(TAGd, "osmRedotask pre end");
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.d(TAGd, "osmRedotask do begin");
            cursorLock.lock();
            try {
                if ((tcursor != null) && (tcursor.moveToFirst())) {
                    tanyMarkersExists = true;
                    while (!tcursor.isAfterLast()) {
                        String lat_str = tcursor.getString(latIndexO);
                        String lng_str = tcursor.getString(latIndexO + 1);
                        if ((lat_str != null) &&
                                (!lat_str.equals("0")) && (lat_str.matches(".*\\d+.*")) &&
                                (lng_str != null) &&
                                (!lng_str.equals("0")) && (lng_str.matches(".*\\d+.*"))) {

                            int sc_x = (int) (Double.valueOf(lng_str) / tosmSectorSize),
                                    sc_y = (int) (Double.valueOf(lat_str) / tosmSectorSize);
                            if ((sc_x >= tcurcenterX - 7) && (sc_x <= tcurcenterX + 7) &&
                                    (sc_y >= tcurcenterY - 7) && (sc_y <= tcurcenterY + 7)) {
                                long si;
                                // The zoom levels are read from osmmap for each row during the
                                // background pass.
                                if ((osmmap.getZoomLevel() == osmmap.getMaxZoomLevel()) || !clustersOn) {
                                    si = tcursor.getLong(2);
                                } else {
                                    si = (long) (sc_x << 16) + sc_y;
                                }
                                Vector<Integer> v = tintbySector.get(si);
                                if (v == null) {
                                    v = new Vector<>();
                                }
                                v.add(tcursor.getPosition());
                                tintbySector.put(si, v);
                            }
                        }
                        tcursor.moveToNext();
                    }
                }
                Log.d(TAGd, "osmRedotask do end");
            } catch (Exception e) {
                Log.d(TAGd, "osm redo background with exc: " + e.toString());
            } finally {
                cursorLock.unlock();
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.d(TAGd, "osmRedotask post begin");
            // As in YaRedoTask, positions from a replaced cursor do not apply; redraw again.
            if (tcursor != cursor) {
                osmRedoHandler.sendEmptyMessage(2);
                return;
            }
            osmClearObjescts();
            int markers_cnt = 0;
            int mcl_cnt = 0;
            /* clustered markers */
            for (java.util.Map.Entry<Long, Vector<Integer>> value : tintbySector.entrySet()) {
                try {
                    Marker marker;
                    Vector<Integer> vl = value.getValue();
                    if (vl != null) {
                        // A single device becomes an AFOsmMarker given its lbs_radius, with a
                        // SoltetixInfoWindow keyed by _id from column 2; a tap closes all windows
                        // and opens this one, and a tap on an open one just closes it.
                        if (vl.size() == 1) {
                            cursor.moveToPosition(vl.get(0));
                            AFOsmMarker amarker = new AFOsmMarker(osmmap, Double.valueOf(cursor.getString(4)));
                            amarker.setPosition(new GeoPoint(Double.valueOf(cursor.getString(0)), Double.valueOf(cursor.getString(1))));
                            amarker.setInfoWindow(new SoltetixInfoWindow(osmmap, cursor.getLong(2)));
                            amarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
                                    Log.d(TAGd, "on marker click " + marker.getTitle());
                                    if (!marker.isInfoWindowShown()) {
                                        InfoWindow.closeAllInfoWindowsOn(mapView);
                                        marker.showInfoWindow();
                                    } else {
                                        InfoWindow.closeAllInfoWindowsOn(mapView);
                                    }
                                    return true;
                                }
                            });

                            marker = amarker;
                            marker.setTitle(cursor.getString(7)); // ROW_NAME
                            if (cursor.getString(8).equals("1")) { // ROW_ON
                                marker.setImage(context.getResources().getDrawable(R.drawable.green32));
                            } else if (cursor.getString(8).equals("0")) { // ROW_ON
                                if (cursor.getString(9).equals("1")) { // ROW_OFF30DAYS
                                    marker.setImage(context.getResources().getDrawable(R.drawable.red32));
                                } else {
                                    marker.setImage(context.getResources().getDrawable(R.drawable.yellow32));
                                }
                            }

                            marker.setSubDescription(cursor.getString(10)); //timeoff
                            SoltetixInfoWindow iw = (SoltetixInfoWindow) marker.getInfoWindow();
                            iw.setCoordStr(getString(R.string.nm_gpsfrom) + " " + cursor.getString(11));
                            iw.setTs(cursor.getString(12));
                            iw.setV(cursor.getString(13));
                            if (Double.valueOf(cursor.getString(4)) > 0) {
                                iw.setLbsStr(getString(R.string.koord_error) + " " + cursor.getString(4) + getString(R.string.metr), true);
                            } else {
                                iw.setLbsStr("", false);
                            }
                            if (cursor.getInt(16) > 0) {
                                iw.setGroupName(getString(R.string.allmap_balloon_group_hint));
                            }
                            int pindex = cursor.getColumnIndex("place");
                            String place = cursor.getString(pindex);
                            if (place != null && !place.isEmpty() && !place.equals(getString(R.string.nodata))) {
                                iw.setPlace(place);
                            }
                            // The plain device icon is set first; icon_type 2 replaces it with the
                            // rotated icon, and other types replace it only when v_state is 2 or
                            // more, with the icon over the rotated triangle as in YaRedoTask.
                            marker.setIcon(context.getResources().getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                    cursor.getInt(cursor.getColumnIndex("icon_type")))));
                            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                            BitmapDrawable od = (BitmapDrawable) context.getResources().getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                    cursor.getInt(cursor.getColumnIndex("icon_type"))));
                            Bitmap emoticon = od.getBitmap();
                            markers_cnt++;
                            Bitmap b = null;
                            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                b = BitmapFactory.decodeResource(getResources(), getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                                        cursor.getInt(cursor.getColumnIndex("icon_type"))));
                            } else {
                                Bitmap src = BitmapFactory.decodeResource(getResources(), getMarkerArrowIcon(
                                        cursor.getInt(cursor.getColumnIndex("icon_color"))));

                                double karr;
                                switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                                    case 0:
                                        karr = 0.75;
                                        break;
                                    case 9:
                                    case 24:
                                        karr = 1.06;
                                        break;
                                    case 12:
                                    case 13:
                                        karr = 1.09;
                                        break;
                                    case 21:
                                        karr = 1.156;
                                        break;
                                    case 22:
                                        karr = 1.313;
                                        break;
                                    case 23:
                                        karr = 1.187;
                                        break;
                                    case 25:
                                        karr = 0.843;
                                        break;
                                    default:
                                        karr = 1.0;
                                        break;
                                }
                                double karrD = Math.floor(karr * src.getHeight());
                                int newbmH = src.getHeight() + (int) karrD;
                                Bitmap newbm = Bitmap.createBitmap(src.getWidth(), newbmH * 2, Bitmap.Config.ARGB_8888);
                                Canvas cv = new Canvas(newbm);
                                cv.drawBitmap(src, 0f, 0f, null);
                                b = newbm;
                            }
                            Matrix matrix = new Matrix();
                            matrix.postRotate(cursor.getInt(5));
                            Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            Resources resources = context.getResources();
                            BitmapDrawable d = new BitmapDrawable(resources, scaledBitmap);

                            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
                                marker.setIcon(d);
                            } else {
                                if (cursor.getInt(6) >= 2) {
                                    Bitmap combined = Bitmap.createBitmap(
                                            Math.max(emoticon.getWidth(), scaledBitmap.getWidth()),
                                            Math.max(emoticon.getHeight(), scaledBitmap.getHeight()),
                                            emoticon.getConfig());
                                    Canvas canvas = new Canvas(combined);
                                    canvas.drawBitmap(scaledBitmap, (combined.getWidth() - scaledBitmap.getWidth()) / 2,
                                            (combined.getHeight() - scaledBitmap.getHeight()) / 2, null);
                                    canvas.drawBitmap(emoticon, (combined.getWidth() - emoticon.getWidth()) / 2,
                                            (combined.getHeight() - emoticon.getHeight()) / 2, null);
                                    marker.setIcon(new BitmapDrawable(resources, combined));
                                }
                            }
                            osmmap.getOverlays().add(marker);
                        } else {
                            // Two or more devices become one AFOsmClusterMarker at the center of
                            // their bounding box: members at (55.0, 37.0) and (56.0, 38.0) give
                            // north 56, east 38, south 55, west 37 and a marker at (55.5, 37.5). A
                            // tap zooms to the box and requests a redraw.
                            if (vl.size() > 1) {
                                double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
                                double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;

                                for (Iterator<Integer> it = vl.iterator(); it.hasNext(); ) {
                                    int i = it.next();
                                    if (i >= 0) {
                                        cursor.moveToPosition(i);
                                        maxLat = Math.max(Double.valueOf(cursor.getString(0)), maxLat); //lat
                                        minLat = Math.min(Double.valueOf(cursor.getString(0)), minLat); //lat
                                        maxLon = Math.max(Double.valueOf(cursor.getString(1)), maxLon); //lng
                                        minLon = Math.min(Double.valueOf(cursor.getString(1)), minLon); //lng
                                    }
                                }
                                org.osmdroid.util.BoundingBox thisBB = new org.osmdroid.util.BoundingBox(maxLat, maxLon, minLat, minLon);
                                AFOsmClusterMarker marker_ = new AFOsmClusterMarker(context, osmmap, thisBB, vl.size());

                                marker = marker_;
                                marker.setIcon(getResources().getDrawable(R.drawable.osm_cluster_icon));
                                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                marker.setPosition(new GeoPoint((maxLat + minLat) / 2, (minLon + maxLon) / 2));
                                marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
                                        mapView.zoomToBoundingBox(((AFOsmClusterMarker) marker).thisBB, false);
                                        osmRedoHandler.sendEmptyMessage(11);
                                        return false;
                                    }
                                });

                                osmmap.getOverlays().add(marker);
                                mcl_cnt++;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAGd, "add to OSM map with ex:" + e.toString());
                }
            }
            // Counts single markers and cluster markers added by this pass, for the log line.
            Log.d(TAGd, "markers: " + String.valueOf(markers_cnt) + ", clusters: " + String.valueOf(mcl_cnt));
            osmmap.invalidate();

            if (!tanyMarkersExists) {
                ndfmAdbHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Creates the panorama placemark at z-index 8 on first use and afterwards only moves it,
     * making it visible again if it was hidden.
     */
    private void placePanMark(Point point) {
        if (mPanoramaMark == null) {
            mPanoramaMark = mapObjects.addPlacemark(point);
            mPanoramaMark.setIcon(ImageProvider.fromResource(context, R.drawable.pan_marker));
            mPanoramaMark.setZIndex(8);
        } else {
            mPanoramaMark.setGeometry(point);
            mPanoramaMark.setZIndex(8);
            if (!mPanoramaMark.isVisible())
                mPanoramaMark.setVisible(true);
        }
    }

    @Override
    public void onPanoramaSearchResult(@NonNull String s) {
        // When panoramaVisible is true, the panorama view opens the found panorama with moving,
        // rotation, zoom and markers enabled, and the map placemark moves to the player's
        // position.
        if (panoramaVisible) {
            panoramaView.setVisibility(View.VISIBLE);
            panoramaView.getPlayer().openPanorama(s);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();

            placePanMark(panoramaView.getPlayer().position());
        }
    }

    @Override
    public void onPanoramaSearchError(@NonNull com.yandex.runtime.Error error) {
        Log.d(TAGd, "panorama search error: " + error.toString());
        // A failed search hides the panorama view.
        panoramaView.setVisibility(View.GONE);
    }

    public void yaClearObjects() {
        // Removes all device markers, circles and clusterized collections added by the last Yandex
        // redraw.
        mapMarkers.clear();
    }

    public void osmClearObjescts() {
        // Iterates over a copy of the overlay list so removals do not disturb the loop. Only
        // overlays whose class is exactly AFOsmMarker, AFOsmClusterMarker or
        // AFRadiusMarkerClusterer are removed, so the position marker, scale bar and events
        // overlay stay.
        InfoWindow.closeAllInfoWindowsOn(osmmap);

        for (Overlay o : new java.util.ArrayList<Overlay>(osmmap.getOverlays())) {
            if (o.getClass() == AFOsmMarker.class) {
                Marker m = (Marker) o;
                m.closeInfoWindow();
                osmmap.getOverlays().remove(m);
            }
            if (o.getClass() == AFOsmClusterMarker.class) {
                AFOsmClusterMarker m = (AFOsmClusterMarker) o;
                m.closeInfoWindow();
                osmmap.getOverlays().remove(m);
            }
            if (o.getClass() == AFRadiusMarkerClusterer.class) {
                osmmap.getOverlays().remove((AFRadiusMarkerClusterer) o);
            }
        }
        osmmap.invalidate();
    }

    /**
     * Fits the camera to all devices with valid coordinates, holding cursorLock so the scan cannot
     * run during a redraw pass or a cursor close; it leaves the cursor positioned after its last
     * row.
     */
    public void universalZoomSpan() {
        cursorLock.lock();
        try {
            if ((cursor != null) && (!cursor.isClosed())) {
                // -Double.MAX_VALUE and Double.MAX_VALUE are sentinels for "no bounds yet". The
                // cursor is rescanned only while one of them remains, so the bounds are computed at
                // most once per activity instance.
                if ((gl_maxLat == -Double.MAX_VALUE) || (gl_maxLon == -Double.MAX_VALUE) ||
                        (gl_minLat == Double.MAX_VALUE) || (gl_minLon == Double.MAX_VALUE)) {
                    cursor.moveToFirst();
                    writelog("allmap zoomspan start calculate");
                    while (!cursor.isAfterLast()) {
                        String lat_str = cursor.getString(latIndexO);
                        String lng_str = cursor.getString(latIndexO + 1);
                        if ((lat_str != null) && (!lat_str.equals("0")) && (lat_str.matches(".*\\d+.*")) &&
                                (lng_str != null) && (!lng_str.equals("0")) && (lng_str.matches(".*\\d+.*"))) {
                            double lat = Double.valueOf(lat_str),
                                    lon = Double.valueOf(lng_str);
                            gl_maxLat = Math.max(lat, gl_maxLat);
                            gl_minLat = Math.min(lat, gl_minLat);
                            gl_maxLon = Math.max(lon, gl_maxLon);
                            gl_minLon = Math.min(lon, gl_minLon);
                        }
                        cursor.moveToNext();
                    }
                    writelog("allmap zoomspan end calculate");
                }
                // Yandex animates to the bounds over 2 seconds and then zooms out one level, as on
                // a cluster tap.
                if (mapsource.equals("yandex") && gl_minLat != Double.MAX_VALUE) {
                    mapView.getMap().move(
                            mapView.getMap().cameraPosition(new BoundingBox(new Point(gl_minLat, gl_minLon), new Point(gl_maxLat, gl_maxLon))),
                            new Animation(Animation.Type.LINEAR, 2),
                            new Map.CameraCallback() {
                                @Override
                                public void onMoveFinished(boolean b) {
                                    mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1.0f, 0.0f, 0.0f),
                                            new Animation(Animation.Type.LINEAR, 2), null);
                                }
                            });
                } else if (mapsource.equals("osm") && gl_minLat != Double.MAX_VALUE) {
                    // No camera move while no device has a fix. osmdroid BoundingBox takes north,
                    // east, south, west, in that order.
                    org.osmdroid.util.BoundingBox pagerangeneu = new org.osmdroid.util.BoundingBox(gl_maxLat, gl_maxLon, gl_minLat, gl_minLon);
                    osmmapController.setCenter(new GeoPoint((gl_maxLat + gl_minLat) / 2, (gl_maxLon + gl_minLon) / 2));
                    osmmap.zoomToBoundingBox(pagerangeneu, false);
                    osmmap.invalidate();
                }
            }
        } catch (Exception e) {
            Log.d(TAGd, "error read DB: " + e.toString());
        } finally {
            cursorLock.unlock();
        }
    }

    /**
     * Restarts the location updates stopped in onPause; a missing permission, or a location
     * manager not yet set by InitMap, only logs.
     */
    @Override
    public void onResume() {
        Log.d(TAGd, "map resume");
        writelog("map resume");
        super.onResume();
        loadtimer_flM = true;
        try {
            startRequestLocation();
        } catch (Exception e) {
            Log.d(TAGd, "try start locations update with exc." + e.getMessage());
        }
        justStarted = false;
    }

    /**
     * Closes the cursor and the database opened in onCreate and drops the location listener and
     * manager references.
     */
    @Override
    public void onDestroy() {
        loadtimer_flM = false;
        Log.d(TAGd, "map destroy");
        writelog("map destroy");
        if (waitd != null) waitd.dismiss();
        if (cursor != null && !cursor.isClosed()) cursor.close();
        if (releaseDB.db.isOpen()) releaseDB.close();
        mapr = false;
        if (locationListener != null) {
            locationListener = null;
        }
        if (locationManager != null) {
            locationManager = null;
        }
        super.onDestroy();
    }

    /**
     * Runs every 15 seconds through header_clock_handler and formats the current time in the saved
     * offset, as onCreate does.
     */
    public void updateSubtitle() {
        SharedPreferences sP__ = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT" + sP__.getString("user_tz", "+03:00")));
        String st = dateFormat.format(new Date()) + sP__.getString("user_tz", "+03:00");
        getSupportActionBar().setSubtitle(st);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The toolbar's private mSubtitleTextView is reached by reflection to enlarge the subtitle
        // and make it scroll as an endless marquee; if this fails, only a log line results.
        try {
            Field f = Toolbar.class.getDeclaredField("mSubtitleTextView");
            f.setAccessible(true);
            TextView subtitleTextView = (TextView) f.get(findViewById(R.id.toolbar));
            subtitleTextView.setTextSize(18);
            subtitleTextView.setTextColor(getResources().getColor(R.color.text_hint));
            subtitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            subtitleTextView.setMarqueeRepeatLimit(-1);
            subtitleTextView.setSelected(true);
        } catch (Exception e) {
            Log.d(TAGd, "updatesubtitle with ex:" + e.toString());
        }
        // One clock thread runs while the screen is started: it posts to header_clock_handler
        // every 15 seconds and ends when onStop interrupts its sleep.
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
                        Log.d(TAGd, "header clock task run with ex:" + e.toString());
                    }
                }
            });
            header_clock_task.start();
        }

        // On later opens, 500 ms after start, the updater starts, the camera is fitted to the
        // devices once, and a redraw is requested.
        if (!firsttimeload) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDataUpdater.startUpdate();
                    if (!spanonce) {
                        spanonce = true;
                        updateDevicesVector();
                        universalZoomSpan();
                    }
                    if (mapsource.equals("yandex")) {
                        NewYMactivityAll.yaRedoHandler.sendEmptyMessage(1);
                    } else {
                        osmRedoHandler.sendEmptyMessage(1);
                    }
                }
            }, 500);
        }
        // MapKit and the MapView receive the start event here and the stop event in onStop.
        if (mapsource.equals("yandex")) {
            mapView.onStart();
            MapKitFactory.getInstance().onStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop whenever the screen is paused and restart in onResume. Before
        // InitMap (empty group, first load) there is no location manager yet.
        try {
            stopRequestLocation();
        } catch (Exception e) {
            Log.d(TAGd, "try stop locations update with exc." + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        Log.d(TAGd, "stop map");
        writelog("map stop");
        // Interrupting the sleeping thread throws InterruptedException, which ends its loop.
        if (header_clock_task.isAlive())
            header_clock_task.interrupt();
        loadtimer_flM = false;
        if (mapsource.equals("yandex")) {
            mapView.onStop();
            MapKitFactory.getInstance().onStop();
        }
        // When leaving for the device list, gotoDevicesFlag keeps the updater running through this
        // one stop.
        if (!gotoDevicesFlag) {
            mDataUpdater.stopUpdate();
        } else {
            gotoDevicesFlag = false;
        }
        super.onStop();
    }

    void updateDevicesVector() {
    }

    /**
     * Closes a replaced cursor only while holding cursorLock, so it waits until a running
     * background pass has finished with it; null is ignored.
     */
    private void closeCursorLocked(Cursor c) {
        if (c == null) return;
        cursorLock.lock();
        try {
            c.close();
        } finally {
            cursorLock.unlock();
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder adb;

        // With firstPage 1, back asks before logging out; with 0 it opens the device list; other
        // values do nothing.
        if (firstPage != 0) {
            if (firstPage == 1) {
                adb = new AlertDialog.Builder(this);
                adb.setCancelable(true);
                adb.setTitle(context.getString(R.string.newmain_exitdialog_text));
                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unlogin();
                    }
                });
                adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.show();
            }
        } else {
            Intent i_main = new Intent(context, NewSolteTixActivity.class);
            gotoDevicesFlag = true;
            startActivity(i_main);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        // The action menu is inflated only when the map is the first page, matching the item
        // handling below.
        if (firstPage == 1) {
            mi.inflate(R.menu.newmainmap_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, and the call then falls through to the menu handling
        // below.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        if (firstPage == 1) {
            if (item.getItemId() == R.id.action_newmain_add) {
                Intent i = new Intent(context, NewAddDevice.class);
                startActivity(i);
            }
            if (item.getItemId() == R.id.action_newmain_addgroup) {
                Intent i = new Intent(context, AddGroupActivity.class);
                startActivity(i);
            }
            if (item.getItemId() == R.id.action_newmain_about) {
                Intent i = new Intent(context, newAboutActivity.class);
                i.putExtra("from_main", true);
                startActivity(i);
            }
            // Opening the list sets gotoDevicesFlag so onStop keeps the updater running, and marks
            // the list as opened from the map's first page.
            if (item.getItemId() == R.id.action_newmain_list) {
                Intent i_main = new Intent(context, NewSolteTixActivity.class);
                i_main.putExtra("fromMapFirstPage", true);
                gotoDevicesFlag = true;
                startActivity(i_main);
                finish();
            }
            // Settings and profile finish this screen after opening; add device, add group and
            // about keep it.
            if (item.getItemId() == R.id.action_newmain_settings) {
                Intent i = new Intent(context, SettingsActivity.class);
                i.putExtra("source", true);
                startActivity(i);
                finish();
            }
            if (item.getItemId() == R.id.action_newmain_profile) {
                Intent i = new Intent(context, ProfileActivity.class);
                startActivity(i);
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a TLS socket factory whose trust managers come from the keystore read from the raw
     * testcontrol resource, in the platform's default keystore type; any failure is thrown to the
     * caller.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory()
            throws Exception {
        KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = context.getResources().openRawResource(R.raw.testcontrol);
        localTrustStore.load(in, "".toCharArray());

        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(localTrustStore);
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, tmf.getTrustManagers(), null);
        return sslcontext.getSocketFactory();
    }

    /**
     * Builds a notice dialog that cannot be cancelled, with a do-not-show-again checkbox; OK
     * reports the id through noNotification when the box is checked and clears notificationNow so
     * later notices can appear.
     */
    public void ShowNotification(final String msg, final long id) {
        notificationDialog = new AlertDialog.Builder(context);
        notificationDialog.setCancelable(false);

        // set layout
        final View view = getLayoutInflater().inflate(R.layout.login_notification, null);
        ((TextView) view.findViewById(R.id.login_noteText)).setText(msg + "\n\n");
        ((CheckBox) view.findViewById(R.id.login_noteHide)).setChecked(false);
        notificationDialog.setView(view);

        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckBox chb = (CheckBox) view.findViewById(R.id.login_noteHide);
                if (chb.isChecked()) {
                    noNotification(id);
                }
                notificationNow = false;
                dialog.dismiss();
            }
        });
        notificationDialog.show();
    }

    /**
     * Only with a connected network, sends a GET to user/notify_noshow with api_key, the
     * URL-encoded password and the notice id; if encoding fails, the URL carries only the id.
     */
    public void noNotification(long id) {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            String url = this.server + "user/notify_noshow?";
            try {
                url = url + "api_key=" + this.api_key + "&pwd=" + URLEncoder.encode(this.user_pwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }
            url = url + "&id=" + String.valueOf(id);
            Log.d(TAGd, this.server + "user/notify_noshow id=" + String.valueOf(id));
            new noNotifyTask().execute(url);
        }
    }

    /**
     * Shows a wait dialog during the request and dismisses it afterwards; the request result is
     * not used.
     */
    public class noNotifyTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return noNotifyRequest(urls[0]);
            } catch (IOException e) {
                waitd.dismiss();
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;
            if (waitd != null) waitd.dismiss();
        }
    }

    /**
     * Returns ok only when the server answers 200, error.invalid url for any other status, and
     * exception when building or opening the connection throws; the response body is never read,
     * only the stream is opened and closed.
     */
    private String noNotifyRequest(String myurl)
            throws IOException {
        InputStream is = null;
        HttpURLConnection conn;
        String contentAsString = "exception";
        try {
            URL url = new URL(myurl);

            // Any URL containing https is opened as an HttpsURLConnection; timeouts are 15 s to
            // connect and 10 s per read.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
            }
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            if (response != 200) {
                return "error.invalid url";
            }

            is = conn.getInputStream();
            contentAsString = "ok";
        } catch (Exception e) {
            Log.d(TAGd, e.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return contentAsString;
    }

    /**
     * Opens the device state screen for a row _id, passed as a string, and finishes the map.
     */
    public void gotoDevState(long id) {
        Intent devState = new Intent(context, NewDeviceStatesActivity.class);
        devState.putExtra("id", String.valueOf(id));
        startActivity(devState);
        finish();
    }

    /**
     * Clears and saves the first-load flag, then looks up the row by _id and opens the
     * single-device map for the active engine; when _on holds the nodata text, nothing opens.
     */
    public void gotoOneDevice(long id) {
        if (firsttimeload) {
            firsttimeload = false;

            SharedPreferences sP = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sP.edit();
            ed.putBoolean("ftload_fl", firsttimeload);
            ed.commit();
        }

        Intent intentN = null;
        if (mapsource.equals("yandex")) {
            intentN = new Intent(context, NewYMactivity.class);
        } else if (mapsource.equals("osm")) {
            intentN = new Intent(context, OSMMapActivity.class);
        }
        String[] fp = new String[]{"_on", "sid", "name", "lat", "lng"};

        Cursor cursor = releaseDB.db.query("newdevstats",
                fp, "_id=" + String.format("%d", id), null, null, null, null);

        if (cursor.moveToFirst()) {
            if (!cursor.getString(cursor.getColumnIndex("_on")).equals(getString(R.string.nodata))) {
                intentN.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
                intentN.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intentN.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intentN.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                // Coordinates that are 0 or contain no digit open the state screen with a toast
                // instead of the map.
                if ((!cursor.getString(cursor.getColumnIndex("lat")).equals("0")) && (cursor.getString(cursor.getColumnIndex("lat")).matches(".*\\d+.*")) &&
                        (!cursor.getString(cursor.getColumnIndex("lng")).equals("0")) && (cursor.getString(cursor.getColumnIndex("lng")).matches(".*\\d+.*"))) {
                    startActivity(intentN);
                    finish();
                } else {
                    Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
                    Intent intentNA = new Intent(context, NewDeviceStatesActivity.class);
                    intentNA.putExtra("id", String.valueOf(id));
                    startActivity(intentNA);
                    finish();
                }
            }
        }
        cursor.close();
    }

    public void writelog(String msg) {
    }

    /**
     * Resolves drawable marker_<color>_<type> by name: color 3 and type 12 give marker_3_12;
     * getIdentifier returns 0 when no drawable has that name.
     */
    public int getMarkerIcon(int color, int tp) {
        Resources resources = getResources();
        String st = "marker_" + String.valueOf(color) + "_" + String.valueOf(tp);
        final int resourceId = resources.getIdentifier(st, "drawable",
                getPackageName());
        return resourceId;
    }

    /**
     * Resolves the direction triangle drawable marker_triangle_<color> by name, for example
     * marker_triangle_3 for color 3.
     */
    public int getMarkerArrowIcon(int color) {
        Resources resources = getResources();
        String st = "marker_triangle_" + String.valueOf(color);
        final int resourceId = resources.getIdentifier(st, "drawable",
                getPackageName());
        return resourceId;
    }

    /**
     * Asks the updater for one refresh when a network is connected; offline, it only shows a
     * toast.
     */
    public void getDevStatsM() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            mDataUpdater.onceUpdate();
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * osmdroid info window on the bonuspack_bubble layout that remembers the device _id; tapping
     * the bubble background opens the device state screen. OsmRedoTask fills its fields for each
     * marker through the setters.
     */
    private class SoltetixInfoWindow extends MarkerInfoWindow {
        long devid;

        public SoltetixInfoWindow(org.osmdroid.views.MapView mapView, long id) {
            super(R.layout.bonuspack_bubble, mapView);
            devid = id;
        }

        @Override
        public void onOpen(Object item) {
            super.onOpen(item);

            LinearLayout layout = (LinearLayout) mView.findViewById(R.id.bonuspack_buble_fon);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoDevState(devid);
                }
            });
        }

        public void setV(String v_str) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_v);
            // v is hidden when it holds the nodata text, so the bubble shows no empty value line.
            if (!v_str.equals(getString(R.string.nodata))) {
                tv.setText(v_str);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        public void setTs(String title) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_ts);
            tv.setText(title);
        }

        public void setCoordStr(String title) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_coord_str);
            tv.setText(title);
        }

        public void setLbsStr(String title, boolean vis) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_lbs_str);
            if (vis) {
                tv.setText(title);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        public void setGroupName(String title) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_gname);
            tv.setVisibility(View.VISIBLE);
            tv.setText(title);
        }

        public void setPlace(String title) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_place);
            tv.setVisibility(View.VISIBLE);
            tv.setText(title);
        }
    }

    /**
     * Resets session preferences, keeping login and password fields only for remember-me users,
     * deletes all device rows, marks the next map open as a first load and opens the login screen,
     * finishing the activity that context refers to.
     */
    public void unlogin() {
        Log.d(TAGd, "enter unlogin");

        SharedPreferences sP__ = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean rememberme = sP__.getBoolean("rememberme_key", false);
        SharedPreferences.Editor ed = sP__.edit();
        ed.putBoolean("notificationOnce", false);
        ed.putBoolean("one_device_enable", false);
        ed.putBoolean("onetimeupgradewarning", false);
        ed.putString("user_profile_phone", "");
        ed.putString("user_profile_email", "");
        ed.putInt("last_vis_pos", 0);
        ed.putBoolean("service_loop_stop", false);
        ed.remove("map_cluster_toggle");
        if (rememberme) {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", true);
            ed.putString("api_key", "");
            ed.commit();
        } else {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", false);
            ed.putString("api_key", "");
            ed.putString("user_pwd", "");
            ed.putString("user_login", "");
            ed.putString("filter", "");
            ed.putBoolean("lang_not_set", true);
            ed.commit();
        }
        Log.d(TAGd, "keys purge");

        SolteTixDB autodb = new SolteTixDB(context);
        autodb.db.delete("newdevstats", null, null);
        autodb.close();

        // ftload_fl is committed after the table is emptied, so the next map open waits for fresh
        // data from the updater.
        ed.putBoolean("ftload_fl", true);
        ed.commit();

        Intent i = new Intent(context, loginActivity.class);
        context.startActivity(i);
        ((Activity) context).finish();
    }
}
