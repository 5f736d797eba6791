package ru.soltetix;
import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.command;
import ru.soltetix.utils.LanguageSelector;

public class NewCommandsActivity extends AppCompatActivity  {
    public String api_key = "", user_pwd = "", server = "";
    String user_tz = "+03:00";
    public String requestmes = "";
    ListView comNamesView;
    command curcom;

    ProgressDialog waitd;
    public ArrayList<command> commands, topcommands;
    public ArrayList<ArrayList<command>> spisok;
    public NewCommandAdapter comsimpleadapter;
    public String sid = "", id = "", name = "", lat = "", lng = "", imei = "";
    public int levelFL = 0, clevelFL = 0;
    public String device_limit_edit = "";
    public boolean sms_branch_command = false;
    public int device_type_id;
    public int device_delegate_limited = 0;
    private static final String TAGd = "comandsact";
    public static Context context;
    private String ext_command="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration newcfg = resources.getConfiguration();
        // The saved language index picks an entry of locale_list; without a saved value it falls
        // back to the index matched from the current system language.
        int lang = sharedPrefs.getInt("language",(new LanguageSelector(this)).matchLangLocale(newcfg.locale.getLanguage()));
        String setLocale = getResources().getStringArray(R.array.locale_list)[lang];
        newcfg.locale =  new Locale(setLocale);
        // The locale must be applied before setContentView so the layout and getString calls below
        // use the chosen language.
        resources.updateConfiguration(newcfg, resources.getDisplayMetrics());


        setContentView(R.layout.newcomands);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.d(TAGd, "commands create");
        api_key = sharedPrefs.getString("api_key", "");
        user_pwd = sharedPrefs.getString("user_pwd", "");
        server = sharedPrefs.getString("server", getString(R.string.newhost));
        user_tz = sharedPrefs.getString("user_tz", "+03:00");
        // Must be set before isTabletDevice(context) below, which would otherwise read a null or
        // stale context.
        context = this;
        commands = null;
        topcommands = null;
        spisok = new ArrayList<ArrayList<command>>();

        boolean showAsTablet = sharedPrefs.getBoolean("show_as_tablet", isTabletDevice(context));


        // Both the resource flag and the user preference must be true for linearLayout3 to be
        // hidden.
        if (isTabletDevice(this)&&showAsTablet) {
            findViewById(R.id.linearLayout3).setVisibility(View.GONE);
        }


        Intent intent = getIntent();
        sid = intent.getStringExtra("sid");
        name = intent.getStringExtra("name");
        id = intent.getStringExtra("id");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        imei = intent.getStringExtra("imei");
        // Without the extra, ext_command stays "".
        if (intent.hasExtra("gotocom"))
            ext_command = intent.getStringExtra("gotocom");



        getSupportActionBar().setTitle(name);

        SolteTixDB db = new SolteTixDB(context);
        Cursor dbCursor;
        String[] froms = new String[]{"device_limit_edit", "type,device_delegate_limited"};
        // When no row matches sid, device_limit_edit stays "" and the type and delegate limit stay
        // 0, so the command list is shown.
        dbCursor = db.db.query("newdevstats", froms, "sid=?", new String[]{String.valueOf(sid)}, null, null, "name");
        if (dbCursor.moveToFirst()) {
            device_limit_edit = dbCursor.getString(dbCursor.getColumnIndex("device_limit_edit"));
            device_type_id = dbCursor.getInt(dbCursor.getColumnIndex("type"));
            device_delegate_limited = dbCursor.getInt(dbCursor.getColumnIndex("device_delegate_limited"));
        }
        dbCursor.close();

        db.close();

        // A positive delegate limit replaces the list with a message and skips getCommands
        // entirely.
        if(device_delegate_limited>0){
            ((ListView) findViewById(R.id.nc_comlist)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.nc_listreqmes)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nc_listreqmes)).setText(getString(R.string.commands_delegate_limited));

        }else {

            ((ListView) findViewById(R.id.nc_comlist)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nc_listreqmes)).setVisibility(View.GONE);
            getCommands(sid);

        }
    }

    public static boolean isTabletDevice(Context activityContext) {
        return activityContext.getResources().getBoolean(R.bool.isTablet);
    }
    @Override
    public void onDestroy() {
        // Dismissing here keeps an open progress dialog from outliving its window.
        if (waitd != null)
            waitd.dismiss();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home runs backAction and is then still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            backAction();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * levelFL 1 means a command form is open, 0 means the list is shown; clevelFL counts nested
     * list levels, with their parent lists kept in spisok.
     */
    public void backAction() {
        if (levelFL == 0) {
            if (clevelFL == 0) {
                // From the top list level, back opens NewSolteTixActivity and closes this screen
                // rather than returning to the previous one.
                startActivity(new Intent(context, NewSolteTixActivity.class));
                finish();

            } else {
                // spisok needs at least one entry whenever clevelFL > 0; if it is empty, get(-1)
                // throws.
                showCommandsExp(-1);
                // The last stored list becomes current again and is then dropped, so spisok
                // shrinks by one per step back.
                topcommands = spisok.get(spisok.size() - 1);
                spisok.remove(spisok.size() - 1);
                clevelFL--;
            }
        } else if (levelFL == 1) {
            ((ListView) findViewById(R.id.nc_comlist)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.nc_com_lay)).setVisibility(android.view.View.GONE);
            ((LinearLayout) findViewById(R.id.nc_custom1)).setVisibility(android.view.View.GONE);
            ((LinearLayout) findViewById(R.id.nc_custom2)).setVisibility(android.view.View.GONE);
            ((LinearLayout) findViewById(R.id.nc_custom3)).setVisibility(android.view.View.GONE);
            ((LinearLayout) findViewById(R.id.nc_custom_micro)).setVisibility(android.view.View.GONE);
            findViewById(R.id.nc_custom_micro_config).setVisibility(android.view.View.GONE);

            ((RadioButton) findViewById(R.id.nc_custom2_t1)).setChecked(true);
            ((RadioButton) findViewById(R.id.nc_custom2_intm)).setChecked(true);
            RadioGroup rrg = ((RadioGroup) findViewById(R.id.nc_custom2_0mrg));
            // No start mode stays selected after the reset.
            rrg.clearCheck();
            // default start time is one hour ahead, rolling over to the next day/month/year
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // This can reach 24; the block below folds it into the next day.
            int hour = c.get(Calendar.HOUR_OF_DAY) + 1;
            int minute = c.get(Calendar.MINUTE);

            if (hour > 23) {
                hour = 0;
                day++;
                // Month lengths are fixed here, with February always taken as 28 days; for example
                // day 31 of month 12 at hour 23 becomes day 1 of month 1 of the next year, hour 0.
                if ((day > 31 && (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12)) || (day > 30 && (month == 4 || month == 6 || month == 9 || month == 11)) || (day > 28 && month == 2)) {
                    day = 1;
                    month++;
                    if (month > 12) {
                        month = 1;
                        year++;
                    }
                }
            }

            Button b = (Button) findViewById(R.id.nc_custom2_dtpick);
            // Shown as dd.MM.yyyy,HH:mm with two-digit fields; day 5, month 3, hour 9 and minute 7
            // give 05.03.<year>,09:07.
            b.setText(String.format((day < 10 ? "0%d" : "%d"), day) + "." + String.format((month < 10 ? "0%d" : "%d"), month) + "." + String.valueOf(year) + "," + String.format((hour < 10 ? "0%d" : "%d"), hour) + ":" + String.format((minute < 10 ? "0%d" : "%d"), minute));


            EditText et = (EditText) findViewById(R.id.nc_custom2_int);
            et.setText("");
            et.setEnabled(true);
            CheckBox chdG = (CheckBox) findViewById(R.id.nc_custom2_mG);
            CheckBox chdF = (CheckBox) findViewById(R.id.nc_custom2_mF);
            CheckBox chdS = (CheckBox) findViewById(R.id.nc_custom2_mS);
            CheckBox chdA = (CheckBox) findViewById(R.id.nc_custom2_mA);
            CheckBox chd1 = (CheckBox) findViewById(R.id.nc_custom2_m1);
            CheckBox chd2 = (CheckBox) findViewById(R.id.nc_custom2_m2);
            CheckBox chd3 = (CheckBox) findViewById(R.id.nc_custom2_m3);
            CheckBox chd4 = (CheckBox) findViewById(R.id.nc_custom2_m4);
            CheckBox chd5 = (CheckBox) findViewById(R.id.nc_custom2_m5);
            chdG.setChecked(false);
            chdF.setChecked(false);
            chdS.setChecked(false);
            chdA.setChecked(false);
            chd1.setChecked(false);
            chd2.setChecked(false);
            chd3.setChecked(false);
            chd4.setChecked(false);
            chd5.setChecked(false);
            // Only the G, F, S and A mode boxes return visible; boxes 1 to 5 start hidden and
            // unchecked.
            chd1.setVisibility(View.GONE);
            chd2.setVisibility(View.GONE);
            chd3.setVisibility(View.GONE);
            chd4.setVisibility(View.GONE);
            chd5.setVisibility(View.GONE);
            chdG.setVisibility(View.VISIBLE);
            chdF.setVisibility(View.VISIBLE);
            chdS.setVisibility(View.VISIBLE);
            chdA.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nc_custom2_dtpick_hint)).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.nc_custom2_dtpick)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nc_custom2_mode_hint)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nc_custom2_int_hint)).setVisibility(View.VISIBLE);
            ((RadioGroup) findViewById(R.id.nc_custom2_0mrg)).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.nc_custom2_int)).setVisibility(View.VISIBLE);
            ((RadioGroup) findViewById(R.id.nc_custom2_intrg)).setVisibility(View.VISIBLE);

            EditText text1 = (EditText) findViewById(R.id.nc_custom_text1);
            EditText text2 = (EditText) findViewById(R.id.nc_custom_text2);
            text1.setVisibility(View.GONE);
            text2.setVisibility(View.GONE);
            TextView hint1 = (TextView) findViewById(R.id.nc_custom_text1_hint);
            TextView hint2 = (TextView) findViewById(R.id.nc_custom_text2_hint);
            hint1.setVisibility(View.GONE);
            hint2.setVisibility(View.GONE);

            CheckBox ch1 = (CheckBox) findViewById(R.id.nc_custom3_chk1);
            CheckBox ch2 = (CheckBox) findViewById(R.id.nc_custom3_chk2);
            CheckBox ch3 = (CheckBox) findViewById(R.id.nc_custom3_chk3);
            ch1.setChecked(false);
            ch2.setChecked(false);
            ch3.setChecked(false);
            // Reset last, so the next back press returns to the list-level handling above.
            levelFL = 0;

        }
    }
}
