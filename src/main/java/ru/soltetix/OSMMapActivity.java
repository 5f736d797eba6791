/*
 * Shows one tracked device on an osmdroid map and, on tablets, a side pane of its status, both
 * read from the local newdevstats row whose sid the launching intent names. onCreate reads
 * preferences, picks the tablet or phone layout and a tile source, and opens the row cursor. It
 * then runs stateCreate on tablets and InitMap to place the device marker. A background thread
 * ticks each second and, every upd_interval seconds, posts to the static reloadHandlerM, which
 * asks DataUpdater to refresh this device for the day in date_from and date_to. dataUpdaterResult
 * then requeries the cursor, refills the pane and moves the marker through PanTo; the screen also
 * tracks the phone's position and fetches SIM balances.
 */
package ru.soltetix;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDeviceMicroStatus;
import ru.soltetix.DB.NewDeviceStatus;
import ru.soltetix.DB.NewDeviceV7Status;
import ru.soltetix.osm.AFOsmMarker;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import com.google.android.material.appbar.MaterialToolbar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import ru.soltetix.utils.LanguageSelector;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import android.view.MenuItem;
import org.osmdroid.util.BoundingBox;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.widget.CheckBox;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;
import androidx.fragment.app.DialogFragment;
import com.google.gson.stream.JsonReader;
import java.io.InputStreamReader;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Device status screen: it fills its views from one row of the local SolteTixDB for the device in
 * sid.
 */
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface {
    /**
     * Log tag used by the gesture and location listeners and by stateCreate; most other log calls
     * in this class pass the literal "osmmap" instead, which holds the same text.
     */
    private static final String TAGd = "osmmap";

    /**
     * Start of the day whose statistics are requested, in the form yyyy-MM-ddT00:00:00 followed by
     * user_tz. stateCreate, the previous and next day buttons and DatePickerFragment1 write it,
     * and reloadHandlerM passes it to onceSidUpdate. Being static, it keeps whatever a previous
     * instance left until stateCreate runs again, and on phones stateCreate never runs.
     */
    public static String date_from="";
    /**
     * End of the same day, built the same way with 23:59:59; every writer sets it together with
     * date_from, so both always name one calendar day.
     */
    public static String date_to="";
    /**
     * Profile time-zone offset such as +03:00, the default onCreate uses. Code that builds a
     * TimeZone takes characters 0 to 2 and 4 to 5 of it, so the value must keep the ±HH:MM shape
     * or substring throws StringIndexOutOfBoundsException.
     */
    public static String user_tz="";
    /**
     * Static so DatePickerFragment1, a static nested class with no reference to the activity, can
     * change the daily title and the next-day button; stateCreate assigns these views, so the
     * picker only works after it has run.
     */
    public static TextView tvDaylyTitle;
    public static ImageButton btn_nextdayly;
    /**
     * Holds the chosen day as dd.MM.yyyy text; the previous and next handlers and
     * DatePickerFragment1 parse this text back, so besides date_from it is the only record of the
     * selected day.
     */
    public static Button btn_datepick;

    /**
     * Credentials and endpoint read from shared preferences in onCreate; noNotification and
     * refreshSimBal append api_key and the URL-encoded user_pwd to request URLs built on server.
     */
    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    /**
     * Copy of server with its /v1/ segment swapped for /v1.3/, e.g. .../api/v1/ becomes
     * .../api/v1.3/; it equals server when the text has no /v1/.
     */
    public String serverV13 = "";

    /**
     * From the map_hd_mode preference; when true and the satellite layer is off, the map uses the
     * 512-pixel XYTileSource instead of the stock osmdroid sources.
     */
    public boolean mapNew2000 = false;

    /**
     * Run flag of the reload timer thread. onCreate and onResume set it, and onStop and onDestroy
     * clear it, after which the thread leaves its loop within about a second. Static, so one flag
     * serves every instance.
     */
    public static boolean loadtimer_flM = false;
    // приемник обновлений
    DataUpdater mDataUpdater;

    /**
     * Static main-thread handler created in onCreate. Every message, whether 3 from the timer, 5
     * from onResume or 7 from a day change or a downward fling, triggers the same onceSidUpdate
     * call, because handleMessage ignores msg.what.
     */
    static Handler reloadHandlerM;
    /**
     * Thread that counts seconds and posts message 3 every upd_interval seconds; onResume replaces
     * it with a new thread once it has ended.
     */
    Thread reloadTimerM;
    /**
     * Static progress dialog built in onCreate and made non-cancelable there. It is shown before
     * reloads, day changes and SIM balance requests, and dismissed by dataUpdaterResult, the
     * AsyncTasks and onDestroy.
     */
    static ProgressDialog waitd;

    /**
     * This is read for strings, shared preferences, toasts and intents while filling the screen,
     * so it must be set before fillStats runs.
     * Static and shared by every instance. gotoSetDetails builds its Intent and both SolteTixDB
     * instances from it, so it must be set before that method runs.
     * Used for toasts from tasks and listeners.
     */
    public static Context context;

    /**
     * Notification state fed from DataUpdater extras in dataUpdaterResult. A dialog opens only
     * when notificationOnce and notificationEmpty are false and notificationNow shows that none is
     * open yet.
     */
    public boolean notificationEmpty = true;
    public boolean notificationNow = false;
    public String notificationNew = "";
    AlertDialog.Builder notificationDialog = null;
    /**
     * Identifier of the last server notification, stored under notificationId and sent back by
     * noNotification when the user ticks the hide box.
     */
    public long notificationId;
    public boolean notificationOnce;

    /**
     * Database helper opened in onCreate when sid is positive. Its db serves the row cursor and
     * the lookups in fillStats and InitMap, and onDestroy closes it after the cursor.
     */
    SolteTixDB releaseDB;

    List<NewDeviceMicroStatus> devMicroStatusList;
    List<NewDeviceV7Status> devV7StatusList;
    List<NewDeviceStatus> devStatList;

    /**
     * Upgrade warnings taken from DataUpdater extras; dataUpdaterResult shows one dialog for them
     * and resets both after building it.
     */
    boolean upd_warningA = false;
    boolean upd_warningB = false;
    boolean upd_warning_over = false;

    /**
     * True only when the resource flag says tablet and the show_as_tablet preference agrees. It
     * selects the layout, gates stateCreate and fillStats, is passed to onceSidUpdate and sets the
     * scale bar offset.
     */
    boolean isTablet = false;
    /**
     * Whether the satellite tile layer is on; read from osmmap_sat_layer in onCreate and written
     * back each time the layer button flips it.
     */
    private boolean isSat = false;
    /**
     * Position of the chosen language in locale_list; 0 picks the MAPNIK tile source, any other
     * value osmdroid's default source.
     */
    private int localeIndex = 0;

    /**
     * Coordinates from the launching intent as text; InitMap parses them with Double.valueOf to
     * center the map, so they must hold numbers.
     */
    String lat = "";
    String lng = "";
    Cursor cursor = null;
    /**
     * Device id from the intent, -1 when the extra is absent; only a positive value opens the
     * database and builds the map content.
     */
    int sid = -1;

    /**
     * Only assigned in the tablet branch of onCreate; onDestroy reads it only when isTablet is
     * true.
     */
    SlidingPaneLayout slidelay;
    private LocationManager locationManager;

    /**
     * Turns a downward fling on the stats scroll view into a reload request, in the manner of
     * pull-to-refresh.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent event) {
            return true;
        }

        /**
         * A fling counts as vertical when its vertical speed outweighs the horizontal one. Only a
         * vertical fling with positive velocityY, the finger moving down the screen, sends message
         * 7. Example: velocityX 300 with velocityY 1800 reloads; velocityY -1800, or velocityX
         * 2000 with velocityY 500, does nothing.
         */
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            Log.d(TAGd, "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            if(Math.abs(velocityX)>Math.abs(velocityY)) {
                // horizontal fling is ignored
            }else{
                if(velocityY>0) {
                    reloadHandlerM.sendEmptyMessage(7);
                }
            }
            return true;
        }
    }
    /**
     * Fed by the touch listener that stateCreate puts on the stats scroll view.
     */
    private GestureDetectorCompat mDetector;

    /**
     * Marker for the phone's own position, created lazily by the first location fix or by the
     * my-location button, whichever comes first.
     */
    Marker myLocMark;

    MapView osmmap;
    IMapController osmmapController;
    AFOsmMarker osmMark1;
    ScaleBarOverlay scaleBarOverlay;
    MyLocationNewOverlay myLocationNewOverlay;

    /**
     * Last fix from the phone's providers; it stays null until a fix arrives, and while it is null
     * the my-location button only shows a toast.
     */
    private GeoPoint lastLocation = null;

    /**
     * Receives fixes from the providers startRequestLocation registers. Each fix is stored as
     * lastLocation, and myLocMark is then created or moved on the executor AppExecutors returns
     * from mainThread().
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAGd, "location result= " + location.getLatitude() + ", " + location.getLongitude());
            // Written before the posted task runs, so the task reads the newest fix even if
            // several fixes arrived in between.
            lastLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            AppExecutors.getInstance().mainThread().execute(() -> {
                // The first fix creates the marker centered on the point with the person icon and
                // adds it to the overlays; later fixes only move it.
                if (myLocMark == null) {
                    myLocMark = new Marker(osmmap);
                    myLocMark.setAnchor(0.5f, 0.5f);
                    myLocMark.setIcon(context.getResources().getDrawable(R.drawable.person));
                    myLocMark.setPosition(lastLocation);
                    osmmap.getOverlays().add(myLocMark);
                } else {
                    myLocMark.setPosition(lastLocation);
                }
            });
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Sets up the tablet stats pane: today's day bounds in the profile time zone, the date button,
     * the previous and next day buttons and a fling-to-reload gesture, then fills the pane through
     * fillStats. onCreate calls it only on tablets, with the cursor already on its first row and
     * after user_tz and context are set.
     */
    public void stateCreate(Bundle state) {
        // Drops the colon from the offset, e.g. +03:00 becomes +0300, so the ID below reads
        // GMT+0300; TimeZone.getTimeZone falls back to GMT for an ID it can't parse.
        String user_tz_int = user_tz.substring(0, 3) + user_tz.substring(4, 6);
        TimeZone tz = TimeZone.getTimeZone("GMT" + user_tz_int);

        // The quoted T is written out literally, so this formatter yields the date part plus T,
        // ready for the clock time and offset appended below.
        SimpleDateFormat formatter_from = new SimpleDateFormat("yyyy-MM-dd'T'");
        SimpleDateFormat format_date = new SimpleDateFormat("dd.MM.yyyy");
        formatter_from.setTimeZone(tz);
        format_date.setTimeZone(tz);
        Log.d(TAGd, "profile timezone str " + user_tz_int);

        // Today is taken in the profile zone, not the phone's: with the phone at 22:30 UTC and
        // user_tz +03:00 it is already 01:30 in the profile zone, so the bounds cover the next
        // calendar day.
        date_from = formatter_from.format(new Date()) + "00:00:00" + user_tz;
        date_to = formatter_from.format(new Date()) + "23:59:59" + user_tz;

        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(format_date.format(new Date()).substring(0, 10));
        // The text just set uses the dd.MM.yyyy pattern, exactly 10 characters, so substring(0,
        // 10) keeps it whole. The click below opens DatePickerFragment1, which reads this text for
        // its starting date.
        btn_datepick = (Button) findViewById(R.id.newds_dayly_datepick);
        btn_datepick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new DatePickerFragment1().show(getSupportFragmentManager(), "datePicker1");
            }
        });

        ((TextView) findViewById(R.id.newds_daily)).setText(getString(R.string.devstat_dayly_title)+" "+getString(R.string.today));
        tvDaylyTitle = (TextView) findViewById(R.id.newds_daily);

        // The screen starts on today, so stepping forward stays disabled until an earlier day is
        // shown.
        btn_nextdayly = (ImageButton) findViewById(R.id.newds_dayly_nextdate);
        btn_nextdayly.setEnabled(false);
        (findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(new View.OnClickListener() {
            // Steps one day back: parses the button text, subtracts a day with Calendar so month
            // and year boundaries roll over, rewrites the button and both day bounds, and requests
            // a reload behind the wait dialog. Both formatters here use the phone's zone for parse
            // and format, so the date text round-trips unchanged.
            public void onClick(View view) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat format_date = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
                    // Any earlier day is not today, so the today suffix is dropped from the title.
                    tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                    Date dt = format_date.parse(btn_datepick.getText().toString());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dt);
                    calendar.add(Calendar.DATE, -1);
                    btn_datepick.setText(format_date.format(calendar.getTime()));
                    date_from = formatter.format(calendar.getTime()) + "T00:00:00" + user_tz;
                    date_to = formatter.format(calendar.getTime()) + "T23:59:59" + user_tz;
                    // The dialog stays up until dataUpdaterResult dismisses it when the reload
                    // answers.
                    waitd.setMessage(getString(R.string.nt_wait));
                    waitd.setCancelable(false);
                    waitd.show();
                    reloadHandlerM.sendEmptyMessage(7);
                } catch (ParseException e) {
                    Log.d(TAGd, "date parse exeption:"+e.toString());
                }
            }
        });

        (findViewById(R.id.newds_dayly_nextdate)).setOnClickListener(new View.OnClickListener() {
            // Steps one day forward like the previous-day handler. When the new day equals today
            // in the profile zone it restores the today title and disables the button again, so
            // the user can't step past today.
            public void onClick(View view) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                // Only this formatter carries the profile zone, because it decides what today is;
                // formatter stays in the phone's zone to render the chosen day.
                SimpleDateFormat formatterNow = new SimpleDateFormat("yyyy-MM-dd");
                formatterNow.setTimeZone(tz);
                SimpleDateFormat format_date = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                    Date dt = format_date.parse(btn_datepick.getText().toString());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dt);
                    calendar.add(Calendar.DATE, 1);
                    btn_datepick.setText(format_date.format(calendar.getTime()));
                    date_from = formatter.format(calendar.getTime()) + "T00:00:00" + user_tz;
                    date_to = formatter.format(calendar.getTime()) + "T23:59:59" + user_tz;

                    // Compares two yyyy-MM-dd strings: the chosen day's text and today's text in
                    // the profile zone.
                    String todayDateStr = formatterNow.format(new Date());
                    if(formatter.format(calendar.getTime()).equals(todayDateStr)) {
                        tvDaylyTitle.setText(getString(R.string.devstat_dayly_title)+" "+getString(R.string.today));
                        (findViewById(R.id.newds_dayly_nextdate)).setEnabled(false);
                    }
                    // The dialog was made non-cancelable in onCreate, so it still blocks input
                    // until the reload answers.
                    waitd.setMessage(getString(R.string.nt_wait));
                    waitd.show();
                    reloadHandlerM.sendEmptyMessage(7);
                } catch (ParseException e) {
                    Log.d(TAGd, "date parse exeption:"+e.toString());
                }
            }
        });

        // Touches on the scroll view are copied to the gesture detector; returning false leaves
        // them unconsumed, so the view still scrolls.
        ScrollView scrollView = findViewById(R.id.newds_scroll);
        mDetector = new GestureDetectorCompat(this,new MyGestureListener());
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        // Uses the row the cursor is on, which onCreate moved to first before calling this method.
        fillStats(cursor);

    }

    /**
     * onClick handler for the hint icons: the view's String tag picks the toast, first by group
     * substring (gsm, gps, power, inout, sens, timer, loc) and then by exact value. A tag matching
     * no exact value shows nothing; the cast and the contains calls need a non-null String tag.
     */
    public void showHint(View v)
    {
        String hint_tag = (String) v.getTag();
        if(hint_tag.contains("gsm"))
        {
            if(hint_tag.equals("gsm_1")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("gsm_1o")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("gsm_2")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("gsm_3")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("gsm_4")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
            }
        }
        if(hint_tag.contains("gps"))
        {
            if(hint_tag.equals("gps_1")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("gps_2")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("gps_3")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("gps_4")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
            }
        }
        if(hint_tag.contains("power"))
        {
            if(hint_tag.equals("power_1")) {
                Toast.makeText(context, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("power_2")) {
                Toast.makeText(context, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("power_3")) {
                Toast.makeText(context, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("power_4")) {
                Toast.makeText(context, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
            }
        }
        if(hint_tag.contains("inout"))
        {
            if(hint_tag.equals("inout_1")) {
                // The polarity text is the hidden field fillStats fills from Mline1mode_raw for
                // types 13 and 20; when it is blank only the base hint shows, otherwise the
                // polarity label and value are appended.
                String polarity_text = ((TextView)findViewById(R.id.dsi_content_line1_pol)).getText().toString();
                if(polarity_text.trim().isEmpty()){
                    Toast.makeText(context, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(context, getString(R.string.dsi_hint_inout1)+" "+getString(R.string.nc_custom_micro_config_polarity_hint) + ": " + polarity_text, Toast.LENGTH_LONG).show();
                }
            }
        }
        if(hint_tag.contains("sens"))
        {
            if(hint_tag.equals("sens_1")) {
                Toast.makeText(context, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("sens_2")) {
                Toast.makeText(context, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("sens_3")) {
                Toast.makeText(context, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
            }
        }
        if(hint_tag.contains("timer"))
        {
            if(hint_tag.equals("timer_1")) {
                Toast.makeText(context, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("timer_2")) {
                Toast.makeText(context, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
            }else if(hint_tag.equals("timer_3")) {
                Toast.makeText(context, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
            }
        }
        if(hint_tag.contains("loc"))
        {
            if(hint_tag.equals("loc_1")) {
                Toast.makeText(context, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Fills the status views from the cursor's current row. Types other than 13, 14, 17, 20, 21,
     * 22, 23, 24 and 26 fill the fixed early layout; those nine get panel blocks inflated into
     * newds_late_lay, and 13 and 20 also need their newdevMicrostats row. Both paths end with the
     * trip statistics, unless the micro row is missing, in which case the method leaves for the
     * main screen first. It runs from stateCreate and again after each successful update on
     * tablets.
     */
    public void fillStats(Cursor cursor) {
        String sats = "";
        String gsm = "";

        TextView tvtype = findViewById(R.id.newds_curstate);
        // The action-bar title follows the row's name, so a renamed device shows its new name
        // after a refresh.
        getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));
        // Device type code; the early-layout test below reads the column again for each compared
        // value, while later branches use this local copy.
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        // older device types use the early layout, the rest get the panel blocks below
        if (!((cursor.getInt(cursor.getColumnIndex("type")) == 13) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 20) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 26)
        )) {

            // Early-layout views, all part of the fixed layout and filled straight from row
            // columns.
            TextView tv1 = findViewById(R.id.newds_timeoff);
            ImageView img = findViewById(R.id.newds_onimj);
            TextView tv2 = findViewById(R.id.newds_gsm);
            TextView tv3 = findViewById(R.id.newds_sat);
            TextView tv19 = findViewById(R.id.newds_ipwr);
            TextView tv19max = findViewById(R.id.newds_ipwr_max);
            TextView tv20 = findViewById(R.id.newds_epwr);
            TextView tv21 = findViewById(R.id.newds_v);
            TextView tv22 = findViewById(R.id.newds_tmp);
            TextView tv23 = findViewById(R.id.newds_geo);
            TextView tv30 = findViewById(R.id.newds_tscrd);
            TextView tv24 = findViewById(R.id.newds_panic);
            TextView tv25 = findViewById(R.id.newds_alarm);
            TextView tv26 = findViewById(R.id.newds_t1);
            TextView tv27 = findViewById(R.id.newds_t2);
            TextView tv28 = findViewById(R.id.newds_geo2);
            TextView tv29 = findViewById(R.id.newds_settings);

            tvtype.setText(cursor.getString(cursor.getColumnIndex("ontext")));
            String dtf = cursor.getString(cursor.getColumnIndex("timeoff"));
            String ochet = cursor.getString(cursor.getColumnIndex("_on"));
            String m1 = cursor.getString(cursor.getColumnIndex("off_30days"));

            tv1.setText(dtf);

            // Status lamp: _on 1 is green; _on 0 is red when off_30days is 1 and yellow otherwise;
            // any other value leaves the previous image. The uplink block, InitMap and PanTo apply
            // the same rule.
            if (ochet.equals("1"))
                img.setImageResource(R.drawable.green32);
            else if (ochet.equals("0")) {
                if (m1.equals("1"))
                    img.setImageResource(R.drawable.red32);
                else
                    img.setImageResource(R.drawable.yellow32);
            }

            gsm = cursor.getString(cursor.getColumnIndex("gsm"));
            tv2.setText(gsm);
            sats = cursor.getString(cursor.getColumnIndex("sat"));
            tv3.setText(sats);

            String compass = cursor.getString(cursor.getColumnIndex("ipwr"));
            String bath = cursor.getString(cursor.getColumnIndex("batmah"));
            // An ipwr of 0 shows the absent text. Otherwise the voltage shows with the volt label,
            // followed by a slash and the batmah value with the mAh label when batmah isn't 0,
            // e.g. ipwr 3.9 and batmah 1200 give 3.9, the volt label, a slash, 1200 and the mAh
            // label.
            if (compass.equals("0"))
                tv19.setText(getString(R.string.absent));
            else
                if (!bath.equals("0"))
                tv19.setText(cursor.getString(cursor.getColumnIndex("ipwr")) +
                        " " + getString(R.string.volt) + " / " +
                        cursor.getString(cursor.getColumnIndex("batmah")) + " " +
                        getString(R.string.mah));
                else
                    tv19.setText(cursor.getString(cursor.getColumnIndex("ipwr")) +
                        " " + getString(R.string.volt));

            // Hidden by default; only types 12, 16 and 18 show it, with 1100, 2200 or 3500
            // formatted into the newds_ipwr_max_hint string.
            tv19max.setVisibility(View.GONE);
            switch (cursor.getInt(cursor.getColumnIndex("type"))){
                case 12:
                    tv19max.setVisibility(View.VISIBLE);
                    tv19max.setText(String.format(getString(R.string.newds_ipwr_max_hint),"1100"));
                    break;
                case 16:
                    tv19max.setVisibility(View.VISIBLE);
                    tv19max.setText(String.format(getString(R.string.newds_ipwr_max_hint),"2200"));
                    break;
                case 18:
                    tv19max.setVisibility(View.VISIBLE);
                    tv19max.setText(String.format(getString(R.string.newds_ipwr_max_hint),"3500"));
                    break;
            }

            tv20.setText(cursor.getString(cursor.getColumnIndex("epwr")));
            tv21.setText(cursor.getString(cursor.getColumnIndex("v")));
            tv22.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " +
                    getString(R.string.cels));
            tv23.setText(cursor.getString(cursor.getColumnIndex("lng")) + "  " +
                    cursor.getString(cursor.getColumnIndex("lat")));
            tv30.setText(cursor.getString(cursor.getColumnIndex("tscrd")));
            tv24.setText(cursor.getString(cursor.getColumnIndex("panic")));
            tv25.setText(cursor.getString(cursor.getColumnIndex("alarm")));
            // Timer 1 summary; the row marks an unset timer with the sentinel date text compared
            // here, which shows the no-data text.
            String t1 = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            if (t1.equals("01.01.1970"))
                tv26.setText(getString(R.string.nodata));
            else {
                // Mode F shows only interval and mode. For other modes on types other than 12, the
                // date and time columns are joined and parsed as dd.MM.yyyy HH:mm in the phone's
                // zone: once that moment has passed only interval and mode show, otherwise date,
                // time, interval and mode. A parse failure and type 12 always show the full form.
                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).equals("F"))
                    tv26.setText(getString(R.string.interval) + " " +
                            cursor.getString(cursor.getColumnIndex("interval_1")) + ", "
                            + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                else if (cursor.getInt(cursor.getColumnIndex("type")) != 12) {
                    String DATE_FORMAT = "dd.MM.yyyy HH:mm";
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    try {
                        // парсим дату со временем из объекта
                        Date date2 = sdf.parse(cursor.getString(cursor.getColumnIndex("alarmdate_11")) +
                                " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")));
                        //проверка на то, наступила ли дата заданного времени
                        if (new Date().after(date2))
                            tv26.setText(getString(R.string.interval) + " " +
                                    cursor.getString(cursor.getColumnIndex("interval_1")) + ", "
                                    + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                        else {
                            // Appends a space and the HH:mm time, then the interval and mode after
                            // commas, to the date already in t1.
                            t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                            t1 += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                            t1 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                            tv26.setText(t1);
                        }
                    } catch (ParseException e) {
                        t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                        t1 += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                        t1 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                        tv26.setText(t1);
                    }
                }
                else {
                    t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                    t1 += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                    t1 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                    tv26.setText(t1);
                }
            }

            // Timer 2 follows the same rules as timer 1, using the _21, _22 and _2 columns.
            t1 = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if (t1.equals("01.01.1970"))
                tv27.setText(getString(R.string.nodata));
            else {
                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).equals("F"))
                    tv27.setText(getString(R.string.interval) + " " +
                            cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                            + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                else if (cursor.getInt(cursor.getColumnIndex("type")) != 12) {
                    String DATE_FORMAT = "dd.MM.yyyy HH:mm";
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    try {
                        // парсим дату со временем из объекта
                        Date date2 = sdf.parse(cursor.getString(cursor.getColumnIndex("alarmdate_21")) +
                                " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")));
                        //проверка на то, наступила ли дата заданного времени
                        if (new Date().after(date2))
                            tv27.setText(getString(R.string.interval) + " " +
                                    cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                                    + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                        else {
                            t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                                    cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                                    + cursor.getString(cursor.getColumnIndex("workingmode_2"));
                            tv27.setText(t1);
                        }
                    } catch (ParseException e) {
                        tv27.setText(t1 + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                                cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                                + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                    }
                }
                else {
                    tv27.setText(t1 + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                            cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                            + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            }

            tv28.setText(cursor.getString(cursor.getColumnIndex("place")));
            tv29.setText(cursor.getString(cursor.getColumnIndex("alwayson")));

            // A device_limit_edit of 1 hides the overflow button; the same flag limits the SIM
            // balance text below.
            String limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));
            if (limit_edit.equals("1"))
            {
                ImageButton imb = findViewById(R.id.newsd_overflow);
                imb.setVisibility(View.GONE);
            }

            // Type 12 hides the external-power and alarm-button rows.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 12)
            {
                LinearLayout ll = findViewById(R.id.newds_extpwr_lay);
                LinearLayout ll2 = findViewById(R.id.newds_alarmb_lay);
                ll.setVisibility(View.GONE);
                ll2.setVisibility(View.GONE);
            }

            // The SIM balance row is always shown in the early layout, even when its text ends up
            // as no data.
            LinearLayout ll = findViewById(R.id.newds_simbal_lay);
            ll.setVisibility(View.VISIBLE);

            TextView tvb = findViewById(R.id.newds_simbal);
            TextView tvb2 = findViewById(R.id.nds_simbalts);

            // Types 12 and 18 may carry a package balance in textinfopak. With the limit flag 1
            // only that package text shows, or no data with the timestamp hidden; with 0 the
            // balance shows, followed by a slash and the package text when there is one. Other
            // types show only textinfo, or no data under the limit flag. Flag values other than 0
            // and 1 leave the layout's text.
            if ((cursor.getInt(cursor.getColumnIndex("type")) == 12)||
                    (cursor.getInt(cursor.getColumnIndex("type")) == 18)) {
                if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")))
                {
                    if (!cursor.getString(cursor.getColumnIndex("textinfopak")).equals("")) {
                        tvb.setText(cursor.getString(cursor.getColumnIndex("textinfopak")));
                    }
                    else
                    {
                        tvb.setText(getString(R.string.nodata));
                        tvb2.setVisibility(View.GONE);
                    }
                }
                else if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0"))) {
                    if (cursor.getString(cursor.getColumnIndex("textinfopak")).equals(""))
                        tvb.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                    else
                        tvb.setText(cursor.getString(cursor.getColumnIndex("textinfo")) + " / " +
                                cursor.getString(cursor.getColumnIndex("textinfopak")));
                }
            }
            else {
                if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1"))) {
                    tvb.setText(getString(R.string.nodata));
                    tvb2.setVisibility(View.GONE);
                }
                else if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")))
                    tvb.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
            }
            // The timestamp is hidden when it holds the sentinel date or the no-data text; setText
            // below doesn't change visibility, so a timestamp hidden above stays hidden.
            if ((cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970"))||
                    (cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))))
                tvb2.setVisibility(View.GONE);
            else
                tvb2.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
        }
        else {
            // Only set for types 13 and 20; it stays null otherwise, and the code below reads it
            // only for those two types.
            Cursor mcursor = null;
            if ((cursor.getInt(cursor.getColumnIndex("type"))==13) ||
                (cursor.getInt(cursor.getColumnIndex("type"))==20))
            {
                // The micro details are selected by sid here, whereas gotoSetDetails selects the
                // same table by the row's _id.
                mcursor = releaseDB.db.query("newdevMicrostats", null, "sid=" + String.valueOf(sid),
                        null, null, null, null);
                // ставим позицию курсора на первую строку выборки
                // если в выборке нет строк, вернется false
                if (!mcursor.moveToFirst())
                {
                    // Without a micro row the panel can't be built, so the main list opens and
                    // this screen finishes; returning here also skips the trip statistics at the
                    // end.
                    Log.d("osmmap","no micro record, goto main");
                    mcursor.close();
                    final Intent intent = new Intent(context, NewSolteTixActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }

            String limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));
            int owner = cursor.getInt(cursor.getColumnIndex("owner"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String imei = cursor.getString(cursor.getColumnIndex("imei"));
            String phone = cursor.getString(cursor.getColumnIndex("phone"));

            // Final alias so the click listeners below can use the activity cursor; they read it
            // when clicked, so they see whatever row the last requery left it on.
            final Cursor dcursor = cursor;
            // The panel path hides the early layout and its state line and shows only the inflated
            // blocks.
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            TextView tvns = findViewById(R.id.newds_curstate);
            tvns.setVisibility(View.GONE);
            LinearLayout lll = findViewById(R.id.newds_late_lay);
            lll.setVisibility(View.VISIBLE);

            LayoutInflater ltInflater = getLayoutInflater();
            // fillStats runs again after every update on tablets, so the old blocks are removed
            // before new ones are added; without this each refresh would append another full set.
            lll.removeAllViews();

            //## block 1
            View item = ltInflater.inflate(R.layout.dsi_tablet_name, null);
            //dsi_content_imei, dsi_content_imei_hint, dsi_content_sim, dsi_content_sim2, dsi_content_sim2_hint
            TextView tv1 = item.findViewById(R.id.dsi_content_imei);
            // Block 1: IMEI, device model name and the SIM phone numbers.
            tv1.setText(imei);

            // Looks up the model name in newdevtypes by the type code; with no such row the hint
            // is formatted with the word device.
            Cursor devcursor = releaseDB.db.query("newdevtypes", null, "_id=" + String.valueOf(type),
                    null, null, null, null);
            if (devcursor.moveToFirst()) {
                String devname = devcursor.getString(devcursor.getColumnIndex("name"));
                TextView tv0 = item.findViewById(R.id.dsi_content_imei_hint);
                tv0.setText(String.format(getString(R.string.dsi_content_imei_hint), devname));
            }
            else{
                TextView tv0 = item.findViewById(R.id.dsi_content_imei_hint);
                tv0.setText(String.format(getString(R.string.dsi_content_imei_hint), "device"));
            }
            devcursor.close();

            // Types 14, 17, 21, 22, 23, 24 and 26 keep their SIM number in phone_n and a second
            // one in phone2_n; other types use phone and never show a second SIM.
            if ((type == 14)||(type == 17)||(type == 21)||(type == 22)||(type == 23)||(type == 24)||(type == 26))
            {
                tv1 = item.findViewById(R.id.dsi_content_sim);
                tv1.setText(cursor.getString(cursor.getColumnIndex("phone_n")));
            }
            else {
                tv1 = item.findViewById(R.id.dsi_content_sim);
                tv1.setText(phone);
            }

            if ((type == 14)||(type == 17)||(type == 21)||(type == 22)||(type == 23)||(type == 24)||(type == 26))
            {
                // The second SIM number and its hint are shown only when phone2_n is non-empty.
                if (!cursor.getString(cursor.getColumnIndex("phone2_n")).isEmpty()) {
                    tv1 = item.findViewById(R.id.dsi_content_sim2);
                    tv1.setText(cursor.getString(cursor.getColumnIndex("phone2_n")));
                    item.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    item.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                }
                else{
                    item.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    item.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                }
            }
            else {
                item.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                item.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }


            //## block 2
            View item2 = null;

            // Block 2: the seven two-slot types get the layout with an operator and balance per
            // SIM.
            if ((type==14)||(type==17)||(type==21)||(type==22)||(type==23)||(type == 24)||(type == 26))
            {
                item2 = ltInflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            }
            else{
                item2 = ltInflater.inflate(R.layout.dsi_tablet_gsm, null);
            }

            // dsi_content_gsm_tv, dsi_content_gsm_ts, dsi_content_gsm_iv,
            // dsi_content_lbs, dsi_content_gsmoper
            String tsig = cursor.getString(cursor.getColumnIndex("gsm"));

            // The gsm column comes in two forms: text with a dB unit, whose number before the unit
            // chooses the icon, or a bare level from 0 to 8. indexOf greater than 0 also requires
            // the unit not to open the text.
            if ((tsig!=null)&&(tsig.indexOf("dB")>0)) {
                //add signal level text
                tv1 = item2.findViewById(R.id.dsi_content_gsm_tv);
                // The dB text is shown unchanged, and the icon comes from the trimmed number in
                // front of the unit.
                tv1.setText(tsig);

                //add signal level image
                //find index of dB
                String stis = tsig.substring(0,tsig.indexOf("dB"));

                try {
                    int level = Integer.valueOf(stis.trim());
                    // Thresholds: 0 gives the empty icon; up to 60 full green; up to 70 the 83
                    // green; up to 80 the 66 yellow; up to 90 the 50 yellow; up to 95 the 33
                    // yellow; above that the 16 red plus a red hint icon. Example: 75 dB gives the
                    // 66 yellow icon. A number that doesn't parse hides the icon and shows no
                    // data.
                    if (level == 0)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    else if (level <= 60)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                    else if (level <= 70)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                    else if (level <= 80)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                    else if (level <= 90)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                    else if (level <= 95)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                    else {
                        ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                        ((ImageView) item2.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);
                    }
                }catch (Exception e)
                {
                    ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }
            else
            {
                try {
                    // Bare levels 0 through 8 each set an icon and a gsm_levelN text, e.g. 4 gives
                    // the 66 yellow icon and gsm_level4; levels 6, 7 and 8 share the full green
                    // icon. Other numbers and an empty or null value keep the layout defaults, and
                    // text that isn't a number hides the icon and shows no data.
                    if ((tsig!=null) && (!tsig.isEmpty())) {
                        int level = Integer.valueOf(tsig.trim());
                        switch (level) {
                            case 0:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));
                                break;
                            case 1:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));
                                break;
                            case 2:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));
                                break;
                            case 3:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));
                                break;
                            case 4:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));
                                break;
                            case 5:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));
                                break;
                            case 6:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));
                                break;
                            case 7:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));
                                break;
                            case 8:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));
                                break;
                        }
                    }
                }catch (Exception e)
                {
                    ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }

            //add signal ts
            tv1 = item2.findViewById(R.id.dsi_content_gsm_ts);
            // Time of the GSM reading, then the cell-location text, both shown as stored.
            tv1.setText(cursor.getString(cursor.getColumnIndex("gsm_ts")));

            //add lbs
            tv1 = item2.findViewById(R.id.dsi_content_lbs);
            tv1.setText(cursor.getString(cursor.getColumnIndex("lbs")));

            //add gsmoper
            // Извлекаем массив из строковых ресурсов
            String[] gpcode = getResources().getStringArray(R.array.mnc_codes);
            // mnc_values holds the operator name at the same index as its code in mnc_codes; the
            // loops below index both with positions from mnc_codes, so mnc_values must be at least
            // as long.
            String[] gp = getResources().getStringArray(R.array.mnc_values);

            if ((type==14)||(type==17)||(type==21)||(type==22)||(type==23)||(type == 24)||(type == 26))
            {
                // Each operator text starts as no data and is overwritten only when its code
                // matches an entry in mnc_codes.
                String cur_mnc = cursor.getString(cursor.getColumnIndex("cur_mnc"));
                ((TextView)item2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));

                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setText(getString(R.string.nodata_common));

                String sim1_mnc = cursor.getString(cursor.getColumnIndex("sim1_mnc"));
                String sim2_mnc = cursor.getString(cursor.getColumnIndex("sim2_mnc"));

                // The tap-to-refresh hint card shows until the user taps it once; the tap hides it
                // and stores simbal_refresh_hint, so later fills hide it at once.
                SharedPreferences sPref = this.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                if  (sPref.getBoolean("simbal_refresh_hint",false)) {item2.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);}
                else{
                final SharedPreferences finalSPref = sPref;
                item2.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setVisibility(View.GONE);
                        finalSPref.edit().putBoolean("simbal_refresh_hint", true).apply();
                    }
                });
                }

                // For each known code, the current, SIM 1 and SIM 2 codes are compared. A matched
                // name longer than 8 characters is drawn at 8sp, 6 to 8 characters at 10sp and up
                // to 5 at 12sp, e.g. a 7-character name at 10sp.
                for (int i=0;i<gpcode.length;i++) {
                    if (cur_mnc.equals(gpcode[i]))
                    {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + gp[i]);
                    }
                    if (sim1_mnc.equals(gpcode[i])) {
                        if (gp[i].length() > 5) {
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gp[i].length() > 8)
                                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                        }
                        else
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(gp[i]);
                    }
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTag(1);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setOnClickListener(new View.OnClickListener() {
                        // Tag 1 on this view makes refreshSimBal ask for SIM 1; the tag and this
                        // listener are set again on every loop pass with the same values. The
                        // lookup goes through the activity and finds the view because item2 is in
                        // the layout by the time it is tapped.
                        public void onClick(View v) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                        }
                    });

                    if (sim2_mnc.equals(gpcode[i])) {
                        if (gp[i].length() > 5) {
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gp[i].length() > 8)
                                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                        }
                        else
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setText(gp[i]);
                    }
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTag(2);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setOnClickListener(new View.OnClickListener() {
                        // Same as SIM 1 with tag 2, so refreshSimBal asks for SIM 2.
                        public void onClick(View v) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                        }
                    });
                }

                // An empty balance column shows the common no-data text instead.
                if (cursor.getString(cursor.getColumnIndex("sim1_bal")).isEmpty()) {
                    ((TextView) item2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                }
                else
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(cursor.getString(cursor.getColumnIndex("sim1_bal")));

                if (cursor.getString(cursor.getColumnIndex("sim2_bal")).isEmpty()) {
                    ((TextView) item2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                }
                else
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(cursor.getString(cursor.getColumnIndex("sim2_bal")));

                // With two SIMs fitted, the active one (used_sim 1 for the first, any other value
                // for the second) gets the green SIM background; with one SIM, the other slot's
                // operator and balance are hidden.
                if (cursor.getInt(cursor.getColumnIndex("sim_cnt")) == 2) {

                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1) {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                    else {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                }
                else
                {
                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1) {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setVisibility(View.GONE);
                        ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim2bal)).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setVisibility(View.GONE);
                        ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim1bal)).setVisibility(View.GONE);
                    }
                }
            }
            else {
                // Single-SIM types match one mnc code with the same text-size rules.
                String mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));

                for (int i = 0; i < gpcode.length; i++) {
                    if (mnc.equals(gpcode[i])) {
                        if (gp[i].length() > 5) {
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gp[i].length() > 8)
                                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        }
                        else
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(gp[i]);
                    }
                }
            }

            //## block 3
            View item3 = ltInflater.inflate(R.layout.dsi_tablet_gps, null);

            //dsi_content_gps, dsi_content_gps_iv, dsi_content_speed, dsi_content_h, dsi_content_cracc
            String tsat = cursor.getString(cursor.getColumnIndex("sat"));
            // Block 3: satellite icon tint. The common no-data text or a count up to 2 is red, 3
            // to 5 yellow, 6 or more green, and text that isn't an integer red; e.g. 4 satellites
            // give yellow.
            if (tsat.equals(this.context.getString(R.string.nodata_common)))
            {
                DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
            }
            else {
                try {
                    int satcnt = Integer.parseInt(tsat);
                    if (satcnt <= 2)
                        DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else if (satcnt <= 5)
                        DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_yellow));
                    else
                        DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_green));
                } catch (Exception e) {
                    DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                }
            }
            tv1 = item3.findViewById(R.id.dsi_content_gps);
            tv1.setText(tsat);

            //add speed
            String tspeed = cursor.getString(cursor.getColumnIndex("v"));
            // The speed column's no-data text is swapped for the common no-data text, and each
            // comma becomes a line break, so a value a,b shows on two lines.
            if (tspeed.equals(getString(R.string.nodata)))
                tspeed = getString(R.string.nodata_common);
            tspeed = tspeed.replace(",","\n");
            tv1 = item3.findViewById(R.id.dsi_content_speed);
            tv1.setText(tspeed);
            //add height
            tv1 = item3.findViewById(R.id.dsi_content_h);
            // Height is read as an integer column and shown with the metre label. The accuracy
            // radius and the fix time with coordinates follow, latitude before longitude here
            // while the early layout shows longitude first.
            tv1.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("height")))+getString(R.string.metr));
            //add lbs acc
            tv1 = item3.findViewById(R.id.dsi_content_cracc);
            tv1.setText(cursor.getString(cursor.getColumnIndex("lbs_radius"))+getString(R.string.metr));
            //add coords
            tv1 = item3.findViewById(R.id.dsi_content_coords);
            tv1.setText(cursor.getString(cursor.getColumnIndex("tscrd"))+"  "+
                    cursor.getString(cursor.getColumnIndex("lat"))+" "+
                    cursor.getString(cursor.getColumnIndex("lng")));

            //## block 4
            View item4 = ltInflater.inflate(R.layout.dsi_tablet_power, null);

            //dsi_content_bat, dsi_content_bat_spent, dsi_content_epwr, dsi_content_epwr_lbl, dsi_content_bat_iv, dsi_content_heat, dsi_content_charge
            String tipwr = cursor.getString(cursor.getColumnIndex("ipwr"));

            // Block 4: the battery icon starts hidden and is shown only when ipwr holds a value
            // other than the common no-data text.
            item4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);

            if  ((!tipwr.isEmpty())&&(!tipwr.equals(this.context.getString(R.string.nodata_common))))
                item4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.VISIBLE);

            try {
                // Maps the voltage to a level from 1 (full) to 5 (empty); 5 stays when no
                // threshold is reached, and each type group has its own voltage steps.
                double ipwrdb = Double.valueOf(tipwr.trim());
                int level = 5;
                // Types 13 and 20 use inclusive steps 4.1, 3.9, 3.61 and 3.31; e.g. 3.95 gives
                // level 2.
                if ((type == 13) || (type == 20)) {
                    if (ipwrdb >= 4.1)
                        level = 1;
                    else if (ipwrdb >= 3.9)
                        level = 2;
                    else if (ipwrdb >= 3.61)
                        level = 3;
                    else if (ipwrdb >= 3.31)
                        level = 4;
                } else if ((type == 14) || (type == 17) || (type == 21) || (type == 22) || (type == 23) || (type == 24) || (type == 26)) {
                    // The two-slot group picks strict thresholds by firmware version: 8.0, 8.2 and
                    // 8.4 use 4.09, 3.89, 3.59 and 3.29; 8.3, 8.5 and 8.7 use 4.94, 4.59, 4.29 and
                    // 3.99; any other version keeps 5.94, 5.59, 4.69 and 4.49. Example: version
                    // 8.3 at 4.4 exceeds only 4.29, giving level 3.
                    String devver = cursor.getString(cursor.getColumnIndex("version"));
                    double lev1 = 5.94;
                    double lev2 = 5.59;
                    double lev3 = 4.69;
                    double lev4 = 4.49;
                    if ((devver.equals("8.2"))||(devver.equals("8.4"))||(devver.equals("8.0")))
                    {
                        lev1 = 4.09;
                        lev2 = 3.89;
                        lev3 = 3.59;
                        lev4 = 3.29;
                    }
                    else if ((devver.equals("8.3"))||(devver.equals("8.5"))||(devver.equals("8.7")))
                    {
                        lev1 = 4.94;
                        lev2 = 4.59;
                        lev3 = 4.29;
                        lev4 = 3.99;
                    }

                    if (ipwrdb > lev1)
                        level = 1;
                    else if (ipwrdb > lev2)
                        level = 2;
                    else if (ipwrdb > lev3)
                        level = 3;
                    else if (ipwrdb > lev4)
                        level = 4;
                } else if (type >= 12) {
                    // Remaining types from 12 upward, such as 12, 16 and 18, use inclusive steps
                    // 4.95, 4.6, 4.31 and 4.01.
                    if (ipwrdb >= 4.95)
                        level = 1;
                    else if (ipwrdb >= 4.6)
                        level = 2;
                    else if (ipwrdb >= 4.31)
                        level = 3;
                    else if (ipwrdb >= 4.01)
                        level = 4;
                } else {
                    // Types below 12 use inclusive steps 5.95, 5.7, 5.51 and 5.21.
                    if (ipwrdb >= 5.95)
                        level = 1;
                    else if (ipwrdb >= 5.7)
                        level = 2;
                    else if (ipwrdb >= 5.51)
                        level = 3;
                    else if (ipwrdb >= 5.21)
                        level = 4;
                }

                // Levels 1 to 5 map to the 100, 75, 50, 25 and 0 battery icons.
                switch (level) {
                    case 1:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);
                        break;
                    case 2:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);
                        break;
                    case 3:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);
                        break;
                    case 4:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);
                        break;
                    case 5:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);
                        break;
                }
            }catch (Exception e)
            {
                // A voltage that doesn't parse hides the icon, while the raw text still shows
                // below.
                item4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            }


            tv1 = item4.findViewById(R.id.dsi_content_bat);
            tv1.setText(tipwr+getString(R.string.volt));
            // Types 13 and 20 show a fixed battery limit note and heater and charger icons, tinted
            // red when their flags are non-zero and grey otherwise. The external-power icon turns
            // black when epwr_n is non-zero, or grey with its label hidden.
            if ((type == 13)||(type == 20)) {
                tv1 = item4.findViewById(R.id.dsi_content_bat_spent);
                tv1.setText(getString(R.string.dsi_bat_limit_micro));

                if (cursor.getInt(cursor.getColumnIndex("heater_on")) == 0)
                {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                    tv1.setText(R.string.off);
                }
                else {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                    tv1.setText(R.string.on);
                }

                if (cursor.getInt(cursor.getColumnIndex("charger_on")) == 0)
                {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                else
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));

                String tipwre = cursor.getString(cursor.getColumnIndex("epwr"));
                if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                }
                else {
                    item4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }

                tv1 = item4.findViewById(R.id.dsi_content_epwr);
                tv1.setText(tipwre);
            }
            else {
                // Other types show spent capacity from batmah and hide the external-power row when
                // the row reports external-power info but no USB-power info.
                tv1 = item4.findViewById(R.id.dsi_content_bat_spent);
                tv1.setText(getString(R.string.dsi_bat_spent_pre, cursor.getString(cursor.getColumnIndex("batmah"))));
                item4.findViewById(R.id.dsi_content_bat_spent).setVisibility(View.VISIBLE);

                if ((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1) &&
                        (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) != 1)) {
                    tv1 = item4.findViewById(R.id.dsi_content_epwr);
                    tv1.setVisibility(View.GONE);
                    item4.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    item4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    String tipwre = cursor.getString(cursor.getColumnIndex("epwr"));
                    if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                        DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                    } else {
                        item4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    }

                    tv1 = item4.findViewById(R.id.dsi_content_epwr);
                    tv1.setText(tipwre);
                }

                // Heater views start hidden and appear only when the device reports external or
                // USB power info and has_heater is non-zero; heater_raw 1 tints red with the on
                // text, any other value grey with off.
                item4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                item4.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);

                if ((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1) ||
                        (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1)) {
                    if (cursor.getInt(cursor.getColumnIndex("has_heater")) != 0) {
                        item4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);

                        item4.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);
                        if (cursor.getInt(cursor.getColumnIndex("heater_raw")) == 1) {
                            DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));

                            tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                            tv1.setText(R.string.on);
                        } else {
                            DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                            tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                            tv1.setText(R.string.off);
                        }
                    }

                    // The charge icon turns red when a reported supply is present (ext_pwr 1 with
                    // its info flag, or usb_pwr 1 with its flag) and the battery reads below 4.1.
                    // At 4.1 or more, or with no such supply, it is hidden; a voltage that doesn't
                    // parse leaves the icon as the layout has it.
                    try {
                        double ipwrdb = Double.valueOf(tipwr.trim());
                        if (((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1) && (cursor.getInt(cursor.getColumnIndex("ext_pwr")) == 1)) ||
                                ((cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1) && (cursor.getInt(cursor.getColumnIndex("usb_pwr")) == 1))) {
                            if (ipwrdb < 4.1)
                                DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            else
                                item4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        } else {
                            item4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            //## block 5
            View item5 = ltInflater.inflate(R.layout.dsi_tablet_inout, null);

            if ((type == 13)||(type == 20))
            {
                // These come from mcursor, which the check near the top of this branch left on its
                // first row.
                int line1_mode_raw = mcursor.getInt(mcursor.getColumnIndex("Mline1mode_raw"));
                boolean line1_active = mcursor.getInt(mcursor.getColumnIndex("MLine1Active")) == 1;
                boolean line2_active = mcursor.getInt(mcursor.getColumnIndex("MLine2Active")) == 1;
                // The polarity field is cleared and kept hidden; it only feeds the inout_1 hint in
                // showHint.
                tv1 = item5.findViewById(R.id.dsi_content_line1_pol);
                tv1.setText("");
                tv1.setVisibility(View.GONE);
                if (!line1_active) {
                    DrawableCompat.setTint(((ImageView) item5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                    tv1 = item5.findViewById(R.id.dsi_content_line1);
                    tv1.setText(R.string.dsi_inout_line1_off);
                } else {
                    DrawableCompat.setTint(((ImageView) item5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    tv1 = item5.findViewById(R.id.dsi_content_line1);
                    tv1.setText(R.string.dsi_inout_line1_on);
                }
                if (line1_mode_raw == 4)
                    ((TextView) item5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol1));
                else if (line1_mode_raw == 5)
                    ((TextView) item5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol2));
                //line2 active?
                //dsi_content_line2
                if (!line2_active)
                {
                    DrawableCompat.setTint(((ImageView)item5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                    tv1 = item5.findViewById(R.id.dsi_content_line2);
                    tv1.setText(R.string.dsi_inout_line2_off);

                    item5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("sid"))));
                            intent.putExtra("name", dcursor.getString(dcursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", dcursor.getString(dcursor.getColumnIndex("imei")));
                            intent.putExtra("lat", dcursor.getString(dcursor.getColumnIndex("lat")));
                            intent.putExtra("lng", dcursor.getString(dcursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnon");
                            startActivity(intent);
                            finish();
                        }
                    });
                }
                else {
                    DrawableCompat.setTint(((ImageView) item5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    tv1 = item5.findViewById(R.id.dsi_content_line2);
                    tv1.setText(R.string.dsi_inout_line2_on);

                    item5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("sid"))));
                            intent.putExtra("name", dcursor.getString(dcursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", dcursor.getString(dcursor.getColumnIndex("imei")));
                            intent.putExtra("lat", dcursor.getString(dcursor.getColumnIndex("lat")));
                            intent.putExtra("lng", dcursor.getString(dcursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnoff");
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                //add call to microconfiguration function
                View.OnClickListener toMicroconfListener = new View.OnClickListener() {
                    // Shared by the configuration icon and its label, so both open the short
                    // commands screen on micro_config.
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, NewShortCommands.class);
                        intent.putExtra("sid", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("sid"))));
                        intent.putExtra("name", dcursor.getString(dcursor.getColumnIndex("name")));
                        intent.putExtra("id", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("_id"))));
                        intent.putExtra("imei", dcursor.getString(dcursor.getColumnIndex("imei")));
                        intent.putExtra("lat", dcursor.getString(dcursor.getColumnIndex("lat")));
                        intent.putExtra("lng", dcursor.getString(dcursor.getColumnIndex("lng")));
                        intent.putExtra("gotocom", "micro_config");
                        startActivity(intent);
                        finish();
                    }
                };
                View iview = item5.findViewById(R.id.dsi_content_toconfig);
                iview.setOnClickListener(toMicroconfListener);
                View tview = item5.findViewById(R.id.dsi_content_toconfig_lbl);
                tview.setOnClickListener(toMicroconfListener);
            }

            //## block 6
            View item6;

            // Block 6: types 13 and 20 use the sensor layout with the balance, filled under the
            // same limit-flag and timestamp rules as the early layout; other types use the omega
            // sensor layout without it.
            if ((type == 13)||(type == 20)) {
                item6 = ltInflater.inflate(R.layout.dsi_tablet_sens, null);

            //dsi_content_bal, dsi_content_bal_pack, dsi_content_temp_iv, dsi_content_temp
                tv1 = item6.findViewById(R.id.dsi_content_bal);
                TextView tv2 = item6.findViewById(R.id.dsi_content_bal_pack);

                if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1"))) {
                    tv1.setText(getString(R.string.nodata));
                    tv2.setVisibility(View.GONE);
                }
                else if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")))
                    tv1.setText(cursor.getString(cursor.getColumnIndex("textinfo")));

                if ((cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970"))||
                        (cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))))
                    tv2.setVisibility(View.GONE);
                else
                    tv2.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
            }
            else {
                item6 = ltInflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }

            //add temperature
            tv1 = item6.findViewById(R.id.dsi_content_temp);
            tv1.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " +
                    this.context.getString(R.string.cels));
            //add movement
            switch (cursor.getInt(cursor.getColumnIndex("v_state")))
            {
                // v_state 1 shows the movement-off text, 2 movement-on, and 0 or any other value
                // the no-data text.
                case 0:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.nodata));
                    break;
                case 1:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.dsi_movement_off));
                    break;
                case 2:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.dsi_movement_on));
                    break;
                default:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.nodata));
                    break;
            }

            // Temperature icon tint: below -20 blue, above 40 red, otherwise black; e.g. -25 gives
            // blue. Only whole numbers parse, so a value such as 21.5 leaves the tint unchanged.
            if ((!cursor.getString(cursor.getColumnIndex("tmp")).isEmpty())&&
                    (!cursor.getString(cursor.getColumnIndex("tmp")).equals(this.context.getString(R.string.nodata_common))))
            {
                String temp = cursor.getString(cursor.getColumnIndex("tmp")).trim();
                try {
                    int temp_int = Integer.parseInt(temp);
                    if (temp_int < -20)
                        DrawableCompat.setTint(((ImageView)item6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_blue));
                    else if (temp_int > 40)
                        DrawableCompat.setTint(((ImageView)item6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else
                        DrawableCompat.setTint(((ImageView)item6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                }catch (Exception e){}
            }

            tv1 = item6.findViewById(R.id.dsi_content_temp);
            tv1.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " +
                    this.context.getString(R.string.cels));

            //## block 7
            View item7 = ltInflater.inflate(R.layout.dsi_tablet_timer, null);
            // Block 7: types 13 and 20 show time and interval per timer plus a mode line, hidden
            // when the mode is blank; other types show date, time and interval and hide the mode
            // lines and both icons.
            if ((type == 13)||(type == 20))
            {
                tv1 = item7.findViewById(R.id.dsi_content_t1);
                tv1.setText("T1 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_12"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_1")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).trim().isEmpty())
                    item7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                else {
                    ((TextView) item7.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode) +
                            ": " + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                }

                tv1 = item7.findViewById(R.id.dsi_content_t2);
                tv1.setText("T2 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_22"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_2")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).trim().isEmpty())
                    item7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                else {
                    ((TextView) item7.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode) +
                            ": " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            }
            else
            {
                item7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                item7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                item7.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                item7.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);

                tv1 = item7.findViewById(R.id.dsi_content_t1);
                tv1.setText("T1 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_11"))+" "+
                        cursor.getString(cursor.getColumnIndex("alarmdate_12"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_1")));
                tv1 = item7.findViewById(R.id.dsi_content_t2);
                tv1.setText("T2 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_21"))+" "+
                        cursor.getString(cursor.getColumnIndex("alarmdate_22"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_2")));
            }

            //## block8
            View item8 = ltInflater.inflate(R.layout.dsi_panel_loc, null);

            //dsi_content_loc, dsi_content_copyloc
            String _place = cursor.getString(cursor.getColumnIndex("place")).trim();
            // Block 8: one trailing comma is cut from the trimmed place, so a place ending in "5,"
            // shows and copies as ending in "5".
            if (_place.endsWith(",")) {
                _place = _place.substring(0,_place.length()-1);
            }
            tv1 = item8.findViewById(R.id.dsi_content_loc);
            tv1.setText(_place);

            final String place = _place;
            // Copies the trimmed place as plain text labelled Location and confirms with a short
            // toast.
            item8.findViewById(R.id.dsi_content_copyloc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", place);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });

            //uplink status block
            View item9 = ltInflater.inflate(R.layout.dsi_uplink_state, null);

            // Uplink block: connection text, time since last contact and the same status lamp rule
            // as the early layout.
            TextView tvu = item9.findViewById(R.id.dsi_uplink_curstate);
            String dcs = cursor.getString(cursor.getColumnIndex("ontext"));
            tvu.setText(dcs);

            TextView tvu2 = item9.findViewById(R.id.dsi_uplink_toff);
            String dtf = cursor.getString(cursor.getColumnIndex("timeoff"));
            tvu2.setText(dtf);

            String ochet = cursor.getString(cursor.getColumnIndex("_on"));
            String m1 = cursor.getString(cursor.getColumnIndex("off_30days"));

            ImageView img = item9.findViewById(R.id.dsi_uplink_img);

            if (ochet.equals("1"))
                img.setImageResource(R.drawable.green32);
            else if (ochet.equals("0")) {
                if (m1.equals("1"))
                    img.setImageResource(R.drawable.red32);
                else
                    img.setImageResource(R.drawable.yellow32);
            }

            // The uplink block goes first, then identity, GSM, GPS, power, the input block for
            // types 13 and 20, sensors, timers and location.
            lll.addView(item9);
            lll.addView(item);
            lll.addView(item2);
            lll.addView(item3);
            lll.addView(item4);
            if ((type == 13)||(type == 20))
                lll.addView(item5);
            lll.addView(item6);
            lll.addView(item7);
            lll.addView(item8);
            // mcursor is non-null only for these two types, so it is closed under the same test.
            if ((type == 13)||(type == 20))
                mcursor.close();
            // For the two-slot group with firmware other than 8.2 and 8.4, the daily section and
            // the newds_ll14, newds_ll15 and newds_ll17 statistics rows are hidden; the local
            // named ll16 holds newds_ll17.
            if ((type==14)||(type==17)||(type==21)||(type==22)||(type==23)||(type == 24)||(type == 26)) {
                if ((!cursor.getString(cursor.getColumnIndex("version")).equals("8.2")) &&
                        (!cursor.getString(cursor.getColumnIndex("version")).equals("8.4"))) {
                    View tv42 = findViewById(R.id.newds_daily);
                    tv42.setVisibility(View.GONE);
                    View ll = findViewById(R.id.newds_dayly_lay);
                    ll.setVisibility(View.GONE);

                    LinearLayout ll14 = findViewById(R.id.newds_ll14);
                    LinearLayout ll15 = findViewById(R.id.newds_ll15);
                    LinearLayout ll16 = findViewById(R.id.newds_ll17);
                    ll14.setVisibility(View.GONE);
                    ll15.setVisibility(View.GONE);
                    ll16.setVisibility(View.GONE);
                }
            }
        }

        TextView tv4 = findViewById(R.id.newds_mileage);
        TextView tv5 = findViewById(R.id.newds_avgsp);
        TextView tv6 = findViewById(R.id.newds_maxsp);
        TextView tv7 = findViewById(R.id.newds_movetime);
        TextView tv8 = findViewById(R.id.newds_fuel);
        ImageView img15 = findViewById(R.id.newds_imj15);
        ImageView img16 = findViewById(R.id.newds_imj16);
        ImageView img17 = findViewById(R.id.newds_imj17);
        ImageView img18 = findViewById(R.id.newds_imj18);
        ImageView img19 = findViewById(R.id.newds_imj19);
        LinearLayout ll14 = findViewById(R.id.newds_ll14);
        LinearLayout ll15 = findViewById(R.id.newds_ll15);
        LinearLayout ll16 = findViewById(R.id.newds_ll16);
        LinearLayout ll17 = findViewById(R.id.newds_ll17);
        LinearLayout ll18 = findViewById(R.id.newds_ll18);

        // Trip statistics shared by both layouts: mileage, average and maximum speed with their
        // unit labels.
        tv4.setText(cursor.getString(cursor.getColumnIndex("mileage")) + " " + getString(R.string.km));
        tv5.setText(cursor.getString(cursor.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        tv6.setText(cursor.getString(cursor.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));

        try {
            // movetime holds seconds, split into hours, minutes and seconds; e.g. 3725 gives 1
            // hour 2 minutes 5 seconds. Zero or less shows 0 hours, and text that isn't a whole
            // number shows raw.
            long tmtmov = Long.parseLong(cursor.getString(cursor.getColumnIndex("movetime")));
            if (tmtmov > 0)
                tv7.setText(String.valueOf(tmtmov/3600)+" "+getString(R.string.hours)+" "+String.valueOf((tmtmov%3600)/60)+
                        " "+getString(R.string.mins)+" "+String.valueOf(tmtmov%60)+" "+getString(R.string.sec));
            else
                tv7.setText("0 "+getString(R.string.hours));
        }catch (Exception e)
        {
            tv7.setText(cursor.getString(cursor.getColumnIndex("movetime")));
        }
        // Fuel value with the litre label.
        tv8.setText(cursor.getString(cursor.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));

    }

    /**
     * onClick target for the settings details view: packs the row's identity and its settings into
     * an Intent for NewDevStatsDetails. Settings come from newdevV7stats for types 12 and up other
     * than 13 and 20, from newdevMicrostats for 13 and 20, and from the main row for types below
     * 12; e.g. type 16 uses V7, type 5 the main row. Nothing starts when the cursor has no row.
     */
    public void gotoSetDetails(View v) {
        Intent intent = new Intent(context, NewDevStatsDetails.class);
        // moveToFirst rewinds the cursor to the device row that the stats and click handlers also
        // read.
        if(cursor.moveToFirst())
        {
            intent.putExtra("sid",cursor.getInt(cursor.getColumnIndex("sid")));
            intent.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("type",cursor.getInt(cursor.getColumnIndex("type")));
            intent.putExtra("emode",cursor.getString(cursor.getColumnIndex("englishmode")));
            if (cursor.getInt(cursor.getColumnIndex("type")) >= 12 && cursor.getInt(cursor.getColumnIndex("type")) != 13 && cursor.getInt(cursor.getColumnIndex("type")) != 20) {
                // settings of these device types are kept in the V7 stats table
                SolteTixDB db = new SolteTixDB(context);
                // The V7 row is matched by the main row's _id, not by sid, and each V7 column is
                // passed under its own column name; with no V7 row the details screen still
                // starts, just without these extras.
                String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                Cursor c = db.db.query(
                        "newdevV7stats",  // The table to query
                        null,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        null,          // The values for the WHERE clause
                        null,                   // don't group the rows
                        null,                   // don't filter by row groups
                        null               // The sort order
                );

                if (c.moveToFirst()) {
                    intent.putExtra("V7WorkingMode",c.getString(c.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText",c.getString(c.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode",c.getString(c.getColumnIndex("V7MonitoringMode")));
                    intent.putExtra("V7GprsInterval",c.getString(c.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone",c.getString(c.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode",c.getString(c.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode",c.getString(c.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval",c.getString(c.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval",c.getString(c.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect",c.getString(c.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime",c.getString(c.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts",c.getString(c.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage",c.getString(c.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    intent.putExtra("V7MaxSmsAttepmts",c.getString(c.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms",c.getString(c.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode",c.getString(c.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted",c.getString(c.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery",c.getString(c.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms",c.getString(c.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs",c.getString(c.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep",c.getString(c.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints",c.getString(c.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout",c.getString(c.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode",c.getString(c.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode",c.getString(c.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode",c.getString(c.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode",c.getString(c.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance",c.getString(c.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay",c.getString(c.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat",c.getString(c.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode",c.getString(c.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode",c.getString(c.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    intent.putExtra("V7TaskInfoOnline",c.getString(c.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone",c.getString(c.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms",c.getString(c.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs",c.getString(c.getColumnIndex("V7TaskInfoGprs")));
                }
                // The query cursor and this second SolteTixDB helper are closed here; the
                // activity's own releaseDB stays open.
                c.close();

                db.close();
            } else {
                // Types below 12 keep their settings in the main row itself; each goes under a
                // short key, e.g. the alwayson column under alwon.
                if (cursor.getInt(cursor.getColumnIndex("type")) != 13 && cursor.getInt(cursor.getColumnIndex("type")) != 20)
                {
                    intent.putExtra("alwon",cursor.getString(cursor.getColumnIndex("alwayson")));
                    intent.putExtra("bbe",cursor.getString(cursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr",cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs",cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt",cursor.getString(cursor.getColumnIndex("audiocheckmaxtime")));
                    intent.putExtra("satsmt",cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode",cursor.getString(cursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn",cursor.getString(cursor.getColumnIndex("batterynotify")));
                    // alan is always sent as the no-data text rather than a row value.
                    intent.putExtra("alan",getString(R.string.nodata));
                    intent.putExtra("hjn",cursor.getString(cursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm",cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm",cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm",cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm",cursor.getString(cursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn",cursor.getString(cursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens",cursor.getString(cursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle",cursor.getString(cursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse",cursor.getString(cursor.getColumnIndex("agpsenables")));
                }
                else
                {
                    // types 13 and 20 keep their settings in the Micro stats table
                    SolteTixDB db = new SolteTixDB(context);
                    // Micro settings are matched by _id and passed under their column names, like
                    // the V7 columns.
                    String selection = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor c = db.db.query(
                            "newdevMicrostats",  // The table to query
                            null,             // The array of columns to return (pass null to get all)
                            selection,              // The columns for the WHERE clause
                            null,          // The values for the WHERE clause
                            null,                   // don't group the rows
                            null,                   // don't filter by row groups
                            null               // The sort order
                    );
                    if (c.moveToFirst())
                    {
                        intent.putExtra("Mtimezone",c.getString(c.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext",c.getString(c.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd",c.getString(c.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1",c.getString(c.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2",c.getString(c.getColumnIndex("Mphonenum2")));
                        intent.putExtra("Mcalltime",c.getString(c.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime",c.getString(c.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime",c.getString(c.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn",c.getString(c.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername",c.getString(c.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword",c.getString(c.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns",c.getString(c.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary",c.getString(c.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport",c.getString(c.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux",c.getString(c.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux",c.getString(c.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime",c.getString(c.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion",c.getString(c.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon",c.getString(c.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff",c.getString(c.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove",c.getString(c.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove",c.getString(c.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation",c.getString(c.getColumnIndex("Mevacuation")));
                        intent.putExtra("Mline1mode",c.getString(c.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode",c.getString(c.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1",c.getString(c.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2",c.getString(c.getColumnIndex("Mlinetime2")));
                    }
                    c.close();
                    db.close();
                }
            }

            // Timer summaries t1 and t2: the sentinel date gives the no-data text, otherwise date,
            // a space and the time, then interval and mode after commas.
            String t1 = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            if(t1.equals("01.01.1970"))
                t1 = getString(R.string.nodata);
            else
            {
                t1 = t1 + " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                t1 = t1 + ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                t1 = t1 + ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
            }
            intent.putExtra("t1",t1);

            // Timer 2 builds the time, interval and mode part in t3 first and appends it after the
            // date, giving the same form as timer 1.
            t1 = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if(t1.equals("01.01.1970"))
                t1 = getString(R.string.nodata);
            else
            {
                String t3 = cursor.getString(cursor.getColumnIndex("alarmdate_22"));
                t3 = t3 + ", " + cursor.getString(cursor.getColumnIndex("interval_2"));
                t3 = t3 + ", " + cursor.getString(cursor.getColumnIndex("workingmode_2"));
                t1 = t1 + " " + t3;
            }
            intent.putExtra("t2",t1);

            startActivity(intent);
        }
    }

    /**
     * Builds the screen in order: locale and preferences first so layouts inflate in the chosen
     * language, then the layout, toolbar, static context and wait dialog, the map and its tile
     * source, the cursor with stateCreate and InitMap, and last the reload timer and its handler.
     * A missing row sends the user back to the main list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        //устанавливаем локаль в зависимости от настроек
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The language preference indexes locale_list; without it LanguageSelector matches the
        // system language. updateConfiguration runs before setContentView, so inflated layouts and
        // getString calls use that locale.
        Locale locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
        // Without a language preference this becomes 0 when the locale applied above is ru and 1
        // otherwise; conf.locale already holds that applied locale here.
        localeIndex=sharedPref.getInt("language",  (conf.locale.getLanguage().equals("ru") ? 0 : 1));

        api_key = sharedPref.getString("api_key", "");
        user_pwd = sharedPref.getString("user_pwd", "");

        server = sharedPref.getString("server", getString(R.string.newhost));
        serverV13 = server.replace("/v1/", "/v1.3/");

        notificationOnce = sharedPref.getBoolean("notificationOnce", true);
        notificationId = sharedPref.getLong("notificationId", 0);
        // The default +03:00 keeps the ±HH:MM shape that the substring code in stateCreate and
        // DatePickerFragment1 depends on.
        user_tz = sharedPref.getString("user_tz", "+03:00");
        mapNew2000 = sharedPref.getBoolean("map_hd_mode", false);

        // The resource flag is also the default, and the check below needs both, so the preference
        // can turn the tablet layout off on a tablet but never on for a phone.
        boolean show_as_tablet=sharedPref.getBoolean("show_as_tablet",isTabletDevice(this));

        SharedPreferences.Editor editor = sharedPref.edit();
        // Written with commit, so one_device_enable is stored before the method goes on.
        editor.putBoolean("one_device_enable", false);
        editor.commit();

        upd_warning_over=false;

        isSat = sharedPref.getBoolean("osmmap_sat_layer", false);

        // DataUpdater comes from its getsInstance factory with the application context, and this
        // activity receives its answers through dataUpdaterResult.
        mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(), this.getApplicationContext(), this);

        if (isTabletDevice(this) && show_as_tablet) {
            Log.d("osmmap", "tablet");
            isTablet = true;

            // tablet_state_layout holds the state pane and the map pane that the code below sizes.
            setContentView(R.layout.tablet_state_layout);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // The state pane takes a third of the screen width, or width divided by 2.5 in
            // portrait; e.g. 1920x1200 landscape gives 640 px and 1200x1920 portrait 480 px.
            int statepanewidth = displayMetrics.widthPixels / 3;
            if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                statepanewidth = (int)((double)displayMetrics.widthPixels / 2.5);
                Log.d("osmmap", "orientation portrait");
            }

            // The width goes in through the pane's SlidingPaneLayout layout params before the pane
            // is opened or closed.
            SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_state_pane)).getLayoutParams();
            lp.width = statepanewidth;
            ((LinearLayout) findViewById(R.id.state_state_pane)).setLayoutParams(lp);

            slidelay = findViewById(R.id.tablet_state_lay);

            // open_state_pane, saved by onDestroy, restores the pane. With it open the map pane
            // spans screen width minus pane width plus 10, e.g. 1920 - 640 + 10 = 1290 px; with it
            // closed, full width plus 10.
            if (sharedPref.getBoolean("open_state_pane", true)) {
                slidelay.openPane();
                SlidingPaneLayout.LayoutParams lpa2 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                lpa2.width = displayMetrics.widthPixels - statepanewidth+10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lpa2);
            } else {
                ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                SlidingPaneLayout.LayoutParams lpa2 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                lpa2.width = displayMetrics.widthPixels + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lpa2);
            }

            // A transparent fade color keeps the map undimmed while the pane slides over it.
            slidelay.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
            // The handle toggles the pane and swaps its chevron to point the way the next tap will
            // move it.
            findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidelay.isOpen()) {
                        slidelay.closePane();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                    } else {
                        slidelay.openPane();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
                    }
                }
            });

//для динамического изменения размера карты взависимости от панели
            final int statepanewidthf=statepanewidth;
            // Keeps the map pane width in step with the slide offset v, from 0 (closed) to 1
            // (open): width = screen - v * pane + 10, e.g. v 0.5 on 1920 px with a 640 px pane
            // gives 1610 px.
            slidelay.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    lp.width = displayMetrics.widthPixels - (int)(v * statepanewidthf) + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lp);
                }

                @Override
                public void onPanelOpened(View view) {
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    lp.width = displayMetrics.widthPixels - statepanewidthf + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lp);
                }

                @Override
                public void onPanelClosed(View view) {
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    lp.width = displayMetrics.widthPixels + 10;
                    // MATCH_PARENT replaces the width computed just before, so a closed pane
                    // leaves the map at the parent's width.
                    lp.width = SlidingPaneLayout.LayoutParams.MATCH_PARENT;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lp);
                }
            });

        }
        else
        {
            Log.d("osmmap", "phone");
            setContentView(R.layout.osmmaplayout);
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set after setContentView and before everything that reads it: the wait dialog,
        // stateCreate, fillStats and the click handlers all use the static context.
        context = this;

        // Built on the context just set, so it belongs to this activity instance.
        waitd = new ProgressDialog(context);
        waitd.setCancelable(false);

        // Relaxes the main-thread StrictMode policy, so disk and network calls made on this thread
        // are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Context ctx = getApplicationContext();
        // osmdroid loads its settings from the default shared preferences before the map view is
        // used, and sends the user agent value set next with its tile downloads.
        org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix");

        osmmap = (MapView) findViewById(R.id.osmmapview);

        if (isSat) {
            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl2));
			String[] _imgUrl ={
					"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
			};
			OnlineTileSourceBase customtileSource = new OnlineTileSourceBase(
					"ARCGisOnline", 0, 18, 256, "", _imgUrl) {
				@Override
				public String getTileURLString(long pMapTileIndex) {
					// This server orders tiles as zoom/y/x, so a tile at zoom 5, x 10, y 12 is
					// fetched as the base URL plus 5/12/10.png.
					return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/"
							+ MapTileIndex.getY(pMapTileIndex) + "/"
							+ MapTileIndex.getX(pMapTileIndex) + ".png";
				}
			};


			// The layer button in InitMap builds the same source again when the user switches back
			// to satellite.
			osmmap.setTileSource(customtileSource);

			((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);
        }
        else {

            if (mapNew2000)
            {
                // The HD source has zoom 1 to 18, 512 px tiles and four base URLs that osmdroid
                // spreads requests over.
                XYTileSource newTileSource = new XYTileSource("AF",1, 18, 512, ".png",
                        new String[] {"https://osm.tiles.example/osm/",
                                "https://a.osm.tiles.example/osm/",
                                "https://b.osm.tiles.example/osm/",
                                "https://c.osm.tiles.example/osm/"},
                        "© OpenStreetMap contributors");
                osmmap.setTileSource(newTileSource);
            }
            else {
                // Language index 0 selects MAPNIK, any other index osmdroid's default source.
                if (localeIndex == 0) {
                    osmmap.setTileSource(TileSourceFactory.MAPNIK);
                } else {
                    osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                }

            }

            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);
        }

        // The built-in zoom buttons are off because InitMap wires the layout's own; pinch zoom
        // stays on and tiles scale with screen density.
        osmmap.setBuiltInZoomControls(false);
        osmmap.setMultiTouchControls(true);
        osmmap.setTilesScaledToDpi(true);

        osmmapController = osmmap.getController();

        Intent intent = getIntent();

        String name = intent.getStringExtra("name");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        // The sid extra is read as an int; -1 when it is missing skips the database and map setup,
        // while the timer below still starts.
        sid = intent.getIntExtra("sid", -1);

        getSupportActionBar().setTitle(name);

        if (sid > 0) {

            releaseDB = new SolteTixDB(this);

            // The selection is built as text from the integer sid, e.g. sid 42 gives sid=42.
            String sel = "sid=" + String.format("%d", sid);
            try {
                // Reads every column of the device's newdevstats row; this cursor stays open for
                // the life of the activity and is requeried after updates rather than recreated.
                cursor = releaseDB.db.query("newdevstats", null, sel, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.d("osmmap", "read DB with " + e.toString());
            }

            // The row must exist to build the screen; otherwise the main list opens and this
            // activity finishes.
            if (cursor.moveToFirst()) {
                getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));

                // Only the tablet layout has the stats pane, so phones skip stateCreate and show
                // just the map.
                if (isTablet) stateCreate(savedInstanceState);

                Log.d("osmmap", "pre initmap");
                InitMap();

                Log.d("osmmap", "post initmap");
            } else {
                Log.d("osmmap", "no record, goto main");
                startActivity(new Intent(context, NewSolteTixActivity.class));
                finish();
            }
        }

        loadtimer_flM = true;
        // The thread itself touches no views or data; it only posts messages, and the handler does
        // the work on the main thread.
        reloadTimerM=new Thread(new Runnable() {
            @Override
            public void run() {

                // upd_interval is the reload period in seconds, defaulting to the
                // default_upd_interval string resource parsed as an integer.
                int interval = sharedPref.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                int count = 0;

                try {

                    while (loadtimer_flM) {
                        if (loadtimer_flM) {
                            // The counter reaches the interval once per period: with 30 the first
                            // message goes after 30 seconds and then every 30 seconds, and the
                            // counter starts over after each send.
                            if (count == interval) {
                                Log.d("osmmap", "inside timer:" + reloadTimerM.getName());
                                reloadHandlerM.sendEmptyMessage(3);
                                count = 0;
                            }
                        }

                        // Sleeping one second per pass means clearing loadtimer_flM ends the loop
                        // within about a second.
                        TimeUnit.SECONDS.sleep(1);
                        count++;
                    }
                }
                catch (InterruptedException e) {
                    Log.d("osmmap", "timer with" + e.toString());
                }
                catch (Exception e) {
                    Log.d("osmmap", "timer with" + e.toString());
                }

                Log.d("osmmap", "exit timer:" + reloadTimerM.getName());
            }
        });

         reloadTimerM.start();
        Log.d("osmmap", "start timer:" + reloadTimerM.getName());

        // Assigned right after the thread starts; with a positive interval the thread's first
        // message comes a full interval later, and onResume's message 5 follows onCreate. The
        // no-argument Handler binds to this thread's looper, so onceSidUpdate is called on the
        // main thread.
        reloadHandlerM = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Every message makes the same request for this sid, the current day bounds and
                // the tablet flag; the answer comes back through dataUpdaterResult.
                mDataUpdater.onceSidUpdate(sid, date_from, date_to, isTablet);
            }
        };

        findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse((isSat) ? getString(R.string.osm_copyright_link2) : getString(R.string.osm_copyright_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });



		// Kept for startRequestLocation and stopRequestLocation; onDestroy drops the reference.
		locationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
    }

    /**
     * Registers locationListener with each enabled provider among GPS and network, at most one fix
     * every 35 s with no minimum distance; a disabled provider is skipped. Without location
     * permission the SecurityException reaches the caller, and onResume catches it.
     */
    public void startRequestLocation() throws SecurityException{

        Log.d("osmmap", "location updates started");

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    35000,
                    0, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    35000,
                    0, locationListener);
        }
    }

    /**
     * Removes the listener from every provider it was registered with; onStop calls this so no
     * fixes arrive while the screen is hidden.
     */
    public void stopRequestLocation() throws SecurityException{
        Log.d("osmmap", "location updates stopped");
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Reads the R.bool.isTablet resource; static so it can be asked with any Context.
     */
    public static boolean isTabletDevice(Context context){
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Centers the map on the intent coordinates at zoom 17, wires the zoom, my-location and layer
     * buttons, adds the scale bar, builds the device marker with its bubble and direction arrow
     * from the cursor row, and adds an events overlay that closes bubbles on a tap. Marker setup
     * failures are logged and leave the rest of the map working. onCreate calls it once after the
     * row is found.
     */
    public void InitMap(){
        osmmapController.setCenter(new GeoPoint(Double.valueOf(lat),Double.valueOf(lng)));
        osmmapController.setZoom(17);
        osmmap.invalidate();

        //местоположение
        ImageView btn = findViewById(R.id.osmmap_zoomin);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zoom taps are ignored while an animation runs, so a second tap can't cut into
                // one already in progress.
                if(!osmmap.isAnimating())
                    osmmap.getController().zoomIn();
            }
        });
        btn = findViewById(R.id.osmmap_zoomout);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!osmmap.isAnimating())
                    osmmap.getController().zoomOut();
            }
        });
        // Centers on the phone's last fix and creates or moves the person marker; with no fix yet,
        // or on any error, a toast says the position is unknown.
        btn = findViewById(R.id.osmmap_mylocation);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (lastLocation != null) {
                        if (!osmmap.isAnimating() ) {
                            osmmapController.setCenter(lastLocation);
                            if (myLocMark == null) {
                                myLocMark = new Marker(osmmap);
                                myLocMark.setAnchor(0.5f, 0.5f);
                                myLocMark.setIcon(context.getResources().getDrawable(R.drawable.person));
                                osmmap.getOverlays().add(myLocMark);
                            }
                            myLocMark.setPosition(lastLocation);
                        }
                    } else {
                        Toast.makeText(context,
                                getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e){
                    Toast.makeText(context,
                            getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                    Log.d("osmmap", "osm my position failed:" + e.toString());
                }
          }
        });
        btn = findViewById(R.id.osmmap_layers);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!osmmap.isAnimating()) {
                    SharedPreferences sPref =
                          context.getSharedPreferences(
                                  getString(R.string.preference_file_key),
                                  Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();

                    if(!isSat){
                        isSat = true;
                        TextView tv = (TextView) findViewById(R.id.osmmap_copyright);
                        tv.setText( getString(R.string.osm_copyright_lbl2) );
                        String[] baseUrl = {
                                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
                                    osmmap.setTileSource(new OnlineTileSourceBase("ARCGisOnline",
                                    0, 18, 256, "", baseUrl) {
                            @Override
                            public String getTileURLString(long pMapTileIndex) {
                                return getBaseUrl()
                                        + MapTileIndex.getZoom(pMapTileIndex)
                                        + "/" + MapTileIndex.getY(pMapTileIndex)
                                        + "/" + MapTileIndex.getX(pMapTileIndex)
                                        + ".png";
                            }
                        });
                                    ImageButton ibtn = (ImageButton) (findViewById(R.id.osmmap_layers));
                                    ibtn.setImageResource( R.drawable.maplayers_pressed);
                    } else {
                        isSat = false;
                        TextView tv = (TextView) findViewById(R.id.osmmap_copyright);
                        tv.setText( getString(R.string.osm_copyright_lbl) );

                        // The street layer again follows the HD preference first and then the
                        // language index, as in onCreate.
                        if (mapNew2000) {
                            final XYTileSource AFTileSource = new XYTileSource("AF", 1,
                                                    18, 512, ".png",
                                    new String[]{"https://osm.maptiles.example/osm/",
                                     "https://a.osm.maptiles.example/osm/",
                                     "https://b.osm.maptiles.example/osm/",
                                     "https://c.osm.maptiles.example/osm/"
                            }, "\u00A9 OpenStreetMap contributors");
                                    osmmap.setTileSource(AFTileSource);
                        } else {
                            if (localeIndex == 0)
                                osmmap.setTileSource(TileSourceFactory.MAPNIK);
                            else
                                osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                                  }

                                    ImageButton ibtn = (ImageButton) (findViewById(R.id.osmmap_layers));
                                    ibtn.setImageResource( R.drawable.maplayers);
                    }
                    // apply stores the preference without blocking; the in-memory isSat already
                    // holds the new state.
                    ed.putBoolean("osmmap_sat_layer", isSat);
                    ed.apply();
                }
            }
        });

        //отображение линейки
        scaleBarOverlay = new ScaleBarOverlay(osmmap);
        // The scale bar sits at a fixed offset from the map's corner: 80 dp on tablets, 48 dp on
        // phones, converted to pixels, e.g. 48 dp at density 2.0 gives 96 px.
        scaleBarOverlay.setCentred(false);
        osmmap.getOverlays().add(this.scaleBarOverlay);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp;
        if(isTablet)
            dp = 80;
        else
            dp = 48;
        int x = (int) (dp * dm.density);
        this.scaleBarOverlay.setScaleBarOffset(x, x);

        String wh = "sid="+String.format("%d", sid);
        try {
            // Reuses the cursor from onCreate and queries again only when it is missing or closed;
            // moveToFirst then puts it on the device row.
            if (cursor == null || cursor.isClosed())
                cursor = releaseDB.db.query("newdevstats", null, wh, null,
                        null, null, null);
            cursor.moveToFirst();

            // The marker takes lbs_radius parsed as a double; a non-numeric value throws, and the
            // catch below skips the rest of the marker setup.
            osmMark1 = new AFOsmMarker(osmmap, Double.valueOf(
                    cursor.getString(cursor.getColumnIndex("lbs_radius")) ));
            osmMark1.setAnchor(0.5f, 0.5f);
            osmMark1.setPosition(new GeoPoint(
                    Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))),
                    Double.valueOf(cursor.getString(cursor.getColumnIndex("lng")))
            ));
            // The custom bubble adds coordinate source, time, speed, accuracy and place lines to
            // the marker's title and description.
            osmMark1.setInfoWindow(new SoltetixInfoWindow(osmmap));
            osmMark1.setTitle(cursor.getString(cursor.getColumnIndex("name")));
            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1"))
                osmMark1.setImage(context.getResources().getDrawable(R.drawable.green32));
            else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")){
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                    osmMark1.setImage(context.getResources().getDrawable(R.drawable.red32));
                else
                    osmMark1.setImage(context.getResources().getDrawable(R.drawable.yellow32));
            }
            // The description line carries timeoff; the bubble then receives the coordinate
            // source, the fix time and the speed.
            osmMark1.setSubDescription(cursor.getString(cursor.getColumnIndex("timeoff")));
            ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                    setCoordStr(getString(R.string.nm_gpsfrom) + " " +
                            cursor.getString(cursor.getColumnIndex("gps")));
            ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                    setTs(cursor.getString(cursor.getColumnIndex("ts")));
            ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                    setV(cursor.getString(cursor.getColumnIndex("v")));
            // A positive accuracy radius adds a line with the error label, the radius and the
            // metre label; zero or less hides that line.
            String tws = cursor.getString(cursor.getColumnIndex("lbs_radius"));
            Double twd = Double.valueOf(tws);
            if (twd > 0){
                ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                        setLbsStr(getString(R.string.koord_error) + " " +
                                cursor.getString(cursor.getColumnIndex("lbs_radius")) +
                                getString(R.string.metr), true);

            }
            else {
                ((SoltetixInfoWindow) (osmMark1.getInfoWindow())).setLbsStr("", false);
            }

            tws = cursor.getString(cursor.getColumnIndex("place"));
            // A place is shown only when present and not the no-data text.
            if (tws != null && !tws.isEmpty() && !tws.equals(getString(R.string.nodata)))
                ((SoltetixInfoWindow) (osmMark1.getInfoWindow())).setPlace(tws);

            // The plain icon comes from getMarkerIcon by icon color and type; vicon is a second
            // copy whose bitmap is drawn over the arrow below.
            osmMark1.setIcon(context.getResources().
                    getDrawable(getMarkerIcon(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))
                    )));
            Drawable vicon = context.getResources().
                    getDrawable(getMarkerIcon(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))
                    ));
            // The cast needs the marker drawable to be a BitmapDrawable; its bitmap is the top
            // layer of the composite icon.
            final Bitmap curmarkBitmap = ((BitmapDrawable) vicon).getBitmap();

            // A marker tap toggles its bubble and returns true, so the tap isn't passed on to the
            // overlays below.
            osmMark1.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    if (osmMark1.isInfoWindowShown())
                        osmMark1.closeInfoWindow();
                    else
                        osmMark1.showInfoWindow();
                    return true;
                }
            });

            // Added before the bitmap work, so the marker is on the map even if a later step
            // fails.
            osmmap.getOverlays().add(osmMark1);
            Bitmap bmcomp = null;
            // Icon type 2 rotates the marker icon itself. Other types draw the colored triangle at
            // the top of a taller transparent bitmap, so that after rotation about its center the
            // arrow circles around the icon instead of covering it.
            if(cursor.getInt(cursor.getColumnIndex("icon_type")) == 2){
                bmcomp = BitmapFactory.decodeResource(getResources(),
                        getMarkerIcon(
                                cursor.getInt(cursor.getColumnIndex("icon_color")),
                                cursor.getInt(cursor.getColumnIndex("icon_type"))
                        ));
            }
            else {
                Bitmap bmpp = BitmapFactory.decodeResource(getResources(),
                        getMarkerArrowIcon(
                                cursor.getInt(cursor.getColumnIndex("icon_color"))
                        ));
                // k sets the gap below the arrow as a share of its height per icon type, 1.0 for
                // types not listed.
                double k = 1.0;
                switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                    case 0:
                        k = 0.75;
                        break;
                    case 9:
                        k = 1.06;
                        break;
                    case 12:
                    case 13:
                        k = 1.09;
                        break;
                    case 21:
                        k = 1.156;
                        break;
                    case 22:
                        k = 1.313;
                        break;
                    case 23:
                        k = 1.187;
                        break;
                    case 24:
                        k = 1.06;
                        break;
                    case 25:
                        k = 0.843;
                        break;
                }
                // Height = (arrow height + floor(k * arrow height)) * 2; e.g. a 40 px arrow with k
                // 0.75 gives an offset of 30 and a 140 px bitmap with the arrow at its top.
                int offs = (int) Math.floor(k * bmpp.getHeight());
                int nheight = (bmpp.getHeight() + offs) * 2;
                bmcomp = Bitmap.createBitmap(bmpp.getWidth(), nheight, Bitmap.Config.ARGB_8888);
                Canvas cmpCanvas = new Canvas(bmcomp);
                // The arrow is drawn at the top-left corner; everything below it stays
                // transparent.
                cmpCanvas.drawBitmap(bmpp, 0, 0, null);
            }

            Matrix matrix = new Matrix();
            // Rotates by the azimuth in degrees, clockwise on screen; createBitmap with the matrix
            // enlarges the bitmap to hold the turned image.
            matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
            Bitmap corierBitmap = Bitmap.createBitmap(bmcomp,
                    0,0, bmcomp.getWidth(),bmcomp.getHeight(),
                    matrix, true);
            BitmapDrawable corierDrawable = new BitmapDrawable(getResources(), corierBitmap);
            // For type 2 the rotated icon is the marker. For other types the arrow is drawn only
            // when v_state is 2 or more; otherwise the plain icon set above stays.
            if(cursor.getInt(cursor.getColumnIndex("icon_type")) == 2){
                osmMark1.setIcon(corierDrawable);
            }
            else if (cursor.getInt(cursor.getColumnIndex("v_state")) >= 2) {  //накладываем значок поверх стрелки
                // The composite takes the larger width and height of the two bitmaps and centers
                // both, the arrow beneath the icon.
                int wdth = curmarkBitmap.getWidth();
                if (corierBitmap.getWidth() > wdth)     wdth = corierBitmap.getWidth();

                Bitmap bmOverlay = Bitmap.createBitmap( wdth,
                        Math.max(curmarkBitmap.getHeight(), corierBitmap.getHeight()),
                                   curmarkBitmap.getConfig());
                Canvas canvas = new Canvas(bmOverlay);

                canvas.drawBitmap(corierBitmap, (bmOverlay.getWidth() - corierBitmap.getWidth())/2, (bmOverlay.getHeight() - corierBitmap.getHeight())/2, null);
                canvas.drawBitmap(curmarkBitmap, (bmOverlay.getWidth() - curmarkBitmap.getWidth())/2, (bmOverlay.getHeight() - curmarkBitmap.getHeight())/2, null);

                osmMark1.setIcon(new BitmapDrawable(getResources(), bmOverlay));
            }
        } catch (Exception e){
            // A missing column, a bad number or a missing drawable ends the marker setup here; the
            // marker may already be on the map with whatever was set before the failure.
            Log.d("osmmap", "read DB with "+e.toString());
        }

        // A confirmed single tap on the map closes every open bubble and returns false, so the tap
        // isn't consumed; long presses are ignored.
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                    InfoWindow.closeAllInfoWindowsOn(osmmap);
                    return false;
            }
            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };
        MapEventsOverlay overlay = new MapEventsOverlay(context, mapEventsReceiver);
        // Inserted at index 0 so it lies under the marker; osmdroid offers taps to the topmost
        // overlays first, so a tap on the marker reaches the marker before this overlay.
        this.osmmap.getOverlays().add(0, overlay);

        // The bubble opens at start, so the device's details show without a tap.
        if (osmMark1 != null)
            osmMark1.showInfoWindow();
        osmmap.invalidate();

    }

    /**
     * Moves the device marker to fresh coordinates after a data update, rebuilding its icon, lamp
     * image and bubble texts from the requeried row with the same rules as InitMap. Either
     * coordinate equal to the no-data text leaves everything as it was. osmMark1 must already
     * exist, so InitMap has to have run first.
     */
    public void PanTo(String lat, String lng) {
        Drawable markerD = null;
        Bitmap markerB = null;
        if (lat.equals(getString(R.string.nodata))
                || lng.equals(getString(R.string.nodata))) {
            return;
        }
        // animateTo glides the map to the new point, unlike the instant setCenter in InitMap.
        osmmapController.animateTo(new GeoPoint(Double.valueOf(lat), Double.valueOf(lng)));
        Log.d("osmmap", "panto " + lat + ", " + lng);

        // The marker jumps at once to the point the camera is gliding toward.
        osmMark1.setPosition(new GeoPoint(Double.valueOf(lat), Double.valueOf(lng)));
        //An icon:
        Bitmap bmp = null;
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) != 2) {
            bmp = BitmapFactory.decodeResource(getResources(),
                    getMarkerArrowIcon(cursor.getInt(cursor.getColumnIndex("icon_color"))));
            // ratio of the extra transparent space below the arrow to the arrow height
            double heightRatio;
            // Same gap ratios as InitMap, with 1.0 for other icon types; e.g. type 22 with a 40 px
            // arrow gives 2 * (40 + 52) = 184 px.
            switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                case 0:
                    heightRatio = 0.75;
                    break;
                case 9:
                    heightRatio = 1.06;
                    break;
                case 12:
                    heightRatio = 1.09;
                    break;
                case 13:
                    heightRatio = 1.09;
                    break;
                case 21:
                    heightRatio = 1.156;
                    break;
                case 22:
                    heightRatio = 1.313;
                    break;
                case 23:
                    heightRatio = 1.187;
                    break;
                case 24:
                    heightRatio = 1.06;
                    break;
                case 25:
                    heightRatio = 0.843;
                    break;
                default:
                    heightRatio = 1.0;
            }
            Bitmap outBmp = Bitmap.createBitmap(bmp.getWidth(),
                    2 * (bmp.getHeight() + (int) Math.floor(heightRatio * bmp.getHeight())),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBmp);
            canvas.drawBitmap(bmp, 0, 0, null);
            bmp = outBmp;
        } else {
            // Icon type 2 rotates the marker icon itself, as in InitMap.
            bmp = BitmapFactory.decodeResource(getResources(),
                    getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))));
        }
        //Turn icon:
        Matrix matrix = new Matrix();
        matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
        // Rotation uses the same azimuth column and clockwise rule as InitMap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight(), matrix, true);

        Drawable d = new BitmapDrawable(getResources(), rotatedBitmap);
        //Marker icon:
        {
            // The plain marker icon, used alone when the device isn't moving and as the top layer
            // of the composite otherwise.
            Resources res = context.getResources();
            markerD = (res.getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                    cursor.getInt(cursor.getColumnIndex("icon_type")))));
            markerB = ((BitmapDrawable) markerD).getBitmap();
        }
        //Draw icon:
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            osmMark1.setIcon(d);
        } else {
            // v_state below 2 shows the plain icon without the arrow; 2 or more centers the icon
            // over the rotated arrow on a bitmap as large as the bigger of the two.
            if (cursor.getInt(cursor.getColumnIndex("v_state")) < 2) {
                osmMark1.setIcon(markerD);
            } else {
                Bitmap resultBitmap = Bitmap.createBitmap(Math.max(markerB.getWidth(), rotatedBitmap.getWidth()),
                        Math.max(markerB.getHeight(), rotatedBitmap.getHeight()), markerB.getConfig());
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(rotatedBitmap,
                        (resultBitmap.getWidth() - rotatedBitmap.getWidth()) / 2,
                        (resultBitmap.getHeight() - rotatedBitmap.getHeight()) / 2, null);
                canvas.drawBitmap(markerB, (resultBitmap.getWidth() - markerB.getWidth()) / 2,
                        (resultBitmap.getHeight() - markerB.getHeight()) / 2, null);
                osmMark1.setIcon(new BitmapDrawable(getResources(), resultBitmap));
            }
        }
        // Same lamp rule as the other status views: _on 1 green, _on 0 red when off_30days is 1
        // and yellow otherwise.
        if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
            osmMark1.setImage(context.getResources().getDrawable(
                    R.drawable.green32));
        } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")
                && cursor.getString(cursor.getColumnIndex("off_30days")).equals("1")) {
            osmMark1.setImage(context.getResources().getDrawable(
                    R.drawable.red32));
        } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
            osmMark1.setImage(context.getResources().getDrawable(
                    R.drawable.yellow32));
        }
        // The bubble texts are refreshed from the new row, with the same accuracy and place rules
        // as InitMap.
        osmMark1.setSubDescription(cursor.getString(cursor
                .getColumnIndex("timeoff")));
        ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setCoordStr(getString(R.string.nm_gpsfrom) + " " +
                cursor.getString(cursor.getColumnIndex("gps")));
        ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setTs(cursor.getString(cursor
                .getColumnIndex("ts")));
        ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setV(cursor.getString(cursor
                .getColumnIndex("v")));
        // A non-numeric lbs_radius throws NumberFormatException out of this method, and
        // dataUpdaterResult's catch logs it.
        if (Double.valueOf(cursor.getString(cursor
                .getColumnIndex("lbs_radius"))) > 0) {
            ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setLbsStr(getString(R.string.koord_error) + " " + cursor.getString(cursor
                    .getColumnIndex("lbs_radius")) + getString(R.string.metr), true);
        } else {
            ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setLbsStr("", false);
        }
        {
            String place = cursor.getString(cursor
                    .getColumnIndex("place"));
            if (place != null && !place.isEmpty() && !place.equals(getString(R.string.nodata))) {
                ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setPlace(place);
            }
        }
        // An open bubble is closed and reopened so it is laid out again with the new texts; a
        // closed one stays closed.
        if (osmMark1.isInfoWindowShown()) {
            osmMark1.closeInfoWindow();
            osmMark1.showInfoWindow();
        }
        osmmap.invalidate();
    }

    /**
     * Restarts what onStop stopped: sets the timer flag, starts a new timer thread when the old
     * one has ended, recenters and fits the map to the accuracy radius 300 ms later, asks for a
     * reload at once with message 5, and restarts location updates.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("osmmap", "map resume");
        loadtimer_flM = true;

        // A thread still alive, for instance asleep in its last second after onStop, is left to
        // continue now that the flag is set again, and no second thread is started.
        if (!reloadTimerM.isAlive()) {
            reloadTimerM = new Thread(new Runnable() {
                public void run() {
                    int UPD_INTERVAL = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).
                            getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                    try {
                        // Same counting as the thread in onCreate: message 3 every UPD_INTERVAL
                        // seconds, ending within a second of the flag being cleared.
                        for (int i = 0; loadtimer_flM; ) {
                            // update with timer:
                            if (loadtimer_flM && i == UPD_INTERVAL) {
                                i = 0;
                                Log.d("osmmap", "inside timer:" + reloadTimerM.getName());
                                reloadHandlerM.sendEmptyMessage(3);
                            }
                            TimeUnit.SECONDS.sleep(1);
                            i++;
                        }
                    } catch (InterruptedException e) {
                        Log.d("osmmap", "timer with" + e.toString());
                    }
                    catch (Exception e) {
                        Log.d("osmmap", "timer with" + e.toString());
                    }
                    Log.d("osmmap", "exit timer:" + reloadTimerM.getName());
                }
            });
            reloadTimerM.start();
        }
        //Pan center:
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    // Runs on the main thread 300 ms after onResume and needs an open cursor,
                    // whose row supplies the center and the radius.
                    if (cursor != null && !cursor.isClosed()) {
                        osmmapController.setCenter(new GeoPoint(Double.valueOf(cursor.getString(
                                cursor.getColumnIndex("lat"))), Double.valueOf(cursor.getString(
                                cursor.getColumnIndex("lng")))));
                        if (cursor.getString(
                                cursor.getColumnIndex("lbs_radius")) != null
                                && !cursor.getString(
                                cursor.getColumnIndex("lbs_radius")).equals("")) {
                            // Fits the map to a box around the device sized by the accuracy
                            // radius: latitude shifts by radius * 0.0000089 and longitude by that
                            // amount divided by cos(0.018 * latitude). E.g. radius 1000 at
                            // latitude 55 gives ±0.0089 in latitude, and cos(0.99) ≈ 0.549 gives
                            // ±0.0162 in longitude.
                            Double radius = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lbs_radius")));
                            Double north = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lat"))) + (radius * 0.0000089);
                            Double south = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lat"))) - (radius * 0.0000089);
                            Double east = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lng"))) + (radius * 0.0000089) / Math.cos(
                                    0.018 * Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))));
                            Double west = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lng"))) - (radius * 0.0000089) / Math.cos(
                                    0.018 * Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))));
                            BoundingBox bb = new BoundingBox(north, east, south, west);
                            // false turns animation off, so the map jumps straight to the box.
                            osmmap.zoomToBoundingBox(bb, false);
                        }
                    }
                } catch (Exception e) {
                    Log.d("osmmap", "error read db: " + e.toString());
                }
                osmmap.invalidate();
            }
        }, 300);
        //Update data:
        reloadHandlerM.sendEmptyMessage(5);
        //Start track location changes:
        try {
            // A missing location permission throws SecurityException here; it is logged and the
            // map works without the person marker.
            this.startRequestLocation();
        } catch (Exception e) {
            Log.d("osmmap", "try start locations update with exc." + e.getMessage());
        }
    }

    /**
     * Stops the timer, dismisses the static wait dialog, closes the cursor and then its database,
     * stores whether the tablet pane is open for the next onCreate, and drops the location
     * references.
     */
    @Override
    public void onDestroy() {
        loadtimer_flM = false;
        Log.d("osmmap", "map destroy");
        if (waitd != null) {
            waitd.dismiss();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (releaseDB != null && releaseDB.db.isOpen()) {
            releaseDB.close();
        }
        SharedPreferences.Editor ed;
        ed = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        // Only the tablet layout has the sliding pane, so slidelay is read only then; commit
        // stores the flag before the activity goes away.
        if (isTablet) {
            ed.putBoolean("open_state_pane", slidelay.isOpen());
            ed.commit();
        }
        if (locationListener != null) {
            locationListener = null;
        }
        if (locationManager != null) {
            locationManager = null;
        }
        super.onDestroy();
    }

    /**
     * Clears the timer flag so the thread ends within a second, and removes location updates;
     * onResume restarts both.
     */
    @Override
    public void onStop() {
        Log.d("osmmap", "stop map");
        loadtimer_flM = false;
        stopRequestLocation();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to NewSolteTixActivity and closes the map, instead of popping the
        // back stack.
        Intent intent = new Intent(context, NewSolteTixActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Every menu item, the toolbar's up arrow included, behaves like Back and returns to the main
     * list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        this.onBackPressed();
        return true;
    }

    // listener for command button click:
    public void bnCommandAction(View v) {
        // Opens the short commands screen for this device, passing sid and _id as text along with
        // name, coordinates and IMEI, then finishes this screen; an empty or closed cursor only
        // logs.
        try {
            if (cursor.moveToFirst()) {
                Intent intent = new Intent(context, NewShortCommands.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoCommand with:" + e.toString());
        }
    }

    // listener for track button click:
    public void bnTrackAction(View v) {
        // Same as bnCommandAction, but opens the track screen.
        try {
            if (cursor.moveToFirst()) {
                Intent intent = new Intent(context, NewTrackActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoTrack with:" + e.toString());
        }
    }

    /**
     * Asks the server to stop showing one notification: shows the wait dialog, runs the request
     * off the main thread and dismisses the dialog when it ends. The request's result is not shown
     * to the user.
     */
    public class noNotifyTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.show();

        }
        @Override
        protected String doInBackground(String... urls) {
            String result="fail";
            try {
                // urls[0] is the full notify_noshow URL built by noNotification.
                result=noNotifyRequest(urls[0]);

            } catch (IOException e) {
                waitd.dismiss();
                // An IOException dismisses the dialog here and returns the error text instead of
                // the request result.
                return "error.invalid url";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // When the activity is finishing, onDestroy has already dismissed the dialog, so
            // nothing more is done.
            if (isFinishing()) return;

            if (waitd!=null)  waitd.dismiss();
        }
    }

    /**
     * Opens the history screen for this device with the same extras as the command and track
     * buttons, then finishes this screen; BaseColumns._ID names the _id column.
     */
    public void bnHistoryAction(View view)
    {

        Intent gothistory;
        try {
            if (cursor.moveToFirst()){
                gothistory=new Intent(context,HistoryActivity.class);
                gothistory.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
                gothistory.putExtra("sid",String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                gothistory.putExtra("id",String.valueOf(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))));
                gothistory.putExtra("lat",cursor.getString(cursor.getColumnIndex("lat")));
                gothistory.putExtra("lng",cursor.getString(cursor.getColumnIndex("lng")));
                gothistory.putExtra("imei",cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(gothistory);
                finish();
            }
        }
        catch (Exception e)
        {
            Log.d("osmmap", "map try gotoHistory with:" + e.toString());
        }
    }

    /**
     * Opens the device states screen with only the row's _id as text.
     */
    public void bnStateAction(View view)
    {

        Intent gostate;
        gostate=new Intent(context,NewDeviceStatesActivity.class);
        try {
            if (cursor.moveToFirst()){
                gostate.putExtra("id",String.valueOf(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))));
                startActivity(gostate);
                finish();
            }
        }
        catch (Exception e)
        {
            Log.d("osmmap", "map try gotoCommand with:" + e.toString());

        }
    }

    /**
     * Builds a TLS socket factory whose trust managers accept only the certificates in the
     * keystore stored as the testcontrol raw resource. The keystore uses the platform default type
     * and the trust managers the default algorithm; no key managers and the default random source
     * are passed. From the SSLContext line on, context names that local SSLContext, not the static
     * field.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory()
            throws Exception {

        KeyStore trustStore = null;
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream trustStoreStream = context.getResources()
                .openRawResource(R.raw.testcontrol);
        char[] password = "".toCharArray();

        trustStore.load(trustStoreStream, password);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * Shows a non-cancelable dialog with the message and a hide checkbox. OK with the box ticked
     * asks the server to stop showing notification ntid; either way notificationNow is cleared, so
     * a later update can show another one.
     */
    public void ShowNotification(String msgtext, final long ntid)
    {
        // setCancelable(false) leaves OK as the only way to close the dialog.
        notificationDialog=new AlertDialog.Builder(context);
        notificationDialog.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.login_notification, null);
        TextView nt= (TextView) view.findViewById(R.id.login_noteText);
        CheckBox nc= (CheckBox) view.findViewById(R.id.login_noteHide);
        // Two line breaks pad the message above the checkbox.
        nt.setText(msgtext + "\n\n");
        nc.setChecked(false);
        notificationDialog.setView(view);
        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CheckBox nc = (CheckBox) view.findViewById(R.id.login_noteHide);
                if (nc.isChecked()) noNotification(ntid);

                notificationNow = false;

                dialog.dismiss();
            }
        });

        notificationDialog.show();


    }

    /**
     * Only when a network is connected: builds the notify_noshow URL on server with api_key, the
     * UTF-8 URL-encoded password and the notification id, and runs noNotifyTask; offline, nothing
     * happens.
     */
    public void noNotification(long ntid)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            String reqs = server + "user/notify_noshow?";
            try
            {
                // Only the password is URL-encoded; api_key is appended as stored.
                reqs+="api_key="+api_key+"&pwd="+ URLEncoder.encode(user_pwd,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {Log.d("osmmap",e.toString());}

            // The id goes last, e.g. ...&pwd=...&id=57.
            new noNotifyTask().execute(reqs+"&id="+String.valueOf(ntid));
        }
    }

    /**
     * Sends the request and reduces the answer to ok for HTTP 200, error.invalid url for any other
     * status and exception for any thrown error; the body is never read. Timeouts are 10 s for
     * reading and 15 s for connecting.
     */
    private String noNotifyRequest(String myurl)
            throws IOException
    {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            // The HTTPS cast is taken when the URL text contains https anywhere; both branches end
            // up with an HttpURLConnection.
            HttpURLConnection conn;

            // Starts the query

            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("GET");
            }
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            // Checked before the stream opens, so a non-200 answer returns without opening it.
            if (((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error.invalid url";
            }
            is = conn.getInputStream();
            if (is==null) return "ok";
            return "ok";


        }
        catch (Exception e)
        {
            Log.d("osmmap",e.toString());
            return "exception";
        }
        finally {
            // Closes the stream on every path that opened it; a failure while closing reaches the
            // caller as an IOException.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Handles each DataUpdater answer: dismisses the wait dialog, shows a one-time upgrade dialog,
     * then acts on result. ok refreshes notification state, requeries the cursor, refills the
     * tablet pane and moves the marker; no_devices clears the device table and says so; auth error
     * logs the user out; monitoring error shows a toast; requery and other values change nothing
     * visible.
     */
    @Override
    public void dataUpdaterResult(Intent oincall)
    {
     if (waitd!=null)   waitd.dismiss();
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        // result holds the outcome as text, such as ok, no_devices, auth error, monitoring error,
        // requery or error.invalid url, the values handled below.
        String result=oincall.getStringExtra("result");

        Log.d("osmmap","dataservice result: "+result);

        upd_warningA=oincall.getBooleanExtra("updwarning_a",false);
        upd_warningB=oincall.getBooleanExtra("updwarning_b", false);

        // onetimeupgradewarning makes the dialog appear once; unlogin clears the flag, so it can
        // appear again after the next login.
        if ((upd_warningA || upd_warningB) && !sPref.getBoolean("onetimeupgradewarning", false))
        {
            ed.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName();// getPackageName() from Context or Activity object
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setCancelable(false);
            ad.setTitle(R.string.login_upd_warning_title);
            // When both warnings are set, the second setMessage replaces the first, so warning B's
            // text and its cancel button win.
            if (upd_warningA)  ad.setMessage(R.string.login_upd_warning_a);
            if (upd_warningB) {
                ad.setMessage(R.string.login_upd_warning_b);
                ad.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        // Opens the app's store page through the market scheme; when no app
                        // handles that scheme, the web page of the same listing opens instead. The
                        // screen finishes either way.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (
                            ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();

                }
            });
            upd_warningA = false;
            upd_warningB = false;
            ad.show();
        }
            if (result.equals("ok"))
            {

                // Each extra falls back to the current field when absent, except notification_new,
                // which becomes null.
                notificationOnce=oincall.getBooleanExtra("notification_once",notificationOnce);
                notificationId=oincall.getLongExtra("notification_id",notificationId);
                notificationNew=oincall.getStringExtra("notification_new");
                notificationEmpty=oincall.getBooleanExtra("notification_empty",notificationEmpty);
                // A notification is shown when this answer carries one, it hasn't been shown once,
                // and no dialog is open; its id and the once flag are written to preferences as
                // well.
                if (!notificationOnce && !notificationEmpty && !notificationNow)
                {
                    ed.putLong("notificationId",notificationId);
                    notificationNow=true;
                    notificationOnce=true;
                    ed.putBoolean("notificationOnce", true);
                    ShowNotification(notificationNew,notificationId);
                    ed.commit();
                }

                try {
                    if (!cursor.isClosed()) {
                        // requery reloads the same selection, so the cursor reflects what
                        // DataUpdater just wrote; on tablets the pane is rebuilt, and the marker
                        // moves to the new coordinates.
                        cursor.requery();
                        if (cursor.moveToFirst()) {
                            if (isTablet) fillStats(cursor);
                            PanTo(cursor.getString(cursor.getColumnIndex("lat"))
                                    , cursor.getString(cursor.getColumnIndex("lng")));
                        } else {
                            // The device row is gone after the update, so the main list opens.
                            Log.d("osmmap","no record, goto main");
                            startActivity(new Intent(context,NewSolteTixActivity.class));
                            finish();
                        }

                    }
                } catch (Exception e) {
                    // Errors from the refresh, such as a bad number in PanTo, are only logged.
                    Log.d("osmmap","try panto after db write with "+e.toString());
                }

            }
            else
            {
                if (result.equals("no_devices"))
                {
                    // Deletes every newdevstats row when the cursor still reports one, then tells
                    // the user there are no devices; the screen stays open.
                    SolteTixDB db=new SolteTixDB(context);
                    if (cursor.getCount()>0)
                        db.db.delete("newdevstats", null, null);
                    db.close();

                    AlertDialog.Builder md = new AlertDialog.Builder(context);
                    md.setMessage(getString(R.string.newmain_nodevices));
                    md.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    md.show();

                }
                else
                { if (!result.equals("requery")) {
                    if (result.equals("error.invalid url")) {
                        // A connection failure is only logged, with no message to the user.
                        Log.d("osmmap", getString(R.string.error_conn_error));
                    } else {
                        if (result.equals("auth error")) {
                            Toast.makeText(context,getString(R.string.ec2001b),Toast.LENGTH_LONG).show();
                            // An auth error shows a toast and then logs the user out through
                            // unlogin, which ends this screen.
                            unlogin();
                        } else {
                            if (result.equals("monitoring error")) {
                                Toast.makeText(context,getString(R.string.monitoring_error),Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                }
                }
            }
    }

    /**
     * Logs the user out: resets session preferences, clears the API key (and with remember-me off
     * also the password, login and filter), deletes all newdevstats rows, sets ftload_fl, then
     * opens loginActivity and finishes this activity.
     */
    public void unlogin()

    {
        Log.d("osmmap","enter unlogin");
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        boolean rm=sPref.getBoolean("rememberme_key",false);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("notificationOnce", false);
        ed.putBoolean("one_device_enable", false);
        ed.putBoolean("onetimeupgradewarning", false);

        ed.putString("user_profile_phone","");
        ed.putString("user_profile_email","");

        ed.putInt("last_vis_pos",0);
        ed.putBoolean("service_loop_stop", false);
        ed.remove("map_cluster_toggle");

        // With remember-me on, login and password are kept and filleditors is set; otherwise they
        // are cleared, filleditors is turned off and lang_not_set is set.
        if (rm)
        {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", true);
            ed.putString("api_key","");

            ed.commit();

        }
        else
        {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors",false);

            ed.putString("api_key","");
            ed.putString("user_pwd", "");
            ed.putString("user_login", "");
            ed.putString("filter", "");

            ed.putBoolean("lang_not_set", true);
            ed.commit();

        }
        Log.d("osmmap","keys purge");
        SolteTixDB db=new SolteTixDB(context);
        db.db.delete("newdevstats",null,null);
        db.close();
        // The editor keeps working after commit, so this second commit stores ftload_fl on top of
        // the values already written.
        ed.putBoolean("ftload_fl", true);
        ed.commit();
        final Intent intent = new Intent(context, loginActivity.class);
        // context holds this activity, so the start and the finish act on this screen.
        context.startActivity(intent);
        ((Activity)context).finish();

    }

    /**
     * Finds the drawable named marker_<color>_<type>, e.g. color 3 and type 12 give marker_3_12;
     * getIdentifier returns 0 when no such drawable exists, and loading resource 0 throws.
     */
    public int getMarkerIcon (int iStatus,int iLevel)
    {
        String str="marker_"+String.valueOf(iStatus)+"_"+String.valueOf(iLevel);
        int icId=getResources().getIdentifier(str,"drawable",getPackageName());

        return icId;
    }

    /**
     * Finds the drawable named marker_triangle_<n>; callers pass the icon_color value, e.g. 3
     * gives marker_triangle_3.
     */
    public int getMarkerArrowIcon (int cAng)
    {
        String str="marker_triangle_"+String.valueOf(cAng);
        int icId=getResources().getIdentifier(str,"drawable",getPackageName());

        return icId;
    }

    /**
     * Requests a fresh SIM balance for this device when a network is connected, or shows an
     * offline toast. The view's Integer tag, 1 or 2 as fillStats sets it on the operator fields,
     * selects the SIM; a missing or non-Integer tag gives -1, which leaves out the sim parameter
     * and makes getSimBalTask skip the display for two-slot types.
     */
    public void refreshSimBal(View view)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            int simNumber=-1;
            if (view!=null && view.getTag()!=null) {
                try {
                    simNumber = (Integer) view.getTag();
                } catch (Exception e) {
                    simNumber = -1;
                }

            }

            // URL form: server plus
            // monitoring/sim_get_balance?api_key=...&pwd=<encoded>&server_device_id=<sid>, plus
            // &sim=<n> for a positive SIM number.
            String reqs=server+"monitoring/sim_get_balance?";

            try {
                reqs+="api_key="+api_key+"&pwd="+ URLEncoder.encode(user_pwd,"UTF-8")+
                        "&server_device_id="+String.valueOf(sid);
                if (simNumber>0)
                {
                    reqs+="&sim="+String.valueOf(simNumber);
                }
            } catch (UnsupportedEncodingException e) {Log.d("osmmap",e.toString());}

            // getSimBalTask's onPostExecute dismisses the dialog whatever the outcome.
            if (waitd!=null) {
                waitd.setMessage(getString(R.string.nt_wait));
                waitd.show();
            }
            new getSimBalTask(simNumber).execute(reqs);
        }
        else
            Toast.makeText(this,getString(R.string.error_network_offline),Toast.LENGTH_LONG).show();

    }

    public void writelog(String log)
    {
    }

    /**
     * Fetches a SIM balance in the background and writes it into the matching view. The answer's
     * message, balance, balance_pak and balance_ts land in the fields below, and num keeps the SIM
     * number, so onPostExecute knows which view to fill.
     */
    public class getSimBalTask extends AsyncTask<String, Void, String> {

        String message = "";
        String balans = "";
        String balans_pak = "";
        String balans_ts = "";
        int num;

        public getSimBalTask(int num) {
            this.num = num;
        }

        /**
         * POSTs the URL with 20 s read and 25 s connect timeouts. On HTTP 200 it reads a top-level
         * JSON object, skipping unknown names, and returns its code; any other status returns the
         * status number as text, e.g. 404, and any exception returns error.invalid url.
         */
        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            try {
                URL url = new URL(params[0]);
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
                Log.d("osmmap", "send getSimBal request");
                conn.connect();
                int responseCode= ((HttpURLConnection) conn).getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    Log.d("osmmap", "got response on deldev");
                    InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                    JsonReader reader = new JsonReader(isReader);
                    // Stays OK when the answer has no code field.
                    String code="OK";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("code")) {
                            // nextString also accepts a JSON number, so a numeric code arrives as
                            // text too; code 1001 is then turned into OK as well.
                            code = reader.nextString();
                            // code 1001 counts as success
                            if (code.equals("1001")) code = "OK";
                        } else if (name.equals("message")) {
                            message = reader.nextString();
                        } else if (name.equals("balance")) {
                            balans = reader.nextString();
                        } else if (name.equals("balance_pak")) {
                            balans_pak = reader.nextString();
                        } else if (name.equals("balance_ts")) {
                            balans_ts = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                    return code;
                }else{
                    String content = String.valueOf(responseCode);
                    return content;
                }
            }catch (Exception e) {
                Log.d("osmmap",e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch(IOException e){
                    return ("error.invalid url");
                }
            }
            return("error.invalid url");
        }

        @Override
        protected void onPostExecute(String vresult) {
            if(waitd!=null) waitd.dismiss();
            // Non-OK results: codes 2001, 1007, 3119 and 2002 show their string resources, and
            // anything else shows the server's message, which is empty when the request failed
            // before parsing.
            if ( vresult.equals("OK") ) {
                // On OK the cursor is requeried, so the row matches what the server stored, and
                // the balance goes into the view for this device type.
                cursor.requery();
                if (cursor.moveToFirst()) {
                    TextView bal_view = (TextView)findViewById(R.id.newds_simbal);
                    TextView ts_view = (TextView)findViewById(R.id.nds_simbalts);
                    // Types 13 and 20 write into the panel sensor block's balance fields; the
                    // two-slot group picks the SIM 1 or SIM 2 balance by num and returns without
                    // updating for any other num; remaining types use the early-layout balance
                    // row.
                    if (cursor.getInt(cursor.getColumnIndex("type")) == 13 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                        bal_view = (TextView)findViewById(R.id.dsi_content_bal);
                        ts_view = (TextView)findViewById(R.id.dsi_content_bal_pack);
                    }else if(cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                        if(num==1){
                            bal_view = (TextView)findViewById(R.id.dsi_content_gsm_sim1bal);
                        }else if(num==2){
                            bal_view = (TextView)findViewById(R.id.dsi_content_gsm_sim2bal);
                        }else{
                            return;
                        }
                    }
                    if(cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                        // Two-slot group: with the limit flag 1 the package balance or no data
                        // shows at 8sp; with 0 the balance at 12sp, or balance and package on two
                        // lines at 8sp.
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balans_pak.equals("")) {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                bal_view.setText(balans_pak);
                            } else {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                bal_view.setText(getString(R.string.nodata));
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balans_pak.equals("")) {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                bal_view.setText(balans);
                            } else {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                bal_view.setText(balans + "\n" + balans_pak);
                            }
                        }
                    }else if(cursor.getInt(cursor.getColumnIndex("type")) == 12 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 18 ) {
                        // Types 12 and 18 follow the early-layout rules: the package text under
                        // the limit flag, otherwise the balance with the package after a slash,
                        // and the timestamp hidden for the sentinel date or the no-data text.
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balans_pak.equals("")) {
                                bal_view.setText(balans_pak);
                            } else {
                                bal_view.setText(getString(R.string.nodata));
                                ts_view.setVisibility(View.GONE);
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balans_pak.equals("")) {
                                bal_view.setText(balans);
                            } else {
                                bal_view.setText(balans + " / " + balans_pak);
                            }
                        }
                        if (balans_ts.contains("01.01.1970") || balans_ts.contains(getString(R.string.nodata))) {
                            ts_view.setVisibility(View.GONE);
                        } else {
                            ts_view.setText(balans_ts);
                        }
                    }else {
                        // Remaining types show no data under the limit flag and the plain balance
                        // otherwise, with the same timestamp rule.
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            bal_view.setText(getString(R.string.nodata));
                            ts_view.setVisibility(View.GONE);
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            bal_view.setText(balans);
                        }
                        if (balans_ts.contains("01.01.1970") || balans_ts.contains(getString(R.string.nodata))) {
                            ts_view.setVisibility(View.GONE);
                        } else {
                            ts_view.setText(balans_ts);
                        }
                    }
                }
            } else if ( vresult.equals("2001")) Toast.makeText(context, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
            else if ( vresult.equals("1007")) Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            else if ( vresult.equals("3119")) Toast.makeText(context, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
            else if ( vresult.equals("2002")) Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            else Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            Log.d("osmmap",vresult);
        }
    }

    /**
     * Marker bubble on the bonuspack_bubble layout, with extra lines for coordinate source, time,
     * speed, accuracy and place; tapping its background copies the place text.
     */
    private class SoltetixInfoWindow extends MarkerInfoWindow {
        public SoltetixInfoWindow(MapView mapView) {
            super(R.layout.bonuspack_bubble, mapView);
        }

        @Override
        public void onOpen(Object item){
            // super.onOpen fills the standard title and description first; then the background
            // gets a listener that copies a non-empty place text to the clipboard with a toast,
            // ignoring any error.
            super.onOpen(item);
            LinearLayout layout = (LinearLayout)mView.findViewById(R.id.bonuspack_buble_fon);
            layout.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             try {
                                 TextView tv = (TextView) mView.findViewById(R.id.bubble_place);
                                 String text = tv.getText().toString();
                                 if (!text.isEmpty()) {
                                     ClipboardManager clipboard = (ClipboardManager)
                                             getSystemService(Context.CLIPBOARD_SERVICE);
                                     ClipData clip = ClipData.newPlainText("Location", text);
                                     clipboard.setPrimaryClip(clip);
                                     Toast.makeText(context, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                                 }
                             }catch(Exception e){}
                         }
                     });
        }

        /**
         * Visibility depends on the activity cursor's v column, not on the argument; callers pass
         * that same column, so the line hides when the row's speed is the no-data text.
         */
        public void setV(String v) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_v);
            if(!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata))) {
                tv.setText(v);tv.setVisibility(View.VISIBLE);
            }else{
                tv.setVisibility(View.GONE);
            }
        }

        public void setTs(String ts) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_ts);
            tv.setText(ts);
        }

        public void setCoordStr(String coord) {
            TextView tv = (TextView)mView.findViewById(R.id.bubble_coord_str);
            tv.setText(coord);
        }

        /**
         * isGPS true shows the given text; false hides the line and ignores the text.
         */
        public void setLbsStr(String lbsStr, boolean isGPS) {
            TextView tv = (TextView)mView.findViewById(R.id.bubble_lbs_str);
            if (isGPS) {
                tv.setText(lbsStr);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        /**
         * Makes the place line visible with the given text; callers call it only for a place that
         * is present and not the no-data text.
         */
        public void setPlace(String place) {
            TextView tv = (TextView)mView.findViewById(R.id.bubble_place);
            tv.setVisibility(View.VISIBLE);
            tv.setText(place);
        }
    }

    /**
     * Date picker for the daily statistics. Being static, it works through the static
     * btn_datepick, tvDaylyTitle, btn_nextdayly, day bounds, waitd and reloadHandlerM, which
     * stateCreate and onCreate must already have set.
     */
    public static class DatePickerFragment1 extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Splits the dd.MM.yyyy button text on dots; the month is lowered by one because
            // DatePickerDialog counts months from 0.
            String[] strDate = btn_datepick.getText().toString().split("\\.");
            int year = Integer.valueOf(strDate[2]);
            int month = Integer.valueOf(strDate[1])-1;
            int day = Integer.valueOf(strDate[0]);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month is 0-based, so month < 9 means month + 1 has one digit and gets padded; e.g.
            // day 5 and month 0 give 05.01 followed by the year.
            btn_datepick.setText(String.format((day<10)?"0%d":"%d",day)+"."+String.format((month<9)?"0%d":"%d",month+1)+"."+String.valueOf(year));
            // Builds the same day bounds as the day buttons, e.g. the year, then -01-05T00:00:00
            // and user_tz, with 23:59:59 for the end.
            date_from = String.valueOf(year)+"-"+String.format((month<9)?"0%d":"%d",month+1)+"-"+
                    String.format((day<10)?"0%d":"%d",day)+"T"+"00:00:00"+user_tz;
            date_to = String.valueOf(year)+"-"+String.format((month<9)?"0%d":"%d",month+1)+"-"+
                    String.format((day<10)?"0%d":"%d",day)+"T"+"23:59:59"+user_tz;

            // Same offset conversion as stateCreate, e.g. +03:00 to GMT+0300, to find today in the
            // profile zone.
            String tz2 = user_tz.substring(0,3)+user_tz.substring(4,6);
            TimeZone tz = TimeZone.getTimeZone("GMT" + tz2);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(tz);
            String currentDateTime = sdf.format(new Date());

            String dt = String.valueOf(year)+"-"+String.format((month<9)?"0%d":"%d",month+1)+"-"+
                    String.format((day<10)?"0%d":"%d",day);
            // Picking today restores the today title and disables the next-day button; any other
            // day, a future one included, enables it.
            if(currentDateTime.equals(dt)) {
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title)+" "+getString(R.string.today));
                btn_nextdayly.setEnabled(false);
            }else{
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                btn_nextdayly.setEnabled(true);
            }
            // Shows the wait dialog and requests a reload with message 7, like the day buttons.
            waitd.setMessage(getString(R.string.nt_wait));
            waitd.show();
            reloadHandlerM.sendEmptyMessage(7);
        }
    }
}
