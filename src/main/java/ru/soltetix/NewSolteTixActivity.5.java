package ru.soltetix;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.soltetix.DB.SolteTixDB;

/**
 * Device list screen. Results from DataUpdater arrive in dataUpdaterResult and are dispatched by
 * the "result" string. On tablets the list shares the screen with a map.
 */
public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener {

    public static Context context;
    public static String cur_group_name = "";
    public static int cur_parent_id;
    /**
     * Stays true until the first data result or the first map opening, and is saved as ftload_fl.
     */
    public static boolean firsttimeload = true;
    public static int struct_level;

    SolteTixDB releaseDB;
    MapView mapView;
    Cursor Mcursor;
    DataUpdater mDataUpdater;
    private ListView new_devices;
    private NewDeviceAdapter newdeviceAdapter;
    MaterialToolbar toolbar;

    public boolean justStarted;
    public boolean isTablet = false;

    ProgressDialog waitd;

    public String api_key = "";
    public String user_pwd = "";
    public String mapsource = "";
    public boolean osmNew2000 = false;
    public String server = "";

    public boolean allowDataUpdate = false;

    public boolean notificationOnce;
    public long notificationId;
    public boolean notificationEmpty = true;
    public boolean notificationNow = false;
    public String notificationNew = "";

    boolean upd_warningA, upd_warningB;

    Thread header_clock_task;
    Handler header_clock_handler;

    /**
     * Checks the time zone first, then may prompt once for an incomplete profile, and then either
     * starts the data updater or loads device types.
     */
    public void preparationWork(final boolean passProfileCheck) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String user_tz = prefs.getString("user_tz", "+03:00");
        String system_tz = prefs.getString("system_tz", "+03:00");
        boolean user_tz_changed = prefs.getBoolean("user_tz_changed", true);

        TimeZone tz = TimeZone.getDefault();
        Calendar c = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(c.getTimeInMillis());
        // Integer division truncates toward zero, so Math.abs gives the parts for negative offsets
        // as well. For example, 10800000 ms gives "03:00" and then "+03:00". -9000000 ms gives
        // hours -2 and minutes -150 % 60 = -30, which becomes "-02:30".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        curtzstrfinal = offset;
        Log.d("TIMEZONE", offset + " " + user_tz + " " + system_tz + " " + user_tz_changed);
        // Data loading goes ahead only if the device offset equals the stored system_tz and the
        // user has not changed the zone, or if the user zone already equals the device offset.
        // Otherwise the zone dialog below is shown. On a fresh install user_tz_changed defaults to
        // true, so only a device at +03:00 skips the dialog.
        if ((offset.equals(system_tz) && !user_tz_changed) || user_tz.equals(offset)) {
            if (!passProfileCheck && (prefs.getString("user_profile_phone", "").equals("") ||
                    prefs.getString("user_profile_email", "").equals("")) && prefs.getBoolean("need_to_check_profile", false)) {
                // The flag is cleared before the dialog appears, so the profile prompt is shown at
                // most once, whichever button is pressed.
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
                                // Re-entering with passProfileCheck true skips the profile prompt
                                // and goes on to load data.
                                preparationWork(true);
                            }
                        }
                );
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
                try {
                    builder.show();
                    // Return only when the dialog is actually shown. If show() throws, the method
                    // falls through and loads data without the profile prompt.
                    return;
                } catch (Exception e) {
                }
            }
            Calendar cal = Calendar.getInstance();
            int month = cal.get(Calendar.MONTH);
            int typeloadmonth = prefs.getInt("typeloadmonth", 0);

            boolean fromFirstPage = getIntent().getBooleanExtra("fromMapFirstPage", false);

            // The updater starts directly only after the first load, and only if device types were
            // loaded in the current month. Calendar.MONTH runs 0 to 11, and the stored default of
            // 0 matches January.
            if (!firsttimeload && month == typeloadmonth) {
                justStarted = true;
                allowDataUpdate = true;
                mDataUpdater.onceUpdate();
                mDataUpdater.startUpdate();
            }
            else {
                getDevTypes(fromFirstPage);
            }
        }
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.tzneedtochange));
            // One editor is shared by the negative button and committed there.
            final SharedPreferences.Editor prefEdittz = prefs.edit();
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                                String fullURL = server + "user/edit_tz?api_key=" + api_key;
                                try {
                                    fullURL += "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&GMT=" + URLEncoder.encode(curtzstrfinal, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Log.d("devlistact", e.toString());
                                }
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
                            // Storing the current offset as system_tz and clearing user_tz_changed
                            // makes the first clause of the zone check true on the call below.
                            // That stops the dialog from coming back in a loop. commit() is
                            // synchronous, so the re-entered call reads the new values.
                            prefEdittz.putBoolean("user_tz_changed", false);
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
     * Set by preparationWork before any zone dialog is shown, and read by both of its buttons.
     */
    String curtzstrfinal = "";

    @Override
    public void dataUpdaterResult(Intent intentdata) {
        // Results that arrive while the activity is finishing are dropped, so no dialog or view is
        // touched.
        if (isFinishing()) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = prefs.edit();

        String updResultMsg = intentdata.getStringExtra("result");
        Log.d("devlistact", "dataUpdater result: " + updResultMsg);

        upd_warningA = intentdata.getBooleanExtra("updwarning_a", false);
        upd_warningB = intentdata.getBooleanExtra("updwarning_b", false);

        if (waitd != null) {
            waitd.dismiss();
        }
        // The flag is saved before the dialog is shown, so the upgrade warning appears only once
        // for as long as the preference exists.
        if ((upd_warningA || upd_warningB) && !prefs.getBoolean("onetimeupgradewarning", false)) {
            prefEdit.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName();
            final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setCancelable(false);
            builder.setTitle(R.string.login_upd_warning_title);
            if (upd_warningA) {
                builder.setMessage(R.string.login_upd_warning_a);
            }
            // setMessage replaces the earlier message, so when both flags are set the B text is
            // shown. Only B adds a cancel button. OK always leaves the activity.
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
                                // The market: scheme fails with ActivityNotFoundException when no
                                // store app handles it, so the web store page is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            NewSolteTixActivity.this.finish();
                        }
                    }
            );
            upd_warningA = upd_warningB = false;
            builder.show();
        }
        try {
            // A null result throws here and is only logged by the catch below. The first-load
            // handling after the try still runs.
            if (updResultMsg.equals("ok")) {
                // Missing extras keep the values from the previous result. notification_new has no
                // default and can become null.
                notificationOnce = intentdata.getBooleanExtra("notification_once", notificationOnce);
                notificationId = intentdata.getLongExtra("notification_id", notificationId);
                notificationNew = intentdata.getStringExtra("notification_new");
                notificationEmpty = intentdata.getBooleanExtra("notification_empty", notificationEmpty);
                // notificationOnce is saved to preferences and notificationNow guards this
                // instance, so a notification is shown at most once.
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
                    newdeviceAdapter.getCursor().requery();
                    // A single device is opened automatically only below the first load, at
                    // struct_level 0, with the preference enabled, and when row 0 has view type 2.
                    // The first load clears one_device_enable below.
                    if (!firsttimeload && struct_level == 0 && newdeviceAdapter.getCursor().getCount() == 1 &&
                            prefs.getBoolean("one_device_enable", false) && new_devices.getAdapter().getItemViewType(0) == 2) {
                        new_devices.performItemClick(new_devices.getAdapter().getView(0, null, null),
                                0, new_devices.getAdapter().getItemId(0));
                    }

                    /* update the map view -- if tablet -- positions, zoom, zoomspan, etc. - after update !!!
                    what is in visible window on the map */

                    if (isTablet) {
                        if (firsttimeload) {
                            mapCreate();
                            //TODO: count check to make a variable ?
                            if (Mcursor.getCount() > 9000) {
                                sectorMagnifier = 4;
                            }
                            else {
                                sectorMagnifier = 1;
                            }
                            universalZoomSpan();
                            if (mapsource.equals("yandex")) {
                                // Message 3 is sent after the first load, 2 after later updates,
                                // and 1 from onStart. In this path any source other than yandex
                                // goes to the OSM handler, while the later-update path sends only
                                // for "osm".
                                yaRedoHandler.sendEmptyMessage(3);
                            } else {
                                osmRedoHandler.sendEmptyMessage(3);
                            }
                        } else {
                            try {
                                if (yaRedoHandler == null && osmRedoHandler == null) {
                                    mapCreate();
                                }
                                if (!Mcursor.isClosed()) {
                                    Mcursor.requery();
                                    if (Mcursor.moveToFirst()) {
                                        //TODO: count check to make a variable ?
                                        if (Mcursor.getCount() <= 9000) {
                                            sectorMagnifier = 1;
                                        } else {
                                            sectorMagnifier = 4;
                                        }
                                        // spanonce limits the zoom span to once per activity
                                        // instance. onStart shares the same flag.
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
                            }
                        }
                    }
                }
            } else if (updResultMsg.equals("no_devices")) {
                SolteTixDB db = new SolteTixDB(context);
                // The table is cleared only when the list still shows rows.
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
                Log.d("devlistact", getString(R.string.error_conn_error));
            } else if (updResultMsg.equals("auth error")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                unlogin();
            } else if (updResultMsg.equals("monitoring error")) {
                Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d("devlistact", "try process data update result with exc.: " + e.toString());
        }

        // firsttimeload is static, so clearing it here affects later instances too. It is also
        // saved as ftload_fl.
        if (firsttimeload) {
            firsttimeload = false;
            prefEdit.putBoolean("ftload_fl", firsttimeload);
            prefEdit.putBoolean("one_device_enable", false);
            prefEdit.commit();
            if (isTablet && yaRedoHandler == null && osmRedoHandler == null) {
                mapCreate();
            }
        }
    }

    Handler osmRedoHandler;
    Handler yaRedoHandler;

    //devs in box and sector magnify
    private int sectorMagnifier = 1;

    /**
     * Builds one " OR parent_id=<sid>" fragment for each direct child group (group_type=1) of
     * in_parent_idm. For example, child groups 5 and 7 give " OR parent_id=5 OR parent_id=7". It
     * returns "" when there are none and does not descend further.
     */
    public String getParentIdsForMap(int in_parent_idm) {
        SolteTixDB redb = new SolteTixDB(context);
        String[] fromRDB = {"sid", "group_type"};
        Cursor recursiveDB = redb.db.query("newdevstats", fromRDB,
                "parent_id=" + String.valueOf(in_parent_idm) + " AND " + "group_type=1",
                null, null, null, null);
        String querystringforparent_ids = "";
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

    boolean spanonce;
    private boolean gotoAllMapFlag;

    /**
     * The adapter cursor and database are closed before leaving, because this activity finishes
     * after starting the map.
     */
    public void gotoAllMap() {
        Log.d("devlistact", "main gotoAllMap start");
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
        // At the root, the query has no parent filter, so every group at any depth is added. Below
        // the root, only the direct child groups of the current level are added.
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
        // The value ends with an unmatched ")". For example, level 0 with groups 5 and 7 gives "0
        // OR parent_id=5 OR parent_id=7)".
        intent.putExtra("parent_id", sql_parent_ids + ")");
        // The group name is passed only below the root level.
        if (struct_level > 0) {
            intent.putExtra("name", cur_group_name);
        } else {
            intent.putExtra("name", "");
        }
        Log.d("devlistact", "main gotoallmap ends");
        gotoAllMapFlag = true;
        startActivity(intent);
        finish();
    }

    public void goToMap(long id) {
        // Opening a map counts as the end of the first load, and this is saved the same way as
        // after a data result.
        if (firsttimeload) {
            firsttimeload = false;
            SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putBoolean("ftload_fl", firsttimeload);
            prefEdit.commit();
        }
        Intent intent;
        if (mapsource.equals("yandex")) {
            intent = new Intent(context, NewYMactivity.class);
        } else if (mapsource.equals("osm")) {
            intent = new Intent(context, OSMMapActivity.class);
        } else {
            intent = null;
        }
        String[] fromRDB = {"_on", "sid", "name", "lat", "lng"};
        // Locale.US keeps the digits of the id ASCII in the selection string.
        Cursor recursiveDB = releaseDB.db.query("newdevstats", fromRDB,
                "_id=" + String.format(Locale.US, "%d", id),
                null, null, null, null);
        // Rows whose _on equals the nodata string are skipped, and nothing is opened.
        if (recursiveDB.moveToFirst() && !recursiveDB.getString(recursiveDB.getColumnIndex("_on")).equals(getString(R.string.nodata))) {
            intent.putExtra("sid", recursiveDB.getInt(recursiveDB.getColumnIndex("sid")));
            intent.putExtra("name", recursiveDB.getString(recursiveDB.getColumnIndex("name")));
            intent.putExtra("lat", recursiveDB.getString(recursiveDB.getColumnIndex("lat")));
            intent.putExtra("lng", recursiveDB.getString(recursiveDB.getColumnIndex("lng")));
            // Coordinates count as bad when they are exactly "0" or contain no digit at all. "0.0"
            // passes both tests. Bad coordinates open the device state screen instead of the map.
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
                startActivity(intent);
                finish();
            }
        }
        recursiveDB.close();
    }

    public void gotoDevState(long id) {
        Intent intent5 = new Intent(context, NewDeviceStatesActivity.class);
        intent5.putExtra("id", String.valueOf(id));
        startActivity(intent5);
        finish();
    }

    public void updateSubtitle() {
        SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // "GMT" plus a stored offset such as "+03:00" forms a custom zone ID. The subtitle shows
        // dd.MM.yyyy HH:mm followed by that offset.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT" + prefs.getString("user_tz", "+03:00")));
        String currentDateTime = sdf.format(new Date()) + prefs.getString("user_tz", "+03:00");
        getSupportActionBar().setSubtitle(currentDateTime);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("devlistact", "start dev");

        writelog("dev onstart");

        //Fix subtitle marquee
        try {
            // Reaches the private subtitle view by reflection. Any failure is only logged, and the
            // subtitle keeps its default look.
            Field f = Toolbar.class.getDeclaredField("mSubtitleTextView");
            f.setAccessible(true);
            TextView subtitleTextView = (TextView) f.get(((Toolbar) findViewById(R.id.toolbar)));
            subtitleTextView.setTextSize(18);
            subtitleTextView.setTextColor(getResources().getColor(R.color.text_hint));
            subtitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the marquee forever. The view must be selected for the marquee to scroll.
            subtitleTextView.setMarqueeRepeatLimit(-1);
            subtitleTextView.setSelected(true);
        } catch (Exception e) {
            Log.d("devlistact", "updatesubtitle with ex:" + e.toString());
        }

        // Only one clock thread runs at a time; a new one starts only when the old one has died.
        // It sends message 1 every 15 seconds and stops only through an exception, such as an
        // interrupt during sleep.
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

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The default map source depends on the UI language; a saved choice always wins.
        if (getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            mapsource = prefs.getString("map_source", getString(R.string.default_map_source));
        } else {
            mapsource = prefs.getString("map_source", getString(R.string.alt_map_source));
        }
        osmNew2000 = prefs.getBoolean("map_hd_mode", false);

        if (isTablet) {
            if (mapsource.equals("yandex")) { //restart just attached map view if it was destroyed or firstly created
                if (mapView != null) {
                    mapView.onStart();
                }
                MapKitFactory.getInstance().onStart();
            }
            if (!firsttimeload) {
                // The 500 ms delay gives the view time to attach before the map is created or
                // redrawn.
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

        int lastVisPos = prefs.getInt("last_vis_pos", 0);

        // The scroll position is restored only after the first load and once the list has an
        // adapter.
        if (!firsttimeload && lastVisPos > 0 && new_devices.getAdapter() != null) {
            new_devices.setSelection(lastVisPos);
        }

        // The updater restarts only after the first load, when preparationWork has allowed
        // updates.
        if (!firsttimeload && allowDataUpdate) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDataUpdater.startUpdate();
                }
            }, 500);
        }
    }

}
