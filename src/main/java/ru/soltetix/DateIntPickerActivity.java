/*
 * Lets the user pick a time range for one tracked device, then either returns it to the calling
 * screen as a history filter or opens the track screen with it. onCreate reads the device extras
 * and the group type from the local database. Group type 2 shows a limitation notice and stops
 * there; otherwise it restores the display checkboxes from preferences and pre-fills the two date
 * and two time buttons. Preset buttons and the custom-range button all go through formResult,
 * which builds the fdate/ftime/tdate/ttime extras and routes them by the "parent" code. The static
 * button fields are shared with the nested picker dialogs, which read and rewrite their text.
 */
package ru.soltetix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.utils.LanguageSelector;

public class DateIntPickerActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; formResult, the toasts and every navigation intent use it,
     * so none of them may run before onCreate.
     */
    public static Context context;
    /**
     * Which panel is showing: 0 means the preset and interval panel, 1 means the custom date/time
     * panel opened by bnPer. Back and Up use it to return to panel 0 before leaving the screen.
     */
    public int level = 0;

    /**
     * Static so the nested picker fragments can reach them without an activity reference; their
     * text, dd.MM.yyyy for dates and HH:mm for times, is the only store of the custom range.
     */
    static Button bnDate1;
    static Button bnDate2;
    static Button bnTime1;
    static Button bnTime2;

    private static final String TAGd = "trackDPsact";
    public String sid = "";
    public String id = "";
    public String name = "";
    public String lat = "";
    public String lng = "";
    public String imei = "";

    /**
     * Taken from the "parent" extra, default 1. 2 returns the range to the caller as an activity
     * result; 1 opens NewTrackActivity; any other value just closes the screen.
     */
    public int rcode;

    public static String date1 = "";
    public static String date2 = "";
    public static String time1 = "";
    public static String time2 = "";

    /**
     * Optional pre-filled range from the caller; when all four are non-empty they replace the
     * default of today 00:00 to 23:59.
     */
    private String ofdate = "";
    private String otdate = "";
    private String oftime = "";
    private String ottime = "";

    /**
     * User offset in the form "+HH:MM"; both onCreate and formResult cut it into a GMT time zone
     * ID.
     */
    public static String user_tz = "";

    /**
     * Reads a resource flag, so the answer comes from the resource qualifiers chosen for the
     * current device.
     */
    public static boolean isTabletDevice(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.isTablet);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the saved language before setContentView, so the layout inflates with the chosen
        // locale's strings.
        SharedPreferences shp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Locale locale;
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] langList = getResources().getStringArray(R.array.locale_list);

        LanguageSelector languageSelector = new LanguageSelector(this);

        // The saved "language" value is an index into locale_list; with no saved value,
        // LanguageSelector maps the current system language to an index.
        int position = shp.getInt("language",languageSelector.matchLangLocale( conf.locale.getLanguage()));
        locale = new Locale(langList[position]);
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.dateintpickerlayout);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        // The preference defaults to the device's own tablet flag; linearLayout3 is hidden only
        // when both the device and the preference say tablet.
        boolean isTablet = shp.getBoolean("show_as_tablet", isTabletDevice(this));

        if ((isTabletDevice(context))&&(isTablet))
            findViewById(R.id.linearLayout3).setVisibility(View.GONE);


        // Device identity is carried in as string extras and passed on unchanged to every screen
        // this one opens.
        Intent itent = getIntent();
        sid  = itent.getStringExtra("sid");
        name = itent.getStringExtra("name");
        id  = itent.getStringExtra("id");
        lat = itent.getStringExtra("lat");
        lng = itent.getStringExtra("lng");
        imei = itent.getStringExtra("imei");
        ofdate = itent.getStringExtra("ofdate");
        otdate = itent.getStringExtra("otdate");
        oftime = itent.getStringExtra("oftime");
        ottime = itent.getStringExtra("ottime");


        rcode = itent.getIntExtra("parent",1);

        getSupportActionBar().setTitle(name);

        // Looks up the device's group_type in newdevstats; if no row matches, gtype stays 0 and
        // the full picker is set up.
        SolteTixDB solteTixDB = new SolteTixDB(context);
        String[] dsc = new String[]{"group_type"};
        String selection = "sid=" + sid;
        Cursor cursor = solteTixDB.db.query("newdevstats", dsc, selection, null, null, null, "name");
        int gtype = 0;
        if (cursor.moveToFirst()) {
            gtype = cursor.getInt(cursor.getColumnIndex("group_type"));
            }
        cursor.close();
        solteTixDB.close();

        // Group type 2 gets a limitation notice in place of the picker. The history or track tab
        // is highlighted to match rcode, the same way as for other groups.
        if (gtype==2){
            if (rcode==2){
                ((TextView)findViewById(R.id.dp_head)).setText(context.getString(R.string.grouptype2_limitation_his));
                ((LinearLayout)findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
                ((LinearLayout)findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));


                ((ImageButton)findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit_selected);
                ((TextView)findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));

                ((ImageButton)findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit);
                ((TextView)findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));


            }else{
                ((TextView)findViewById(R.id.dp_head)).setText(context.getString(R.string.grouptype2_limitation_tr));
                ((LinearLayout)findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
                ((LinearLayout)findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));

                ((ImageButton)findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit);
                ((TextView)findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));

                ((ImageButton)findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit_selected);
                ((TextView)findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));
            }
            // Hiding the interval panel and returning early skips all checkbox and date button
            // setup below.
            findViewById(R.id.dp_int_lay).setVisibility(View.INVISIBLE);
            return;
        }

        final CheckBox chkimponly = findViewById(R.id.dp_imponly);
        final CheckBox chkimponly2 = findViewById(R.id.dp_imponly2);
        final CheckBox dpcolor = findViewById(R.id.dp_color);
        final CheckBox dpdots  = findViewById(R.id.dp_dots);
        final CheckBox nolbs  = findViewById(R.id.dp_nolbs);
        final CheckBox noparking  = findViewById(R.id.dp_noparking);
        final LinearLayout srl_lay  = findViewById(R.id.dp_srl_lay);

        // Default offset "+03:00" becomes "GMT+0300" when parsed.
        user_tz = shp.getString("user_tz", "+03:00");
        // A single editor is shared by all four listeners, and each listener commits at once, so
        // every toggle is saved straight away.
        SharedPreferences.Editor shpEdit = shp.edit();
        dpcolor.setChecked(shp.getBoolean("track_color",true));
        // The colour option also shows or hides srl_lay live, matching its checked state.
        dpcolor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shpEdit.putBoolean("track_color",isChecked);
                shpEdit.commit();
                if (isChecked){
                    srl_lay.setVisibility(View.VISIBLE);

                }else
                    srl_lay.setVisibility(View.GONE);
            }
        });
        // Sets srl_lay to match the saved colour flag. It must run before the rcode branch below,
        // which hides srl_lay again for history mode.
        if (shp.getBoolean("track_color",true)){
            srl_lay.setVisibility(View.VISIBLE);
        }else
            srl_lay.setVisibility(View.GONE);
        // Dots, no-LBS and no-parking flags are only saved here; whatever reads them later uses
        // the "track_*" keys.
        dpdots.setChecked(shp.getBoolean("track_dots",false));
        dpdots.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shpEdit.putBoolean("track_dots",isChecked);
                shpEdit.commit();
            }
        });
        nolbs.setChecked(shp.getBoolean("track_nolbs",false));
        nolbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shpEdit.putBoolean("track_nolbs",isChecked);
                shpEdit.commit();
            }
        });
        noparking.setChecked(shp.getBoolean("track_noparking",false));
        noparking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shpEdit.putBoolean("track_noparking",isChecked);
                shpEdit.commit();
            }
        });

        TextView dp_head = findViewById(R.id.dp_head);
        LinearLayout dp_hisbn_lay = findViewById(R.id.dp_hisbn_lay);
        LinearLayout dp_trabn_lay = findViewById(R.id.dp_trabn_lay);

        // History mode (rcode 2) shows the two important-only checkboxes and hides every track
        // display option. Track mode does the reverse and highlights the track tab.
        if (rcode==2) {
            chkimponly.setVisibility(View.VISIBLE);
            chkimponly2.setVisibility(View.VISIBLE);
            dpcolor.setVisibility(View.GONE);
            dp_head.setText(R.string.dp_histitle);
            ((ImageButton)findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit_selected);
            ((TextView)findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));

            ((ImageButton)findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit);
            ((TextView)findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));

            ((LinearLayout)findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
            ((LinearLayout)findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));

            dpdots.setVisibility(View.GONE);
            srl_lay.setVisibility(View.GONE);
            nolbs.setVisibility(View.GONE);
            noparking.setVisibility(View.GONE);
        }else{
            chkimponly.setVisibility(View.GONE);
            chkimponly2.setVisibility(View.GONE);
            dpcolor.setVisibility(View.VISIBLE);
            dp_head.setText(R.string.dp_title);
            ((ImageButton)findViewById(R.id.dp_bnHistory)).setImageResource(R.drawable.history_grafit);
            ((TextView)findViewById(R.id.dp_history_tv)).setTextColor(getResources().getColor(android.R.color.primary_text_light));

            ((ImageButton)findViewById(R.id.dp_bnTarck)).setImageResource(R.drawable.tracks_grafit_selected);
            ((TextView)findViewById(R.id.dp_tracks_tv)).setTextColor(getResources().getColor(R.color.bottom_menu_text));

            ((LinearLayout)findViewById(R.id.dp_trabn_lay)).setBackgroundColor(getResources().getColor(R.color.bottom_menu_background));
            ((LinearLayout)findViewById(R.id.dp_hisbn_lay)).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // These static fields must be bound before any picker dialog opens, since the dialogs
        // parse their text.
        bnDate1 = findViewById(R.id.dp_bnDate1);
        bnDate2 = findViewById(R.id.dp_bnDate2);
        bnTime1 = findViewById(R.id.dp_bnTime1);
        bnTime2 = findViewById(R.id.dp_bnTime2);

        // If any of the four pre-fill extras is empty, all four fall back to today in the user's
        // offset, 00:00 to 23:59.
        if ((ofdate.equals(""))||(otdate.equals(""))||(oftime.equals(""))||(ottime.equals(""))) {
            // With user_tz "+05:30", substring(0,3) is "+05" and substring(4,6) is "30", giving
            // "GMT+0530". The string needs at least six characters.
            String help = user_tz.substring(0, 3) + user_tz.substring(4, 6);
            TimeZone tz = TimeZone.getTimeZone("GMT" + help);
            // This dd.MM.yyyy pattern must match what case 7 of formResult and DatePickerFragment1
            // split on ".".
            SimpleDateFormat sdfdateMsc = new SimpleDateFormat("dd.MM.yyyy");
            sdfdateMsc.setTimeZone(tz);
            bnDate1.setText(sdfdateMsc.format(new Date()));
            bnDate2.setText(sdfdateMsc.format(new Date()));
            bnTime1.setText("00:00");
            bnTime2.setText("23:59");
        }else{
            bnDate1.setText(ofdate);
            bnDate2.setText(otdate);
            bnTime1.setText(oftime);
            bnTime2.setText(ottime);
        }
    }

    /**
     * Turns a preset code into a range and routes it. Codes: 1 last hour, 2 today so far, 3 all of
     * yesterday, 4 from two days back, 5 from six days back, 6 from 29 days back, 7 the custom
     * buttons. The parameter shadows the field; the routing below uses this.rcode.
     */
    public void formResult( int rcode) {
        Intent intent = new Intent();
        // Gets "now" in the user's offset, not the device zone, so presets follow the user's
        // configured time zone.
        String help = user_tz.substring(0, 3) + user_tz.substring(4, 6);
        TimeZone tz = TimeZone.getTimeZone("GMT" + help);

        // Formats the current time as "dd-MM-yyyy-HH-mm" and splits it on "-" to get five
        // integers. Leading zeros are lost, so a day of "05" becomes 5.
        SimpleDateFormat sdfdate = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
        sdfdate.setTimeZone(tz);
        String calc = sdfdate.format(new Date());

        String[] partsDateTime = calc.split("-");
        int day = Integer.valueOf(partsDateTime[0]);
        int mounth = Integer.valueOf(partsDateTime[1]);
        int year = Integer.valueOf(partsDateTime[2]);
        int hour = Integer.valueOf(partsDateTime[3]);
        int minute = Integer.valueOf(partsDateTime[4]);

        switch (rcode){
            case 1:
                // One hour back. Only the hour is wound back, and it borrows from the day only
                // when the hour is 0. For example, 00:40 on day 1 of month 5 gives a start of
                // 23:40 on day 30 of month 4.
                int ohour = hour - 1;
                int oday = day;
                int omounth = mounth;
                int oyear = year;
                // On the first of a month, the previous month's length comes from a fixed table in
                // which February always has 28 days.
                if (ohour<0) {
                    ohour = 23;
                    oday = day - 1;
                    if (oday==0) {
                        // previous month
                        if ((mounth == 1) || (mounth == 2) || (mounth == 4) || (mounth == 6) || (mounth == 8) || (mounth == 9) || (mounth == 11)) {
                            oday = 31;
                        } else if ((mounth == 5) || (mounth == 7) || (mounth == 10) || (mounth == 12)) {
                            oday = 30;
                        } else if (mounth == 3) {
                            oday = 28;
                        } else {
                            oday = day;
                        }
                        omounth = mounth - 1;
                        // Going back from January moves the year back and sets the month to 12.
                        if (omounth <= 0) {
                            oyear = year - 1;
                            omounth = 12;
                        }
                    }
                }
                // Dates are sent as unpadded day-month-year and times as unpadded
                // hour:minute:seconds, so 9:05 becomes "9:5:00". The end is the current minute
                // with ":59".
                intent.putExtra("fdate", String.valueOf(oday) + '-' + String.valueOf(omounth) + '-' + String.valueOf(oyear));
                intent.putExtra("ftime", String.valueOf(ohour) + ':' + String.valueOf(minute) + ':' + "00");
                intent.putExtra("tdate", String.valueOf(day) + '-' + String.valueOf(mounth) + '-' + String.valueOf(year));
                intent.putExtra("ttime", String.valueOf(hour) + ':' + String.valueOf(minute) + ':' + "59");
                break;
            case 2:
                // From midnight today to the current minute.
                intent.putExtra("fdate", String.valueOf(day) + '-' + String.valueOf(mounth) + '-' + String.valueOf(year));
                intent.putExtra("ftime", "00:00:00");
                intent.putExtra("tdate", String.valueOf(day) + '-' + String.valueOf(mounth) + '-' + String.valueOf(year));
                intent.putExtra("ttime", String.valueOf(hour) + ':' + String.valueOf(minute) + ':' + "59");
                break;
            case 3:
                // The whole previous day, 00:00:00 to 23:59:59, borrowing a month on day 1 as in
                // case 1.
                int oday2 = day - 1;
                int oyear2 = year;
                int omounth2 = mounth;
                if (oday2==0) {
                    // previous month
                    if ((mounth == 1) || (mounth == 2) || (mounth == 4) || (mounth == 6) || (mounth == 8) || (mounth == 9) || (mounth == 11)) {
                        oday2 = 31;
                    } else if ((mounth == 5) || (mounth == 7) || (mounth == 10) || (mounth == 12)) {
                        oday2 = 30;
                    } else if (mounth == 3) {
                        oday2 = 28;
                    } else {
                        oday2 = day;
                    }
                    omounth2 = mounth - 1;
                    if (omounth2 <= 0) {
                        oyear2 = year - 1;
                        omounth2 = 12;
                    }
                }
                intent.putExtra("fdate", String.valueOf(oday2) + '-' + String.valueOf(omounth2) + '-' + String.valueOf(oyear2));
                intent.putExtra("ftime", "00:00:00");
                intent.putExtra("tdate", String.valueOf(oday2) + '-' + String.valueOf(omounth2) + '-' + String.valueOf(oyear2));
                intent.putExtra("ttime", "23:59:59");
                break;
            case 4:
                // Two days back. If that reaches day 0 or below, it adds the previous month's
                // length minus 2. For example, day 1 after a 31-day month gives day 1 + 29 = 30 of
                // the previous month.
                int oday3 = day - 2;
                int oyear3 = year;
                int omounth3 = mounth;

                if (oday3<=0) {
                    // previous month
                    if ((mounth == 1) || (mounth == 2) || (mounth == 4) || (mounth == 6) || (mounth == 8) || (mounth == 9) || (mounth == 11)) {
                        oday3 = day + 29;
                    } else if ((mounth == 5) || (mounth == 7) || (mounth == 10) || (mounth == 12)) {
                        oday3 = day + 28;
                    } else if (mounth == 3) {
                        oday3 = day + 26;
                    } else {
                        oday3 = day;
                    }
                    omounth3 = mounth - 1;
                    if (omounth3 <= 0) {
                        oyear3 = year - 1;
                        omounth3 = 12;
                    }
                }
                intent.putExtra("fdate", String.valueOf(oday3) + '-' + String.valueOf(omounth3) + '-' + String.valueOf(oyear3));
                intent.putExtra("ftime", "00:00:00");
                intent.putExtra("tdate", String.valueOf(day) + '-' + String.valueOf(mounth) + '-' + String.valueOf(year));
                intent.putExtra("ttime", String.valueOf(hour) + ':' + String.valueOf(minute) + ':' + "59");

                break;
            case 5:

                // Six days back, using the same borrow. For example, day 3 after a 30-day month
                // gives 3 + 24 = 27 of the previous month.
                int oday4 = day - 6;
                int oyear4 = year;
                int omounth4 = mounth;

                if (oday4<=0) {
                    // previous month
                    if ((mounth == 1) || (mounth == 2) || (mounth == 4) || (mounth == 6) || (mounth == 8) || (mounth == 9) || (mounth == 11)) {
                        oday4 = day + 25;
                    } else if ((mounth == 5) || (mounth == 7) || (mounth == 10) || (mounth == 12)) {
                        oday4 = day + 24;
                    } else if (mounth == 3) {
                        oday4 = day + 22;
                    } else {
                        oday4 = day;
                    }
                    omounth4 = mounth - 1;
                    if (omounth4 <= 0) {
                        oyear4 = year - 1;
                        omounth4 = 12;
                    }
                }
                intent.putExtra("fdate", String.valueOf(oday4) + '-' + String.valueOf(omounth4) + '-' + String.valueOf(oyear4));
                intent.putExtra("ftime", "00:00:00");
                intent.putExtra("tdate", String.valueOf(day) + '-' + String.valueOf(mounth) + '-' + String.valueOf(year));
                intent.putExtra("ttime", String.valueOf(hour) + ':' + String.valueOf(minute) + ':' + "59");

                break;
            case 6:
                // 29 days back. For example, day 10 of month 4 gives 10 - 29 = -19, so the start
                // is day 10 + 2 = 12 of month 3.
                int oday5 = day - 29;
                int oyear5 = year;
                int omounth5 = mounth;

                if (oday5<=0) {
                    // previous month
                    if ((mounth == 1) || (mounth == 2) || (mounth == 4) || (mounth == 6) || (mounth == 8) || (mounth == 9) || (mounth == 11)) {
                        oday5 = day + 2;
                    } else if ((mounth == 5) || (mounth == 7) || (mounth == 10) || (mounth == 12)) {
                        oday5 = day + 1;
                    } else if (mounth == 3) {
                        // For a date in month 3, stepping back into a 28-day February leaves day
                        // minus 1. That is 0 for the 1st, which the next check moves to January
                        // 31.
                        oday5 = day - 1;
                    } else {
                        oday5 = day;
                    }
                    omounth5 = mounth - 1;
                    if (oday5 <= 0) {
                        // 1 March goes back into January
                        oday5 = 31;
                        omounth5 = 1;
                    }
                    if (omounth5 <= 0) {
                        oyear5 = year - 1;
                        omounth5 = 12;
                    }
                }
                intent.putExtra("fdate", String.valueOf(oday5) + '-' + String.valueOf(omounth5) + '-' + String.valueOf(oyear5));
                intent.putExtra("ftime", "00:00:00");
                intent.putExtra("tdate", String.valueOf(day) + '-' + String.valueOf(mounth) + '-' + String.valueOf(year));
                intent.putExtra("ttime", String.valueOf(hour) + ':' + String.valueOf(minute) + ':' + "59");

                break;
            case 7:
                // Reads the custom range back from the button text. Dates split on "." into day,
                // month and year; times split on ":" into hour and minute.
                String[] strdate1 = bnDate1.getText().toString().split("\\.");
                String[] strdate2 = bnDate2.getText().toString().split("\\.");
                String[] strTime1 = bnTime1.getText().toString().split(":");
                String[] strTime2 = bnTime2.getText().toString().split(":");

                int years1 = Integer.valueOf(strdate1[2]);
                int years2 = Integer.valueOf(strdate2[2]);
                int mounth1 = Integer.valueOf(strdate1[1]);
                int mounth2 = Integer.valueOf(strdate2[1]);
                int day1 = Integer.valueOf(strdate1[0]);
                int day2 = Integer.valueOf(strdate2[0]);

                // Compares year, then month, then day, then hour, then minute. An equal start and
                // end still passes because the last test uses <=.
                if ((years1 < years2) ||
                        ((years1 == years2) && (mounth1 < mounth2)) ||
                        ((years1 == years2) && (mounth1 == mounth2) && (day1 < day2)) ||
                        ((years1 == years2) && (mounth1 == mounth2) && (day1 == day2) && (Integer.valueOf(strTime1[0]) < Integer.valueOf(strTime2[0]))) ||
                        ((years1 == years2) && (mounth1 == mounth2) && (day1 == day2) && (strTime1[0].equals(strTime2[0])) && (Integer.valueOf(strTime1[1]) <= Integer.valueOf(strTime2[1])))) {
                    // Dots become dashes, giving a padded dd-MM-yyyy. The start gets ":00" seconds
                    // and the end gets ":59".
                    intent.putExtra("fdate", bnDate1.getText().toString().replace('.', '-'));
                    intent.putExtra("ftime", bnTime1.getText().toString() + ":00");
                    intent.putExtra("tdate", bnDate2.getText().toString().replace('.', '-'));
                    intent.putExtra("ttime", bnTime2.getText().toString() + ":59");
                }else{
                    // An inverted range shows a toast and returns before the routing, so the
                    // screen stays open for correction.
                    Toast.makeText(context,getString(R.string.dp_wrong_per),Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            // Any other code adds no range extras, but the routing and finish below still run.
            default:break;
        }
        CheckBox chkimponly = findViewById(R.id.dp_imponly);
        CheckBox chkimponly2 = findViewById(R.id.dp_imponly2);
        // The important-only flag is sent only when its checkboxes are visible, which happens only
        // in history mode. It is true if either box is checked.
        if (chkimponly.getVisibility()==View.VISIBLE||
                chkimponly2.getVisibility()==View.VISIBLE)
            intent.putExtra("imponly",chkimponly.isChecked()||chkimponly2.isChecked());
        // For history, the range goes back to the caller as the result. For track, the same intent
        // is reused to start NewTrackActivity with the device extras and fortrack set.
        if (this.rcode==2)//for history
            setResult(RESULT_OK, intent);
        else if (this.rcode==1){ //for track
            intent.putExtra("fortrack",true);
            intent.setClass(context,NewTrackActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("sid", sid);
            intent.putExtra("id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("imei", imei);
            startActivity(intent);
        }
        // Runs for every parent code, so this screen never stays on the back stack after a range
        // is chosen.
        finish();
    }

    /**
     * Each preset handler passes its fixed code to formResult; the numbers must match the switch
     * cases there.
     */
    public void bnHour(View v) {
        formResult(1);
    }

    public void bnDay(View v) {
        formResult(2);
    }

    public void bnVchera(View v) {
        formResult(3);
    }
    public void bn3day(View v) {
        formResult(4);
    }
    public void bnWeek(View v) {
        formResult(5);
    }
    public void bnMonth(View v) {
        formResult(6);
    }

    /**
     * Submits the custom range from the four buttons, which is case 7 of formResult.
     */
    public void bnIntReady(View v) {
        formResult(7);
    }

    @Override
    public void onBackPressed() {
        // From the custom picker panel, Back only switches to the preset panel. From the preset
        // panel, it opens NewSolteTixActivity and closes this screen.
        if (level==1){
            ((LinearLayout)findViewById(R.id.dp_pick_lay)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.dp_int_lay)).setVisibility(View.VISIBLE);
            level = 0;
            return;
        }
        // Otherwise go to NewSolteTixActivity and close this screen.
        Intent intent = new Intent(context, NewSolteTixActivity.class);
        startActivity(intent);
        finish();
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back: level 1 returns to the preset panel, otherwise it opens
        // NewSolteTixActivity.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                if (level==1){
                    ((LinearLayout)findViewById(R.id.dp_pick_lay)).setVisibility(View.GONE);
                    ((LinearLayout)findViewById(R.id.dp_int_lay)).setVisibility(View.VISIBLE);
                    level = 0;
                    break;
                }

                // After finish() this case has no break, so it falls into default and then reaches
                // the superclass handler.
                Intent intent = new Intent(context, NewSolteTixActivity.class);
                startActivity(intent);
                finish();

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the custom date/time panel. Setting level to 1 makes Back and Up return here before
     * leaving.
     */
    public void bnPer(View v){
        ((LinearLayout)findViewById(R.id.dp_pick_lay)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.dp_int_lay)).setVisibility(View.GONE);
        level=1;
    }

    /**
     * Date dialog for one of the two date buttons; the "part" argument is 1 for the start button
     * and any other value for the end button.
     */
    public static class DatePickerFragment1 extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] strDate;

            // Arguments are set by showDatePicker1 and showDatePicker2; without them
            // getArguments() would be null.
            int part = getArguments().getInt("part");

            if (part == 1) {
                strDate = bnDate1.getText().toString().split("\\.");
            } else {
                strDate = bnDate2.getText().toString().split("\\.");
            }
            int mYear = Integer.valueOf(strDate[2]);
            // The button shows months from 1 to 12, while DatePickerDialog counts them from 0, so
            // one is subtracted here and added back in onDateSet.
            int mMonth = Integer.valueOf(strDate[1]) - 1;
            int mDay = Integer.valueOf(strDate[0]);
            return new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            int part = getArguments().getInt("part");

            // Show the chosen date as dd.MM.yyyy

            if (part == 1) {
                // Builds dd.MM.yyyy by hand. A picker month of 8 becomes "09", and a month of 9 or
                // more is printed without padding, so 9 becomes "10".
                bnDate1.setText((new StringBuilder().append(String.format((day < 10 ? "0%d" : "%d"), day).toString()).append(".").append(String.format(month >= 9 ? "%d" : "0%d", (month + 1)).toString()).append(".").append(String.valueOf(year))).toString());
            } else {
                bnDate2.setText((new StringBuilder().append(String.format((day < 10 ? "0%d" : "%d"), day).toString()).append(".").append(String.format(month >= 9 ? "%d" : "0%d", (month + 1)).toString()).append(".").append(String.valueOf(year))).toString());
            }
        }
    }

    /**
     * Time dialog in 24-hour mode for the start or end time button, chosen by the "part" argument
     * in the same way as the date dialog.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour = 0;
            int minute = 0;

            int part = getArguments().getInt("part");

            String[] strTime;
            if (part == 1) {
                strTime = bnTime1.getText().toString().split(":");
            } else {
                strTime = bnTime2.getText().toString().split(":");
            }
            // Parses the button's HH:mm text so the dialog opens on the time currently shown.
            hour = Integer.valueOf(strTime[0]);
            minute = Integer.valueOf(strTime[1]);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            int part = getArguments().getInt("part");

            // Show the chosen time as HH:mm
            if (part == 1) {
                // Pads both hour and minute to two digits, so 7:05 shows as "07:05". This keeps
                // the text in the form that formResult's case 7 splits.
                bnTime1.setText(new StringBuilder().append(String.format((hourOfDay < 10 ? "0%d" : "%d"), hourOfDay).toString()).append(":").append(String.format(minute >= 10 ? "%d" : "0%d", minute).toString()).toString());
            } else {
                bnTime2.setText(new StringBuilder().append(String.format((hourOfDay < 10 ? "0%d" : "%d"), hourOfDay).toString()).append(":").append(String.format(minute >= 10 ? "%d" : "0%d", minute).toString()).toString());
            }
        }
    }

    /**
     * Each show method passes "part" in a Bundle, so the dialog can rebuild its target button
     * after being recreated.
     */
    public void showDatePicker1(View v) {
        DialogFragment newFragment = new DatePickerFragment1();
        Bundle bundle = new Bundle();
        bundle.putInt("part", 1);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "datePicker1");
    }

    public void showDatePicker2(View v) {
        DialogFragment newFragment = new DatePickerFragment1();
        Bundle bundle = new Bundle();
        bundle.putInt("part", 2);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "datePicker2");
    }

    public void showTimePicker1(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("part", 1);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    public void showTimePicker2(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("part", 2);
        newFragment.setArguments(bundle);
        // Both time dialogs use the same fragment tag "timePicker"; only "part" tells them apart.
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Opens the commands screen for this device with the same identity extras and closes this one.
     * Any exception is only logged, leaving this screen open.
     */
    public void bnCommandAction(View v){
        try{
            Intent intent = new Intent(context, NewShortCommands.class);
            intent.putExtra("name", name);
            intent.putExtra("sid", sid);
            intent.putExtra("id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("imei",imei);
            startActivity(intent);
            finish();
        }catch(Exception e){
            Log.d(TAGd , "track try gotoCommand with:"+ e.toString());
        }
    }

    public void bnMapAction(View v){
        Intent intent = null;
        SharedPreferences shp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The map screen is chosen by the "map_source" preference: "yandex" or "osm".
        if ((shp.getString("map_source",getString(R.string.default_map_source)).equals("yandex"))) {
            intent = new Intent(context, NewYMactivity.class);
        }
        else if ((shp.getString("map_source",getString(R.string.default_map_source)).equals("osm"))) {
            intent = new Intent(context, OSMMapActivity.class);
        }

        // sid is sent to the map screen as an Integer, so it must be a numeric string here.
        intent.putExtra("sid", Integer.valueOf(sid));
        intent.putExtra("name", name);
        intent.putExtra("lat", lat);
        intent.putExtra("lng",lng);
        // A zero or no-data coordinate shows a toast and returns before starting the map, and this
        // screen stays open.
        if ((lat.equals("0"))||(lat.equals(getString(R.string.nodata)))||(lng.equals("0"))||(lng.equals(getString(R.string.nodata)))) {
            Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(intent);
    }

    /**
     * Switches to the history screen with the device extras and closes this screen; exceptions are
     * logged only.
     */
    public void bnHistoryAction(View v){
        try{
            Intent intent = new Intent(context, HistoryActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("sid", sid);
            intent.putExtra("id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("imei",imei);
            startActivity(intent);
            finish();
        }catch(Exception e){
            Log.d(TAGd , "map try gotoHistory with:"+ e.toString());
        }
    }

    /**
     * Opens the track screen directly with the device extras, without a time range, and closes
     * this screen.
     */
    public void bnTrackAction(View v){
        try{
            Intent intent = new Intent(context, NewTrackActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("sid", sid);
            intent.putExtra("id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("imei",imei);
            startActivity(intent);
            finish();
        }catch(Exception e){
            Log.d(TAGd , "map try gotoTrack with:"+ e.toString());
        }
    }

    /**
     * Only the device id is passed to the states screen, unlike the other navigation handlers.
     */
    public void bnStateAction(View v){
        Intent intent = new Intent(context, NewDeviceStatesActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
        finish();
    }

}
