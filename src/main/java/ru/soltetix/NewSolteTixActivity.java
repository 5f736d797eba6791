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

public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener {
    private static final String TAGd = "devlistact";
    public static boolean getdevfinished = false;
    public static boolean getdevtypefinished = false;
    public static boolean firsttimeload = true;
    public static String cur_group_name = "";
    public static int cur_parent_id = 0;
    public static int struct_level = 0;
    public static String struct_where = "";
    OutputStreamWriter bw;
    SolteTixDB releaseDB;
    SolteTixDB mapreleaseDB;
    DataUpdater mDataUpdater;
    public String api_key = "";
    public String user_pwd = "";
    public long notificationId;
    public boolean notificationOnce;
    public static boolean loadtimer_fl = false;
    Thread header_clock_task;
    Handler header_clock_handler;

    public static Context context;

    MapView mapView;
    MapObjectCollection mapObjects;
    MapObjectCollection mapMarkers;
    MapObjectCollection mapBalloons;
    private MapObjectTapListener balloonTapListener;
    private MapObjectTapListener markerTapListener;
    private CameraListener cameraListener;
    private ClusterListener clusterListener;
    private ClusterTapListener clusterTapListener;
    private boolean clustersOn;
    private GestureDetectorCompat mDetector;
    public  String server = "";
    public  String serverV13 = "";
    NoSlidingPaneLayout slidelay;
    MaterialToolbar toolbar;
    private ListView new_devices;
    private NewDeviceAdapter newdeviceAdapter;
    ProgressDialog waitd;
    Handler osmRedoHandler;
    Handler yaRedoHandler;
    Handler refreshHandler;
    Handler reloadHandler;
    String[] sortSelectLbls;
    String[] sortSelectValues;
    PopupWindow sortSelectWindow;
    public final String[] mainlistcolumns={"_id","sid","name","v","v_state","ts","_on","off_30days","owner","type","delegatecount","group_type","group_level","obj_count","gsm","sat","epwr_n","ipwr","tmp","alarm_n","panic_n","textinfopak","textinfo","device_limit_edit","version"};
    public int pos = 0;
    List<NewDevice> devList;
    List<NewDeviceType> devTypeList;
    private LocationManager locationManager;
    PlacemarkMapObject myLocPlacemark;
    public boolean allowDataUpdate = false;
    public boolean notificationEmpty = true;
    public boolean notificationNow = false;
    public String notificationNew = "";
    AlertDialog.Builder notificationDialog=null;
    public boolean backpress_semafor = true;
    String curtzstrfinal = "";
    public boolean isTablet = false;
    int devStatList;

    //====================
    private boolean gotoAllMapFlag = false;
    private PanoramaService panoramaService;
    PanoramaView panoramaView;
    private PanoramaService.SearchSession searchSession;
    PlacemarkMapObject mPanoramaMark;
    PanoramaLayer panoramaLayer;
    boolean panoramaVisible = false;
    //====================
    // OSMDROID
    org.osmdroid.views.MapView osmmap;
    ScaleBarOverlay scaleBarOverlay;
    IMapController osmmapController;
	//====================
    Marker myLocMark;
    /**
     * Bounds of all plotted objects; universalZoomSpan recomputes them only while a bound still
     * holds its Double.MIN_VALUE or Double.MAX_VALUE starting value, and otherwise reuses them.
     */
    Double gl_maxLat,gl_maxLon,gl_minLat,gl_minLon;
	private final int sectorMagnifierLarge=4;
    private int sectorMagnifier=1;
    Thread yaThread;
    YaRedoTask yaRedoTask = null;
    OsmRedoTask osmRedoTask = null;
    private boolean isSat = false;

    // a tap on the map looks for the nearest panorama while the panorama layer is shown
    private final InputListener inputListener = new InputListener() {
        @Override
        public void onMapTap(Map map, Point point) {
            if (panoramaLayer.isValid()) {
                // The cast requires the static context to be this activity, which receives the
                // search result as the SearchListener; the session is kept in a field so the
                // pending search stays referenced.
                searchSession = panoramaService.findNearest(point, (NewSolteTixActivity) context);
            }
        }

        @Override
        public void onMapLongTap(Map map, Point point) {
        }
    };

    // rotates the panorama marker to the current view direction
    private final DirectionChangeListener directionChangeListener = new DirectionChangeListener() {
        @Override
        public void onPanoramaDirectionChanged(Player player) {
            Log.d(TAGd, "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            if (mPanoramaMark != null) {
                // The icon is redrawn from the resource on every change so the rotation is always
                // applied to the unrotated image rather than accumulating.
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.pan_marker);
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                Matrix matrix = new Matrix();
                // postRotate takes degrees clockwise, so an azimuth of 90 turns the marker a
                // quarter turn to face east.
                matrix.postRotate((float) player.direction().getAzimuth());
                mPanoramaMark.setIcon(ImageProvider.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)));
            }
        }
    };

    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
        @Override
        public void onPanoramaChanged(Player player) {
            Log.d(TAGd, "panorama changed: " + String.valueOf(player.position().getLatitude()) + ", " + String.valueOf(player.position().getLongitude()));
            // The panorama mark follows the player whenever it moves to another panorama.
            placePanMark(player.position());
        }
    };

    //OSM

    public void yaClearObjects() {
        // Only the marker collection is cleared; the location placemark and panorama mark live in
        // mapObjects and survive.
        this.mapMarkers.clear();
    }
    public void osmClearObjescts() {
        Marker marker;
        InfoWindow.closeAllInfoWindowsOn(osmmap);
        for (Overlay mOverlay : osmmap.getOverlays()) {
            // Matching the exact class means subclasses of these overlay types are left on the
            // map.
            if (mOverlay.getClass() == AFOsmMarker.class) {
                marker = (Marker) mOverlay;
                // Each marker's info window is closed before removal so no window stays open
                // without its marker.
                marker.closeInfoWindow();
                osmmap.getOverlays().remove(mOverlay);
            }
            if (mOverlay.getClass() == AFOsmClusterMarker.class) {
                marker = (Marker) mOverlay;
                marker.closeInfoWindow();
                osmmap.getOverlays().remove(mOverlay);
            }
            // The clusterer overlay is removed as a whole, without closing windows.
            if (mOverlay.getClass() == AFRadiusMarkerClusterer.class) {
                osmmap.getOverlays().remove(mOverlay);
            }
        }
    }

    public static int CM_DELETE=1;
    public static int CM_EDIT=3;
    public static int CM_FLINKS=4;
	public static int CM_DELEGATE=2;
    public static int CM_PASTE=5;

    public void universalZoomSpan() {
        try {
            if (Mcursor !=null && !Mcursor.isClosed()) {
                // zoom to objects span
                if (gl_maxLat == Double.MIN_VALUE || gl_maxLon == Double.MIN_VALUE || gl_minLat == Double.MAX_VALUE || gl_minLon == Double.MAX_VALUE) {
                    // Rows need "lat" and "lng" columns; if either is missing the read throws and
                    // the exception handler only logs it.
                    Mcursor.moveToFirst();
                    writelog("allmap zoomspan start calculate");
                    while (!Mcursor.isAfterLast()) {
                        String singleLatS = Mcursor.getString(Mcursor.getColumnIndex("lat"));
                        String singleLngS = Mcursor.getString(Mcursor.getColumnIndex("lng"));
                        // Rows with a null, a literal "0" or a digitless coordinate are skipped,
                        // so devices without a fix don't pull the span toward 0,0.
                        if (singleLatS != null && !singleLatS.equals("0") && singleLatS.matches(".*\\d+.*")) {
                            if (singleLngS != null && !singleLngS.equals("0") && singleLngS.matches(".*\\d+.*")) {
                                Double lt = Double.valueOf(singleLatS);
                                Double lg = Double.valueOf(singleLngS);
                                // Bounds widen only; for latitudes 55.2 and 55.9 the span becomes
                                // 55.2 to 55.9.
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
                if (mapsource.equals("yandex")) {
                    mapView.getMap().move(mapView.getMap().cameraPosition(new BoundingBox(new Point(gl_minLat, gl_minLon), new Point(gl_maxLat, gl_maxLon))), new Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {
                        @Override
                        public void onMoveFinished(boolean b) {
                            // Once the box is fitted, the map zooms out one more level, e.g. from
                            // 12 to 11, so the outermost markers are not at the screen edge.
                            mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1.0f, 0, 0), new Animation(Animation.Type.LINEAR, 2), null);
                        }
                    });
                } else if (mapsource.equals("osm")) {
                    // The osmdroid box takes north, east, south, west in that order.
                    org.osmdroid.util.BoundingBox box = new org.osmdroid.util.BoundingBox(gl_maxLat, gl_maxLon, gl_minLat, gl_minLon);
                    // Centers on the midpoint, e.g. latitudes 55.0 and 56.0 give 55.5.
                    osmmapController.setCenter(new GeoPoint((gl_maxLat + gl_minLat) / 2, (gl_maxLon + gl_minLon) / 2));
                    osmmap.zoomToBoundingBox(box, false);
                    osmmap.invalidate();
                }
            }
        }
        catch (Exception ex) {
            // Any failure, including a cursor closed while reading, is only logged and the camera
            // is left where it was.
            Log.d(TAGd,"error read DB: "+ex.toString());
        }
    }

    private int localeIndex = 0;
    /**
     * Must expose "lat" and "lng" columns for universalZoomSpan; a null or closed cursor makes it
     * do nothing.
     */
    Cursor Mcursor = null;
    boolean spanonce = false;
    boolean mapr = false;
    public  String mapsource="";
    public  boolean osmNew2000 = false;
    boolean upd_warningA = false;
    boolean upd_warningB = false;
    String mainListSort = "pos";
    boolean sortBtnToggle = false;
    int subtitleshift = 0;
    int oldSC_X = 0;
    int oldSC_Y = 0;
    Vector<DeviceForMap> deviceForMaps = new Vector<DeviceForMap>();
    public boolean justStarted = false;
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // put a marker at the user's current location
            final Location l = location;
            Log.d(TAGd, "location result= "+l.getLatitude()+", "+l.getLongitude());
            // The marker update is posted to the main thread executor so map objects are only
            // touched there, whatever thread delivers the fix.
            AppExecutors.getInstance().mainThread().execute(new Runnable() {
                @Override
                public void run() {

                    if (mapsource.equals("yandex")) {
                        // The placemark is created once on the first fix and moved afterwards, so
                        // repeated fixes never stack duplicate markers.
                        if (myLocPlacemark==null) {
                            myLocPlacemark = mapObjects.addPlacemark(new Point(l.getLatitude(), l.getLongitude()));
                            myLocPlacemark.setIcon(ImageProvider.fromResource(context, R.drawable.person));
                            // Z-index 8 keeps the person icon drawn above lower-index map objects.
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
                            // Added to the overlays only on creation; later fixes just move it,
                            // and osmClearObjescts leaves it because it is a plain Marker.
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

	long lastTappedId = 0;

}
