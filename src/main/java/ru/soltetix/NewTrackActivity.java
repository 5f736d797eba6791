/*
 * Shows one device's recorded track for a chosen period, on either a Yandex MapKit map or an
 * osmdroid map depending on the saved map_source preference. onCreate reads preferences and intent
 * extras, builds the map and its tap listeners, and then does one of two things: it schedules
 * getTracks for the period, or it hands over to DateIntPickerActivity when no period was passed.
 * getTracks starts getTracksTask, whose background step trackListRequest parses the JSON reply
 * into tracks, stop_points and the statistics fields; on success doTracksTask and setZoomSpan
 * follow. doTracksTask thins the points into tracks_reduced on a background executor, then draws
 * segments, dots, arrows, stops and start and end markers through main-thread posts. Each finished
 * zoom change recomputes curscaleParam and stores a fresh random doTracksTaskSeed, and older
 * passes stop once they see a seed that differs from their own.
 */
package ru.soltetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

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
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.TrackPoint;
import ru.soltetix.utils.LanguageSelector;
import ru.soltetix.utils.MapHelper;

public class NewTrackActivity extends AppCompatActivity {

    private static final String TAGd = "tracksact";
    /**
     * Holds this activity so that listeners, background lambdas and unlogin can reach resources,
     * start activities and show toasts; onCreate sets it before anything else uses it.
     */
    public Context context;

    /**
     * Offset appended to both ends of the requested period. It is static, so all instances share
     * it; each onCreate reads it again from the user_tz preference, with +03:00 when none is
     * saved.
     */
    public static String user_tz = "";

    MapView mapView;
    /**
     * Root object collection of the Yandex map. onCreate adds the three child collections below to
     * it, so track drawing, stop markers and balloons can each be cleared on their own; the start
     * and end markers are added directly to this root collection.
     */
    MapObjectCollection mapObjects;
    MapObjectCollection mapTracks;
    MapObjectCollection mapStops;
    MapObjectCollection mapBalloons;

    /**
     * Wait overlay that getTracksTask shows while the request runs and hides when it returns;
     * onStop and onDestroy also hide it.
     */
    View waitd;
    TextView waitTv;

    /**
     * Last Yandex zoom seen by cameraListener. A finished camera move triggers a rebuild only when
     * its zoom differs from this value, so panning alone never redraws the track; onStart syncs it
     * with the initial camera.
     */
    private float yaOldZoom = 10.0f;
    private MapObjectTapListener balloonTapListener;
    private MapObjectTapListener stopTapListener;
    private MapObjectTapListener otrezokTaplistener;
    /**
     * User data string of the object whose balloon is currently open, or empty when none is. A
     * second tap on the same object matches it, resets it to empty and leaves the balloons
     * cleared, so repeated taps toggle the balloon.
     */
    private String lastUserData_str = "";

    /**
     * Credentials read from preferences in onCreate; getTracks puts them into the request URL,
     * with the password URL-encoded.
     */
    public String api_key = "";
    public String user_pwd = "";

    /**
     * Compared against "yandex" and "osm". onCreate, doTracksWithoutReduce, setZoomSpan and the
     * lifecycle methods all branch on it with equals checks, while bnMapAction reads the
     * preference again on its own.
     */
    public String mapsource = "";
    /**
     * When true, the osm map uses the custom 512-pixel XYTileSource built in onCreate instead of a
     * stock tile source.
     */
    public boolean osmNew2000 = false;

    public String server = "";
    /**
     * Copy of server with its /v1/ path segment replaced by /v1.3/; only this copy is used to
     * build the track request in getTracks.
     */
    public String serverV13 = "";

    /**
     * When true, segments and dots are colored by speed band from track_speed_colors; when false,
     * every segment and dot gets mycols[6].
     */
    public Boolean track_color = true;
    /**
     * Switches drawing from colored line segments with direction arrows to dots on the reduced
     * points. It also changes how the tap handlers pick the point whose data they show and whether
     * they average v with a neighbour.
     */
    public boolean track_dots = false;


    /**
     * Device identifiers and last known position, taken from the launching intent and passed
     * unchanged to the screens opened from here. sid also begins the query tail that getTracks
     * appends after server_device_id=.
     */
    public String sid = "";
    public String id = "";
    public String name = "";
    public String lat = "";
    public String lng = "";
    public String imei = "";
    /**
     * Full list of parsed points. trackListRequest replaces it on each response, and it stays null
     * until the first one. stop_points holds the subset whose stop field is not empty; both lists
     * share the same TrackPoint objects.
     */
    public ArrayList<TrackPoint> tracks;
    public ArrayList<TrackPoint> stop_points;
    /**
     * Thinned copy of tracks used by all drawing and by the tap lookups. doReducePoints swaps in a
     * new list object instead of clearing the old one, and the field is volatile so the main
     * thread reads the newest reference written by the background thread.
     */
    public volatile ArrayList<TrackPoint> tracks_reduced = new ArrayList<TrackPoint>();

    /**
     * Distance in meters that steers thinning and dot size. doReducePoints keeps the next point
     * once it is at least a third of this value from the current one, and Yandex dots use a sixth
     * of it as their radius. Starts at 1000 and is recomputed in onStart and in both zoom
     * handlers.
     */
    public int curscaleParam = 1000;

    /**
     * Track statistics filled from the stat object of the reply. They are shown in the start and
     * end summary balloons on both map types.
     */
    public String dtstart = "";
    public String dtend = "";
    public double lenkm = 0.0d;
    public String lendt = "";
    public int spavg = 0;
    public int spmax = 0;


    /**
     * Period strings exactly as they arrived in the intent, so that onBackPressed can reopen the
     * picker preset with them. They stay empty when the screen opened without a period.
     */
    private String ofdate = "";
    private String otdate = "";
    private String oftime = "";
    private String ottime = "";

    /**
     * Size multiplier for osm dots and line widths. onCreate sets it to the screen width divided
     * by 720, truncated to a whole number: a 1080-pixel-wide screen gives 1.5, stored as 1.
     */
    float sFactor = 1.0f;


    /**
     * noLBS adds nolbs=1 to the request instead of nolbs=0; noParking suppresses stop markers on
     * both map types.
     */
    boolean noLBS = false;
    boolean noParking = false;


    /**
     * Generation token for rebuilds. Each trigger stores a new random value and passes it down as
     * distancefactor. The reduction and drawing loops compare their argument with this field and
     * return as soon as the two differ, so a pass started by an earlier zoom gives way to the
     * newest one.
     */
    volatile int doTracksTaskSeed = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        Log.d(TAGd, "tracks create");

        SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        //установка языка для приложения перед setContentView(...)
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The language preference is an index into the locale_list array. When none is saved,
        // LanguageSelector maps the system language to an index, and the chosen locale replaces
        // conf.locale for the rest of onCreate.
        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedpreferences.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        //api key
        api_key = sharedpreferences.getString("api_key", "");
        user_pwd = sharedpreferences.getString("user_pwd", "");
        mapsource = sharedpreferences.getString("map_source", getString(R.string.default_map_source));
        osmNew2000 = sharedpreferences.getBoolean("map_hd_mode", false);
        server = sharedpreferences.getString("server", getString(R.string.newhost));
        track_color = sharedpreferences.getBoolean("track_color", true);
        track_dots = sharedpreferences.getBoolean("track_dots", false);

        noLBS = sharedpreferences.getBoolean("track_nolbs", false);
        noParking = sharedpreferences.getBoolean("track_noparking", false);


        user_tz = sharedpreferences.getString("user_tz", "+03:00");

        serverV13 = server.replace("/v1/", "/v1.3/");

        // Defaults to the device's own isTablet resource. Both this flag and isTabletDevice must
        // be true for the layout below to be hidden.
        boolean showAsTablet = sharedpreferences.getBoolean("show_as_tablet", isTabletDevice(context));


        // Clears showtracksegment to false every time this screen opens.
        sharedpreferences.edit().putBoolean("showtracksegment", false).apply();

        if (mapsource.equals("yandex")) {
            // MapKit has to be initialized before the layout containing the MapView is inflated,
            // so this call precedes setContentView.
            MapKitFactory.initialize(this);
            setContentView(R.layout.newtracklayout);

            if (isTabletDevice(context) && showAsTablet) {
                findViewById(R.id.linearLayout3).setVisibility(View.GONE);
            }
        }
        else if (mapsource.equals("osm")) {
            setContentView(R.layout.newtracklayoutosm);

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Context ctx = getApplicationContext();
            // Loads the osmdroid settings from the default preferences and sets the user agent
            // before the map view starts fetching tiles.
            org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
            org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix");

            if (isTabletDevice(context) && showAsTablet) {
                findViewById(R.id.linearLayout69).setVisibility(View.GONE);
            }

            //кнопки слоев и стилей скрыты
            findViewById(R.id.osmmap_layers).setVisibility(View.GONE);
        }


        MaterialToolbar tbTrack = findViewById(R.id.toolbar);
        setSupportActionBar(tbTrack);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle("");

        waitd = (View) findViewById(R.id.track_wait_lay);
        waitTv = (TextView) findViewById(R.id.track_wait_tv);


        // An extra missing from the intent leaves its field null. lat and lng are parsed later
        // inside try blocks, so missing coordinates only skip the initial centering on Yandex and
        // fall back to a default point on osm.
        Intent receivedIntent = getIntent();
        sid = receivedIntent.getStringExtra("sid");
        name = receivedIntent.getStringExtra("name");
        id = receivedIntent.getStringExtra("id");
        lat = receivedIntent.getStringExtra("lat");
        lng = receivedIntent.getStringExtra("lng");
        imei = receivedIntent.getStringExtra("imei");

        getSupportActionBar().setTitle(name);


        if (mapsource.equals("yandex")) {
            mapView = (MapView) findViewById(R.id.map);
            mapObjects = mapView.getMap().getMapObjects();
            // Three sibling collections, so doTracksWithoutReduce can clear lines, dots and
            // arrows, the stop markers and the balloons separately.
            mapTracks = mapObjects.addCollection();
            mapStops = mapObjects.addCollection();
            mapBalloons = mapObjects.addCollection();


            findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zooms in one level only while the result stays at or below getMaxZoom. It
                    // keeps the current target and resets azimuth and tilt to zero; the zoom-out
                    // button mirrors this against getMinZoom.
                    if (mapView.getMap().getCameraPosition().getZoom() + 1 <= mapView.getMap().getMaxZoom()) {
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1, 0.0f, 0.0f));
                    }
                }
            });

            findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mapView.getMap().getCameraPosition().getZoom() - 1 >= mapView.getMap().getMinZoom()) {
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1, 0.0f, 0.0f));
                    }
                }
            });


            try {
                // Centers on the device's last position at zoom 13. A null or unparsable lat or
                // lng throws here, and the camera then stays where MapKit put it.
                mapView.getMap().move(new CameraPosition(new Point(Double.parseDouble(lat), Double.parseDouble(lng)), 13.0f, 0.0f, 0.0f));
            }
            catch (Exception e) {
                //нет значения широты и долготы
            }

            //listener на изменение текущего zoom
            mapView.getMap().addCameraListener(cameraListener);


            // Tapping any open balloon removes all balloons and clears lastUserData_str, so the
            // next tap on any object opens a balloon again.
            balloonTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(MapObject mapObject, Point point) {
                    mapBalloons.clear();
                    lastUserData_str = "";
                    return true;
                }
            };


            // Shared by stop markers and by the start and end markers. User data "s" or "e" opens
            // the track summary balloon; any other string is a stop marker's data and opens the
            // stop balloon.
            stopTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(MapObject mapObject, Point point) {
                    PlacemarkMapObject addedPlacemark;

                    // Objects without user data get no balloon, but returning true still consumes
                    // the tap.
                    if (mapObject.getUserData() == null) {return true;}

                    // Every balloon is removed before the new one is decided, so these listeners
                    // leave at most one balloon visible.
                    mapBalloons.clear();
                    String userData_str = (String) mapObject.getUserData();

                    if (userData_str.equals(lastUserData_str)) {
                        lastUserData_str = "";
                    }
                    else {
                        lastUserData_str = userData_str;


                        // Start and end balloons differ only in their title; both show the
                        // statistics that trackListRequest stored from the stat object.
                        if (userData_str.equals("s")) {
                            View viewTrInfo = getLayoutInflater().inflate(R.layout.yk_trackinfoballoon, null);
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_title)).setText(getString(R.string.track_trstart));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_dtstart)).setText(dtstart);
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_dtend)).setText(dtend);
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_len)).setText(String.valueOf(lenkm) + getString(R.string.km));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_lendt)).setText(String.valueOf(lendt));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_maxsp)).setText(String.valueOf(spmax) + getString(R.string.kmph));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_avgsp)).setText(String.valueOf(spavg) + getString(R.string.kmph));

                            // The balloon is a placemark at the tap point that renders the
                            // inflated view. Anchor y 1.1 places the view just above the point.
                            // Z-index 120 keeps it over segments (50) and dots and arrows (100),
                            // and tapping it closes it through balloonTapListener.
                            addedPlacemark = mapBalloons.addPlacemark(point);
                            addedPlacemark.setView(new ViewProvider(viewTrInfo), new IconStyle().setAnchor(new PointF(0.5f, 1.1f)));
                            addedPlacemark.setZIndex(120);
                            addedPlacemark.addTapListener(balloonTapListener);
                        }
                        else if (userData_str.equals("e")) {
                            View viewTrInfo = getLayoutInflater().inflate(R.layout.yk_trackinfoballoon, null);
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_title)).setText(getString(R.string.track_trend));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_dtstart)).setText(dtstart);
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_dtend)).setText(dtend);
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_len)).setText(String.valueOf(lenkm) + getString(R.string.km));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_lendt)).setText(String.valueOf(lendt));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_maxsp)).setText(String.valueOf(spmax) + getString(R.string.kmph));
                            ((TextView) viewTrInfo.findViewById(R.id.yk_ti_avgsp)).setText(String.valueOf(spavg) + getString(R.string.kmph));

                            addedPlacemark = mapBalloons.addPlacemark(point);
                            addedPlacemark.setView(new ViewProvider(viewTrInfo), new IconStyle().setAnchor(new PointF(0.5f, 1.1f)));
                            addedPlacemark.setZIndex(120);
                            addedPlacemark.addTapListener(balloonTapListener);
                        }
                        else {
                            //баллун информации о стоянке: время и длительность через "!"
                            String[] param = userData_str.split("!");

                            // Relies on the t!stop form that doTracksWithoutReduce sets on stop
                            // markers: param[0] fills the time field and param[1] the stop field.
                            View viewStopInfo = getLayoutInflater().inflate(R.layout.yk_stopballoon, null);
                            ((TextView) viewStopInfo.findViewById(R.id.yk_stopballoon_t)).setText(param[0]);
                            ((TextView) viewStopInfo.findViewById(R.id.yk_stopballoon_stop)).setText(param[1]);

                            addedPlacemark = mapBalloons.addPlacemark(point);
                            addedPlacemark.setView(new ViewProvider(viewStopInfo), new IconStyle().setAnchor(new PointF(0.5f, 1.1f)));
                            addedPlacemark.setZIndex(120);
                            addedPlacemark.addTapListener(balloonTapListener);
                        }

                    }
                    return true;
                }
            };
            //конец listener на точки остановок на треке


            //listener на отрезок трека
            otrezokTaplistener = new MapObjectTapListener() {
                // Handles taps on Yandex segments and dots, whose user data is the index of the
                // element's first point in tracks_reduced. It shows a balloon with the time,
                // coordinates and v value of a point in the full track near the tap.
                @Override
                public boolean onMapObjectTap(MapObject mapObject, Point point) {
                    PlacemarkMapObject addedPlacemark;

                    if (mapObject.getUserData() == null) {return true;}

                    mapBalloons.clear();
                    String userData_str = (String) mapObject.getUserData();

                    if (userData_str.equals(lastUserData_str)) {
                        lastUserData_str = "";
                    }
                    else {
                        lastUserData_str = userData_str;

                        try {
                            // Index i names the reduced segment from point i to i + 1. Dots stop
                            // two short of the list end and segments one short, so the i + 1
                            // lookup always exists for indices set by doTracksWithoutReduce.
                            TrackPoint toCheckTwoPoints = tracks_reduced.get(Integer.parseInt(userData_str));
                            TrackPoint orgTrackPoint = tracks_reduced.get(Integer.parseInt(userData_str) + 1);
                            // Half-widths of the search box are a third of the segment's latitude
                            // and longitude extent. A segment spanning 0.003 degrees of latitude
                            // gives a box reaching 0.001 above and below the tap.
                            double latdelta = Math.abs(Double.parseDouble(orgTrackPoint.lat) - Double.parseDouble(toCheckTwoPoints.lat)) / 3.0;
                            double lngdelta = Math.abs(Double.parseDouble(orgTrackPoint.lng) - Double.parseDouble(toCheckTwoPoints.lng)) / 3.0;

                            // Default full-track index is that of the segment's end point. indexOf
                            // finds it because tracks_reduced holds the very objects taken from
                            // tracks.
                            int trackIndexStop = tracks.indexOf(orgTrackPoint);

                            TrackPoint orgTrackPoint2 = null;
                            if (track_dots) {
                                orgTrackPoint2 = toCheckTwoPoints;
                            }
                            else {
                                //ищем в полном треке точку рядом с местом нажатия
                                for (int tc = 0; tc < tracks.size(); tc++) {
                                    double tlat = Double.parseDouble(tracks.get(tc).lat);
                                    double tlng = Double.parseDouble(tracks.get(tc).lng);
                                    double topcl = point.getLatitude() + latdelta;
                                    double botcl = point.getLatitude() - latdelta;
                                    double topcln = point.getLongitude() + lngdelta;
                                    double botcln = point.getLongitude() - lngdelta;
                                    if (tlat <= topcl && tlat >= botcl && tlng <= topcln && tlng >= botcln) {
                                        orgTrackPoint2 = tracks.get(tc);
                                        trackIndexStop = tc;
                                    }
                                }
                            }

                            // With no point inside the box, the balloon describes the reduced
                            // segment's end point.
                            if (orgTrackPoint2 == null) {orgTrackPoint2 = orgTrackPoint;}


                            // A v of 0 shows the zero-speed text, and a v of 472 switches to the
                            // LBS coordinate label with no value; both checks come before any
                            // averaging.
                            View viewPointInfo = getLayoutInflater().inflate(R.layout.yk_tracksegmentballoon, null);
                            ((TextView) viewPointInfo.findViewById(R.id.yk_ts_ts)).setText(orgTrackPoint2.t);

                            //скорость зависит от режима построения трека - по точкам или по отрезкам

                            if (orgTrackPoint2.v == 0) {
                                ((TextView) viewPointInfo.findViewById(R.id.yk_ts_coords)).setText(getString(R.string.hismap_coordsfromgps) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                                ((TextView) viewPointInfo.findViewById(R.id.yk_ts_v)).setText(getString(R.string.gps_zero_v));
                            }
                            else if (orgTrackPoint2.v == 472) {
                                ((TextView) viewPointInfo.findViewById(R.id.yk_ts_coords)).setText(getString(R.string.hismap_coordsfromlbs) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                                ((TextView) viewPointInfo.findViewById(R.id.yk_ts_v)).setText(getString(R.string.lbs_no_v_data));
                            }
                            else {
                                ((TextView) viewPointInfo.findViewById(R.id.yk_ts_coords)).setText(getString(R.string.hismap_coordsfromgps) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);

                                //показываем значение скорости
                                int tmpV = orgTrackPoint2.v;
                                // Outside dot mode the shown value is the integer mean of the
                                // point's v and its neighbour's in the full track. If that
                                // neighbour has v 472, the LBS label and no-value text are shown
                                // instead.
                                if (!track_dots) {
                                    //если строим трек по треку - нужно посчитать среднее для точки и следующей за ней
                                    if (trackIndexStop == tracks.size() - 1) {
                                        //достигнут конец списка - вместо следующей берем скорость от предыдущей
                                        if (tracks.get(trackIndexStop - 1).v == 472) {
                                            ((TextView) viewPointInfo.findViewById(R.id.yk_ts_coords)).setText(getString(R.string.hismap_coordsfromlbs) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                                            ((TextView) viewPointInfo.findViewById(R.id.yk_ts_v)).setText(getString(R.string.lbs_no_v_data));
                                        }
                                        else {
                                            // At the last index the previous point is the
                                            // neighbour. Integer division rounds down: values 40
                                            // and 45 show (40 + 45) / 2 = 42.
                                            tmpV = (orgTrackPoint2.v + tracks.get(trackIndexStop - 1).v) / 2;
                                            ((TextView) viewPointInfo.findViewById(R.id.yk_ts_v)).setText(String.valueOf(tmpV) + " " + getString(R.string.kmph));
                                        }
                                    }
                                    else {
                                        if (tracks.get(trackIndexStop + 1).v == 472) {
                                            ((TextView) viewPointInfo.findViewById(R.id.yk_ts_coords)).setText(getString(R.string.hismap_coordsfromlbs) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                                            ((TextView) viewPointInfo.findViewById(R.id.yk_ts_v)).setText(getString(R.string.lbs_no_v_data));
                                        }
                                        else {
                                            tmpV = (orgTrackPoint2.v + tracks.get(trackIndexStop + 1).v) / 2;
                                            ((TextView) viewPointInfo.findViewById(R.id.yk_ts_v)).setText(String.valueOf(tmpV) + " " + getString(R.string.kmph));
                                        }
                                    }
                                }
                                else {
                                    //строим трек по точкам - выводим значение скорости из трека
                                    ((TextView) viewPointInfo.findViewById(R.id.yk_ts_v)).setText(String.valueOf(tmpV) + " " + getString(R.string.kmph));
                                }
                            }


                            // In dot mode the balloon sits at the tap. Otherwise it sits at the
                            // midpoint of the reduced segment: end latitudes 55.0 and 55.2 place
                            // it at 55.1.
                            if (track_dots) {
                                addedPlacemark = mapBalloons.addPlacemark(point);
                            }
                            else {
                                addedPlacemark = mapBalloons.addPlacemark(new Point((Double.parseDouble(toCheckTwoPoints.lat) + Double.parseDouble(orgTrackPoint.lat)) * 0.5, (Double.parseDouble(toCheckTwoPoints.lng) + Double.parseDouble(orgTrackPoint.lng)) * 0.5));
                            }
                            addedPlacemark.setView(new ViewProvider(viewPointInfo), new IconStyle().setAnchor(new PointF(0.5f, 1.1f)));
                            addedPlacemark.setZIndex(120);
                            addedPlacemark.addTapListener(balloonTapListener);

                        }
                        catch(Exception e) {
                            // Non-numeric user data, an index outside the list or an unparsable
                            // coordinate all land here. They are only logged, and no balloon is
                            // shown.
                            Log.d(TAGd, "show ya otrezok balloon with exc.: " + e.toString());
                        }
                    }
                    return true;
                }
            };
        //конец listener на отрезок трека



        }
        else if (mapsource.equals("osm")) {
            osmmap = findViewById(R.id.osmmapview);
            if (osmNew2000) {
                //собственный источник тайлов 512px
                final XYTileSource AF = new XYTileSource("AF",
                        1, 18, 512, ".png", new String[] {
                        "https://osm.tiles.example/osm/",
                        "https://a.osm.tiles.example/osm/",
                        "https://b.osm.tiles.example/osm/",
                        "https://c.osm.tiles.example/osm/"}, "© OpenStreetMap contributors");
                osmmap.setTileSource(AF);
            }
            else {
                // Default language index for when none is saved: 0 if conf.locale, already
                // replaced above, is Russian, else 1. Index 0 selects MAPNIK and any other index
                // DEFAULT_TILE_SOURCE.
                int mmm = !conf.locale.getLanguage().equals("ru") ? 1 : 0;
                if (sharedpreferences.getInt("language", mmm) == 0) {
                    osmmap.setTileSource(TileSourceFactory.MAPNIK);
                }
                else {
                    osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                }
            }

            // Built-in zoom buttons are off because the layout's own buttons call zoomIn and
            // zoomOut; pinch zoom stays on.
            osmmap.setBuiltInZoomControls(false);
            osmmap.setMultiTouchControls(true);
            osmmap.setTilesScaledToDpi(true);

            osmmapController = osmmap.getController();



            ((ImageView) findViewById(R.id.osmmap_zoomin)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osmmap.getController().zoomIn();
                }
            });

            ((ImageView) findViewById(R.id.osmmap_zoomout)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osmmap.getController().zoomOut();
                }
            });

            // Kept in a field because doTracksWithoutReduce clears every overlay and re-adds this
            // one, and because its ydpi feeds the osm scale calculation.
            scaleBarOverlay = new ScaleBarOverlay(osmmap);
            scaleBarOverlay.setCentred(false);


            osmmap.getOverlays().add(scaleBarOverlay);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            sFactor = (int) ((float)(dm.widthPixels) / (float)720);
            // A 32 dp margin converted to pixels: at density 2.0 the scale bar sits 64 pixels in
            // from both edges.
            int tmp_margvalue = (int)(32f * dm.density);
            scaleBarOverlay.setScaleBarOffset(tmp_margvalue, tmp_margvalue);


            // Missing or unparsable coordinates fall back to a fixed default point; either way the
            // zoom is then set to 13.
            try {
                osmmapController.setCenter(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
            }
            catch (Exception e) {
                //нет значения широты и долготы
                osmmapController.setCenter(new GeoPoint(55.751516, 37.617618));
            }
            osmmapController.setZoom(13);


            findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.osm_copyright_link)));
                    startActivity(browserIntent);
                }
            });


            //listener на изменение текущего zoom
            osmmap.setMapListener(new DelayedMapListener(new MapListener() {
                // Wrapped in DelayedMapListener with 400 ms, so a burst of zoom events leads to a
                // single call once it settles. Scrolling does nothing.
                @Override
                public boolean onZoom(final ZoomEvent e) {
                    // Meters per pixel: the visible longitude span times 111120, divided by the
                    // view height. A span of 0.1 degrees over 1000 pixels gives 11.112.
                    double meterspixel = ((float) (osmmap.getProjection().getBoundingBox().getLongitudeSpan()) * 111120d) / (float) (osmmap.getHeight());
                    // Vertical pixels per centimetre: 160 dpi gives about 63.
                    double pixelsPcm = scaleBarOverlay.ydpi / 2.54;

                    //масштабный параметр для прореживания точек трека
                    curscaleParam = (int)(0.66 * meterspixel * pixelsPcm);
                    Log.d(TAGd, "osm meters in cm:" + String.valueOf((int) (meterspixel * pixelsPcm)));

                    // New generation, so any reduction or drawing still running for the old scale
                    // stops at its next seed check.
                    doTracksTaskSeed = new Random().nextInt(10000);
                    doTracksTask(doTracksTaskSeed);
                    return false;
                }

                @Override
                public boolean onScroll(final ScrollEvent e) {
                    return false;
                }
            }, 400));

        }

        Intent intent = getIntent();
        // fortrack marks a launch that carries a period, normally from the date picker. Without it
        // the screen opens the picker and finishes.
        if (intent.getBooleanExtra("fortrack", false)) {
            String fdate = intent.getStringExtra("fdate");
            String tdate = intent.getStringExtra("tdate");
            String ftime = intent.getStringExtra("ftime");
            String ttime = intent.getStringExtra("ttime");
            ofdate = fdate;
            otdate = tdate;
            oftime = ftime;
            ottime = ttime;



            // Any empty date or time part stops here with a toast, and no request is sent.
            if ( ((fdate.equals("")) || (tdate.equals(""))) || ((ftime.equals("")) || (ttime.equals("")))) {
                Toast.makeText(context, getString(R.string.nt_datepickerror), Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    // Dates are padded for the subtitle only, assuming a day-first order. Tracing
                    // 5-3-2024: it becomes 5.3.2024, then 05.3.2024 because the first dot sits
                    // before index 2, then 05.03.2024 because the last dot sits before index 5.
                    String tmp_fdatef = fdate.replace('-', '.');
                    String tmp_tdatef = tdate.replace('-', '.');
                    if (tmp_fdatef.indexOf(".") < 2) {tmp_fdatef = "0" + tmp_fdatef;}
                    if (tmp_fdatef.lastIndexOf(".") < 5) {
                        String[] dataf_sstr = tmp_fdatef.split("\\.");
                        tmp_fdatef = dataf_sstr[0] + ".0" + dataf_sstr[1] + "." + dataf_sstr[2];
                    }
                    if (tmp_tdatef.indexOf(".") < 2) {tmp_tdatef = "0" + tmp_tdatef;}
                    if (tmp_tdatef.lastIndexOf(".") < 5) {
                        String[] datat_sstr = tmp_tdatef.split("\\.");
                        tmp_tdatef = datat_sstr[0] + ".0" + datat_sstr[1] + "." + datat_sstr[2];
                    }

                    // Times get the same padding: 9:5:00 becomes 09:5:00 and then 09:05:00. The
                    // split expects three parts; a string with fewer throws, and the catch below
                    // logs it without sending a request.
                    String tmp_ftimef = ftime;
                    if (tmp_ftimef.indexOf(":") < 2) {tmp_ftimef = "0" + tmp_ftimef;}
                    if (tmp_ftimef.lastIndexOf(":") < 5) {
                        String[] dataf_sstr = tmp_ftimef.split(":");
                        tmp_ftimef = dataf_sstr[0] + ":0" + dataf_sstr[1] + ":" + dataf_sstr[2];
                    }
                    String tmp_ttimef = ttime;
                    if (tmp_ttimef.indexOf(":") < 2) {tmp_ttimef = "0" + tmp_ttimef;}
                    if (tmp_ttimef.lastIndexOf(":") < 5) {
                        String[] datat_sstr = tmp_ttimef.split(":");
                        tmp_ttimef = datat_sstr[0] + ":0" + datat_sstr[1] + ":" + datat_sstr[2];
                    }


                    //showing period in subtitle (under title)
                    getSupportActionBar().setSubtitle(getString(R.string.track_period_title) + " " + tmp_fdatef + " " + tmp_ftimef + " - " + tmp_tdatef + " " + tmp_ttimef + " ");


                    // The request uses the raw strings, not the padded ones: date, a literal T,
                    // time and user_tz. URLEncoder then turns the plus sign of the offset into %2B
                    // and the colons into %3A.
                    String datafpass = fdate + "T" + ftime + user_tz;
                    String datatpass = tdate + "T" + ttime + user_tz;

                    // Tail of the query that getTracks appends after server_device_id=, so sid
                    // becomes that parameter's value, followed by limit=9000 and the two period
                    // bounds.
                    String url = sid + "&limit=9000&date_from=" + URLEncoder.encode(datafpass, "UTF-8") + "&date_to=" + URLEncoder.encode(datatpass, "UTF-8");

                    if (noLBS) {
                        url = url + "&nolbs=1";
                    }
                    else {
                        url = url + "&nolbs=0";
                    }

                    writelog("send track req with:" + url);
                    String finalUrl = url;
                    // The request starts one second later on the main-thread Handler; getTracks
                    // then checks connectivity before anything is sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getTracks(finalUrl);
                        }
                    }, 1000);
                }
                catch(Exception pe) {
                    writelog("error data convertion from picker:" + pe.toString());
                }
            }
        }
        else {
            //период не выбран - открываем выбор диапазона дат

            Intent intentNewTr = new Intent(context, DateIntPickerActivity.class);
            // The picker gets the device fields, parent 1 and the period fields. On this path the
            // period fields are still empty, because they are only filled on the fortrack path
            // above.
            intentNewTr.putExtra("sid", sid);
            intentNewTr.putExtra("id", id);
            intentNewTr.putExtra("imei", imei);
            intentNewTr.putExtra("name", name);
            intentNewTr.putExtra("lat", lat);
            intentNewTr.putExtra("lng", lng);
            intentNewTr.putExtra("parent", 1);
            intentNewTr.putExtra("ofdate", ofdate);
            intentNewTr.putExtra("otdate", otdate);
            intentNewTr.putExtra("oftime", oftime);
            intentNewTr.putExtra("ottime", ottime);

            startActivity(intentNewTr);
            finish();
        }


    }//конец onCreate()



    /**
     * Reads the isTablet boolean resource, so the answer comes from resource qualifiers rather
     * than from measuring the screen.
     */
    public static boolean isTabletDevice(Context activityContext) {
        //определение планшета
        return activityContext.getResources().getBoolean(R.bool.isTablet);
    }



    //пересчет масштаба и перестроение трека после изменения zoom
    private final CameraListener cameraListener = new CameraListener() {
        // Yandex counterpart of the osm zoom handler. It acts only when a camera move has finished
        // and its zoom differs from yaOldZoom.
        @Override
        public void onCameraPositionChanged(
                Map map,
                CameraPosition cameraPosition,
                CameraUpdateReason cameraUpdateReason,
                boolean finished) {
            if (finished) {
                if (cameraPosition.getZoom() != yaOldZoom) {
                    yaOldZoom = cameraPosition.getZoom();
                    // Meters per pixel: the visible longitude span times 111120 and the cosine of
                    // the latitude, divided by the view width. For example, 0.1 degrees across a
                    // map 1000 px wide at the equator gives 11112 / 1000 = 11.112.
                    double meterspixel = (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120d * Math.cos(Math.toRadians(cameraPosition.getTarget().getLatitude())) / mapView.getWidth();

                    // MapKit's ratio of physical to logical pixels; the scale values below are
                    // counted in these logical pixels.
                    double ykpixelsPmet = mapView.getScaleFactor();

                    //масштабный параметр для прореживания точек трека
                    double resMet = 30.0 * ykpixelsPmet*meterspixel;

                    // 30 logical pixels' worth of meters: at 11.112 m per pixel and scale factor
                    // 2.0, 30 × 2.0 × 11.112 gives 666, so points closer than 222 m are merged.
                    curscaleParam = (int)resMet;

                    // The ruler text written next shows 60 logical pixels in meters; with the same
                    // numbers that is 1333.
                    Log.d(TAGd, "ya meters in 100dpi:" + String.valueOf((int)(100.0 * ykpixelsPmet * meterspixel)));

                    ((TextView)findViewById(R.id.ya_ruler)).setText(String.valueOf((int)(ykpixelsPmet * 60.0 * meterspixel)) + getString(R.string.metr));

                    // New generation, so a rebuild still running for the previous zoom stops at
                    // its next seed check.
                    doTracksTaskSeed = new Random().nextInt(10000);
                    doTracksTask(doTracksTaskSeed);
                }
            }
        }
    };

    /**
     * Great-circle distance between two list entries in whole meters, by the spherical law of
     * cosines: the central angle in degrees times 111120, floored. Points 0.01 degrees apart on
     * one meridian give 1111. An empty list returns -1. For identical points rounding can push the
     * acos argument just above 1, and the resulting NaN casts to 0.
     */
    public int calcDistanse(ArrayList<TrackPoint> tracks, int i1, int i2) {
        if (!tracks.isEmpty()) {
            TrackPoint ntr1 = tracks.get(i1);
            TrackPoint ntr2 = tracks.get(i2);
            return (int) (Math.floor(Math.toDegrees(Math.acos(Math.sin(Math.toRadians(Double.parseDouble(ntr1.lat))) * Math.sin(Math.toRadians(Double.parseDouble(ntr2.lat))) + Math.cos(Math.toRadians(Double.parseDouble(ntr1.lat))) * Math.cos(Math.toRadians(Double.parseDouble(ntr2.lat))) * Math.cos(Math.toRadians(Double.parseDouble(ntr2.lng) - Double.parseDouble(ntr1.lng))))) * 111120d));
        }
        else {return -1;}
    }


    //reduce points task. reduction factor = curscale/3
    public void doReducePoints(ArrayList<TrackPoint> tracks, int distancefactor) {
        // Greedy pass from the first point. If the next point is closer than curscaleParam / 3, it
        // scans forward to the first point at least that far from the current one, or to the last
        // point, keeps it and continues from there; otherwise it keeps the next point. The first
        // and last points are always kept. With curscaleParam 600, points at 0, 50, 120 and 260 m
        // along a line keep only 0 and 260.
        if (tracks.isEmpty()) {return;}
        // A new list object instead of clear(), so a drawing pass still holding the previous list
        // does not see it change under it.
        tracks_reduced = new ArrayList<TrackPoint>();
        tracks_reduced.add(tracks.get(0));
        int tmp_i1 = 0;

        while (tmp_i1 < tracks.size() - 1) {
            // Stops as soon as a newer generation has replaced the seed, leaving this list only
            // partly filled.
            if (distancefactor != doTracksTaskSeed) {return;}

            if (calcDistanse(tracks, tmp_i1, tmp_i1 + 1) < curscaleParam / 3) {
                int tmp_2 = tmp_i1+1;
                while (tmp_2 < tracks.size() - 1) {
                    tmp_2++;
                    if (calcDistanse(tracks, tmp_i1, tmp_2) >= curscaleParam / 3) {break;}
                }
                tracks_reduced.add(tracks.get(tmp_2));
                tmp_i1 = tmp_2;
            }
            else {
                tracks_reduced.add(tracks.get(tmp_i1+1));
                tmp_i1++;
            }
        }
    }

    //tracks - полный список точек из трека
    public void showTrackSegmentBalloon(int ind1, int ind2, double ilat, double ilng) {
        // osm counterpart of the Yandex segment balloon. It finds a point for the tap and shows
        // its time, coordinates and v value in a marker info window. Outside dot mode it searches
        // tracks from ind1 to ind2 − 1 for the smallest great-circle distance. In dot mode it
        // looks in tracks_reduced for exactly the tapped coordinates, which are the dot marker's
        // own position.
        TrackPoint notrp = null;

        try {

            //нужно найти в отсеке, обрабатываемом ind1 и ind2 ближайшую к координатам клика точку
            double distr = 0.0;
            notrp = tracks.get(ind1);
            // The starting distance is ind1's own, so another point replaces ind1 only when it is
            // strictly closer.
            distr = Math.toDegrees(Math.acos(Math.sin(Math.toRadians(ilat)) * Math.sin(Math.toRadians(Double.parseDouble(tracks.get(ind1).lat))) + Math.cos(Math.toRadians(ilat)) * Math.cos(Math.toRadians(Double.parseDouble(tracks.get(ind1).lat))) * Math.cos(Math.toRadians(Double.parseDouble(tracks.get(ind1).lng) - ilng)))) * 111120d;
            int nearIndex = ind1;

            if (track_dots) {
                for (int tc = 0; tc < tracks_reduced.size(); tc++) {
                    if (Double.parseDouble(tracks_reduced.get(tc).lat) == ilat && Double.parseDouble(tracks_reduced.get(tc).lng) == ilng) {
                        notrp = tracks_reduced.get(tc);
                        nearIndex = tc;
                    }
                }
            }
            else {
                // The upper bound is exclusive, so the point at ind2 itself is never examined.
                for (int tc = ind1; tc < ind2; tc++) {
                    double tdistr = Math.toDegrees(Math.acos(Math.sin(Math.toRadians(ilat)) * Math.sin(Math.toRadians(Double.parseDouble(tracks.get(tc).lat))) + Math.cos(Math.toRadians(ilat)) * Math.cos(Math.toRadians(Double.parseDouble(tracks.get(tc).lat))) * Math.cos(Math.toRadians(Double.parseDouble(tracks.get(tc).lng) - ilng)))) * 111120d;
                    if (tdistr < distr) {
                        notrp = tracks.get(tc);
                        nearIndex = tc;
                        distr = tdistr;
                    }
                }
            }


            writelog("OSM show track balloon: nearest point index: " + String.valueOf(nearIndex));

            TrackPoint orgTrackPoint2 = notrp;

            if (orgTrackPoint2 == null) {
                InfoWindow.closeAllInfoWindowsOn(osmmap);
                return;
            }

            if (osmmapController == null) {return;}


            // Only one segment marker exists at a time: the previous one is removed before the new
            // one is placed on the chosen point.
            if (osmTrackSegmentMarker != null) {osmmap.getOverlays().remove(osmTrackSegmentMarker);}

            osmTrackSegmentMarker = new Marker(osmmap);
            osmTrackSegmentMarker.setPosition(new GeoPoint(Double.parseDouble(orgTrackPoint2.lat), Double.parseDouble(orgTrackPoint2.lng)));
            osmTrackSegmentMarker.setInfoWindow(new SoltetixInfoWindow(osmmap));
            osmTrackSegmentMarker.setIcon(getResources().getDrawable(R.drawable.dotmarker));

            // The bubble layout is shared by stops, the start and end markers and segments. Here
            // the title, LBS line and stop hints are hidden, and the coordinate line is shown.
            osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_title).setVisibility(View.GONE);

            ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_ts)).setText(orgTrackPoint2.t);
            osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.VISIBLE);
            osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_lbs_str).setVisibility(View.GONE);
            osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_stop_hint1).setVisibility(View.GONE);
            osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_stop_hint2).setVisibility(View.GONE);



            //показываем значение скорости
            if (orgTrackPoint2.v == 0) {
                ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str)).setText(getString(R.string.hismap_coordsfromgps) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(getString(R.string.gps_zero_v));
            }
            else if (orgTrackPoint2.v == 472) {
                ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str)).setText(getString(R.string.hismap_coordsfromlbs) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(getString(R.string.lbs_no_v_data));
            }
            else {
                ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str)).setText(getString(R.string.hismap_coordsfromgps) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);

                //показываем значение скорости
                int tmpV = orgTrackPoint2.v;
                // Same rule as the Yandex balloon: average with the next full-track point, or with
                // the previous one at the last index, and show the LBS text when that neighbour
                // has v 472.
                if (!track_dots) {
                    //если строим трек по треку - нужно посчитать среднее для точки и следующей за ней
                    if (nearIndex == tracks.size() - 1) {
                        //достигнут конец списка - вместо следующей берем скорость от предыдущей
                        if (tracks.get(nearIndex - 1).v == 472) {
                            ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str)).setText(getString(R.string.hismap_coordsfromlbs) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                            ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(getString(R.string.lbs_no_v_data));
                        }
                        else {
                            tmpV = (orgTrackPoint2.v + tracks.get(nearIndex - 1).v) / 2;
                            ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(String.valueOf(tmpV) + " " + getString(R.string.kmph));
                        }
                    }
                    else {
                        if (tracks.get(nearIndex + 1).v == 472) {
                            ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str)).setText(getString(R.string.hismap_coordsfromlbs) + ": " + orgTrackPoint2.lat + ", " + orgTrackPoint2.lng);
                            ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(getString(R.string.lbs_no_v_data));
                        }
                        else {
                            tmpV = (orgTrackPoint2.v + tracks.get(nearIndex + 1).v) / 2;
                            ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(String.valueOf(tmpV) + " " + getString(R.string.kmph));
                        }
                    }
                }
                else {
                    //строим трек по точкам - выводим значение скорости из полного трека
                    ((TextView) osmTrackSegmentMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(String.valueOf(tmpV) + " " + getString(R.string.kmph));
                }
            }


            // The marker is added, every info window on the map is closed, and then this one
            // opens, so only the segment balloon remains visible.
            osmmap.getOverlays().add(osmTrackSegmentMarker);
            InfoWindow.closeAllInfoWindowsOn(osmmap);
            osmTrackSegmentMarker.showInfoWindow();

        }
        catch(Exception e) {
            Log.d(TAGd, "try show track segment balloon with ex:" + e.toString());
            writelog("try show track segment balloon with ex:" + e.toString());
        }

    }




    public void doTracksTask(int distancefactor) {
        // A call whose seed is already stale does nothing. Otherwise reduction and drawing run in
        // order on AppExecutors' diskIO executor, each preceded by a seed check. A failed
        // reduction is only logged, and drawing still runs with whatever tracks_reduced holds.
        if (distancefactor != doTracksTaskSeed) {return;}


        AppExecutors.getInstance().diskIO().execute(() -> {
            if ((tracks != null) && (distancefactor == doTracksTaskSeed)) {
                try {
                    writelog("start tracks recalculate, start num:" + String.valueOf(tracks.size()));
                    doReducePoints(tracks, distancefactor);
                }
                catch (Exception e) {
                    writelog("do reduce points with exc: " + e.toString());
                }
            }

            if (distancefactor == doTracksTaskSeed) {
                doTracksWithoutReduce(distancefactor);
            }

        });
    }

    /**
     * Always returns true, whatever the arguments.
     */
    public boolean checkSpesialPoint(int trackIndex, float x, float y) {
        return true;
    }




    /**
     * Start and end markers of the latest osm pass. The single-tap receiver added in
     * doTracksWithoutReduce closes their info windows.
     */
    Marker osmStartMarker;
    Marker osmStopMarker;


    Marker osmTrackSegmentMarker;
    /**
     * Stop markers of the latest osm pass, recreated on each pass with stop_points.size() as its
     * capacity.
     */
    Vector<Marker> osmstopMarks;
    /**
     * The osm map, its controller and scale bar. They stay null on the Yandex path, where only
     * mapView and the collections are set.
     */
    org.osmdroid.views.MapView osmmap;
    IMapController osmmapController;
    ScaleBarOverlay scaleBarOverlay;



    //построение трека на карте по прореженным точкам
    public void doTracksWithoutReduce(int distancefactor) {
        // Draws tracks_reduced on the active map. It runs on the background thread, and every map
        // change is posted to the main thread through AppExecutors. At least two reduced points
        // are needed; otherwise only the no-tracks toast appears.
        if (tracks == null) {return;}

        try {

            writelog("start building track, num:" + String.valueOf(tracks_reduced.size()));


            if (tracks_reduced.size() > 1) {

                //цвета отрезков по диапазонам скорости
                String[] mycols = getResources().getStringArray(R.array.track_speed_colors);

                // Lines, dots, arrows, stops and balloons are cleared in a main-thread task that
                // is queued ahead of the additions posted below.
                if (mapsource.equals("yandex")) {
                    AppExecutors.getInstance().mainThread().execute(() -> {
                        mapTracks.clear();
                        mapStops.clear();
                        mapBalloons.clear();
                    });

                }
                else if (mapsource.equals("osm")) {}



                if (mapsource.equals("yandex")) {
                    //стрелка направления для ЯК формируется независимо от режима отрисовки
                    Bitmap directionBitmap = null;
                    // A 22 × 22 chevron made of two 5-pixel black strokes meeting near the bottom
                    // center. It is drawn once per pass and rotated for each segment below.
                    directionBitmap = Bitmap.createBitmap(22, 22, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(directionBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.BLACK);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5);
                    canvas.drawLine(6, 2, 11, 15, paint);
                    canvas.drawLine(12, 15, 17, 2, paint);



                    try {
                        // Dots cover reduced indices 1 to size − 3, so the first point and the
                        // last two get no dot, and index tc_y + 1 always exists for the color.
                        if (track_dots) {
                            //dots on
                            for (int tc_y = 1; tc_y < tracks_reduced.size() - 2; tc_y++) {
                                // Returning here leaves the whole method, so a stale pass adds no
                                // stops or start and end markers either.
                                if (distancefactor != doTracksTaskSeed) {return;}

                                // mycols[7] stays when either point has v 472 or the mean is 0 or
                                // less. Bands are inclusive: 1–10 gives mycols[0], 11–20
                                // mycols[1], 21–30 mycols[2], 31–60 mycols[3], 61–90 mycols[4],
                                // 91–110 mycols[5], and 111 or more mycols[6]. For example, v
                                // values 25 and 36 average to 30 and get mycols[2].
                                String segColor = mycols[7];

                                if (track_color) {
                                    if ((tracks_reduced.get(tc_y).v != 472) && (tracks_reduced.get(tc_y + 1).v != 472)) {
                                        //для лбс пока цвет не меняем
                                        int tmpVv = (tracks_reduced.get(tc_y).v + tracks_reduced.get(tc_y + 1).v) / 2;

                                        if ((tmpVv >= 1) && (tmpVv <= 10)) {
                                            segColor = mycols[0];
                                        }
                                        else if ((tmpVv >= 11) && (tmpVv <= 20)) {
                                            segColor = mycols[1];
                                        }
                                        else if ((tmpVv >= 21) && (tmpVv <= 30)) {
                                            segColor = mycols[2];
                                        }
                                        else if ((tmpVv >= 31) && (tmpVv <= 60)) {
                                            segColor = mycols[3];
                                        }
                                        else if ((tmpVv >= 61) && (tmpVv <= 90)) {
                                            segColor = mycols[4];
                                        }
                                        else if ((tmpVv >= 91) && (tmpVv <= 110)) {
                                            segColor = mycols[5];
                                        }
                                        else if (tmpVv >= 111) {
                                            segColor = mycols[6];
                                        }
                                    }
                                }
                                else {
                                    segColor = mycols[6];
                                }

                                // The index as a string becomes the tap user data that
                                // otrezokTaplistener parses back into a tracks_reduced position.
                                String sdata = String.valueOf(tc_y);

                                Point plPoint = new Point(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng));

                                // Effectively final copies for the lambda, which runs later on the
                                // main thread. The circle radius of curscaleParam / 6 meters is
                                // read when the lambda runs, not when it is queued.
                                String finalColor = segColor;
                                AppExecutors.getInstance().mainThread().execute(() -> {
                                    CircleMapObject addedCircle = mapTracks.addCircle(new Circle(plPoint, curscaleParam / 6.0f), Color.BLACK, 1.5f, Color.parseColor(finalColor));
                                    addedCircle.setZIndex(100);
                                    addedCircle.setUserData(sdata);
                                    addedCircle.addTapListener(otrezokTaplistener);
                                });
                            }
                        }
                        else {
                            //dots off
                            int tc_y = 0;


                            // One two-point polyline per reduced segment, so each segment can
                            // carry its own color and its own index as user data.
                            while (tc_y < tracks_reduced.size() - 1) {
                                if (distancefactor != doTracksTaskSeed) {return;}

                                String segColor = mycols[7];

                                if (track_color) {
                                    if ((tracks_reduced.get(tc_y).v != 472) && (tracks_reduced.get(tc_y + 1).v != 472)) {
                                        //для лбс пока цвет не меняем
                                        int tmpVv = (tracks_reduced.get(tc_y).v + tracks_reduced.get(tc_y + 1).v) / 2;

                                        if ((tmpVv >= 1) && (tmpVv <= 10)) {
                                            segColor = mycols[0];
                                        }
                                        else if ((tmpVv >= 11) && (tmpVv <= 20)) {
                                            segColor = mycols[1];
                                        }
                                        else if ((tmpVv >= 21) && (tmpVv <= 30)) {
                                            segColor = mycols[2];
                                        }
                                        else if ((tmpVv >= 31) && (tmpVv <= 60)) {
                                            segColor = mycols[3];
                                        }
                                        else if ((tmpVv >= 61) && (tmpVv <= 90)) {
                                            segColor = mycols[4];
                                        }
                                        else if ((tmpVv >= 91) && (tmpVv <= 110)) {
                                            segColor = mycols[5];
                                        }
                                        else if (tmpVv >= 111) {
                                            segColor = mycols[6];
                                        }
                                    }
                                }
                                else {
                                    segColor = mycols[6];
                                }

                                ArrayList<Point> polyPoints = new ArrayList<Point>(2);
                                polyPoints.add(new Point(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble((tracks_reduced.get(tc_y).lng))));
                                polyPoints.add(new Point(Double.parseDouble(tracks_reduced.get(tc_y + 1).lat), Double.parseDouble((tracks_reduced.get(tc_y + 1).lng))));

                                String finalSegColor1 = segColor;
                                String sdata = String.valueOf(tc_y);
                                AppExecutors.getInstance().mainThread().execute(() -> {

                                    PolylineMapObject addedPolyline = mapTracks.addPolyline(new Polyline(polyPoints));
                                    addedPolyline.setZIndex(50);
                                    addedPolyline.setStrokeColor(Color.parseColor(finalSegColor1));
                                    // Line width scales with MapKit's scale factor: 2 logical
                                    // pixels, with a 1-pixel black outline and z-index 50 below
                                    // the dots and arrows.
                                    addedPolyline.setStrokeWidth(2 * mapView.getScaleFactor());
                                    addedPolyline.setOutlineWidth(1);
                                    addedPolyline.setOutlineColor(Color.BLACK);
                                    addedPolyline.setUserData(sdata);
                                    addedPolyline.addTapListener(otrezokTaplistener);
                                });

                                // MapHelper.angleAB receives the segment's end point first and its
                                // start point second; the result rotates the chevron.
                                double azimuth = MapHelper.angleAB(Double.parseDouble(tracks_reduced.get(tc_y + 1).lat), Double.parseDouble(tracks_reduced.get(tc_y + 1).lng), Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng));

                                // A NaN angle, detected through its string form, skips the arrow
                                // for that segment only.
                                if (!String.valueOf(azimuth).equalsIgnoreCase("nan")) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate((float) azimuth);

                                    // The rotated copy is filtered, and its bounds grow to fit the
                                    // turned image.
                                    Bitmap rotDirectionBitmap = Bitmap.createBitmap(directionBitmap, 0, 0, 22, 22, matrix, true);

                                    Point plPoint2 = new Point((Double.parseDouble(tracks_reduced.get(tc_y).lat) + Double.parseDouble(tracks_reduced.get(tc_y + 1).lat)) * 0.5, (Double.parseDouble(tracks_reduced.get(tc_y).lng) + Double.parseDouble(tracks_reduced.get(tc_y + 1).lng)) * 0.5);

                                    AppExecutors.getInstance().mainThread().execute(() -> {
                                        PlacemarkMapObject adeddPlacemark = mapTracks.addPlacemark(plPoint2);
                                        adeddPlacemark.setZIndex(100);
                                        adeddPlacemark.setIcon(ImageProvider.fromBitmap(rotDirectionBitmap));
                                    });

                                }

                                tc_y++;
                            }

                        }
                    }
                    catch (Exception e) {
                        // A failure stops the remaining segments, but the stops and the start and
                        // end markers below are still queued.
                        Log.d("tracks", "build ya tracks with exc.: " + e.getMessage());
                    }


                    // Stops and the start and end markers go into one main-thread task queued
                    // after all segment tasks, so they are added last.
                    AppExecutors.getInstance().mainThread().execute(() -> {
                        try {
                            if (!noParking) {
                                for (int stc = 0; stc < stop_points.size(); stc++) {
                                    PlacemarkMapObject addedPlacemark = mapStops.addPlacemark(new Point(Double.parseDouble(stop_points.get(stc).lat), Double.parseDouble(stop_points.get(stc).lng)));

                                    addedPlacemark.setIcon(ImageProvider.fromResource(context, R.drawable.marker_stop));
                                    addedPlacemark.addTapListener(stopTapListener);
                                    addedPlacemark.setZIndex(120);
                                    // User data in the t!stop form that stopTapListener splits for
                                    // the stop balloon.
                                    addedPlacemark.setUserData(stop_points.get(stc).t + "!" + stop_points.get(stc).stop);
                                }
                            }
                        }
                        catch (Exception e2) {
                            Log.d("tracks", "build ya stops with exc.: " + e2.toString());
                        }



                        // The start marker sits on the first reduced point and the end marker on
                        // the last, carrying user data "s" and "e" for the summary balloon.
                        if (!tracks_reduced.isEmpty()) {
                            //add track start & end markers
                            PlacemarkMapObject addedPlacemark = mapObjects.addPlacemark(new Point(Double.parseDouble(tracks_reduced.get(0).lat), Double.parseDouble(tracks_reduced.get(0).lng)));
                            addedPlacemark.setZIndex(120);
                            addedPlacemark.setIcon(ImageProvider.fromResource(context, R.drawable.track_start));
                            addedPlacemark.setUserData("s");
                            addedPlacemark.addTapListener(stopTapListener);

                            addedPlacemark = mapObjects.addPlacemark(new Point(Double.parseDouble(tracks_reduced.get(tracks_reduced.size() - 1).lat), Double.parseDouble(tracks_reduced.get(tracks_reduced.size() - 1).lng)));
                            addedPlacemark.setZIndex(120);
                            addedPlacemark.setIcon(ImageProvider.fromResource(context, R.drawable.track_end));
                            addedPlacemark.setUserData("e");
                            addedPlacemark.addTapListener(stopTapListener);
                        }


                    });

                }
                else if (mapsource.equals("osm")) {


                    // The whole osm pass is a single main-thread task because it edits the overlay
                    // list directly. It starts by clearing every overlay, the scale bar and event
                    // overlay included, and re-adds those two at the end.
                    AppExecutors.getInstance().mainThread().execute(() -> {

                        osmmap.getOverlays().clear();
                        osmstopMarks = new Vector<Marker>(stop_points.size());

                        try {
                            if (track_dots) {
                                for (int tc_y = 1; tc_y < tracks_reduced.size() - 2; tc_y++) {
                                    // Inside the lambda, return ends only this main-thread task,
                                    // leaving just what was added so far until the newer pass
                                    // clears the map again.
                                    if (distancefactor != doTracksTaskSeed) {return;}

                                    // Each dot is two markers at one spot: a filled colored oval
                                    // of 22 × sFactor pixels, and above it a black ring of 24 ×
                                    // sFactor pixels whose click handler returns false and does
                                    // nothing else.
                                    Marker segMarker = new Marker(osmmap);
                                    segMarker.setPosition(new GeoPoint(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng)));


                                    String segColor = mycols[7];

                                    if (track_color) {
                                        if ((tracks_reduced.get(tc_y).v != 472) && (tracks_reduced.get(tc_y + 1).v != 472)) {
                                            //для лбс пока цвет не меняем
                                            int tmpVv = (tracks_reduced.get(tc_y).v + tracks_reduced.get(tc_y + 1).v) / 2;

                                            if ((tmpVv >= 1) && (tmpVv <= 10)) {
                                                segColor = mycols[0];
                                            }
                                            else if ((tmpVv >= 11) && (tmpVv <= 20)) {
                                                segColor = mycols[1];
                                            }
                                            else if ((tmpVv >= 21) && (tmpVv <= 30)) {
                                                segColor = mycols[2];
                                            }
                                            else if ((tmpVv >= 31) && (tmpVv <= 60)) {
                                                segColor = mycols[3];
                                            }
                                            else if ((tmpVv >= 61) && (tmpVv <= 90)) {
                                                segColor = mycols[4];
                                            }
                                            else if ((tmpVv >= 91) && (tmpVv <= 110)) {
                                                segColor = mycols[5];
                                            }
                                            else if (tmpVv >= 111) {
                                                segColor = mycols[6];
                                            }
                                        }
                                    }
                                    else {
                                        segColor = mycols[6];
                                    }


                                    ShapeDrawable myMarkShape = null;
                                    myMarkShape = new ShapeDrawable(new OvalShape());

                                    myMarkShape.getPaint().setStyle(Paint.Style.FILL);
                                    myMarkShape.getPaint().setColor(Color.parseColor(segColor));


                                    myMarkShape.setIntrinsicHeight((int) (22f * sFactor));
                                    myMarkShape.setIntrinsicWidth((int) (22f * sFactor));
                                    segMarker.setIcon(myMarkShape);

                                    segMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(final Marker marker, final org.osmdroid.views.MapView mapView) {
                                            // Passes the whole reduced range and the dot's own
                                            // position, so the dot-mode exact match in
                                            // showTrackSegmentBalloon finds this point.
                                            showTrackSegmentBalloon(0, tracks_reduced.size() - 1, marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                                            return false;
                                        }
                                    });

                                    osmmap.getOverlays().add(segMarker);


                                    Marker segMarkerAround = new Marker(osmmap);
                                    segMarkerAround.setPosition(new GeoPoint(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng)));

                                    myMarkShape = null;
                                    myMarkShape = new ShapeDrawable(new OvalShape());

                                    myMarkShape.getPaint().setStyle(Paint.Style.STROKE);
                                    myMarkShape.getPaint().setColor(Color.BLACK);
                                    myMarkShape.getPaint().setStrokeWidth(2 * sFactor);


                                    myMarkShape.setIntrinsicHeight((int) (24f * sFactor));
                                    myMarkShape.setIntrinsicWidth((int) (24f * sFactor));
                                    segMarkerAround.setIcon(myMarkShape);


                                    segMarkerAround.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(final Marker marker, final org.osmdroid.views.MapView mapView) {
                                            return false;
                                        }
                                    });

                                    osmmap.getOverlays().add(segMarkerAround);


                                }

                            }
                            else {
                                //отрезки трека с черной окантовкой

                                Paint mOutlinePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                // The route is one wide black polyline through all reduced points
                                // (24 × sFactor), with narrower colored segments (18 × sFactor)
                                // drawn over it, which leaves a black edge on each side of every
                                // segment.
                                mOutlinePaint1.setColor(Color.BLACK);
                                mOutlinePaint1.setStyle(Paint.Style.STROKE);
                                mOutlinePaint1.setStrokeWidth(((int) (24f * sFactor)));
                                mOutlinePaint1.setStrokeCap(Paint.Cap.ROUND);


                                Bitmap directionBitmap = Bitmap.createBitmap(22, 22, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(directionBitmap);
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setColor(Color.BLACK);
                                paint.setStrokeCap(Paint.Cap.ROUND);
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setStrokeWidth(5);
                                canvas.drawLine(6, 2, 11, 15, paint);
                                canvas.drawLine(12, 15, 17, 2, paint);


                                Paint mOutlinePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                mOutlinePaint2.setStyle(Paint.Style.STROKE);
                                mOutlinePaint2.setStrokeWidth(((int) (18f * sFactor)));
                                mOutlinePaint2.setStrokeCap(Paint.Cap.ROUND);


                                org.osmdroid.views.overlay.Polyline osmPolyline = new org.osmdroid.views.overlay.Polyline();
                                // Paint.set copies the settings into the polyline's own paint, so
                                // later edits to the source paint do not reach it.
                                osmPolyline.getPaint().set(mOutlinePaint1);

                                ArrayList<GeoPoint> polyPoints = new ArrayList<GeoPoint>(tracks_reduced.size());
                                for (int tc_y = 0; tc_y < tracks_reduced.size(); tc_y++) {
                                    polyPoints.add(new GeoPoint(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng)));
                                }
                                osmPolyline.setPoints(polyPoints);

                                // Transparent paint as wide as the black outline, used for the
                                // invisible hit segments added after everything else so they sit
                                // on top and receive taps.
                                Paint mOutlinePaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
                                mOutlinePaint4.setColor(Color.TRANSPARENT);
                                mOutlinePaint4.setStyle(Paint.Style.STROKE);
                                mOutlinePaint4.setStrokeWidth(((int) (24f * sFactor)));

                                osmmap.getOverlays().add(osmPolyline);


                                int tc_y = 0;
                                while (tc_y < tracks_reduced.size() - 1) {
                                    if (distancefactor != doTracksTaskSeed) {return;}

                                    String segColor = mycols[7];

                                    if (track_color) {
                                        if ((tracks_reduced.get(tc_y).v != 472) && (tracks_reduced.get(tc_y + 1).v != 472)) {
                                            //для лбс пока цвет не меняем
                                            int tmpVv = (tracks_reduced.get(tc_y).v + tracks_reduced.get(tc_y + 1).v) / 2;

                                            if ((tmpVv >= 1) && (tmpVv <= 10)) {
                                                segColor = mycols[0];
                                            }
                                            else if ((tmpVv >= 11) && (tmpVv <= 20)) {
                                                segColor = mycols[1];
                                            }
                                            else if ((tmpVv >= 21) && (tmpVv <= 30)) {
                                                segColor = mycols[2];
                                            }
                                            else if ((tmpVv >= 31) && (tmpVv <= 60)) {
                                                segColor = mycols[3];
                                            }
                                            else if ((tmpVv >= 61) && (tmpVv <= 90)) {
                                                segColor = mycols[4];
                                            }
                                            else if ((tmpVv >= 91) && (tmpVv <= 110)) {
                                                segColor = mycols[5];
                                            }
                                            else if (tmpVv >= 111) {
                                                segColor = mycols[6];
                                            }
                                        }
                                    }
                                    else {
                                        segColor = mycols[6];
                                    }

                                    org.osmdroid.views.overlay.Polyline osmPolyline2 = new org.osmdroid.views.overlay.Polyline();
                                    // One paint is recolored for every segment; set() copies it
                                    // into each polyline, so earlier segments keep their colors.
                                    mOutlinePaint2.setColor(Color.parseColor(segColor));
                                    osmPolyline2.getPaint().set(mOutlinePaint2);
                                    ArrayList<GeoPoint> polyPoints2 = new ArrayList<GeoPoint>(2);
                                    polyPoints2.add(new GeoPoint(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng)));
                                    polyPoints2.add(new GeoPoint(Double.parseDouble(tracks_reduced.get(tc_y + 1).lat), Double.parseDouble(tracks_reduced.get(tc_y + 1).lng)));
                                    osmPolyline2.setPoints(polyPoints2);
                                    osmmap.getOverlays().add(osmPolyline2);


                                    double azimuth = MapHelper.angleAB(Double.parseDouble(tracks_reduced.get(tc_y + 1).lat), Double.parseDouble(tracks_reduced.get(tc_y + 1).lng), Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng));

                                    if (!String.valueOf(azimuth).equalsIgnoreCase("nan")) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate((float) azimuth);

                                        Bitmap rotDirectionBitmap = Bitmap.createBitmap(directionBitmap, 0, 0, 22, 22, matrix, true);

                                        Marker segMarker = new Marker(osmmap);
                                        segMarker.setPosition(new GeoPoint((Double.parseDouble(tracks_reduced.get(tc_y).lat) + Double.parseDouble(tracks_reduced.get(tc_y + 1).lat)) * 0.5, (Double.parseDouble(tracks_reduced.get(tc_y).lng) + Double.parseDouble(tracks_reduced.get(tc_y + 1).lng)) * 0.5));
                                        // Arrows sit centered on the segment midpoint with no info
                                        // window and no click listener.
                                        segMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                        segMarker.setIcon(new BitmapDrawable(getResources(), rotDirectionBitmap));
                                        segMarker.setInfoWindow(null);
                                        segMarker.setOnMarkerClickListener(null);
                                        osmmap.getOverlays().add(segMarker);
                                    }

                                    tc_y++;
                                }


                                //обработчик нажатия на отрезок трека
                                org.osmdroid.views.overlay.Polyline.OnClickListener polyLineClickListener = new org.osmdroid.views.overlay.Polyline.OnClickListener() {
                                    // Maps the tapped reduced segment back to full-track indices
                                    // by exact coordinate matches of its two ends, then lets
                                    // showTrackSegmentBalloon search between them.
                                    @Override
                                    public boolean onClick(final org.osmdroid.views.overlay.Polyline polyline, final org.osmdroid.views.MapView mapView, final GeoPoint eventPos) {
                                        writelog("OSM polyline click eventPos:" + String.valueOf(eventPos.getLatitude()) + ", " + String.valueOf(eventPos.getLongitude()));

                                        List<GeoPoint> psegments = polyline.getPoints();
                                        int trackIndexStart = 0;
                                        int trackIndexStop = tracks.size() - 1;

                                        for (int tc = 0; tc < tracks.size(); tc++) {
                                            if (Double.parseDouble(tracks.get(tc).lat) == psegments.get(0).getLatitude() && Double.parseDouble(tracks.get(tc).lng) == psegments.get(0).getLongitude()) {
                                                trackIndexStart = tc;
                                            }
                                            if (Double.parseDouble(tracks.get(tc).lat) == psegments.get(1).getLatitude() && Double.parseDouble(tracks.get(tc).lng) == psegments.get(1).getLongitude()) {
                                                trackIndexStop = tc;
                                            }
                                            // The scan stops early only once both indices differ
                                            // from their defaults of 0 and the last index.
                                            if (trackIndexStart != 0 && trackIndexStop != tracks.size() - 1) {break;}
                                        }

                                        showTrackSegmentBalloon(trackIndexStart, trackIndexStop, eventPos.getLatitude(), eventPos.getLongitude());

                                        return true;
                                    }
                                };




                                //прозрачные отрезки для обработки нажатий
                                tc_y = 0;
                                // Hit segments go one per reduced segment; tc_y advances between
                                // the two endpoints, so the loop ends after the last pair.
                                while (tc_y < tracks_reduced.size() - 1) {
                                    if (distancefactor != doTracksTaskSeed) {return;}

                                    org.osmdroid.views.overlay.Polyline osmPolyline4 = new org.osmdroid.views.overlay.Polyline();
                                    osmPolyline4.getPaint().set(mOutlinePaint4);

                                    ArrayList<GeoPoint> polyPoints4 = new ArrayList<GeoPoint>(2);

                                    polyPoints4.add(new GeoPoint(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng)));
                                    tc_y++;
                                    polyPoints4.add(new GeoPoint(Double.parseDouble(tracks_reduced.get(tc_y).lat), Double.parseDouble(tracks_reduced.get(tc_y).lng)));

                                    osmPolyline4.setPoints(polyPoints4);
                                    osmPolyline4.setOnClickListener(polyLineClickListener);
                                    osmmap.getOverlays().add(osmPolyline4);
                                }


                            }

                        }
                        catch (Exception e) {
                            Log.d("tracks", "build osm tracks with exc.: " + e.toString());
                        }




                        BitmapDrawable bmStartMarker = (BitmapDrawable) getResources().getDrawable(R.drawable.track_start);
                        BitmapDrawable bmStopMarker = (BitmapDrawable) getResources().getDrawable(R.drawable.track_end);


                        // Every stop marker is built, but it is added to the map and to
                        // osmstopMarks only when noParking is off. The first failure ends the
                        // loop.
                        for (int stc = 0; stc < stop_points.size(); stc++) {
                            try {

                                Marker stopMarker = new Marker(osmmap);
                                stopMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                stopMarker.setPosition(new GeoPoint(Double.parseDouble(stop_points.get(stc).lat), Double.parseDouble(stop_points.get(stc).lng)));
                                stopMarker.setInfoWindow(new SoltetixInfoWindow(osmmap));
                                // Tapping a closed stop marker closes all other windows and opens
                                // its own; tapping it again closes all. Returning true consumes
                                // the tap.
                                stopMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(final Marker marker, final org.osmdroid.views.MapView mapView) {
                                        Log.d(TAGd, "on marker click " + marker.getTitle());
                                        if (!marker.isInfoWindowShown()) {
                                            InfoWindow.closeAllInfoWindowsOn(mapView);
                                            marker.showInfoWindow();
                                        }
                                        else {
                                            InfoWindow.closeAllInfoWindowsOn(mapView);
                                        }
                                        return true;
                                    }
                                });


                                // The stop's t value goes into the bubble_v field and its stop
                                // value into bubble_ts, with the coordinate and LBS lines hidden
                                // and both stop hints shown.
                                stopMarker.getInfoWindow().getView().findViewById(R.id.bubble_title).setVisibility(View.GONE);
                                ((TextView) stopMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setText(stop_points.get(stc).t);
                                ((TextView) stopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ts)).setText(stop_points.get(stc).stop);


                                stopMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.GONE);
                                stopMarker.getInfoWindow().getView().findViewById(R.id.bubble_lbs_str).setVisibility(View.GONE);

                                stopMarker.getInfoWindow().getView().findViewById(R.id.bubble_stop_hint1).setVisibility(View.VISIBLE);
                                stopMarker.getInfoWindow().getView().findViewById(R.id.bubble_stop_hint2).setVisibility(View.VISIBLE);


                                stopMarker.setIcon(context.getResources().getDrawable(R.drawable.marker_stop));
                                if (!noParking) {
                                    osmstopMarks.add(stopMarker);
                                    osmmap.getOverlays().add(osmstopMarks.get(stc));
                                }
                            }
                            catch (Exception e2) {
                                Log.d("tracks", "build osm stops with exc.: " + e2.toString());
                                break;
                            }
                        }




                        // Start and end markers use the first and last reduced points and the
                        // tinfo section of the bubble, filled with the track statistics.
                        osmStartMarker = new Marker(osmmap);
                        osmStartMarker.setIcon(bmStartMarker);
                        osmStartMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        osmStartMarker.setPosition(new GeoPoint(Double.parseDouble(tracks_reduced.get(0).lat), Double.parseDouble(tracks_reduced.get(0).lng)));
                        osmStartMarker.setInfoWindow(new SoltetixInfoWindow(osmmap));
                        osmStartMarker.setTitle(getString(R.string.track_trstart));

                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setVisibility(View.GONE);
                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_ts)).setVisibility(View.GONE);
                        osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.GONE);
                        osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_lbs_str).setVisibility(View.GONE);
                        osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_lay_tinfo).setVisibility(View.VISIBLE);


                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_dtstart)).setText(dtstart);
                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_dtend)).setText(dtend);
                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_len)).setText(String.valueOf(lenkm) + getString(R.string.km));
                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_lendt)).setText(lendt);
                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_maxsp)).setText(String.valueOf(spmax) + getString(R.string.kmph));
                        ((TextView) osmStartMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_avgsp)).setText(String.valueOf(spavg) + getString(R.string.kmph));


                        // Toggles only this marker's own window, without closing the others.
                        osmStartMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(final Marker marker, final org.osmdroid.views.MapView mapView) {
                                if (!marker.isInfoWindowShown()) {
                                    marker.showInfoWindow();
                                }
                                else {
                                    marker.closeInfoWindow();
                                }
                                return true;
                            }
                        });



                        osmStopMarker = new Marker(osmmap);
                        osmStopMarker.setIcon(bmStopMarker);
                        osmStopMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        osmStopMarker.setPosition(new GeoPoint(Double.parseDouble(tracks_reduced.get(tracks_reduced.size() - 1).lat), Double.parseDouble(tracks_reduced.get(tracks_reduced.size() - 1).lng)));
                        osmStopMarker.setInfoWindow(new SoltetixInfoWindow(osmmap));
                        osmStopMarker.setTitle(getString(R.string.track_trend));

                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_v)).setVisibility(View.GONE);
                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ts)).setVisibility(View.GONE);
                        osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.GONE);
                        osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_lbs_str).setVisibility(View.GONE);
                        osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_lay_tinfo).setVisibility(View.VISIBLE);

                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_dtstart)).setText(dtstart);
                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_dtend)).setText(dtend);
                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_len)).setText(String.valueOf(lenkm) + getString(R.string.km));
                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_lendt)).setText(lendt);
                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_maxsp)).setText(String.valueOf(spmax) + getString(R.string.kmph));
                        ((TextView) osmStopMarker.getInfoWindow().getView().findViewById(R.id.bubble_ti_avgsp)).setText(String.valueOf(spavg) + getString(R.string.kmph));

                        osmStopMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(final Marker marker, final org.osmdroid.views.MapView mapView) {
                                if (!marker.isInfoWindowShown()) {
                                    marker.showInfoWindow();
                                }
                                else {
                                    marker.closeInfoWindow();
                                }
                                return true;
                            }
                        });


                        osmmap.getOverlays().add(osmStartMarker);
                        osmmap.getOverlays().add(osmStopMarker);



                        // Re-added because the clear at the start of the pass removed it.
                        osmmap.getOverlays().add(scaleBarOverlay);


                        // A single tap on empty map closes the start and end windows and returns
                        // false, so the tap is not consumed.
                        MapEventsReceiver mReceive = new MapEventsReceiver() {
                            @Override
                            public boolean singleTapConfirmedHelper(GeoPoint p) {
                                osmStartMarker.closeInfoWindow();
                                osmStopMarker.closeInfoWindow();
                                return false;
                            }

                            @Override
                            public boolean longPressHelper(GeoPoint p) {
                                return false;
                            }
                        };
                        MapEventsOverlay OverlayEvents = new MapEventsOverlay(context, mReceive);
                        // Inserted at index 0, so the event overlay lies below all markers and
                        // polylines and only receives taps that they leave unconsumed.
                        osmmap.getOverlays().add(0, OverlayEvents);




                        osmmap.invalidate();

                    });
                }
            }
            else {
                // Fewer than two reduced points: only the toast is shown, and the map keeps
                // whatever it showed before.
                AppExecutors.getInstance().mainThread().execute(() -> {
                    Toast.makeText(context, getString(R.string.nt_notracks), Toast.LENGTH_LONG).show();
                });
            }

        }
        catch (Exception e) {
            writelog("do tracks with exc: " + e.toString());
        }

    }



    @Override
    public void onDestroy() {
        // Hides the wait overlay before the activity is torn down; onStop does the same.
        if (waitd != null) {waitd.setVisibility(View.GONE);}
        super.onDestroy();

        Log.d(TAGd, "track destroy");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reaches the toolbar's private mSubtitleTextView by reflection to shrink the subtitle and
        // make it scroll. A missing field or a subtitle view not yet created throws here, and the
        // exception is only logged.
        try {
            Field mSubtitle = Toolbar.class.getDeclaredField("mSubtitleTextView");
            mSubtitle.setAccessible(true);
            TextView mSubTV = (TextView) mSubtitle.get((Toolbar) findViewById(R.id.toolbar));
            mSubTV.setTextSize(12);
            mSubTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the marquee without end; setSelected(true) starts the scrolling.
            mSubTV.setMarqueeRepeatLimit(-1);
            mSubTV.setSelected(true);
        }
        catch (Exception e) {
            Log.d(TAGd, "updatesubtitle with ex:" + e.toString());
        }


        //отложенный запуск карты и начальный расчет масштаба
        new Handler().postDelayed(new Runnable() {
            // Half a second after start, the Yandex map and MapKit are started and the first
            // curscaleParam and ruler text come from the initial camera, with the same formulas as
            // cameraListener. yaOldZoom is synced so a camera event at that same zoom does not
            // trigger a rebuild. On osm only the scale is computed.
            @Override
            public void run() {
                if (mapsource.equals("yandex")) {
                    mapView.onStart();
                    MapKitFactory.getInstance().onStart();

                    yaOldZoom = mapView.getMap().getCameraPosition().getZoom();

                    double meterspixel = (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120d * Math.cos(Math.toRadians(mapView.getMap().getCameraPosition().getTarget().getLatitude())) / mapView.getWidth();

                    double ykpixelsPmet = mapView.getScaleFactor();

                    double resMet = 30.0 * ykpixelsPmet*meterspixel;

                    curscaleParam = (int) (resMet);

                    Log.d(TAGd, "ya meters in 100dpi:" + String.valueOf((int)(100.0 * ykpixelsPmet * meterspixel)));

                    ((TextView)findViewById(R.id.ya_ruler)).setText(String.valueOf((int)(ykpixelsPmet * 60.0 * meterspixel)) + getString(R.string.metr));

                }
                else {
                    double meterspixel = ((float) (osmmap.getProjection().getBoundingBox().getLongitudeSpan()) * 111120d) / (float) (osmmap.getHeight());
                    double pixelsPcm = scaleBarOverlay.ydpi / 2.54;

                    curscaleParam = (int)(0.66 * meterspixel * pixelsPcm);
                    Log.d(TAGd, "osm meters in cm:" + String.valueOf((int) (meterspixel * pixelsPcm)));
                }
            }
        }, 500);

    }

    @Override
    public void onStop() {
        if (waitd != null) {waitd.setVisibility(View.GONE);}
        super.onStop();

        Log.d(TAGd, "track stop");

        // Pairs with the mapView.onStart and MapKitFactory onStart calls that onStart posts for
        // Yandex.
        if (mapsource.equals("yandex")) {
            mapView.onStop();
            MapKitFactory.getInstance().onStop();
        }
    }





    /**
     * Fits the camera to the bounding box of every point in the list; on Yandex it then steps back
     * out one zoom level. An empty list falls back to a fixed default point at zoom 10.
     */
    private void setZoomSpan(ArrayList<TrackPoint> tracksArray) {
        // The extreme values stand for "no point seen"; any parsed coordinate replaces them, so
        // they survive only for an empty list.
        double max_lat = -Double.MAX_VALUE;
        double max_long = -Double.MAX_VALUE;
        double min_lat = Double.MAX_VALUE;
        double min_long = Double.MAX_VALUE;
        TrackPoint ntrets;
        double nlat, nlng;

        for (int tc = 0; tc < tracksArray.size(); tc++) {
            ntrets = tracksArray.get(tc);
            nlat = Double.parseDouble(ntrets.lat);
            nlng = Double.parseDouble(ntrets.lng);

            max_lat= Math.max(nlat,max_lat );
            min_lat= Math.min(nlat,min_lat );
            max_long= Math.max(nlng,max_long );
            min_long= Math.min(nlng,min_long );
        }


        if (mapsource.equals("yandex")) {
            if ((max_lat != -Double.MAX_VALUE) && (max_long != -Double.MAX_VALUE) && (min_lat != Double.MAX_VALUE) && (min_long != Double.MAX_VALUE)) {

                // cameraPosition computes a camera that fits the box; the move below then lowers
                // its zoom by one so the track has some margin.
                mapView.getMap().move(mapView.getMap().cameraPosition(new BoundingBox(new Point(min_lat, min_long), new Point(max_lat, max_long))));

                //после сдвига по границам уменьшаем зум на единицу
                mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1, 0.0f, 0.0f));
            }
            else {
                mapView.getMap().move(new CameraPosition(new Point(55.751516, 37.617618), 10.0f, 0.0f, 0.0f));
            }
        }
        else if (mapsource.equals("osm")) {
            if ((max_lat != -Double.MAX_VALUE) && (max_long != -Double.MAX_VALUE) && (min_lat != Double.MAX_VALUE) && (min_long != Double.MAX_VALUE)) {

                // osmdroid's BoundingBox takes north, east, south and west, hence max_lat,
                // max_long, min_lat and min_long.
                org.osmdroid.util.BoundingBox mybb = new org.osmdroid.util.BoundingBox(max_lat, max_long, min_lat, min_long);
                osmmap.zoomToBoundingBox(mybb, false);
                osmmapController.setCenter(mybb.getCenter());

                // getZoomLevel returns an int, so a fractional zoom found by the fit is rounded
                // down to a whole level, showing slightly more map.
                osmmapController.setZoom(osmmap.getZoomLevel());

            }
            else {
                osmmapController.setCenter(new GeoPoint(55.751516, 37.617618));
                osmmapController.setZoom(10);
            }
            osmmap.invalidate();
        }



    }//конец setZoomSpan



    @Override
    public void onBackPressed() {
        // Returns to the date picker preset with the last period. Dashes in the dates become dots,
        // and the last three characters of each time are dropped, so 09:05:00 becomes 09:05.
        Intent intentNewTr = new Intent(context, DateIntPickerActivity.class);
        intentNewTr.putExtra("sid", sid);
        intentNewTr.putExtra("id", id);
        intentNewTr.putExtra("imei", imei);
        intentNewTr.putExtra("name", name);
        intentNewTr.putExtra("lat", lat);
        intentNewTr.putExtra("lng", lng);
        intentNewTr.putExtra("parent", 1);
        intentNewTr.putExtra("ofdate", ofdate.replace('-', '.'));
        intentNewTr.putExtra("otdate", otdate.replace('-', '.'));
        intentNewTr.putExtra("oftime", oftime.substring(0, oftime.length() - 3));
        intentNewTr.putExtra("ottime", ottime.substring(0, ottime.length() - 3));

        startActivity(intentNewTr);
        finish();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.newtrack_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow arrives as android.R.id.home and triggers the same path as Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
            default:
                return super.onOptionsItemSelected(item);
        }

    }




    public void bnCommandAction(View button) {
        try {
            // Opens NewShortCommands for the same device with its name, ids and position, then
            // finishes this screen.
            Intent intentMain = new Intent(context, NewShortCommands.class);
            intentMain.putExtra("name", name);
            intentMain.putExtra("sid", sid);
            intentMain.putExtra("id", id);
            intentMain.putExtra("lat", lat);
            intentMain.putExtra("lng", lng);
            intentMain.putExtra("imei", imei);
            startActivity(intentMain);
            finish();
        }
        catch (Exception gtc) {
            Log.d(TAGd, "track try gotoCommand with:" + gtc.toString());
        }
    }

    /**
     * Opens the live map activity that matches the saved map_source, unless the coordinates are 0
     * or the nodata text, in which case only a toast is shown.
     */
    public void bnMapAction(View button) {
        Intent intentMap = null;
        SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        if (sharedpreferences.getString("map_source", getString(R.string.default_map_source)).equals("yandex")) {
            intentMap = new Intent(context, NewYMactivity.class);
        }
        else if (sharedpreferences.getString("map_source", getString(R.string.default_map_source)).equals("osm")) {
            intentMap = new Intent(context, OSMMapActivity.class);
        }

        // sid must be numeric here, because it is passed to the map activity as an Integer.
        intentMap.putExtra("sid", Integer.valueOf(sid));
        intentMap.putExtra("name", name);
        intentMap.putExtra("lat", lat);
        intentMap.putExtra("lng", lng);
        if (lat.equals("0") || lat.equals(getString(R.string.nodata)) || lng.equals("0") || lng.equals(getString(R.string.nodata))) {
            Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
        }
        else {
            startActivity(intentMap);
        }
    }


    public void bnHistoryAction(View button) {
        try {
            // Opens HistoryActivity with the same device fields and finishes this screen; a
            // failure is only logged.
            Intent intentMain = new Intent(context, HistoryActivity.class);
            intentMain.putExtra("name", name);
            intentMain.putExtra("sid", sid);
            intentMain.putExtra("id", id);
            intentMain.putExtra("lat", lat);
            intentMain.putExtra("lng", lng);
            intentMain.putExtra("imei", imei);
            startActivity(intentMain);
            finish();
        }
        catch (Exception gtf) {
            writelog("map try gotoHistory with:" + gtf.toString());
        }
    }


    public void bnStateAction(View button) {

        // Only id is passed to the states screen.
        Intent intent = new Intent(context, NewDeviceStatesActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
        finish();
    }


    /**
     * Builds a TLS socket factory whose trust anchors come only from the raw testcontrol keystore.
     * The keystore feeds a TrustManagerFactory, whose managers initialize the SSLContext; no key
     * managers are supplied, so no client certificate is offered.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream caInput = context.getResources().openRawResource(R.raw.testcontrol);
        keyStore.load(caInput, "".toCharArray());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);

        return sslContext.getSocketFactory();
    }



    //запрос точек трека и статистики за период
    private String trackListRequest(String paramURL) throws IOException {
        // Runs on the AsyncTask background thread. It POSTs to the full URL, with every parameter
        // in the query string, then stream-parses the JSON reply. Codes 1001 and 1010 are returned
        // as OK and OK_WN, and any other code unchanged. A non-array tracks value returns "no
        // tracks", and a non-200 status or any exception returns "error.invalid url".
        writelog("track tracksrequest begin");
        InputStream body = null;

        try {
            URL orurl = new URL(paramURL);
            HttpURLConnection urlConnection;

            // A URL containing https gets the HttpsURLConnection cast; both branches set POST the
            // same way.
            if (orurl.toString().contains("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) orurl.openConnection();
                urlConnection = httpsConnection;
                urlConnection.setRequestMethod("POST");
            }
            else {
                urlConnection = (HttpURLConnection) orurl.openConnection();
                urlConnection.setRequestMethod("POST");
            }

            // Read timeout 30 s and connect timeout 25 s.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(25000);
            urlConnection.setDoInput(true);
            Log.d(TAGd, "send tracklist request");

            urlConnection.connect();
            int resp_code = urlConnection.getResponseCode();

            if (resp_code != 200) {
                writelog("track tracklistrequest error");
                return "error.invalid url";
            }

            body = urlConnection.getInputStream();
            Log.d(TAGd, "got response on tracks");

            InputStreamReader isrd = new InputStreamReader(body, "UTF-8");
            JsonReader jsonReader = new JsonReader(isrd);

            String localeRequestResp;
            TrackPoint ntr;

            localeRequestResp = "";
            jsonReader.beginObject();

            // Both lists are replaced before parsing, so the other methods see the new lists even
            // if parsing fails part way.
            tracks = new ArrayList<TrackPoint>();
            stop_points = new ArrayList<TrackPoint>();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("code")) {
                    localeRequestResp = jsonReader.nextString();
                    if (localeRequestResp.equals("1001")) {localeRequestResp = "OK";}
                    if (localeRequestResp.equals("1010")) {localeRequestResp = "OK_WN";}
                }
                else if (name.equals("tracks") && (localeRequestResp.equals("OK") || localeRequestResp.equals("OK_WN"))) {
                    JsonToken token = jsonReader.peek();
                    if (token == JsonToken.BEGIN_ARRAY) {
                        jsonReader.beginArray();

                        while (jsonReader.hasNext()) {
                            token = jsonReader.peek();

                            if (token == JsonToken.BEGIN_OBJECT) {
                                jsonReader.beginObject();
                                ntr = new TrackPoint();

                                while (jsonReader.hasNext()) {

                                    String jsname = jsonReader.nextName();
                                    if (jsname.equals("lat")) {ntr.lat = jsonReader.nextString();}
                                    else if (jsname.equals("lng")) {ntr.lng = jsonReader.nextString();}
                                    else if (jsname.equals("v")) {ntr.v = jsonReader.nextInt();}
                                    else if (jsname.equals("t")) {ntr.t = jsonReader.nextString();}
                                    else if (jsname.equals("stop")) {ntr.stop = jsonReader.nextString();}
                                    else {
                                        jsonReader.skipValue();
                                    }
                                }
                                tracks.add(ntr);
                                // Points with a non-empty stop value are also put into
                                // stop_points, as the same object.
                                if (!ntr.stop.equals("")) {
                                    stop_points.add(ntr);
                                }

                                jsonReader.endObject();
                            }
                            else {
                                jsonReader.skipValue();
                            }

                        }
                        jsonReader.endArray();
                    }
                    else {
                        // Returns before the rest of the object is read, so stats after this point
                        // stay as they were. onPostExecute shows the generic error toast for this
                        // result.
                        jsonReader.close();
                        Log.d(TAGd, "got tracks list - no tracks");
                        return "no tracks";
                    }
                }
                else if (name.equals("stat")) {
                    JsonToken token = jsonReader.peek();
                    if (token == JsonToken.BEGIN_OBJECT) {
                        jsonReader.beginObject();

                        while (jsonReader.hasNext()) {
                            String jsname = jsonReader.nextName();


                            // Unknown keys inside stat are skipped; missing ones keep their
                            // earlier values.
                            if (jsname.equals("dtstart")) {dtstart = jsonReader.nextString();}
                            else if (jsname.equals("dtend")) {dtend = jsonReader.nextString();}
                            else if (jsname.equals("lenkm")) {lenkm = jsonReader.nextDouble();}
                            else if (jsname.equals("lendt")) {lendt = jsonReader.nextString();}
                            else if (jsname.equals("spavg")) {spavg = jsonReader.nextInt();}
                            else if (jsname.equals("spmax")) {spmax = jsonReader.nextInt();}
                            else {
                                jsonReader.skipValue();
                            }

                        }
                        jsonReader.endObject();
                    }
                }
                else {
                    jsonReader.skipValue();
                }
            }



            jsonReader.endObject();
            jsonReader.close();
            Log.d(TAGd, "track tracks list");
            writelog("track tracksreq exit");
            urlConnection.disconnect();
            return localeRequestResp;
        }
        catch (Exception e) {
            Log.d(TAGd, e.toString());
            writelog("track tracksrequest exception " + e.toString());
            return "error.invalid url";
        }
        finally {
            // The stream is closed on every path; an IOException from close escapes to
            // doInBackground.
            if (body != null) {body.close();}
        }
    }





    /***********************Выход из системы************************************/


    public void unlogin() {
        // Logs out after an authorization error. It clears session preferences and the newdevstats
        // table, then opens loginActivity and finishes.
        Log.d(TAGd, "enter unlogin");

        SharedPreferences sharedpreferencesUnLogin = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean remember_me = sharedpreferencesUnLogin.getBoolean("rememberme_key", false);
        SharedPreferences.Editor edt = sharedpreferencesUnLogin.edit();


        edt.putBoolean("notificationOnce", false);
        edt.putBoolean("one_device_enable", false);


        //поле телефона структуры
        edt.putString("user_profile_phone", "");

        //поле email структуры
        edt.putString("user_profile_email", "");

        //сбрасываем позицию в списке
        edt.putInt("last_vis_pos", 0);

        edt.putBoolean("service_loop_stop", false);

        //сбрасываем флаг кластера
        edt.remove("map_cluster_toggle");


        // With rememberme_key set, login and password are kept and filleditors is set to true.
        // Otherwise password, login and filter are also cleared and lang_not_set is set. Both
        // branches clear api_key and rememberme_key.
        if (remember_me) {
            //сбрасываем ключ, логин и пароль остаются
            edt.putBoolean("rememberme_key", false);
            edt.putBoolean("filleditors", true);
            edt.putString("api_key", "");
            edt.commit();
        }
        else {
            edt.putBoolean("rememberme_key", false);
            edt.putBoolean("filleditors", false);
            edt.putString("api_key", "");
            edt.putString("user_pwd", "");
            edt.putString("user_login", "");
            edt.putString("filter", "");
            edt.putBoolean("lang_not_set", true);
            edt.commit();
        }
        Log.d(TAGd, "keys purge");


        // Deletes every row of newdevstats.
        SolteTixDB db = new SolteTixDB(context);
        db.db.delete("newdevstats", null, null);
        db.close();


        // The same editor is committed again to store ftload_fl.
        edt.putBoolean("ftload_fl", true);

        edt.commit();
        Intent intent = new Intent(context, loginActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }





    /***********************Запрос точек на маршруте************************************/

    public void getTracks(String track_request) {

        // Checks the active network first; when offline, a toast is shown and nothing is sent.
        boolean if_connected = false;

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            if_connected = true;
        }
        else {
            if_connected = false;
        }

        if (if_connected) {
            String trackUrl = serverV13 + "monitoring/track?";

            try {
                // Endpoint monitoring/track on serverV13, with api_key, the URL-encoded pwd and
                // server_device_id, followed by the tail built in onCreate.
                trackUrl = trackUrl + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + track_request;
            }
            catch (UnsupportedEncodingException ex) {Log.d(TAGd, ex.toString());}

            // The AsyncTask shows the wait overlay, runs trackListRequest off the main thread and
            // dispatches on its result code in onPostExecute.
            new getTracksTask().execute(trackUrl);
        }
        else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }

    }//конец getTracks()

    // Uses an AsyncTask
    public class getTracksTask extends AsyncTask<String, Void, String> {
        /**
         * Shows the wait overlay and text unless the activity is finishing; the try ignores a
         * missing view.
         */
        @Override
        protected void onPreExecute() {
            if (isFinishing()) {
                return;
            }

            try {
                waitd.setVisibility(View.VISIBLE);
                waitTv.setText(getString(R.string.nt_wait));
            }
            catch (Exception e) {
            }

        }

        @Override
        protected String doInBackground(String... urls) {
            // trackListRequest catches its own exceptions, so only an IOException from closing the
            // stream in its finally reaches this catch.
            try {
                return trackListRequest(urls[0]);
            }
            catch (IOException e) {
                if (waitd != null) {waitd.setVisibility(View.GONE);}
                return "error.invalid url";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) {
                return;
            }

            if (waitd != null) {waitd.setVisibility(View.GONE);}

            // OK and OK_WN both start a new generation and fit the camera to the full track, and
            // OK_WN also shows a notice. On Yandex the zoom change from setZoomSpan fires
            // cameraListener, which starts another generation at the new scale.
            if (result.equals("OK")) {
                //отображаем
                doTracksTaskSeed = new Random().nextInt(10000);
                doTracksTask(doTracksTaskSeed);

                // Fits to tracks, the full list, not the reduced one.
                setZoomSpan(tracks);
            }
            else if (result.equals("OK_WN")) {
                Toast.makeText(context, getString(R.string.nt_withnotice), Toast.LENGTH_LONG).show();
                //отображаем

                doTracksTaskSeed = new Random().nextInt(10000);
                doTracksTask(doTracksTaskSeed);


                setZoomSpan(tracks);
            }
            else if (result.equals("3112")) {
                Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("3113")) {
                Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            }
            //ошибка авторизации - выход из системы
            else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                unlogin();
            }
            else if (result.equals("3001")) {
                Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            }
            else if (result.equals("1007")) {Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();}
            else {Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();}

            Log.d(TAGd, result);
        }
    }//конец getTracksTask()


    /**
     * Routes log text to Log.d under this screen's tag.
     */
    public void writelog(String mtext) {
        Log.d(TAGd, mtext);
    }


    /**
     * Info window inflated from bonuspack_bubble. Its setters write into the bubble's text views
     * by id, and setLbsStr also shows or hides the LBS line; the drawing code above reaches the
     * same views through getView.
     */
    private class SoltetixInfoWindow extends MarkerInfoWindow {

        public SoltetixInfoWindow(final org.osmdroid.views.MapView mapView) {
            super(R.layout.bonuspack_bubble, mapView);
        }

        public void setV(String vstring) {
            ((TextView) mView.findViewById(R.id.bubble_v)).setText(vstring);
        }

        public void setTs(String tsstring) {
            ((TextView) mView.findViewById(R.id.bubble_ts)).setText(tsstring);
        }

        public void setCoordStr(String coordString) {
            ((TextView) mView.findViewById(R.id.bubble_coord_str)).setText(coordString);
        }

        /**
         * When show is false the old text is kept and the line is only hidden.
         */
        public void setLbsStr(String lbsString, boolean show) {
            TextView lbstv = (TextView) mView.findViewById(R.id.bubble_lbs_str);
            if (show) {
                lbstv.setText(lbsString);
                lbstv.setVisibility(View.VISIBLE);
            }
            else {
                lbstv.setVisibility(View.GONE);
            }
        }
    }

}
