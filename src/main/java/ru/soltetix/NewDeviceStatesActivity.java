/*
 * Shows one tracked device's current state and a one-day trip summary. The data comes from the
 * local newdevstats row whose _id arrives in the "id" intent extra. fillStats renders that row
 * either into fixed views or, for types 13, 14, 17, 20–24 and 26, into freshly inflated panels. A
 * background thread ticks once a second and, every upd_interval seconds, posts to reloadHandlerS,
 * which asks DataUpdater to refresh this device's sid for the static date_from/date_to range.
 * dataUpdaterResult, the DataUpdater callback, requeries the shared cursor and calls fillStats
 * again, while AsyncTask classes send SIM-balance, notification, removal and delegation requests
 * to the server.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDeviceMicroStatus;
import ru.soltetix.DB.NewDeviceStatus;
import ru.soltetix.DB.NewDeviceV7Status;
import ru.soltetix.utils.LanguageSelector;

/**
 * Passes itself to DataUpdater in onCreate, so dataUpdaterResult is where refresh outcomes arrive.
 * The activity keeps one open cursor over one device row, and every renderer and navigation
 * handler below reads from that cursor.
 */
public class NewDeviceStatesActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface{

    List<NewDeviceStatus> devStatList;
    List<NewDeviceMicroStatus> devMicroStatusList;
    List<NewDeviceV7Status> devV7StatusList;

    private static final String TAGd = "statlistact";

    /**
     * Static. onCreate points it at the newest instance, and most toasts, dialog builders and
     * intents in this class are built from it rather than from this.
     */
    public static Context context;
    private GestureDetectorCompat mDetector; //для обработки жестов

    /**
     * Credentials and base address, loaded from shared preferences in onCreate. The request
     * builders append api_key and the URL-encoded password to server as query parameters.
     */
    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    public String serverV13 = "";

    /**
     * Local row id from the "id" extra, used only to select the newdevstats row. The server-side
     * id read from that row goes into sid.
     */
    String did ="";
    /**
     * Server device id from the row's sid column. It stays -1 when no row was loaded.
     * onceSidUpdate, the SIM balance request and the micro-stats lookup in fillStats all use it.
     */
    long sid = -1;

    /**
     * Opened in onCreate only when a non-empty id was supplied. Code that reaches releaseDB.db,
     * such as the micro and type lookups in fillStats, depends on that branch having run.
     */
    SolteTixDB releaseDB;
    /**
     * Cursor over this device's single newdevstats record. It stays open for the activity's life,
     * is requeried after each data refresh and balance fetch, and is closed in onDestroy. Click
     * handlers read it when tapped, so they see whatever row state it holds at that moment.
     */
    Cursor cursor = null;

    /**
     * Mirrors the stored notificationOnce flag. dataUpdaterResult overwrites it from each
     * successful refresh and shows a server notification only while it is false.
     */
    public boolean notificationOnce;
    public long notificationId;
    public boolean notificationEmpty = true;
    /**
     * True while a notification dialog is open, so a refresh that arrives meanwhile does not stack
     * a second dialog. The dialog's OK button clears it.
     */
    public boolean notificationNow = false;
    public String notificationNew = "";
    AlertDialog.Builder notificationDialog = null;

    /**
     * Shared refresher, obtained in onCreate with this activity as its listener.
     */
    DataUpdater mDataUpdater;
    /**
     * Upgrade-warning flags, copied from each refresh result and cleared once the warning dialog
     * has been built.
     */
    boolean upd_warningA = false;
    boolean upd_warningB = false;
    boolean upd_warning_over = false;

    /**
     * These UI references and the date range are static so that DatePickerFragment1, a static
     * nested class, can read and change them without holding a reference to the activity.
     */
    public static Button btn_datepick;
    public static ImageButton btn_nextdayly;
    public static TextView tvDaylyTitle;
    /**
     * Run flag for the reload timer thread. It is set true before the thread starts and cleared in
     * onStop and onDestroy. The loop checks it each second, so the thread ends within about a
     * second of being cleared.
     */
    public static boolean loadtimer_flS;
    /**
     * Day range sent with every refresh, as ISO-like strings that carry the user's offset:
     * YYYY-MM-DDT00:00:00+03:00 through YYYY-MM-DDT23:59:59+03:00.
     */
    public static String date_from = "";
    public static String date_to = "";
    public static String user_tz = "";
    /**
     * One progress dialog shared by day navigation, refreshes and the network tasks.
     * refuseDelegateTask replaces it with a new instance.
     */
    static ProgressDialog waitd;

    /**
     * Background ticker thread. onResume replaces it with a fresh thread once the previous one has
     * ended.
     */
    Thread reloadTimerS;
    /**
     * Handler that turns any posted message into a DataUpdater refresh. It is static so the
     * date-picker fragment can post to it as well.
     */
    static Handler reloadHandlerS;

    /**
     * Builds the screen in a fixed order. It sets the locale, then the layout, the stored
     * settings, today's range and the listeners. It then loads the device row and renders it,
     * starts the timer thread, creates the handler and requests an immediate first refresh. The
     * track shortcut is wired last because it needs the cursor opened earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every preference this screen reads and writes lives in the single private file named by
        // preference_file_key.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // The stored "language" index selects an entry of locale_list. When no index is stored,
        // LanguageSelector maps the system language to one. The index must fall within the array
        // or the lookup throws.
        Locale locale = new Locale(
                getResources().getStringArray(R.array.locale_list)[
                        sharedPref.getInt("language", new LanguageSelector(this).matchLangLocale(configuration.locale.getLanguage()))]);
        configuration.locale = locale;
        // Applied before setContentView so the layout and every getString call below resolve in
        // the chosen language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.newdevstats);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        writelog("stat oncreate begin");

        // Must be set before the ProgressDialog below, which is built from it.
        context = this;
        api_key = sharedPref.getString("api_key", "");
        user_pwd = sharedPref.getString("user_pwd", "");
        server = sharedPref.getString("server", getString(R.string.newhost));
        // Defaults to +03:00. The code below slices this string by position, so it must keep the
        // sign, two hour digits, colon and two minute digits.
        user_tz = sharedPref.getString("user_tz", "+03:00");
        // Derives a second base address by replacing the /v1/ path segment with /v1.3/. A server
        // value without that segment stays unchanged.
        serverV13 = server.replace("/v1/","/v1.3/");

        // Loaded here so dataUpdaterResult can compare incoming notification state with what has
        // already been shown.
        notificationOnce = sharedPref.getBoolean("notificationOnce", true);
        notificationId = sharedPref.getLong("notificationId", 0);

        // commit() writes synchronously, so one_device_enable is already false on disk before the
        // refresher is set up.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("one_device_enable", false);
        editor.commit();
        // DataUpdater is obtained through a shared getter. Passing this makes the current activity
        // the receiver of dataUpdaterResult calls.
        mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(), getApplicationContext(), this);
        upd_warning_over = false;

        // Not cancelable, so back or an outside tap cannot close it. The handlers and tasks
        // dismiss it when their work completes.
        waitd = new ProgressDialog(context);
        waitd.setCancelable(false);

        // Converts the offset into a form TimeZone accepts. +03:00 gives "+03" plus "00", so the
        // zone id becomes GMT+0300. A user_tz shorter than six characters throws
        // StringIndexOutOfBoundsException here.
        String locDate  = user_tz.substring(0, 3);
        locDate += user_tz.substring(4,6);
        TimeZone tz = TimeZone.getTimeZone("GMT" + locDate);
        // Both formatters use the user's offset rather than the device zone, so "today" means the
        // day in the user's profile zone. df ends in a literal T so a time can be appended to its
        // output.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'");
        SimpleDateFormat df1 = new SimpleDateFormat("dd.MM.yyyy");
        df.setTimeZone(tz);
        df1.setTimeZone(tz);

        Log.d(TAGd, "profile timezone str " + locDate);
        // The initial range is the whole current day in that zone, with the original user_tz text
        // appended as the suffix.
        date_from = df.format(new Date()) + "00:00:00" + user_tz;
        date_to = df.format(new Date()) + "23:59:59" + user_tz;
        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(df1.format(new Date()).substring(0, 10));
        // The button text, in dd.MM.yyyy form, is the source of truth for the selected day. The
        // arrow handlers and DatePickerFragment1 all parse it back from the button.
        btn_datepick = findViewById(R.id.newds_dayly_datepick);
        // Opens the date picker. DatePickerFragment1 reads the current button text to preset its
        // dialog.
        btn_datepick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment1();
                newFragment.show(getSupportFragmentManager(), "datePicker1");
            }
        });

        ((TextView) findViewById(R.id.newds_daily)).setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
        // Stored statically so the date picker can switch the title between the "today" and plain
        // variants.
        tvDaylyTitle = (TextView) findViewById(R.id.newds_daily);
        btn_nextdayly = (ImageButton) findViewById(R.id.newds_dayly_nextdate);
        // Starts disabled because the initial day is today. The next-day handler disables it again
        // whenever a step reaches today.
        btn_nextdayly.setEnabled(false);

        ImageButton btn_prevdayly = (ImageButton) findViewById(R.id.newds_dayly_prevdate);
        // Steps one day back. It parses the button text, subtracts a day with Calendar, and writes
        // the new day to the button and to the range. It then enables the next button and posts a
        // refresh behind the progress dialog.
        btn_prevdayly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat df1 = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
                    tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                    // Parsed in the device's default zone. The formatting below uses the same
                    // zone, so the day arithmetic stays consistent even though the range suffix
                    // carries user_tz.
                    Date datefrom = df1.parse(btn_datepick.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(datefrom);
                    // Calendar handles month and year borders: stepping back from the first of a
                    // month lands on the last day of the previous month.
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    btn_datepick.setText(df1.format(c.getTime()));
                    // This formatter has no time zone set, so the date part comes from the same
                    // default-zone calendar that was just shifted.
                    date_from = df.format(c.getTime()) + "T00:00:00" + user_tz;
                    date_to = df.format(c.getTime()) + "T23:59:59" + user_tz;
                    waitd.setMessage(getString(R.string.nt_wait));
                    waitd.show();
                    // Posts the refresh. The progress dialog shown just above stays up until
                    // dataUpdaterResult dismisses it.
                    reloadHandlerS.sendEmptyMessage(7);
                } catch (ParseException e) {
                    // Unparsable button text leaves the range and the screen unchanged, apart from
                    // a log entry.
                    Log.d(TAGd, "date parse exeption:" + e.toString());
                }
            }
        });

        // This local variable shadows the static btn_nextdayly field but finds the same view, so
        // enabling or disabling through either one affects the same button.
        ImageButton btn_nextdayly = (ImageButton) findViewById(R.id.newds_dayly_nextdate);
        btn_nextdayly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // df1 formats today in the user's offset, while df formats the selected day in the
                // device zone. The two strings are compared below.
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                df1.setTimeZone(tz);
                SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                    Date datefrom = df2.parse(btn_datepick.getText().toString());
                    Calendar c = Calendar.getInstance();
                    c.setTime(datefrom);
                    c.add(Calendar.DAY_OF_MONTH, +1);
                    btn_datepick.setText(df2.format(c.getTime()));
                    date_from = df.format(c.getTime()) + "T00:00:00" + user_tz;
                    date_to = df.format(c.getTime()) + "T23:59:59" + user_tz;
                    // When the new day equals today in the user's zone, the "today" title returns
                    // and the next button is disabled, so repeated taps stop at today.
                    if(df.format(c.getTime()).equals(df1.format(new Date()))){
                        tvDaylyTitle.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(false);
                    }
                    waitd.setMessage(getString(R.string.nt_wait));
                    waitd.show();
                    reloadHandlerS.sendEmptyMessage(7);
                } catch (ParseException e) {
                    Log.d(TAGd, "date parse exeption:" + e.toString());
                }
            }
        });

        // A missing "id" extra leaves did null, and the equals call below then throws, so callers
        // must pass this extra. An empty string skips the database lookup and the rendering.
        did = getIntent().getStringExtra("id");
        if(! did.equals("")) {
            releaseDB = new SolteTixDB(this);
            String where = "_id = " + did;

            cursor = releaseDB.db.query("newdevstats", null, where, null, null, null, null);
            // The found row sets the toolbar title, sid for later server calls, and the first
            // rendering. The cursor stays open and positioned for the handlers below.
            if (cursor.moveToFirst()) {
                getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));
                sid = cursor.getInt(cursor.getColumnIndex("sid"));
                fillStats(cursor);
            } else {
                Log.d(TAGd, "no record, goto main");
                // A missing row means the device no longer exists locally, so the screen returns
                // to the main list instead of showing empty views.
                Intent intent = new Intent(context, NewSolteTixActivity.class);
                startActivity(intent);
                finish();
            }
            writelog("stat fill views");
        }

        ScrollView scroll = (ScrollView) findViewById(R.id.newds_scroll);
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
        // Touches on the scroll view go to the gesture detector first.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                NewDeviceStatesActivity.this.mDetector.onTouchEvent(motionEvent);
                // Returning false lets the ScrollView also handle the same event, so normal
                // scrolling still works.
                return false;
            }
        });

        // Must be true before the thread starts, or the loop exits immediately.
        loadtimer_flS = true;
        reloadTimerS = new Thread(new Runnable()
        {
            public void run()
            {
                int sec=0;
                // Seconds between automatic refreshes, read once when this thread starts. The
                // default comes from a string resource, which must parse as an integer.
                int upd_interval = sharedPref.getInt("upd_interval",
                        Integer.valueOf(getString(R.string.default_upd_interval)));
                try {
                    // The loop ends when onStop or onDestroy clears the flag, or when the thread
                    // is interrupted.
                    while(loadtimer_flS){
                        // sec counts one-second sleeps, so with upd_interval 30 the message goes
                        // out after 30, 60, 90 sleeps and so on. An interval of 0 matches once on
                        // the first pass and never again. A negative interval never matches.
                        if(loadtimer_flS && (sec == upd_interval)){
                            Log.d(TAGd, "inside timer:"+
                                    reloadTimerS.getName());
                            writelog("stat inside timer:" +
                                    reloadTimerS.getName());
                            reloadHandlerS.sendEmptyMessage(3); //запускаем Handler перезагрузки dataservice
                            sec = 0;
                        }
                        // Sleeping one second per pass limits how long the thread keeps running
                        // after loadtimer_flS is cleared.
                        TimeUnit.SECONDS.sleep(1);
                        sec++;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAGd, "exit timer:"+ reloadTimerS.getName());
                writelog("stat exit timer:"+ reloadTimerS.getName());
            }
        });
        reloadTimerS.start();
        Log.d(TAGd, "start timer:"+ reloadTimerS.getName());
        writelog("stat start timer:"+ reloadTimerS.getName());
        // Created on the main thread, so handleMessage runs there even though the timer thread
        // posts to it. The message code is ignored: 3 from the timer, 5 from onResume, 7 from day
        // changes and flings, and 11 from onCreate all trigger the same refresh.
        reloadHandlerS = new Handler() {
            public void handleMessage(Message msg) {
                writelog("dev start handler " + msg.toString());
                // Reads date_from and date_to when the message is handled, so a range changed just
                // before the post is the range that gets requested.
                mDataUpdater.onceSidUpdate(sid, date_from, date_to, true);
                }
        };
        // Requests the first refresh at once instead of waiting for the first timer tick.
        reloadHandlerS.sendEmptyMessage(11);

        // Opens the track screen for the selected day. The date part is cut from the range
        // strings, and the times are fixed to cover the whole day.
        findViewById(R.id.newds_ll19).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NewTrackActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                intent.putExtra("fortrack", true);

                // Splitting at T separates the YYYY-MM-DD part from the time and offset. Only
                // element 0 is used.
                String[] dates = date_from.split("T");
                String[] datet = date_to.split("T");
                intent.putExtra("fdate", dates[0]);
                intent.putExtra("ftime", "00:00:00");
                intent.putExtra("tdate", datet[0]);
                intent.putExtra("ttime", "23:59:59");
                startActivity(intent);
                // Finishing here means that leaving the track screen does not return to this
                // activity.
                finish();
            }
        });
    }

    /**
     * Shows a long toast explaining an icon, chosen by the view's tag. The tag must be a String,
     * because it is cast and tested with contains before the exact match. A tag that matches no
     * known value shows nothing.
     */
    public void showHint(View view) {
        // Each category is first found with contains and then matched exactly, so gsm_1o is a
        // different tag from gsm_1.
        if(((String)view.getTag()).contains("gsm")){
            if(((String)view.getTag()).equals("gsm_1")){
                Toast.makeText(context, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("gsm_1o")){
                Toast.makeText(context, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("gsm_2")){
                Toast.makeText(context, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("gsm_3")){
                Toast.makeText(context, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("gsm_4")){
                Toast.makeText(context, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
            }
        }

        if(((String)view.getTag()).contains("gps")){
            if(((String)view.getTag()).equals("gps_1")){
                Toast.makeText(context, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("gps_2")){
                Toast.makeText(context, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("gps_3")){
                Toast.makeText(context, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("gps_4")){
                Toast.makeText(context, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
            }
        }

        if(((String)view.getTag()).contains("power")){
            if(((String)view.getTag()).equals("power_1")){
                Toast.makeText(context, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("power_2")){
                Toast.makeText(context, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("power_3")){
                Toast.makeText(context, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("power_4")){
                Toast.makeText(context, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
            }
        }

        // The line-1 hint appends the polarity text that fillStats stores, hidden, in
        // dsi_content_line1_pol for micro types. When that text is blank, only the base hint
        // appears.
        if(((String)view.getTag()).contains("inout")){
            if(((String)view.getTag()).equals("inout_1")){
                String pol = ((TextView)findViewById(R.id.dsi_content_line1_pol)).getText().toString();
                if(pol.trim().isEmpty()){
                    Toast.makeText(context, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(context, getString(R.string.dsi_hint_inout1) +
                                    " " + getString(R.string.nc_custom_micro_config_polarity_hint) +
                                    ": " + pol,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        if(((String)view.getTag()).contains("sens")){
            if(((String)view.getTag()).equals("sens_1")){
                Toast.makeText(context, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("sens_2")){
                Toast.makeText(context, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("sens_3")){
                Toast.makeText(context, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
            }
        }
        if(((String)view.getTag()).contains("timer")){
            if(((String)view.getTag()).equals("timer_1")){
                Toast.makeText(context, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("timer_2")){
                Toast.makeText(context, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
            }else if(((String)view.getTag()).equals("timer_3")){
                Toast.makeText(context, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
            }
        }
        if(((String)view.getTag()).contains("loc")){
            if(((String)view.getTag()).equals("loc_1")){
                Toast.makeText(context, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Renders one newdevstats row. Types other than 13, 14, 17, 20–24 and 26 fill the fixed early
     * layout, while those types rebuild the late layout from inflated panels. Both paths end with
     * the shared trip summary. The caller must pass a cursor already moved to the row, and the
     * panel path also reads releaseDB.
     */
    public void fillStats(Cursor cursor){

        TextView textstatus = (TextView) findViewById(R.id.newds_curstate);
        getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));

        TextView mileage = (TextView) findViewById(R.id.newds_mileage);
        TextView avgsp = (TextView) findViewById(R.id.newds_avgsp);
        TextView maxsp = (TextView) findViewById(R.id.newds_maxsp);
        TextView moveTime = (TextView) findViewById(R.id.newds_movetime);
        TextView fuel = (TextView) findViewById(R.id.newds_fuel);

        ImageView imgj15 = (ImageView) findViewById(R.id.newds_imj15);
        ImageView imgj16 = (ImageView) findViewById(R.id.newds_imj16);
        ImageView imgj17 = (ImageView) findViewById(R.id.newds_imj17);
        ImageView imgj18 = (ImageView) findViewById(R.id.newds_imj18);
        ImageView imgj19 = (ImageView) findViewById(R.id.newds_imj19);

        LinearLayout ll14 = (LinearLayout) findViewById(R.id.newds_ll14);
        LinearLayout ll15 = (LinearLayout) findViewById(R.id.newds_ll15);
        LinearLayout ll16 = (LinearLayout) findViewById(R.id.newds_ll16);
        LinearLayout ll17 = (LinearLayout) findViewById(R.id.newds_ll17);
        LinearLayout ll18 = (LinearLayout) findViewById(R.id.newds_ll18);

        // The type number decides everything below: which layout path runs, which thresholds and
        // labels apply, and which panels are added.
        int device_type = cursor.getInt(cursor.getColumnIndex("type"));

        if( (device_type != 13) &&
                (device_type != 14) &&
                (device_type != 17) &&
                (device_type != 20) &&
                (device_type != 21) &&
                (device_type != 22) &&
                (device_type != 23) &&
                (device_type != 24) &&
                (device_type != 26) ) {

            // не микро и не Omega
            TextView toff = (TextView) findViewById(R.id.newds_timeoff);
            ImageView _on = (ImageView) findViewById(R.id.newds_onimj);
            TextView gsm = (TextView) findViewById(R.id.newds_gsm);
            TextView sat = (TextView) findViewById(R.id.newds_sat);
            TextView ipwr = (TextView) findViewById(R.id.newds_ipwr);
            TextView ipwr_max = (TextView) findViewById(R.id.newds_ipwr_max);
            TextView epwr = (TextView) findViewById(R.id.newds_epwr);
            TextView v = (TextView) findViewById(R.id.newds_v);
            TextView tmp = (TextView) findViewById(R.id.newds_tmp);
            TextView geo = (TextView) findViewById(R.id.newds_geo);
            TextView tscrd = (TextView) findViewById(R.id.newds_tscrd);
            TextView panic = (TextView) findViewById(R.id.newds_panic);
            TextView alarm = (TextView) findViewById(R.id.newds_alarm);
            TextView t1 = (TextView) findViewById(R.id.newds_t1);
            TextView t2 = (TextView) findViewById(R.id.newds_t2);
            TextView geo2 = (TextView) findViewById(R.id.newds_geo2);
            TextView settings = (TextView) findViewById(R.id.newds_settings);

            String line;

            textstatus.setText(cursor.getString(cursor.getColumnIndex("ontext")));
            toff.setText(cursor.getString(cursor.getColumnIndex("timeoff")));
            // _on "1" shows green. "0" shows red when off_30days is "1" and yellow otherwise. Any
            // other value keeps the image already on the view.
            String _ons = cursor.getString(cursor.getColumnIndex("_on"));
            String _offdays = cursor.getString(cursor.getColumnIndex("off_30days"));
            if (_ons.equals("1")) {
                _on.setImageResource(R.drawable.green32);
            } else if (_ons.equals("0")) {
                if (_offdays.equals("1")) {
                    _on.setImageResource(R.drawable.red32);
                } else {
                    _on.setImageResource(R.drawable.yellow32);
                }
            }

            gsm.setText(cursor.getString(cursor.getColumnIndex("gsm")));
            sat.setText(cursor.getString(cursor.getColumnIndex("sat")));

            // An ipwr of "0" is treated as no internal battery. Otherwise the voltage is shown,
            // followed by the batmah figure unless that value is "0".
            if (cursor.getString(cursor.getColumnIndex("ipwr")).equals("0")) {
                ipwr.setText(getString(R.string.absent));
            } else {
                if(! cursor.getString(cursor.getColumnIndex("batmah")).equals("0")){
                        ipwr.setText(
                                cursor.getString(cursor.getColumnIndex("ipwr")) +
                                        " " + getString(R.string.volt) +
                                        " / " +
                                        cursor.getString(cursor.getColumnIndex("batmah")) + " " + getString(R.string.mah));
                }else{
                    ipwr.setText(cursor.getString(cursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
                }
            }
            // Hidden at the start of every fill of this path, so a hint shown for one type does
            // not linger. Types 12, 16 and 18 then show it with a per-type figure inserted into
            // the hint format.
            ipwr_max.setVisibility(View.GONE);
            switch(cursor.getInt(cursor.getColumnIndex("type"))){
                case 12:
                    ipwr_max.setVisibility(View.VISIBLE);
                    ipwr_max.setText(String.format(getString(R.string.newds_ipwr_max_hint), "1100"));
                    break;
                case 16:
                    ipwr_max.setVisibility(View.VISIBLE);
                    ipwr_max.setText(String.format(getString(R.string.newds_ipwr_max_hint), "2200"));
                    break;
                case 18:
                    ipwr_max.setVisibility(View.VISIBLE);
                    ipwr_max.setText(String.format(getString(R.string.newds_ipwr_max_hint), "3500"));
                    break;
                case 19:
                    // Type 19 hides the whole internal power row.
                    findViewById(R.id.newds_ipwr_lay).setVisibility(View.GONE);
                    break;
            }
            epwr.setText(cursor.getString(cursor.getColumnIndex("epwr")));
            v.setText(cursor.getString(cursor.getColumnIndex("v")));
            tmp.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " + getString(R.string.cels));
            geo.setText((cursor.getString(cursor.getColumnIndex("lng"))) + "  " + (cursor.getString(cursor.getColumnIndex("lat"))));
            tscrd.setText(cursor.getString(cursor.getColumnIndex("tscrd")));
            panic.setText(cursor.getString(cursor.getColumnIndex("panic")));
            alarm.setText(cursor.getString(cursor.getColumnIndex("alarm")));
            // Timer 1 text. The fixed sentinel date means no data. Working mode F shows only the
            // interval and the mode. For any other mode, the stored date decides what is shown.
            line = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            if (line.equals("01.01.1970")) {
                t1.setText(getString(R.string.nodata));
            } else if (cursor.getString(cursor.getColumnIndex("workingmode_1")).equals("F")) {
                t1.setText(getString(R.string.interval) + " " +
                        cursor.getString(cursor.getColumnIndex("interval_1"))
                        + ", " +
                        cursor.getString(cursor.getColumnIndex("workingmode_1")));
            } else {
                // For types other than 12, the stored date and time are parsed. A moment already
                // in the past shows only the interval and mode. A future moment shows the full
                // line "alarmdate_11 alarmdate_12, interval_1, workingmode_1". Type 12 and
                // unparsable values get that full line without the check.
                if(cursor.getInt(cursor.getColumnIndex("type")) != 12) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    try {
                        Date tdate = sdf.parse(cursor.getString
                                (cursor.getColumnIndex("alarmdate_11"))
                                + " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")));
                        Date curdate = new Date();
                        // Compared with the device clock. The parse uses the device zone because
                        // sdf has no zone set.
                        if (curdate.after(tdate)) {
                            t1.setText(getString(R.string.interval) + " " +
                                    cursor.getString(cursor.getColumnIndex("interval_1"))
                                    + ", " +
                                    cursor.getString(cursor.getColumnIndex("workingmode_1")));
                        } else {
                            line += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                            line += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                            line += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                            t1.setText(line);
                        }
                    } catch (ParseException e) {
                        line += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                        line += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                        line += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                        t1.setText(line);
                    }
                }else{
                    line += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                    line += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                    line += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                    t1.setText(line);
                }
            }
            // Timer 2 follows the same rules, using the _21, _22 and _2 columns.
            line = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if (line.equals("01.01.1970")) {
                t2.setText(getString(R.string.nodata));
            } else if (cursor.getString(cursor.getColumnIndex("workingmode_2")).equals("F")) {
                t2.setText(getString(R.string.interval) + " " +
                        cursor.getString(cursor.getColumnIndex("interval_2")) +
                        ", " +
                        cursor.getString(cursor.getColumnIndex("workingmode_2")));
            } else {
                if(cursor.getInt(cursor.getColumnIndex("type")) != 12) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    try {
                        Date tdate = sdf.parse(cursor.getString
                                (cursor.getColumnIndex("alarmdate_21"))
                                + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")));
                        Date curdate = new Date();
                        if (curdate.after(tdate)) {
                            t2.setText(getString(R.string.interval) + " " +
                                    cursor.getString(cursor.getColumnIndex("interval_2"))
                                    + ", " +
                                    cursor.getString(cursor.getColumnIndex("workingmode_2")));
                        } else {
                            line += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                                    cursor.getString(cursor.getColumnIndex("interval_2")) +
                                    ", " +
                                    cursor.getString(cursor.getColumnIndex("workingmode_2"));
                            t2.setText(line);
                        }
                    } catch (ParseException e) {
                        t2.setText(line + " " +
                                cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                                cursor.getString(cursor.getColumnIndex("interval_2")) +
                                ", " +
                                cursor.getString(cursor.getColumnIndex("workingmode_2")));
                    }
                }else{
                    t2.setText(line + " " +
                            cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                            cursor.getString(cursor.getColumnIndex("interval_2")) +
                            ", " +
                            cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            }

            String geostr;
            // Trims the text, then drops one trailing comma: "A, B," is shown as "A, B". Only a
            // single comma is removed.
            geostr = cursor.getString(cursor.getColumnIndex("place")).trim();
            if (geostr.endsWith(",")) {
                String substr = geostr.substring(0, geostr.length() - 1);
                geo2.setText(substr);
            } else geo2.setText(geostr);
            settings.setText(cursor.getString(cursor.getColumnIndex("alwayson")));
            // When device_limit_edit is "1", the overflow button is hidden.
            if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                ImageButton overflow = (ImageButton) findViewById(R.id.newsd_overflow);
                overflow.setVisibility(View.GONE);
            }

            // Type 12 hides both the external-power row and the alarm-button row.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 12){
                LinearLayout extpwr_lay = (LinearLayout) findViewById(R.id.newds_extpwr_lay);
                LinearLayout alb_lay = (LinearLayout) findViewById(R.id.newds_alarmb_lay);
                extpwr_lay.setVisibility(View.GONE);
                alb_lay.setVisibility(View.GONE);
            }

            // The balance row is made visible on every fill of this path.
            LinearLayout simbaldays_lay = (LinearLayout) findViewById(R.id.newds_simbal_lay);
            simbaldays_lay.setVisibility(View.VISIBLE);

            TextView simbal = (TextView) findViewById(R.id.newds_simbal);
            TextView simbaltime = (TextView) findViewById(R.id.nds_simbalts);

            // Balance rules. For types other than 12 and 18, a limit flag of "1" shows no data and
            // hides the timestamp, and "0" shows textinfo. Types 12 and 18 also use textinfopak:
            // with "1" it is shown alone when present, and with "0" it is appended as "textinfo /
            // textinfopak" when non-empty.
            if ((device_type != 12) && (device_type != 18)) {
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    simbal.setText(getString(R.string.nodata));
                    simbaltime.setVisibility(View.GONE);
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    simbal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                }
            } else {
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    if (!cursor.getString(cursor.getColumnIndex("textinfopak")).equals("")) {
                        simbal.setText(cursor.getString(cursor.getColumnIndex("textinfopak")));
                    } else {
                        simbal.setText(getString(R.string.nodata));
                        simbaltime.setVisibility(View.GONE);
                    }
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    if (cursor.getString(cursor.getColumnIndex("textinfopak")).equals("")) {
                        simbal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                    } else {
                        simbal.setText(cursor.getString(cursor.getColumnIndex("textinfo")) + " / " +
                                cursor.getString(cursor.getColumnIndex("textinfopak")));
                    }
                }
            }
            // The timestamp is hidden when it contains the sentinel date or the no-data text.
            // Otherwise its text replaces the previous value.
            if (cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970")||
                    cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))){
                simbaltime.setVisibility(View.GONE);
            } else {
                simbaltime.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
            }

        }else{
            //микрик, оммега
            Cursor microCursor=null;
            // Types 13 and 20 also need their row in newdevMicrostats, looked up by sid. Without
            // that row, the screen shows a toast and returns to the main list.
            if((device_type == 13)||(device_type == 20)){
                microCursor = releaseDB.db.query("newdevMicrostats", null, "sid=" + String.valueOf(sid), null, null, null, null);
                if (!microCursor.moveToFirst()) {
                    Log.d(TAGd, "no micro record, goto main");
                    Toast.makeText(context, getString(R.string.nds_nomicro_recrod), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(context, NewSolteTixActivity.class);
                    startActivity(intent);
                    finish();
                    microCursor.close();
                    // Returning here skips all panel building and the trip summary. That is why
                    // this path closes microCursor itself: the normal close near the end of the
                    // method is never reached.
                    return;
                }
            }
            cursor.getString(cursor.getColumnIndex("device_limit_edit"));
            cursor.getInt(cursor.getColumnIndex("owner"));
            cursor.getString(cursor.getColumnIndex("name"));
            String imei = cursor.getString(cursor.getColumnIndex("imei"));
            String phone = cursor.getString(cursor.getColumnIndex("phone"));

            // Switches to the panel layout. The fixed views and the text status are hidden because
            // the uplink panel shows that state instead.
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            textstatus.setVisibility(View.GONE);
            LinearLayout linearLayout_late_lay =  (LinearLayout) findViewById(R.id.newds_late_lay);
            linearLayout_late_lay.setVisibility(View.VISIBLE);

            LayoutInflater layoutInflater = getLayoutInflater();
            // Clearing first keeps repeated refreshes from stacking duplicate panels, since each
            // fill inflates a fresh set.
            linearLayout_late_lay.removeAllViews();

            View devInfo = layoutInflater.inflate(R.layout.dsi_panel_name, null);
            ((TextView)devInfo.findViewById(R.id.dsi_content_imei)).setText(imei);
            // The type's display name comes from newdevtypes, keyed by the type number. The
            // literal "device" is used when the type has no entry.
            Cursor typecursor = releaseDB.db.query("newdevtypes",null,"_id=" + String.valueOf(device_type), null, null, null, null);
            if (typecursor.moveToFirst()) {
                String name1 = typecursor.getString(typecursor.getColumnIndex("name"));
                ((TextView) devInfo.findViewById(R.id.dsi_content_imei_hint)).setText(
                        String.format(getString(R.string.dsi_content_imei_hint), name1));
            }else{
                ((TextView) devInfo.findViewById(R.id.dsi_content_imei_hint)).setText(
                        String.format(getString(R.string.dsi_content_imei_hint), "device"));
            }
            typecursor.close();
            // Types 14, 17, 21, 22, 23, 24 and 26 (the seven-type group used throughout this
            // branch) take their number from phone_n. Types 13 and 20 use phone.
            if( (device_type == 14) ||
                    (device_type == 17) ||
                    (device_type == 21) ||
                    (device_type == 22) ||
                    (device_type == 23) ||
                    (device_type == 24) ||
                    (device_type == 26) ) {
                ((TextView) devInfo.findViewById(R.id.dsi_content_sim)).setText(cursor.getString(cursor.getColumnIndex("phone_n")));
            }else {
                ((TextView) devInfo.findViewById(R.id.dsi_content_sim)).setText(phone);
            }

            if( (device_type == 14) ||
                    (device_type == 17)||
                    (device_type == 21) ||
                    (device_type == 22) ||
                    (device_type == 23) ||
                    (device_type == 24) ||
                    (device_type == 26) ) {
                // A second number is shown only for the seven-type group, and only when phone2_n
                // is non-empty. The value and its hint are shown or hidden together.
                if (!cursor.getString(cursor.getColumnIndex("phone2_n")).isEmpty()) {
                    ((TextView) devInfo.findViewById(R.id.dsi_content_sim2)).setText(cursor.getString(cursor.getColumnIndex("phone2_n")));
                    devInfo.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    devInfo.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                }else{
                    devInfo.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    devInfo.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                }
            }else {
                devInfo.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                devInfo.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }
            View gsmInfo = null;
            // The seven-type group uses a GSM panel with operator and balance fields for two SIMs.
            // Types 13 and 20 use the single-operator panel.
            if( (device_type == 14) ||
                    (device_type == 17)||
                    (device_type == 21) ||
                    (device_type == 22) ||
                    (device_type == 23) ||
                    (device_type == 24) ||
                    (device_type == 26) ) {
                gsmInfo = layoutInflater.inflate(R.layout.dsi_panel_gsm_omega, null);
            }else{
                gsmInfo = layoutInflater.inflate(R.layout.dsi_panel_gsm, null);
            }
            String gsm = cursor.getString(cursor.getColumnIndex("gsm"));
            // A value with "dB" after at least one character is a signal reading. The raw text is
            // shown, and the number before "dB" picks the icon. A value that starts with "dB"
            // falls through to the level branch below.
            if(((gsm != null))&&(gsm.indexOf("dB") > 0)){
                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(gsm);
                gsm = gsm.substring(0, gsm.indexOf("dB"));
                try {
                    Integer gsmlevel = Integer.valueOf(gsm.trim());
                    // Lower numbers map to fuller icons. 0 is the empty icon, up to 60 the 100
                    // icon, up to 70 the 83, up to 80 the 66, up to 90 the 50, and up to 95 the
                    // 33. Anything above 95 gets the 16 icon plus a red hint. For "75 dB", the
                    // number 75 selects the 66 yellow icon. A non-integer before "dB" hides the
                    // icon and shows no data.
                    if (gsmlevel == 0) {
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    } else if (gsmlevel <= 60) {
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                    } else if (gsmlevel <= 70) {
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                    } else if (gsmlevel <= 80) {
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                    } else if (gsmlevel <= 90) {
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                    } else if (gsmlevel <= 95) {
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                    } else {
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                        ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);
                    }
                }catch (Exception e){
                    ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }else{
                // Otherwise the value is read as a bar level from 0 to 8, each with its own text;
                // levels 6, 7 and 8 share the full icon. Levels outside 0–8 and a null or empty
                // value leave the panel as inflated. A non-number hides the icon and shows no
                // data.
                try{
                    if(gsm != null && (! gsm.isEmpty())){
                        switch(Integer.valueOf(gsm.trim())){
                            case 0:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));
                                break;
                            case 1:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));
                                break;
                            case 2:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));
                                break;
                            case 3:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));
                                break;
                            case 4:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));
                                break;
                            case 5:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));
                                break;
                            case 6:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));
                                break;
                            case 7:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));
                                break;
                            case 8:
                                ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));
                                break;
                        }
                    }
                }catch(Exception e){
                    ((ImageView) gsmInfo.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }

            ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_ts)).setText(cursor.getString(cursor.getColumnIndex("gsm_ts")));
            ((TextView) gsmInfo.findViewById(R.id.dsi_content_lbs)).setText(cursor.getString(cursor.getColumnIndex("lbs")));

            // Parallel resource arrays: mncnames[i] is the operator name for mnccodes[i]. Both
            // arrays must keep the same order and length.
            String[] mnccodes = getResources().getStringArray(R.array.mnc_codes);
            String[] mncnames = getResources().getStringArray(R.array.mnc_values);
            if( (device_type == 14) ||
                    (device_type == 17)||
                    (device_type == 21) ||
                    (device_type == 22) ||
                    (device_type == 23) ||
                    (device_type == 24) ||
                    (device_type == 26) ) {
                // Placeholders are set before the lookup loop, so a code with no match keeps the
                // no-data text.
                String cur_mnc = cursor.getString(cursor.getColumnIndex("cur_mnc"));
                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));
                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).setText(getString(R.string.nodata_common));
                String sim1mnc = cursor.getString(cursor.getColumnIndex("sim1_mnc"));
                String sim2mnc = cursor.getString(cursor.getColumnIndex("sim2_mnc"));
                SharedPreferences shp = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // One-time hint card. Once tapped, it hides itself and records
                // simbal_refresh_hint, so later fills hide it straight away.
                if(shp.getBoolean("simbal_refresh_hint", false)){
                    gsmInfo.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                }else{
                    gsmInfo.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setVisibility(View.GONE);
                            shp.edit().putBoolean("simbal_refresh_hint", true).apply();
                        }
                    });
                }
                // One pass over the codes matches the current operator and both SIM slots
                // independently. A code that matches nothing leaves its placeholder.
                for (int i = 0; i < mnccodes.length; i++) {
                    if (cur_mnc.equals(mnccodes[i])) {
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + mncnames[i]);
                    }
                    if (sim1mnc.equals(mnccodes[i])) {
                        // Longer names get smaller text: up to 5 characters use 12sp, 6 to 8
                        // characters use 10sp, and more than 8 use 8sp. An 8-letter name therefore
                        // gets 10sp.
                        if(mncnames[i].length()>5){
                            ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if(mncnames[i].length()>8){
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        }else {
                            ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setText(mncnames[i]);
                    }
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setTag(1);
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The tag 1 or 2 on the operator view tells refreshSimBal
                                    // which SIM to query. The listener looks the view up in the
                                    // activity, which holds only one GSM panel.
                                    refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                                }
                            });
                    if (sim2mnc.equals(mnccodes[i])) {
                        if(mncnames[i].length()>5){
                            ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if(mncnames[i].length()>8){
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        }else {
                            ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).setText(mncnames[i]);
                    }
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).setTag(2);
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                                }
                            });
                }
                // An empty balance column shows the generic no-data text.
                if(cursor.getString(cursor.getColumnIndex("sim1_bal")).isEmpty()){
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                }else{
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(cursor.getString(cursor.getColumnIndex("sim1_bal")));
                }
                if(cursor.getString(cursor.getColumnIndex("sim2_bal")).isEmpty()){
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                }else{
                    ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(cursor.getString(cursor.getColumnIndex("sim2_bal")));
                }
                // With two SIMs, both stay visible and the one named by used_sim gets the green
                // background. With one SIM, the unused slot's operator and balance are hidden:
                // used_sim 1 hides slot 2, and any other value hides slot 1.
                if(cursor.getInt(cursor.getColumnIndex("sim_cnt")) == 2){
                    if(cursor.getInt(cursor.getColumnIndex("used_sim")) == 1){
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).
                                setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }else{
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).
                                setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                }else{
                    if(cursor.getInt(cursor.getColumnIndex("used_sim")) == 1){
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper2)).
                                setVisibility(View.GONE);
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_sim2bal)).
                                setVisibility(View.GONE);
                    }else{
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).
                                setVisibility(View.GONE);
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsm_sim1bal)).
                                setVisibility(View.GONE);
                    }
                }
            }else {
                // Single-operator types look up mnc in the same arrays, with the same length-based
                // text sizing.
                String mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                for (int i = 0; i < mnccodes.length; i++) {
                    if (mnc.equals(mnccodes[i])) {
                        if(mncnames[i].length()>5){
                            ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if(mncnames[i].length()>8){
                                ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        }else {
                            ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView) gsmInfo.findViewById(R.id.dsi_content_gsmoper)).setText(mncnames[i]);
                    }
                }
            }

            // Satellite tint. The no-data text and counts up to 2 give red, 3 to 5 give yellow,
            // and 6 or more give green. A non-numeric value also gives red.
            View gpsInfo = layoutInflater.inflate(R.layout.dsi_panel_gps, null);
            String vstr="";
            String sat = cursor.getString(cursor.getColumnIndex("sat"));
            if (sat.equals(context.getString(R.string.nodata_common))) {
                Drawable wDr = ((ImageView) gpsInfo.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
            }else{
                try {
                    Integer gsatn = Integer.parseInt(sat);
                    if (gsatn <=2) {
                        Drawable wDr = ((ImageView) gpsInfo.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                    }else if(gsatn <=5){
                        Drawable wDr = ((ImageView) gpsInfo.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_yellow));
                    }else{
                        Drawable wDr = ((ImageView) gpsInfo.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_green));
                    }
                } catch (Exception e) {
                    Drawable wDr = ((ImageView) gpsInfo.findViewById(R.id.dsi_content_gps_iv)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                }
            }

            ((TextView) gpsInfo.findViewById(R.id.dsi_content_gps)).setText(sat);

            // The v column may hold several values separated by commas. The no-data form is first
            // replaced by the common no-data text, then each comma becomes a line break, so
            // "10,20" shows on two lines.
            String v = cursor.getString(cursor.getColumnIndex("v"));
            if(v.equals(getString(R.string.nodata))){
                v = getString(R.string.nodata_common);
            }
            vstr = v.replace(",", "\n");

            ((TextView) gpsInfo.findViewById(R.id.dsi_content_speed)).setText(vstr);
            ((TextView) gpsInfo.findViewById(R.id.dsi_content_h)).setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("height"))) + getString(R.string.metr));
            ((TextView) gpsInfo.findViewById(R.id.dsi_content_cracc)).setText(cursor.getString(cursor.getColumnIndex("lbs_radius")) + getString(R.string.metr));
            ((TextView) gpsInfo.findViewById(R.id.dsi_content_coords)).setText(cursor.getString(cursor.getColumnIndex("tscrd")) + "  " + cursor.getString(cursor.getColumnIndex("lat")) + " " +cursor.getString(cursor.getColumnIndex("lng")));

            // The battery icon starts hidden and is shown only for a non-empty value other than
            // the no-data text. An unparsable value hides it again in the catch below.
            View powerInfo= layoutInflater.inflate(R.layout.dsi_panel_power, null);
            String ipwr = cursor.getString(cursor.getColumnIndex("ipwr"));
            powerInfo.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            if(!ipwr.isEmpty() && (!ipwr.equals(context.getString(R.string.nodata_common)))){
                powerInfo.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.VISIBLE);
            }
            try {
                // Every threshold set maps the voltage to icon 1 (fullest) through icon 5.
                // power_icon starts at 5, so a reading below every level keeps the empty icon.
                final double ipwrd = Double.valueOf(ipwr.trim());
                int power_icon = 5;

                // Types 13 and 20 use inclusive thresholds: 3.95 is at least 3.9 but below 4.1, so
                // it selects icon 2.
                if (device_type == 13 || device_type == 20) {
                    if (ipwrd >= 4.1) {
                        power_icon = 1;
                    } else if (ipwrd >= 3.9) {
                        power_icon = 2;
                    } else if (ipwrd >= 3.61) {
                        power_icon = 3;
                    } else if (ipwrd >= 3.31) {
                        power_icon = 4;
                    } else {
                        power_icon = 5;
                    }
                } else if(device_type == 14 || device_type == 17 ||
                        device_type == 21 || device_type == 22 || device_type == 23 ||
                        device_type == 24 || device_type == 26 ){
                    // The seven-type group picks its thresholds from the firmware version string.
                    // Versions not listed below keep the defaults.
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    double level1 = 5.94;
                    double level2 = 5.59;
                    double level3 = 4.69;
                    double level4 = 4.49;

                    // Versions 8.0, 8.2 and 8.4 use the lowest set, and 8.3, 8.5 and 8.7 use a
                    // middle set. Comparisons here are strict: on 8.2 a reading of exactly 3.89 is
                    // not above 3.89, so it falls to icon 3.
                    if (version.equals("8.2") || version.equals("8.4") || version.equals("8.0")){
                        level1 = 4.09;
                        level2 = 3.89;
                        level3 = 3.59;
                        level4 = 3.29;
                    }else if(version.equals("8.3") || version.equals("8.5") || version.equals("8.7")){
                        level1 = 4.94;
                        level2 = 4.59;
                        level3 = 4.29;
                        level4 = 3.99;
                    }
                    if(ipwrd > level1) {
                        power_icon = 1;
                    }else if(ipwrd > level2) {
                        power_icon = 2;
                    }else if(ipwrd > level3) {
                        power_icon = 3;
                    }else if(ipwrd > level4) {
                        power_icon = 4;
                    }
                }else {
                    // Any other type is split at 12. Types 12 and above use the 4.95–4.01 set and
                    // lower types the 5.95–5.21 set, both inclusive.
                    if (device_type >= 12) {
                        if (ipwrd  >= 4.95) {
                            power_icon = 1;
                        } else if (ipwrd >= 4.6) {
                            power_icon = 2;
                        } else if (ipwrd  >= 4.31) {
                            power_icon = 3;
                        } else if (ipwrd  >= 4.01) {
                            power_icon = 4;
                        } else {
                            power_icon = 5;
                        }
                    } else {
                        if (ipwrd  >= 5.95) {
                            power_icon = 1;
                        } else if (ipwrd  >= 5.7) {
                            power_icon = 2;
                        } else if (ipwrd  >= 5.51) {
                            power_icon = 3;
                        } else if (ipwrd  >= 5.21) {
                            power_icon = 4;
                        } else {
                            power_icon = 5;
                        }
                    }
                }

                // Icons 1 to 5 run from the full green battery to the empty red one.
                switch (power_icon) {
                    case 1:
                        ((ImageView) powerInfo.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);
                        break;
                    case 2:
                        ((ImageView) powerInfo.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);
                        break;
                    case 3:
                        ((ImageView) powerInfo.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);
                        break;
                    case 4:
                        ((ImageView) powerInfo.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);
                        break;
                    case 5:
                        ((ImageView) powerInfo.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);
                    default:
                        break;
                }
            }catch (Exception e){
                // Any parse failure, including an empty or text value, hides the icon, while the
                // raw text is still shown below.
                powerInfo.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            }

            ((TextView) powerInfo.findViewById(R.id.dsi_content_bat)).setText(ipwr + getString(R.string.volt));

            // Micro types show a fixed battery-limit note. They tint the heater and charger icons
            // from heater_on and charger_on: zero gives grey and any other value gives red.
            if((device_type == 13) || (device_type == 20)) {
                ((TextView) powerInfo.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_limit_micro));
                if(cursor.getInt(cursor.getColumnIndex("heater_on")) == 0){
                    Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_heat)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_grey));
                    ((TextView) powerInfo.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                }else {
                    Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_heat)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                    ((TextView) powerInfo.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                }

                if(cursor.getInt(cursor.getColumnIndex("charger_on")) == 0){
                    Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_charge)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_grey));
                }else {
                    Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_charge)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                }
                String epwr = cursor.getString(cursor.getColumnIndex("epwr"));
                // A non-zero epwr_n tints the external-power icon black and keeps its label. Zero
                // hides the label and greys the icon. The epwr text is set in both cases.
                if(cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                    Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_epwr_iv)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_black));
                }else{
                    powerInfo.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_epwr_iv)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_grey));
                }
                ((TextView) powerInfo.findViewById(R.id.dsi_content_epwr)).setText(epwr);

            }else {
                ((TextView) powerInfo.findViewById(R.id.dsi_content_bat_spent)).setText(
                        getString(R.string.dsi_bat_spent_pre, cursor.getString(cursor.getColumnIndex("batmah"))));
                powerInfo.findViewById(R.id.dsi_content_bat_spent).setVisibility(View.VISIBLE);

                // For the other types, a device that reports external power info but no USB info
                // hides the external-power row completely. Otherwise the same epwr_n rules as for
                // micro types apply.
                if ((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1)&&
                        (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) != 1)) {
                    ((TextView) powerInfo.findViewById(R.id.dsi_content_epwr)).setVisibility(View.GONE);
                    powerInfo.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    powerInfo.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    String epwr = cursor.getString(cursor.getColumnIndex("epwr"));
                    if(cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                        Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_epwr_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_black));
                    }else{
                        powerInfo.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_epwr_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_grey));
                    }
                    ((TextView) powerInfo.findViewById(R.id.dsi_content_epwr)).setText(epwr);

                }
                // Heater views start hidden. They appear only when the device reports external or
                // USB power info and has_heater is non-zero, and heater_raw 1 then means on.
                powerInfo.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                powerInfo.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                if ((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1)||
                        (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1)) {
                    if (cursor.getInt(cursor.getColumnIndex("has_heater")) != 0) {
                        powerInfo.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        powerInfo.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);
                        if (cursor.getInt(cursor.getColumnIndex("heater_raw")) == 1) {
                            Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_heat)).getDrawable();
                            DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                            ((TextView) powerInfo.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);
                        } else {
                            Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_heat)).getDrawable();
                            DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_grey));
                            ((TextView) powerInfo.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                        }
                    }
                    try {
                        // Inside that branch, the charge icon is tinted red only when a reported
                        // power source is active and the battery reads below 4.1. Otherwise it is
                        // hidden. A voltage that does not parse leaves the icon untouched.
                        double ipwrd = Double.valueOf(ipwr.trim());
                        if((((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1) &&
                                (cursor.getInt(cursor.getColumnIndex("ext_pwr")) == 1))||
                                ((cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1) &&
                                        (cursor.getInt(cursor.getColumnIndex("usb_pwr")) == 1))) &&
                                (ipwrd < 4.1)) {
                            Drawable wDr = ((ImageView) powerInfo.findViewById(R.id.dsi_content_charge)).getDrawable();
                            DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                        }else{
                            powerInfo.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        }
                    }catch(Exception e){}
                }
            }

            View inoutInfo = null;
            // The line panel exists only for micro types and reads their extra row from
            // microCursor.
            if((device_type == 13) || (device_type == 20)){
                inoutInfo = layoutInflater.inflate(R.layout.dsi_panel_inout, null);
                int line1mode = microCursor.getInt(microCursor.getColumnIndex("Mline1mode_raw"));
                boolean line1 = (microCursor.getInt(microCursor.getColumnIndex("MLine1Active")) == 1);
                boolean line2 = (microCursor.getInt(microCursor.getColumnIndex("MLine2Active")) == 1);
                ((TextView) inoutInfo.findViewById(R.id.dsi_content_line1_pol)).setText("");
                ((TextView) inoutInfo.findViewById(R.id.dsi_content_line1_pol)).setVisibility(View.GONE);
                if(!line1){
                    Drawable wDr = ((ImageView) inoutInfo.findViewById(R.id.dsi_content_line1_iv)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_grey));
                    ((TextView) inoutInfo.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_off);
                } else{
                    Drawable wDr = ((ImageView) inoutInfo.findViewById(R.id.dsi_content_line1_iv)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                    ((TextView) inoutInfo.findViewById(R.id.dsi_content_line1)).setText(R.string.dsi_inout_line1_on);
                }
                // Modes 4 and 5 set a polarity label. The label view stays hidden, and showHint
                // reads its text for the line-1 hint.
                if(line1mode == 4){
                    ((TextView) inoutInfo.findViewById(R.id.dsi_content_line1_pol)).setText(
                            getString(R.string.nc_custom_micro_config_pol1));
                }else if(line1mode == 5){
                    ((TextView) inoutInfo.findViewById(R.id.dsi_content_line1_pol)).setText(
                            getString(R.string.nc_custom_micro_config_pol2));
                }
                if(!line2){
                    Drawable wDr = ((ImageView) inoutInfo.findViewById(R.id.dsi_content_line2_iv)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_grey));
                    ((TextView) inoutInfo.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_off);
                    // Tapping the line-2 icon opens the command screen preset to the opposite
                    // action, so while the line is off the tap leads to turning it on. The extras
                    // are read from the shared cursor at tap time.
                    inoutInfo.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(cursor.getLong(
                                    cursor.getColumnIndex("sid"))));
                            intent.putExtra("name", cursor.getString(
                                    cursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(cursor.getLong(
                                    cursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", cursor.getString(
                                    cursor.getColumnIndex("imei")));
                            intent.putExtra("lat", cursor.getString(
                                    cursor.getColumnIndex("lat")));
                            intent.putExtra("lng", cursor.getString(
                                    cursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnon");
                            startActivity(intent);
                            finish();
                        }
                    });
                }else{
                    Drawable wDr = ((ImageView) inoutInfo.findViewById(R.id.dsi_content_line2_iv)).getDrawable();
                    DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                    ((TextView) inoutInfo.findViewById(R.id.dsi_content_line2)).setText(R.string.dsi_inout_line2_on);
                    inoutInfo.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(cursor.getLong(
                                    cursor.getColumnIndex("sid"))));
                            intent.putExtra("name", cursor.getString(
                                    cursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(cursor.getLong(
                                    cursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", cursor.getString(
                                    cursor.getColumnIndex("imei")));
                            intent.putExtra("lat", cursor.getString(
                                    cursor.getColumnIndex("lat")));
                            intent.putExtra("lng", cursor.getString(
                                    cursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnoff");
                            startActivity(intent);
                            finish();
                        }
                    });
                }
                // Both the config icon and its label open the short-commands screen at the micro
                // configuration. Each of these navigations finishes this activity.
                View.OnClickListener gotoConf = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, NewShortCommands.class);
                        intent.putExtra("sid", String.valueOf(cursor.getLong(
                                cursor.getColumnIndex("sid"))));
                        intent.putExtra("name", cursor.getString(
                                cursor.getColumnIndex("name")));
                        intent.putExtra("id", String.valueOf(cursor.getLong(
                                cursor.getColumnIndex("_id"))));
                        intent.putExtra("imei", cursor.getString(
                                cursor.getColumnIndex("imei")));
                        intent.putExtra("lat", cursor.getString(
                                cursor.getColumnIndex("lat")));
                        intent.putExtra("lng", cursor.getString(
                                cursor.getColumnIndex("lng")));
                        intent.putExtra("gotocom", "micro_config");
                        startActivity(intent);
                        finish();
                    }
                };
                inoutInfo.findViewById(R.id.dsi_content_toconfig).setOnClickListener(gotoConf);
                inoutInfo.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(gotoConf);
            }

            View sensInfo;
            // Micro types show the balance in their sensor panel, with the same limit-flag and
            // timestamp rules as the fixed layout. The other types inflate dsi_panel_sens_omega
            // and set no balance.
            if ((device_type == 13) || (device_type == 20)) {
                sensInfo = layoutInflater.inflate(R.layout.dsi_panel_sens, null);
                TextView bal = (TextView) sensInfo.findViewById(R.id.dsi_content_bal);
                TextView balTS = (TextView) sensInfo.findViewById(R.id.dsi_content_bal_pack);
                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    bal.setText(getString(R.string.nodata));
                    balTS.setVisibility(View.GONE);
                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                    bal.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                }
                if (cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970") ||
                        cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                    balTS.setVisibility(View.GONE);
                } else {
                    balTS.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
                }
            }else{
                sensInfo = layoutInflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }

            int v_st = cursor.getInt(cursor.getColumnIndex("v_state"));
            // v_state 1 and 2 give the two movement texts. 0 and any other value give no data.
            switch(v_st){
                case 0:
                    ((TextView) sensInfo.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));
                    break;
                case 1:
                    ((TextView) sensInfo.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_off));
                    break;
                case 2:
                    ((TextView) sensInfo.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_on));
                    break;
                default:
                    ((TextView) sensInfo.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));
                    break;
            }
            // Temperature tint for integer readings: below -20 blue, above 40 red, otherwise
            // black, so -25 gives blue. Empty, no-data or decimal values keep the inflated tint.
            if(! cursor.getString(cursor.getColumnIndex("tmp")).isEmpty() &&
                    (! cursor.getString(cursor.getColumnIndex("tmp")).equals(context.getString(R.string.nodata_common)))) {
                String tmp1 = cursor.getString(cursor.getColumnIndex("tmp")).trim();
                try {
                    int tmp2 = Integer.parseInt(tmp1);
                    if (tmp2 < -20) {
                        Drawable wDr = ((ImageView) sensInfo.findViewById(R.id.dsi_content_temp_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_blue));
                    } else if (tmp2 > 40) {
                        Drawable wDr = ((ImageView) sensInfo.findViewById(R.id.dsi_content_temp_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_red));
                    } else {
                        Drawable wDr = ((ImageView) sensInfo.findViewById(R.id.dsi_content_temp_iv)).getDrawable();
                        DrawableCompat.setTint(wDr, getResources().getColor(R.color.dsi_black));
                    }
                } catch (Exception e) {
                }
            }

            ((TextView) sensInfo.findViewById(R.id.dsi_content_temp)).setText(
                    cursor.getString(cursor.getColumnIndex("tmp")) +
                            " " + context.getString(R.string.cels));

            // Micro types show time and interval, plus a separate mode line that is hidden when
            // the mode is blank. The other types show date, time and interval, and hide the mode
            // lines and the extra icons.
            View timerInfo = layoutInflater.inflate(R.layout.dsi_panel_timer, null);
            if ((device_type == 13) || (device_type == 20)) {
                ((TextView) timerInfo.findViewById(R.id.dsi_content_t1)).setText("T1 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_12")) + " " +
                        cursor.getString(cursor.getColumnIndex("interval_1")));
                if((cursor.getString(
                        cursor.getColumnIndex("workingmode_1")).trim().isEmpty())) {
                    timerInfo.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                }else{
                    ((TextView) timerInfo.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode) +
                            ": " + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                }
                ((TextView) timerInfo.findViewById(R.id.dsi_content_t2)).setText("T2 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_22")) + " " +
                        cursor.getString(cursor.getColumnIndex("interval_2")));
                if((cursor.getString(cursor.getColumnIndex("workingmode_2")).trim().isEmpty())) {
                    timerInfo.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                }else{
                    ((TextView) timerInfo.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode) +
                            ": " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            }else{
                ((TextView) timerInfo.findViewById(R.id.dsi_content_t1)).setText("T1 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_11")) + " " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_12")) + " " +
                        cursor.getString(cursor.getColumnIndex("interval_1")));
                timerInfo.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                timerInfo.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                timerInfo.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                timerInfo.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
                ((TextView) timerInfo.findViewById(R.id.dsi_content_t2)).setText("T2 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_21")) + " " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_22")) + " " +
                        cursor.getString(cursor.getColumnIndex("interval_2")));
            }

            View locInfo = layoutInflater.inflate(R.layout.dsi_panel_loc, null);
            // Same trailing-comma trim as the fixed layout.
            String loc = cursor.getString(cursor.getColumnIndex("place")).trim();
            if (loc.endsWith(","))
                loc = loc.substring(0, loc.length() - 1);
            ((TextView) locInfo.findViewById(R.id.dsi_content_loc)).setText(loc);
            // Captured at fill time, so the copy button copies the text shown by this rendering.
            final String locationText = loc;
            ((ImageButton) locInfo.findViewById(R.id.dsi_content_copyloc)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Puts the location on the system clipboard as plain text with the label
                    // Location.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", locationText);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });

            // The uplink panel takes the place of the hidden status views and uses the same _on
            // and off_30days colour rules.
            View uplinki_statei = layoutInflater.inflate(R.layout.dsi_uplink_state, null);
            ((TextView) uplinki_statei.findViewById(R.id.dsi_uplink_curstate)).setText(cursor.getString(cursor.getColumnIndex("ontext")));
            ((TextView) uplinki_statei.findViewById(R.id.dsi_uplink_toff)).setText(cursor.getString(cursor.getColumnIndex("timeoff")));
            String _ons = cursor.getString(cursor.getColumnIndex("_on"));
            String _offdays = cursor.getString(cursor.getColumnIndex("off_30days"));
            if (_ons.equals("1")) {
                ((ImageView) uplinki_statei.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.green32);
            } else if (_ons.equals("0")) {
                if (_offdays.equals("1")) {
                    ((ImageView) uplinki_statei.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.red32);
                } else {
                    ((ImageView) uplinki_statei.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.yellow32);
                }
            }
            // The on-screen panel order follows these addView calls. The line panel appears only
            // for micro types, after the power panel.
            linearLayout_late_lay.addView(uplinki_statei);

            linearLayout_late_lay.addView(devInfo);
            linearLayout_late_lay.addView(gsmInfo);
            linearLayout_late_lay.addView(gpsInfo);
            linearLayout_late_lay.addView(powerInfo);
            if((device_type == 13) || (device_type == 20)) {
                linearLayout_late_lay.addView(inoutInfo);
            }
            linearLayout_late_lay.addView(sensInfo);
            linearLayout_late_lay.addView(timerInfo);
            linearLayout_late_lay.addView(locInfo);

            // microCursor is non-null only for micro types, so the close is guarded by the same
            // condition.
            if((device_type == 13) || (device_type == 20)){
                microCursor.close();
            }

            if( (device_type == 14) ||
                    (device_type == 17) ||
                    (device_type == 21) ||
                    (device_type == 22) ||
                    (device_type == 23) ||
                    (device_type == 24) ||
                    (device_type == 26)){
                // For the seven-type group, versions other than 8.2 and 8.4 hide the daily
                // selector and trip rows 14, 15 and 17.
                if(!(cursor.getString(cursor.getColumnIndex("version"))).equals("8.2") &&
                        !(cursor.getString(cursor.getColumnIndex("version"))).equals("8.4")){
                    findViewById(R.id.newds_daily).setVisibility(View.GONE);
                    findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll17).setVisibility(View.GONE);
                }
            }
        }

        // Trip summary shared by both layouts, read from the same row.
        mileage.setText(cursor.getString(cursor.getColumnIndex("mileage")) + " " +
                getString(R.string.km));
        avgsp.setText(cursor.getString(cursor.getColumnIndex("avgspeed")) + " " +
                getString(R.string.kmph));
        maxsp.setText(cursor.getString(cursor.getColumnIndex("maxspeed")) + " " +
                getString(R.string.kmph));
        try {
            // movetime holds seconds. 3725 becomes 1 hours 2 mins 5 sec, computed as 3725/3600,
            // (3725%3600)/60 and 3725%60. Zero or a negative value shows 0 hours, and a
            // non-numeric value is shown as stored.
            long sectime = Long.parseLong(cursor.getString(cursor.getColumnIndex("movetime")));
            if (sectime > 0) {
                moveTime.setText(String.valueOf(sectime / 3600) + " " + getString(R.string.hours) +
                        " " + String.valueOf((sectime % 3600) / 60) + " " + getString(R.string.mins) +
                        " " + String.valueOf((sectime % 60)) + " " + getString(R.string.sec));
            } else moveTime.setText("0 " + getString(R.string.hours));
        } catch (Exception e) {
            moveTime.setText(cursor.getString(cursor.getColumnIndex("movetime")));
        }
        fuel.setText(cursor.getString(cursor.getColumnIndex("fuelcalk")) + " " +
                getString(R.string.litr));
    }

        /**
         * Stops the timer loop and releases what onCreate opened. The cursor is closed before the
         * database it belongs to.
         */
        @Override
    public void onDestroy() {
            loadtimer_flS = false;
            Log.d(TAGd, "stat destroy");
            if (waitd != null) waitd.dismiss();
            if(cursor != null && ! cursor.isClosed()) cursor.close();
            if (releaseDB != null && releaseDB.db.isOpen()) {
                releaseDB.close();
            }
            writelog("stat ondestroy");
        super.onDestroy();
    }

        /**
         * Clearing the flag ends the timer thread within about a second, so no automatic refreshes
         * run while the screen is not visible.
         */
        @Override
    public void onStop() {
            Log.d(TAGd, "stop stat");
            loadtimer_flS = false;
            writelog("stat onstop");
            super.onStop();
    }

        /**
         * Restarts the timer if the previous thread has ended and asks for an immediate refresh,
         * then redraws from the cursor.
         */
        @Override
    public void onResume() {
        Log.d(TAGd, "stat resume");
        super.onResume();
            writelog("stat onresume");
            loadtimer_flS = true;
            // Returning within a second of onStop finds the old thread still sleeping. It sees the
            // flag set again and keeps running, so this check prevents a second loop.
            if(! reloadTimerS.isAlive()){
                reloadTimerS = new Thread(new Runnable()
                {
                    public void run()
                    {
                        int sec=0;
                        // Preferences are read again here, so a changed upd_interval takes effect
                        // after the screen returns.
                        SharedPreferences sh = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        int upd_interval = sh.getInt("upd_interval",
                                Integer.valueOf(getString(R.string.default_upd_interval)));
                        try {
                            while(loadtimer_flS){
                                if(loadtimer_flS && (sec == upd_interval)){
                                    Log.d(TAGd, "inside timer:"+
                                            reloadTimerS.getName());
                                    writelog("stat inside timer:" +
                                            reloadTimerS.getName());
                                    reloadHandlerS.sendEmptyMessage(3); //запускаем Handler перезагрузки dataservice
                                    sec = 0;
                                }
                                TimeUnit.SECONDS.sleep(1);
                                sec++;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAGd, "exit timer:"+ reloadTimerS.getName());
                        writelog("stat exit timer:"+ reloadTimerS.getName());
                    }
                });
                reloadTimerS.start();
                writelog("dev restart timer " + reloadTimerS.getName());
                // The immediate refresh is posted only when a new thread was started.
                reloadHandlerS.sendEmptyMessage(5); //запускаемся в onResume
            }
            // requery reloads the row from the database, so changes written while the screen was
            // stopped are shown.
            if (cursor != null && !cursor.isClosed()) {
                cursor.requery();
                if (cursor.moveToFirst()) {
                    fillStats(cursor);
                }
            }
    }

    /**
     * Back always goes to the main list explicitly and finishes this screen, instead of returning
     * to whatever launched it.
     */
    @Override
    public void onBackPressed() {
            Intent intent = new Intent(context, NewSolteTixActivity.class);
            startActivity(intent);
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.newdevstats_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Every menu item, including the toolbar's up arrow, is handled as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }


    /**
     * Click entry point for the map button; the work happens in goToMap.
     */
    public void bnMapAction(View view){
        goToMap();
    }

    /**
     * Opens the track screen with the device's identity and position as String extras, then
     * finishes this screen. A cursor error is only logged.
     */
    public void bnTrackAction(View view){
        try {
            // moveToFirst repositions the shared cursor. If the cursor is empty, nothing happens.
            if(cursor.moveToFirst()) {
                Intent intent = new Intent(context, NewTrackActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));

                startActivity(intent);
                finish();
            }
        }catch (Exception e){
            Log.d(TAGd, "stats try gotoTrack with:" + e.toString());
        }
    }
    /**
     * Same extras as the track action, sent to the history screen. Errors are logged and passed to
     * writelog.
     */
    public void bnHistoryAction(View view){
        try {
            if(cursor.moveToFirst()) {
                Intent intent = new Intent(context, HistoryActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));

                startActivity(intent);
                finish();
            }
        }catch (Exception e){
            Log.d(TAGd, "devstate try gotoHistory with:" + e.toString());
            writelog("devstate try gotoHistory with:" + e.toString());
        }
    }

    /**
     * Picks the map screen from map_source. For any other value, intent stays null and the
     * putExtra below throws; the catch only logs this, so nothing opens.
     */
    public void goToMap(){
        Intent intent = null;
        SharedPreferences sh = (SharedPreferences) getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        if(sh.getString("map_source", getString(R.string.default_map_source)).equals("yandex")){
            intent = new Intent(context, NewYMactivity.class);
        }else if(sh.getString("map_source", getString(R.string.default_map_source)).equals("osm")){
            intent = new Intent(context, OSMMapActivity.class);
        }

        try {
            if(cursor.moveToFirst()) {
                // sid goes as an int extra here, whereas the track, history and command screens
                // receive it as a String.
                intent.putExtra("sid", cursor
                        .getInt(cursor.getColumnIndex("sid")));
                intent.putExtra("name", cursor.getString(
                        cursor.getColumnIndex("name")));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                // A coordinate equal to "0", or one with no digit at all, is rejected with a toast
                // instead of opening the map.
                if (cursor.getString(cursor.getColumnIndex("lat")).equals("0")
                        || (! cursor.getString(cursor.getColumnIndex("lat")).matches(".*\\d+.*"))
                        || cursor.getString(cursor.getColumnIndex("lng")).equals("0")
                        || (!cursor.getString(cursor.getColumnIndex("lng")).matches(".*\\d+.*"))){
                    Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
                }else startActivity(intent);
            }
        }catch (Exception e){
            Log.d(TAGd, "stats try gotoCommand with:" + e.toString());
        }
    }

    /**
     * Opens the short-commands screen with the same extras as the track action, then finishes this
     * screen.
     */
    public void bnCommandAction(View view){
        try {
            if(cursor.moveToFirst()) {
                Intent intent = new Intent(context, NewShortCommands.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor
                        .getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));

                startActivity(intent);
                finish();
            }
        }catch (Exception e){
            Log.d(TAGd, "stats try gotoCommand with:" + e.toString());
        }
    }


    /**
     * Opens the settings details screen with the row's basics, the type-specific settings and then
     * the timer summaries. This screen stays open underneath. Nothing happens when the cursor has
     * no row.
     */
    public void gotoSetDetails(View view){
        Intent intent = new Intent(context, NewDevStatsDetails.class);
        if(cursor.moveToFirst()) {
            intent.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
            intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
            intent.putExtra("type", cursor.getInt(cursor.getColumnIndex("type")));
            intent.putExtra("emode", cursor.getString(cursor.getColumnIndex("englishmode")));
            // Types below 12, plus 13, 19 and 20, go into this first group. Other types from 12 up
            // read the newdevV7stats row.
            if((cursor.getInt(cursor.getColumnIndex("type")) < 12)||
                    (cursor.getInt(cursor.getColumnIndex("type")) == 13)||
                    (cursor.getInt(cursor.getColumnIndex("type")) == 20)||
                    (cursor.getInt(cursor.getColumnIndex("type")) == 19)){
                // Micro types copy their configuration from newdevMicrostats through a temporary
                // database connection that is closed after use.
                if((cursor.getInt(cursor.getColumnIndex("type")) == 13)||
                        (cursor.getInt(cursor.getColumnIndex("type")) == 20)){
                    SolteTixDB db = new SolteTixDB(context);
                    // This lookup matches the row's _id, whereas fillStats finds the micro row by
                    // sid.
                    String where = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor c = db.db.query("newdevMicrostats", null, where, null, null, null, null);
                    if(c.moveToFirst()){
                        intent.putExtra("Mtimezone", c.getString(c.getColumnIndex("Mtimezone")));
                        intent.putExtra("Mline2timetext", c.getString(c.getColumnIndex("Mline2timetext")));
                        intent.putExtra("Musersmspwd", c.getString(c.getColumnIndex("Musersmspwd")));
                        intent.putExtra("Mphonenum1", c.getString(c.getColumnIndex("Mphonenum1")));
                        intent.putExtra("Mphonenum2", c.getString(c.getColumnIndex("Mphonenum2")));
                        intent.putExtra("Mcalltime", c.getString(c.getColumnIndex("Mcalltime")));
                        intent.putExtra("Mtoutstarttime", c.getString(c.getColumnIndex("Mtoutstarttime")));
                        intent.putExtra("Mtoutstoptime", c.getString(c.getColumnIndex("Mtoutstoptime")));
                        intent.putExtra("Mapn", c.getString(c.getColumnIndex("Mapn")));
                        intent.putExtra("Mapnusername", c.getString(c.getColumnIndex("Mapnusername")));
                        intent.putExtra("Mapnpassword", c.getString(c.getColumnIndex("Mapnpassword")));
                        intent.putExtra("Mdns", c.getString(c.getColumnIndex("Mdns")));
                        intent.putExtra("Mserveraddrprimary", c.getString(c.getColumnIndex("Mserveraddrprimary")));
                        intent.putExtra("Mserverport", c.getString(c.getColumnIndex("Mserverport")));
                        intent.putExtra("Mserveraddraux", c.getString(c.getColumnIndex("Mserveraddraux")));
                        intent.putExtra("Mserverportaux", c.getString(c.getColumnIndex("Mserverportaux")));
                        intent.putExtra("Mperiodgprstime", c.getString(c.getColumnIndex("Mperiodgprstime")));
                        intent.putExtra("Mversion", c.getString(c.getColumnIndex("Mversion")));
                        intent.putExtra("Mextpwon", c.getString(c.getColumnIndex("Mextpwon")));
                        intent.putExtra("Mextpwoff", c.getString(c.getColumnIndex("Mextpwoff")));
                        intent.putExtra("Mstartmove", c.getString(c.getColumnIndex("Mstartmove")));
                        intent.putExtra("Mstopmove", c.getString(c.getColumnIndex("Mstopmove")));
                        intent.putExtra("Mevacuation", c.getString(c.getColumnIndex("Mevacuation")));
                        intent.putExtra("Mline1mode", c.getString(c.getColumnIndex("Mline1mode")));
                        intent.putExtra("Mline2mode", c.getString(c.getColumnIndex("Mline2mode")));
                        intent.putExtra("Mlinetime1", c.getString(c.getColumnIndex("Mlinetime1")));
                        intent.putExtra("Mlinetime2", c.getString(c.getColumnIndex("Mlinetime2")));
                    }
                    c.close();
                    db.close();
                } else {
                    // Types below 12 and type 19 pass settings from the main row under short extra
                    // keys, which the details screen must read back under the same names.
                    intent.putExtra("alwon", cursor.getString(cursor.getColumnIndex("alwayson")));
                    intent.putExtra("bbe", cursor.getString(cursor.getColumnIndex("blackboxenabled")));
                    intent.putExtra("smswtgr", cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
                    intent.putExtra("smswtbs", cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
                    intent.putExtra("acmt", cursor.getString(cursor.getColumnIndex("audiocheckmaxtime")));
                    intent.putExtra("satsmt", cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
                    intent.putExtra("smsmode", cursor.getString(cursor.getColumnIndex("smsmode")));
                    intent.putExtra("batn", cursor.getString(cursor.getColumnIndex("batterynotify")));
                    // alan always carries the no-data text rather than a column value.
                    intent.putExtra("alan", getString(R.string.nodata));
                    intent.putExtra("hjn", cursor.getString(cursor.getColumnIndex("hijacknotify")));
                    intent.putExtra("epwm", cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
                    intent.putExtra("eiwm", cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
                    intent.putExtra("butwm", cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
                    intent.putExtra("accwm", cursor.getString(cursor.getColumnIndex("accworkingmode")));
                    intent.putExtra("accn", cursor.getString(cursor.getColumnIndex("accnotifymode")));
                    intent.putExtra("accsens", cursor.getString(cursor.getColumnIndex("accsensivity")));
                    intent.putExtra("accidle", cursor.getString(cursor.getColumnIndex("accidletime")));
                    intent.putExtra("agpse", cursor.getString(cursor.getColumnIndex("agpsenables")));
                }
            }else if(cursor.getInt(cursor.getColumnIndex("type")) >= 12){
                // V7 settings are copied one to one, with extra keys equal to the column names,
                // spelling included.
                SolteTixDB db = new SolteTixDB(context);
                String where = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                Cursor c = db.db.query("newdevV7stats", null, where, null, null, null, null);
                if(c.moveToFirst()){
                    intent.putExtra("V7WorkingMode", c.getString(c.getColumnIndex("V7WorkingMode")));
                    intent.putExtra("V7WorkingModeText", c.getString(c.getColumnIndex("V7WorkingModeText")));
                    intent.putExtra("V7MonitoringMode", c.getString(c.getColumnIndex("V7MonitoringMode")));
                    intent.putExtra("V7GprsInterval", c.getString(c.getColumnIndex("V7GprsInterval")));
                    intent.putExtra("V7TimeZone", c.getString(c.getColumnIndex("V7TimeZone")));
                    intent.putExtra("V7OperatorRtcCorrectMode", c.getString(c.getColumnIndex("V7OperatorRtcCorrectMode")));
                    intent.putExtra("V7RtcCorrectMode", c.getString(c.getColumnIndex("V7RtcCorrectMode")));
                    intent.putExtra("V7OperatorRtcCorrectInterval", c.getString(c.getColumnIndex("V7OperatorRtcCorrectInterval")));
                    intent.putExtra("V7NaviRtcCorrectInterval", c.getString(c.getColumnIndex("V7NaviRtcCorrectInterval")));
                    intent.putExtra("V7MinTimeDiffToCorrect", c.getString(c.getColumnIndex("V7MinTimeDiffToCorrect")));
                    intent.putExtra("V7GsmForcedRestartIdleTime", c.getString(c.getColumnIndex("V7GsmForcedRestartIdleTime")));
                    intent.putExtra("V7MaxCallAttempts", c.getString(c.getColumnIndex("V7MaxCallAttempts")));
                    intent.putExtra("V7DtmfOutgoingCallUsage", c.getString(c.getColumnIndex("V7DtmfOutgoingCallUsage")));
                    intent.putExtra("V7MaxSmsAttepmts", c.getString(c.getColumnIndex("V7MaxSmsAttepmts")));
                    intent.putExtra("V7MaxTimeToSendSms", c.getString(c.getColumnIndex("V7MaxTimeToSendSms")));
                    intent.putExtra("V7ForwardUnknownIncomingSmsMode", c.getString(c.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
                    intent.putExtra("V7NotifyPhoneDeleted", c.getString(c.getColumnIndex("V7NotifyPhoneDeleted")));
                    intent.putExtra("V7NotifyLowBattery", c.getString(c.getColumnIndex("V7NotifyLowBattery")));
                    intent.putExtra("V7MaxNaviSearchTimeForSms", c.getString(c.getColumnIndex("V7MaxNaviSearchTimeForSms")));
                    intent.putExtra("V7MaxNaviSearchTimeForOneTimeGprs", c.getString(c.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
                    intent.putExtra("V7HasBackupPowerSupplyInSleep", c.getString(c.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
                    intent.putExtra("V7UseAdditionalNaviCurvePoints", c.getString(c.getColumnIndex("V7UseAdditionalNaviCurvePoints")));
                    intent.putExtra("V7PanicButtonTimeout", c.getString(c.getColumnIndex("V7PanicButtonTimeout")));
                    intent.putExtra("V7PanicButtonPhone1Mode", c.getString(c.getColumnIndex("V7PanicButtonPhone1Mode")));
                    intent.putExtra("V7PanicButtonPhone2Mode", c.getString(c.getColumnIndex("V7PanicButtonPhone2Mode")));
                    intent.putExtra("V7PanicButtonGprsMode", c.getString(c.getColumnIndex("V7PanicButtonGprsMode")));
                    intent.putExtra("V7SmsNotifyForGprsFailMode", c.getString(c.getColumnIndex("V7SmsNotifyForGprsFailMode")));
                    intent.putExtra("V7NotifyBalance", c.getString(c.getColumnIndex("V7NotifyBalance")));
                    intent.putExtra("V7SmsLimitPerDay", c.getString(c.getColumnIndex("V7SmsLimitPerDay")));
                    intent.putExtra("V7SmsFormat", c.getString(c.getColumnIndex("V7SmsFormat")));
                    intent.putExtra("V7PanicButtonServiceMode", c.getString(c.getColumnIndex("V7PanicButtonServiceMode")));
                    intent.putExtra("V7ChangeSettingsNotifyMode", c.getString(c.getColumnIndex("V7ChangeSettingsNotifyMode")));
                    intent.putExtra("V7TaskInfoOnline", c.getString(c.getColumnIndex("V7TaskInfoOnline")));
                    intent.putExtra("V7TaskInfoPhone", c.getString(c.getColumnIndex("V7TaskInfoPhone")));
                    intent.putExtra("V7TaskInfoSms", c.getString(c.getColumnIndex("V7TaskInfoSms")));
                    intent.putExtra("V7TaskInfoGprs", c.getString(c.getColumnIndex("V7TaskInfoGprs")));
                }
                c.close();
                db.close();
            }

            // The timer summaries here use only the sentinel-date rule. Unlike fillStats, there is
            // no mode check and no shortening for past dates.
            String t1 = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            if(t1.equals("01.01.1970")) {
                intent.putExtra("t1", getString(R.string.nodata));
            }else {
                t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                t1 += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                t1 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                intent.putExtra("t1", t1);
            }
            String t2 = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if(t2.equals("01.01.1970")) {
                intent.putExtra("t2", getString(R.string.nodata));
            }else {
                t2 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22"));
                t2 += ", " + cursor.getString(cursor.getColumnIndex("interval_2"));
                t2 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_2"));
                intent.putExtra("t2", t2);
            }
            // There is no finish here, so back from the details screen returns to this one.
            startActivity(intent);
        }
    }

    /**
     * Fetches one device's SIM balance. doInBackground writes the parsed fields and onPostExecute
     * reads them, so each instance serves exactly one request.
     */
    public class getSimBalTask extends AsyncTask<String, Void, String> {
        /**
         * SIM slot taken from the tapped view's tag: 1 or 2, or -1 when no slot applies.
         */
        int num;
        String message = "";
        String balans = "";
        String balans_pak = "";
        String balans_ts = "";

        public getSimBalTask(int num) {
            this.num = num;
        }

        /**
         * Sends a POST with every parameter in the URL query and no body. It returns OK, the
         * server's code, the HTTP status for a non-200 reply, or error.invalid url for any
         * exception.
         */
        protected String doInBackground(String... urls) {

            InputStream is = null;
            // Starts as OK, so a 200 reply without a code field counts as success.
            String result = "OK";

            try {
                URL url = null;
                url = new URL(urls[0]);

                HttpURLConnection conn;
                // An address containing "https" is cast to HttpsURLConnection. Apart from that
                // cast, both branches set up the connection the same way.
                if(url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                }
                // Read timeout 20 s, connect timeout 25 s. Exceeding either throws, which is
                // reported as error.invalid url.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);

                // only the address part is logged, the query carries the credentials
                Log.d(TAGd, "send getSimBal request " + urls[0].split("\\?")[0]);
                conn.connect();
                int response = conn.getResponseCode();
                // HTTP_OK is the 200 constant inherited from HttpURLConnection, so the check
                // applies to plain http as well.
                if(response == HttpsURLConnection.HTTP_OK) {

                    is = conn.getInputStream();
                    Log.d(TAGd, "got response on deldev");
                    InputStreamReader isR = new InputStreamReader(is, "UTF-8");
                    JsonReader json = new JsonReader(isR);
                    json.beginObject();
                    while (json.hasNext()) {
                        String key = json.nextName();
                        // Code 1001 is the success value and becomes OK. Any other code, for
                        // example 2001, is returned as received.
                        if (key.equals("code")) {
                            result = json.nextString();
                            if (result.equals("1001")) {  //ok
                                result = "OK";
                            }
                        } else{
                            if (key.equals("message")) {
                                message = json.nextString();
                            }else if (key.equals("balance")) {
                                balans = json.nextString();
                            }else if (key.equals("balance_pak")) {
                                balans_pak = json.nextString();
                            }else if (key.equals("balance_ts")) {
                                balans_ts = json.nextString();
                            }else{
                                json.skipValue();
                            }
                        }
                    }
                    json.endObject();
                    json.close();
                }else{
                    // A non-200 status such as 500 is returned as its number in text.
                    // onPostExecute then shows the server message if one was parsed, or the
                    // generic error.
                    return String.valueOf(response);
                }

            } catch (Exception ex) {
                Log.d(TAGd, ex.toString());
                // Any exception while connecting or parsing becomes error.invalid url.
                return "error.invalid url";
            } finally {
                // A failure while closing the stream replaces the result with the error value.
                try {if (is != null)is.close();} catch (IOException ex) { return "error.invalid url"; }
            }

            return result;
        }

        /**
         * Runs on the main thread. It re-reads the row, then writes the fetched balance into the
         * views that fillStats used for this type.
         */
        @Override
        protected void onPostExecute(String result) {
            if(waitd != null) waitd.dismiss();
            if(result.equals("OK")){
                if(releaseDB != null) {
                    if (releaseDB.db.isOpen()) {
                        // The requery supplies the current type and limit flag. The balance values
                        // themselves come from this task's fields, not from the row.
                        cursor.requery();
                        if(cursor.moveToFirst()){
                            // Defaults to the fixed-layout views. Micro types switch to their
                            // sensor-panel views.
                            TextView tvbal = (TextView)findViewById(R.id.newds_simbal);
                            TextView tvtime = (TextView)findViewById(R.id.nds_simbalts);

                            if((cursor.getInt(cursor.getColumnIndex("type")) == 13)||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 20)) {
                                tvbal = (TextView)findViewById(R.id.dsi_content_bal);
                                tvtime = (TextView)findViewById(R.id.dsi_content_bal_pack);
                            }else if((cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 21)||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 26)){
                                // For the seven-type group, num decides which SIM balance view is
                                // updated. Any other num ends the method here without updating
                                // anything or logging.
                                if(this.num == 1){
                                    tvbal = (TextView)findViewById(R.id.dsi_content_gsm_sim1bal);
                                }else if(this.num == 2){
                                    tvbal = (TextView)findViewById(R.id.dsi_content_gsm_sim2bal);
                                }else{
                                    return;
                                }
                            }

                            if( (cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 26)){
                                //омега
                                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                    // No data is drawn at 8sp and a value at 12sp so it fits the
                                    // operator tile.
                                    tvbal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                    tvbal.setText(getString(R.string.nodata));
                                }else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                    tvbal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    tvbal.setText(balans);
                                }
                            }else if (cursor.getInt(cursor.getColumnIndex("type")) == 12 ||
                                    (cursor.getInt(cursor.getColumnIndex("type")) == 18)){

                                // Types 12 and 18 apply the same pack rules as fillStats, using
                                // balance_pak and balance_ts from the reply.
                                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                    if (!balans_pak.equals("")) {
                                        tvbal.setText(balans_pak);
                                    } else {
                                        tvbal.setText(getString(R.string.nodata));
                                        tvtime.setVisibility(View.GONE);
                                    }
                                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                    if (balans_pak.equals("")) {
                                        tvbal.setText(balans);
                                    } else {
                                        tvbal.setText(balans + " / " +
                                                balans_pak);
                                    }
                                }
                                // The reply's timestamp is hidden when it contains the sentinel
                                // date or the no-data text.
                                if (balans_ts.contains("01.01.1970")||
                                        balans_ts.contains(getString(R.string.nodata))) {
                                    tvtime.setVisibility(View.GONE);
                                } else {
                                    tvtime.setText(balans_ts);
                                }
                            } else {
                                // All remaining types: the limit flag chooses between no data and
                                // the balance, then the reply's timestamp is shown unless it is
                                // the sentinel or the no-data text.
                                if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                                    tvbal.setText(getString(R.string.nodata));
                                    tvtime.setVisibility(View.GONE);
                                } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                                    tvbal.setText(balans);
                                }
                                if (balans_ts.contains("01.01.1970")||
                                        balans_ts.contains(getString(R.string.nodata))) {
                                    tvtime.setVisibility(View.GONE);
                                } else {
                                    tvtime.setText(balans_ts);
                                }
                            }
                        }
                    }
                }
            } else if (result.equals("2001")) {
                // Known codes map to their own strings. Anything else shows the server message if
                // one was parsed, otherwise the generic connection error.
                Toast.makeText(context, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
            }else if (result.equals("1007")) {
                Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            }else if (result.equals("3119")) {
                Toast.makeText(context, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
            }else if (result.equals("2002")) {
                Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            }else{
                if(message.isEmpty()) message = getString(R.string.error_conn_error);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd, result);
        }
    }

    /**
     * Shows a server notification in a dialog that can only be closed with OK. If the box is
     * checked, OK also asks the server not to show this id again.
     */
    public void ShowNotification(String message, final long ntid){
        notificationDialog = new AlertDialog.Builder(context);
        // Not cancelable, so OK is the only way out, and that is where notificationNow gets
        // cleared.
        notificationDialog.setCancelable(false);
        final View view = this.getLayoutInflater().inflate(R.layout.login_notification, null);
        ((TextView) view.findViewById(R.id.login_noteText)).setText(message + "\n\n");
        ((CheckBox) view.findViewById(R.id.login_noteHide)).setChecked(false);
        notificationDialog.setView(view);

        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int sumthin) {
                if(((CheckBox) view.findViewById(R.id.login_noteHide)).isChecked()){
                    noNotification(ntid);
                }
                // Cleared on OK so a later refresh may show a newer notification.
                notificationNow = false;
                dlg.dismiss();
            }
        });
        notificationDialog.show();
    }
    /**
     * Sends the "do not show" request with the credentials and the notification id, but only when
     * a network is connected. Offline it does nothing and shows nothing.
     */
    public void noNotification(long ntid){
        NetworkInfo activeNetwork = ((ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if(activeNetwork != null){
            if(activeNetwork.isConnected()) {
                String url = server + "user/notify_noshow?";
                try {
                    // Only the password is URL-encoded; api_key is appended as stored.
                    url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAGd, e.toString());
                }
                url += "&id=" + String.valueOf(ntid);
                // only the address part is logged, the query carries the credentials
                Log.d(TAGd, url.split("\\?")[0]);
                // Only the address part before the query is logged; the request itself goes
                // through noNotifyTask.
                new noNotifyTask().execute(url);
            }
        }
    }
    /**
     * Wraps noNotifyRequest in the shared progress dialog.
     */
    public class noNotifyTask extends AsyncTask<String, Void, String> {
        /**
         * Runs on the main thread before the request, replacing the dialog message with the
         * notification wait text.
         */
        protected void onPreExecute() {
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.show();
        }
        protected String doInBackground(String... url) {
            try {
                return noNotifyRequest(url[0]);
            } catch (IOException e) {
                waitd.dismiss();
                return "error.invalid url";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Skips the UI work when the activity is already closing.
            if (isFinishing()) return;
            if(waitd != null) waitd.dismiss();
        }
    }

    /**
     * Builds a TLS socket factory whose trust managers check server certificates against the
     * keystore loaded from the raw testcontrol resource.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory()  throws Exception{
        KeyStore k = KeyStore.getInstance(KeyStore.getDefaultType());
        k.load(context.getResources().openRawResource(R.raw.testcontrol), "".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(k);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        return c.getSocketFactory();
    }
    /**
     * Sends a GET and returns ok for a 200 reply without reading the body. Other statuses return
     * error.invalid url, and any thrown exception returns exception.
     */
    private String noNotifyRequest(String myurl) throws IOException {
        InputStream is = null;

        try {
            URL url = null;
            url = new URL(myurl);

            HttpURLConnection conn;
            if(url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
            }else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
            }
            // Read timeout 10 s, connect timeout 15 s.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            int response = conn.getResponseCode();
            // Any status other than 200 returns before a stream is opened, so the finally block
            // has nothing to close.
            if(response != HttpsURLConnection.HTTP_OK) return "error.invalid url";
            else {
                is = conn.getInputStream();
                // A null stream is also reported as ok.
                if (is == null) {
                    return "ok";
                }
            }
        } catch (Exception ex) {
            Log.d(TAGd, ex.toString());
            return "exception";
        } finally {
            if (is != null) is.close();
        }
        return "ok";
    }
    /**
     * Ends the session. It clears the per-session preferences, keeps the login name and password
     * only when remember-me was set, wipes the local device table and opens the login screen.
     */
    public void unlogin(){
        Log.d(TAGd, "enter unlogin");
        boolean rememberme;
        SharedPreferences sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // remember-me decides what survives. With it set, the login and password stay and
        // filleditors asks the login screen to prefill them.
        rememberme = sharedPref.getBoolean("rememberme_key", false);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("one_device_enable", false);
        editor.putBoolean("notificationOnce", false);
        editor.putBoolean("one_device_enable", false);
        editor.putBoolean("onetimeupgradewarning", false);
        editor.putString("user_profile_phone", "");
        editor.putString("user_profile_email", "");
        editor.putInt("last_vis_pos",0);
        editor.putBoolean("service_loop_stop", false);
        editor.remove("map_cluster_toggle");

        if(rememberme){
            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors", true);
            editor.putString("api_key", "");
            editor.commit();
        }else{
            // Without remember-me, the password, login and filter are cleared as well, and
            // lang_not_set is set.
            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors", false);
            editor.putString("api_key", "");
            editor.putString("user_pwd", "");
            editor.putString("user_login", "");
            editor.putString("filter", "");
            editor.putBoolean("lang_not_set", true);
            editor.commit();
        }
        Log.d(TAGd, "keys purge");

        // All local device rows are removed, whatever the remember-me setting.
        SolteTixDB db = new SolteTixDB(context);
        db.db.delete("newdevstats", null, null);
        db.close();
        // A second commit on the same editor stores ftload_fl.
        editor.putBoolean("ftload_fl", true);
        editor.commit();
        Intent intent = new Intent(context, loginActivity.class);
        // Uses the static context, which onCreate set to this activity, to start the login screen
        // and finish.
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Refresh callback. It dismisses the wait dialog, may show a one-time upgrade warning, then
     * acts on the result string.
     */
    public void dataUpdaterResult(Intent intent) {
        if(waitd != null) waitd.dismiss();

        SharedPreferences sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String mResult = intent.getStringExtra("result");
        Log.d(TAGd, "dataservice result: " + mResult);
        // The flags are read whatever the result. The warning appears only while
        // onetimeupgradewarning is still false, and that flag is stored before the dialog is
        // shown.
        upd_warningA = intent.getBooleanExtra("updwarning_a", false);
        upd_warningB = intent.getBooleanExtra("updwarning_b", false);
        if((upd_warningA || upd_warningB) &&
                (! sharedPref.getBoolean("onetimeupgradewarning", false))){
            editor.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            AlertDialog.Builder warningdlg = new AlertDialog.Builder(context);
            warningdlg.setCancelable(false);
            warningdlg.setTitle(R.string.login_upd_warning_title);
            if(upd_warningA){
                warningdlg.setMessage(R.string.login_upd_warning_a);
            }
            // When both flags are set, the B message replaces the A message and a cancel button is
            // added.
            if(upd_warningB){
                warningdlg.setMessage(R.string.login_upd_warning_b);
                warningdlg.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.dismiss();
                    }
                });
            }
            // OK opens the store listing through the market scheme, falls back to the web listing
            // when no app can handle that, and then closes this screen.
            warningdlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int i) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }
            });
            // Cleared here so the fields do not carry into the next result.
            upd_warningA = false;
            upd_warningB = false;
            warningdlg.show();
        }

        // On ok, the notification state from the result overrides the stored values.
        if(mResult.equals("ok")){
            notificationOnce = intent.getBooleanExtra("notification_once", notificationOnce);
            notificationId = intent.getLongExtra("notification_id", notificationId);
            notificationNew = intent.getStringExtra("notification_new");
            notificationEmpty = intent.getBooleanExtra("notification_empty", notificationEmpty);
            // A notification is shown only when it has not been shown yet, is not empty and no
            // dialog is open. notificationOnce is then set in memory and in preferences so later
            // refreshes do not repeat it, and notificationId is stored alongside.
            if(!notificationOnce && !notificationEmpty && !notificationNow) {
                editor.putLong("notificationId", notificationId);
                notificationNow = true;
                notificationOnce = true;
                editor.putBoolean("notificationOnce", true);
                ShowNotification(notificationNew, notificationId);
                editor.commit();
            }
            try {
                // The requery shows the fresh data. An empty result means the device is gone, and
                // the screen returns to the main list. Exceptions here are caught and passed to
                // writelog.
                if(! cursor.isClosed()) {
                    cursor.requery();
                    if(cursor.moveToFirst()) {
                        fillStats(cursor);
                    }else{
                        Log.d(TAGd, "no record, goto main");
                        Intent intent1 = new Intent(context, NewSolteTixActivity.class);
                        startActivity(intent1);
                        finish();
                    }
                }
            }catch (Exception e){
                writelog("try fill after db write with " + e.toString());
            }
        }else if(mResult.equals("no_devices")){
            // no_devices clears the local table, but only when this screen's cursor holds a row,
            // and then tells the user.
            SolteTixDB db = new SolteTixDB(context);
            if(cursor != null && cursor.getCount()>0) { // na vsjakij
                db.db.delete("newdevstats", null, null);
            }
            db.close();
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(getString(R.string.newmain_nodevices));
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }else if(mResult.equals("requery")) { //no need

        } else if(mResult.equals("error.invalid url")){
            // Connection errors are only logged; the next timer tick posts another refresh.
            Log.d(TAGd, getString(R.string.error_conn_error));
        }else if(mResult.equals("auth error")){
            // An authentication error logs the user out through unlogin.
            Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            unlogin();
        }else if(mResult.equals("monitoring error")){
            Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same request shape as the balance fetch, but only the code field is read.
     */
    private String delDevRequest(String myurl) throws IOException {
        InputStream is = null;
        String result = "OK";

        try {
            URL url = null;
            url = new URL(myurl);

            HttpURLConnection conn;
            if(url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);

            // only the address part is logged, the query carries the credentials
            Log.d(TAGd, "send deldev request " + myurl.split("\\?")[0]);
            conn.connect();
            int response = conn.getResponseCode();
            // A non-200 reply returns its status number as text, which delDevTask reports with the
            // generic message.
            if(response == HttpsURLConnection.HTTP_OK) {

                is = conn.getInputStream();
                Log.d(TAGd, "got response on deldev");
                InputStreamReader isR = new InputStreamReader(is, "UTF-8");
                JsonReader json = new JsonReader(isR);
                json.beginObject();
                while (json.hasNext()) {
                    String key = json.nextName();
                    if (key.equals("code")) {
                        result = json.nextString();
                        if (result.equals("1001")) {  //ok
                            result = "OK";
                        }
                    } else{
                        json.skipValue();
                    }
                }
                json.endObject();
                json.close();
            }else{
                return String.valueOf(response);
            }

        } catch (Exception ex) {
            Log.d(TAGd, ex.toString());
            return "error.invalid url";
        } finally {
            try {if (is != null)is.close();} catch (IOException ex) { return "error.invalid url"; }
        }

        return result;
    }
    /**
     * Reports the removal result. Success shows nothing.
     */
    public class delDevTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }
        protected String doInBackground(String... urls) {
            try {
                return delDevRequest(urls[0]);

            } catch (IOException e) {
                return "error.invalid url";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Codes 3112, 3113, 2002 and 3001 have their own messages. Everything else, including
            // error.invalid url, shows the generic one.
            if (result.equals("OK")) { //ok
            } else if (result.equals("3112")) { //need admin
                Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            } else if (result.equals("3113")) { //no device
                Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            }  else if (result.equals("2002")) {
                Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            }  else if (result.equals("3001")) {
                Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            }  else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd, result);
        }
    }
    /**
     * Builds the device_remove request with credentials and device_id. When offline it only shows
     * a toast.
     */
    public void delDev(String did1){
        NetworkInfo activeNetwork = ((ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if((activeNetwork != null) && activeNetwork.isConnected()){
            String url = server + "monitoring/device_remove?";
            try {
                // The password is encoded; device_id is appended as given.
                url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&device_id=" + did1;
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }
            new delDevTask().execute(url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Local removal does not wait for the server. The request starts, the local row is deleted and
     * the main list opens, so the removal toast may appear after this screen has finished.
     */
    public void deleteDev(long sid){
        String did = String.valueOf(sid);

        // did here is a local copy of the sid argument and has nothing to do with the field of the
        // same name.
        delDev(did);

        SolteTixDB db = new SolteTixDB(context);
        db.deleteDevice(sid);
        db.close();
        Intent intent = new Intent(context, NewSolteTixActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Splits the built URL at "?": the address becomes the target and the query string is sent as
     * the POST body. It returns the raw code, an empty string when the reply has none, or
     * error.invalid url for a non-200 reply or any exception, including a URL with no "?".
     */
    private String refuseDelegateRequest(String myurl) throws IOException {
        Log.d(TAGd, "delegate request begin");
        InputStream is = null;

        try {
            String[] uaddr = myurl.split("\\?");
            URL url = null;
            url = new URL(uaddr[0]);

            HttpURLConnection conn;
            if(url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
            }
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // writeBytes writes the low byte of each character of the query string.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(uaddr[1]);
            dos.flush();
            dos.close();

            if(((HttpURLConnection) conn).getResponseCode() == HttpsURLConnection.HTTP_OK) {

                is = conn.getInputStream();
                InputStreamReader isR = new InputStreamReader(is, "UTF-8");
                JsonReader json = new JsonReader(isR);
                json.beginObject();
                // Starts empty, so a reply without a code ends in the generic error toast.
                String result = "";
                while (json.hasNext()) {
                    String key = json.nextName();
                    if (key.equals("code")) {
                        result = json.nextString();
                    } else{
                        json.skipValue();
                    }
                }
                json.endObject();
                json.close();
                return result;
            }else{
                Log.d(TAGd, "deleg request error");
                return "error.invalid url";
            }

        } catch (Exception ex) {
            return "error.invalid url";
        } finally {
            try {if (is != null)is.close();} catch (IOException ex) { return "error.invalid url"; }
        }
    }


    /**
     * Opts out of a delegated device. url[0] is the request and url[1] is the sid as text.
     */
    public class refuseDelegateTask extends AsyncTask<String, Void, String> {
        long did = -1;
        protected void onPreExecute() {
            // Replaces the shared progress dialog with a new one, so later code using waitd gets
            // this instance.
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.deleg_wait_del));
            waitd.setCancelable(false);
            waitd.show();
        }
        protected String doInBackground(String... url) {
            // did is kept for onPostExecute, which removes the local row only when it is positive.
            did = Long.valueOf(url[1]);
            try {
                return refuseDelegateRequest(url[0]);
            } catch (IOException e) {
                if(waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;
            if(waitd != null) waitd.dismiss();
            // Success needs both code 1001 and a positive id. The row is then deleted locally and
            // the main list opens.
            if (result.equals("1001") && did > 0) { //ok
                SolteTixDB db = new SolteTixDB(context);
                db.deleteDevice(did);
                db.close();
                Intent intent = new Intent(context, NewSolteTixActivity.class);
                startActivity(intent);
                finish();
            } else if (result.equals("3112")) { //need admin
                Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            }  else if (result.equals("3113")) { //no device
                Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            } else if (result.equals("2002")) { //wrong device id
                Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            }  else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) { //wrong api_key
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                unlogin();
            } else if (result.equals("3001")) { //no_user
                Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            } else if (result.equals("1012")) { //не зарегистрировано устройство
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd, result);
        }
    }
    /**
     * Builds the delegated_optout request with credentials and the device id. When offline it only
     * shows a toast.
     */
    public void refuseDelegate(long sid){
        NetworkInfo activeNetwork = ((ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if((activeNetwork != null) && activeNetwork.isConnected()){
            String url = server + "monitoring/delegated_optout?api_key=" + api_key;
            try {
                url += "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&device_id=" + String.valueOf(sid);
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }
            refuseDelegateTask gapTask = new refuseDelegateTask();
            // Runs on the thread-pool executor, so it does not wait behind tasks queued on
            // AsyncTask's default serial executor.
            gapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, String.valueOf(sid));
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests the balance of one SIM. An Integer tag of 1 or 2 on the view selects the SIM. Any
     * other tag, or no view, sends no sim parameter.
     */
    public void refreshSimBal(View view){
        NetworkInfo activeNetwork = ((ConnectivityManager)this.getSystemService(this.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if((activeNetwork != null) && activeNetwork.isConnected()){
            int num = -1;
            // The (int) cast unboxes an Integer tag. A String tag throws ClassCastException, which
            // falls back to -1.
            if((view != null) && (view.getTag() != null)){
                try{
                    num = (int) view.getTag();
                }catch(Exception e){
                    num = -1;
                }
            }
            String url = server + "monitoring/sim_get_balance?";
            try {
                url += "api_key=" + api_key +
                        "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") +
                        "&server_device_id=" + String.valueOf(sid);
                // Only positive slot numbers are sent, so -1 leaves the SIM choice to the server.
                if(num > 0) url += "&sim=" + String.valueOf(num);
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }
            // Dismissed again in getSimBalTask.onPostExecute.
            if(waitd != null){
                waitd.setMessage(getString(R.string.nt_wait));
                waitd.show();
            }
            getSimBalTask gapTask = new getSimBalTask(num);
            gapTask.execute(url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a downward vertical fling on the scroll view into a refresh, in the manner of
     * pull-to-refresh.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down is what lets the detector go on to report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            Log.d(TAGd, "fling event x:" +
                    String.format("%f", velocityX)+ " y:" +
                    String.format("%f", velocityY ));
            // Mostly horizontal flings are ignored. For vertical ones, a positive velocityY
            // (finger moving down) refreshes, and upward flings do nothing.
            if( Math.abs(velocityX) > Math.abs(velocityY)) {
            }else if(velocityY > 0){
                reloadHandlerS.sendEmptyMessage(7); // refresh state
            }
            return true;
        }
    }

    /**
     * Static nested fragment, so it holds no activity reference and works through the static
     * fields. It requires btn_datepick to hold a date in dd.MM.yyyy form.
     */
    public static class DatePickerFragment1 extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int day,month,year;

            // Splits the button text at the dots: 07.03.Y gives day 7, month 3 and year Y.
            String[] data = ((Button)btn_datepick).getText().toString().split("\\.");
            year = Integer.valueOf(data[2]);
            // Subtracts 1 because DatePickerDialog months run from 0 to 11.
            month = Integer.valueOf(data[1]) - 1;
            day = Integer.valueOf(data[0]);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // month is 0-based, so month < 9 means month+1 has one digit and needs a leading zero.
            // Day 7 of month index 2 in year Y prints as 07.03.Y.
            String date = String.format (day <10?"0%d":"%d", day) + "." +
                    String.format (month<9?"0%d":"%d", month+1) + "."  +
                    String.valueOf(year);
            ((Button)btn_datepick).setText(date);

            // Rebuilds the range as YYYY-MM-DDT00:00:00 through YYYY-MM-DDT23:59:59, with user_tz
            // appended to both.
            date_from =  String.valueOf(year) + "-" +
                    String.format (month<9?"0%d":"%d", month+1) + "-" +
                    String.format (day <10?"0%d":"%d", day) + "T00:00:00" + user_tz;
            date_to =  String.valueOf(year) + "-" +
                    String.format (month<9?"0%d":"%d", month+1) + "-" +
                    String.format(day <10?"0%d":"%d", day) + "T23:59:59" + user_tz;

            // Same offset conversion as onCreate, so "today" is judged in the user's zone.
            String locDate  = user_tz.substring(0, 3);
            locDate += user_tz.substring(4,6);
            TimeZone tz = TimeZone.getTimeZone("GMT" + locDate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(tz);
            // The same zero-padded date, built for comparison with today. Any other day, including
            // a future one, leaves the next button enabled.
            String date1 = String.valueOf(year) + "-" +
                    String.format (month<9?"0%d":"%d", month+1) + "-" +
                    String.format(day >= 10?"%d":"0%d", day);
            String curDate = sdf.format(new Date());
            if(curDate.equals(date1)){
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                btn_nextdayly.setEnabled(false);
            } else {
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                btn_nextdayly.setEnabled(true);
            }

            waitd.setMessage(getString(R.string.nt_wait));
            waitd.show();
            // The refresh posted here reads the new static range when the handler processes it.
            reloadHandlerS.sendEmptyMessage(7);
        }
    }

    public void writelog(String str) {
    }
}
