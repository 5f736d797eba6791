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

public class OSMMapActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface {
    private static final String TAGd = "osmmap";

    public static String date_from="";
    public static String date_to="";
    public static String user_tz="";
    public static TextView tvDaylyTitle;
    public static ImageButton btn_nextdayly;
    public static Button btn_datepick;

    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    public String serverV13 = "";

    public boolean mapNew2000 = false;

    public static boolean loadtimer_flM = false;
    // приемник обновлений
    DataUpdater mDataUpdater;

    static Handler reloadHandlerM;
    Thread reloadTimerM;
    static ProgressDialog waitd;

    public static Context context;

    public boolean notificationEmpty = true;
    public boolean notificationNow = false;
    public String notificationNew = "";
    AlertDialog.Builder notificationDialog = null;
    public long notificationId;
    public boolean notificationOnce;

    SolteTixDB releaseDB;

    List<NewDeviceMicroStatus> devMicroStatusList;
    List<NewDeviceV7Status> devV7StatusList;
    List<NewDeviceStatus> devStatList;

    boolean upd_warningA = false;
    boolean upd_warningB = false;
    boolean upd_warning_over = false;

    boolean isTablet = false;
    private boolean isSat = false;
    private int localeIndex = 0;

    String lat = "";
    String lng = "";
    Cursor cursor = null;
    int sid = -1;

    SlidingPaneLayout slidelay;
    private LocationManager locationManager;

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent event) {
            // Returning true on down is needed for the detector to go on and report the fling.
            return true;
        }

        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            Log.d(TAGd, "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // Only mostly vertical flings count. A downward one (positive velocityY) triggers the
            // same reload as a date change.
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
    private GestureDetectorCompat mDetector;

    Marker myLocMark;

    MapView osmmap;
    IMapController osmmapController;
    AFOsmMarker osmMark1;
    ScaleBarOverlay scaleBarOverlay;
    MyLocationNewOverlay myLocationNewOverlay;

    private GeoPoint lastLocation = null;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAGd, "location result= " + location.getLatitude() + ", " + location.getLongitude());
            // Stored before posting to the main thread. The posted task reads the field when it
            // runs, so it uses the newest fix.
            lastLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            AppExecutors.getInstance().mainThread().execute(() -> {
                // The marker is created and added to the overlays once, on the first fix. Later
                // fixes only move it, so no duplicate markers pile up.
                if (myLocMark == null) {
                    myLocMark = new Marker(osmmap);
                    // Anchors the icon at its centre, so the person icon sits right on the
                    // coordinates.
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
     * Sets the date range to today in the profile zone and wires the day controls and the
     * fling-to-reload gesture. It then fills the stats from cursor, so the views must be set up
     * before fillStats runs.
     */
    public void stateCreate(Bundle state) {
        // Turns an offset like "+03:00" into "+0300" by dropping the colon, giving "GMT+0300".
        // user_tz must have at least 6 characters in this sign-hh:mm form, or substring throws.
        String user_tz_int = user_tz.substring(0, 3) + user_tz.substring(4, 6);
        TimeZone tz = TimeZone.getTimeZone("GMT" + user_tz_int);

        SimpleDateFormat formatter_from = new SimpleDateFormat("yyyy-MM-dd'T'");
        SimpleDateFormat format_date = new SimpleDateFormat("dd.MM.yyyy");
        formatter_from.setTimeZone(tz);
        format_date.setTimeZone(tz);
        Log.d(TAGd, "profile timezone str " + user_tz_int);

        // The day is taken in the profile zone, not the device zone. Each bound is that day plus a
        // fixed time plus the original user_tz suffix, so both ends carry the same offset.
        date_from = formatter_from.format(new Date()) + "00:00:00" + user_tz;
        date_to = formatter_from.format(new Date()) + "23:59:59" + user_tz;

        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(format_date.format(new Date()).substring(0, 10));
        btn_datepick = (Button) findViewById(R.id.newds_dayly_datepick);
        btn_datepick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new DatePickerFragment1().show(getSupportFragmentManager(), "datePicker1");
            }
        });

        ((TextView) findViewById(R.id.newds_daily)).setText(getString(R.string.devstat_dayly_title)+" "+getString(R.string.today));
        tvDaylyTitle = (TextView) findViewById(R.id.newds_daily);

        btn_nextdayly = (ImageButton) findViewById(R.id.newds_dayly_nextdate);
        // Starts disabled because the default day is today, and later days are not offered.
        btn_nextdayly.setEnabled(false);
        (findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat format_date = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
                    tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                    // The button text in dd.MM.yyyy is the only record of the selected day. Other
                    // text gives a ParseException, which is only logged, and no reload is sent.
                    Date dt = format_date.parse(btn_datepick.getText().toString());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dt);
                    calendar.add(Calendar.DATE, -1);
                    btn_datepick.setText(format_date.format(calendar.getTime()));
                    date_from = formatter.format(calendar.getTime()) + "T00:00:00" + user_tz;
                    date_to = formatter.format(calendar.getTime()) + "T23:59:59" + user_tz;
                    waitd.setMessage(getString(R.string.nt_wait));
                    waitd.setCancelable(false);
                    waitd.show();
                    // Message 7 asks the handler to reload for the new date_from/date_to. waitd
                    // and reloadHandlerM must exist before the buttons can be pressed.
                    reloadHandlerM.sendEmptyMessage(7);
                } catch (ParseException e) {
                    Log.d(TAGd, "date parse exeption:"+e.toString());
                }
            }
        });

        (findViewById(R.id.newds_dayly_nextdate)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat formatterNow = new SimpleDateFormat("yyyy-MM-dd");
                // Only "today" is computed in the profile zone, matching how the start date is
                // chosen in stateCreate.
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

                    String todayDateStr = formatterNow.format(new Date());
                    // On reaching the profile's today, the title gets the "today" suffix back and
                    // "next" is disabled again, so later days cannot be picked.
                    if(formatter.format(calendar.getTime()).equals(todayDateStr)) {
                        tvDaylyTitle.setText(getString(R.string.devstat_dayly_title)+" "+getString(R.string.today));
                        (findViewById(R.id.newds_dayly_nextdate)).setEnabled(false);
                    }
                    waitd.setMessage(getString(R.string.nt_wait));
                    waitd.show();
                    reloadHandlerM.sendEmptyMessage(7);
                } catch (ParseException e) {
                    Log.d(TAGd, "date parse exeption:"+e.toString());
                }
            }
        });

        ScrollView scrollView = findViewById(R.id.newds_scroll);
        mDetector = new GestureDetectorCompat(this,new MyGestureListener());
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mDetector.onTouchEvent(motionEvent);
                // Returning false passes the touch on, so the ScrollView still scrolls while the
                // detector watches for flings.
                return false;
            }
        });

        fillStats(cursor);

    }

    /**
     * The view's tag must be a non-null String. The group is picked by contains() and the exact
     * hint by equals(), so an unknown suffix shows nothing. A tag holding several group words is
     * checked against each group.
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
                // The polarity text is read from the status screen when the hint is shown. If it
                // is blank, only the base hint is shown.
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
}
