/*
 * Lists the commands the server offers for one tracking device, collects their parameters through
 * fixed or generated forms, and posts the chosen command back to the server. onCreate reads the
 * login data, the intent extras and the device's cached row, then getCommands starts
 * getCommandsTask, which parses the JSON command tree into commands and shows it through
 * showCommandsExp. A tap does one of three things: it descends into a sublist (pushing the parent
 * list on spisok and raising clevelFL), opens a form picked by command id or built from the
 * command's params (levelFL becomes 1), or sends at once; backAction undoes these steps in reverse
 * order. Every send method builds a query string that begins with sid, sendCom asks the user to
 * confirm, and sendCommandTask posts the string and turns the reply code into a toast. The static
 * context, curcom and the two level counters are shared by all of these steps and must stay in
 * step with what is on screen.
 */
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
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import ru.soltetix.DB.com_param;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import java.net.URLEncoder;
import java.util.Arrays;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import com.google.gson.stream.JsonReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import android.app.Activity;
import com.google.gson.stream.JsonToken;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.widget.DatePicker;
import android.widget.TimePicker;

public class NewCommandsActivity extends AppCompatActivity  {
    /**
     * Loaded from the shared preferences in onCreate. server is the base URL: sendCom appends the
     * send path to it, and getCommands rewrites its API-version part before adding the list path.
     * user_pwd is URL-encoded into each request, while api_key is appended exactly as stored.
     */
    public String api_key = "", user_pwd = "", server = "";
    /**
     * User timezone
     * The micro-config code depends on the "+HH:MM" shape of this value.
     */
    String user_tz = "+03:00";
    /**
     * Holds the message field of the last reply parsed by either request method. getCommandsTask
     * shows it in place of the list when the list request does not return OK and this text is not
     * empty.
     */
    public String requestmes = "";
    /**
     * The list that shows the current level; showCommandsExp and getCommandsTask look it up again
     * before use, and pending gotocom requests click items through it.
     */
    ListView comNamesView;
    /**
     * Current command
     */
    command curcom;

    /**
     * Progress dialog that getCommandsTask shows while the list loads; onDestroy dismisses it if
     * it still exists.
     */
    ProgressDialog waitd;
    /**
     * Commands of the current level
     * Replaced with a new list on every command-list request; if a request fails partway, it keeps
     * the commands parsed up to that point.
     */
    public ArrayList<command> commands, topcommands;
    /**
     * Stack of previous command levels
     */
    public ArrayList<ArrayList<command>> spisok;
    /**
     * Adapter of the level on screen; showCommandsExp builds a new one on every level change
     * instead of updating the old one.
     */
    public NewCommandAdapter comsimpleadapter;
    /**
     * Name of current device
     */
    public String sid = "", id = "", name = "", lat = "", lng = "", imei = "";
    /**
     * Current level in command browser
     * Current custom level in command browser
     */
    public int levelFL = 0, clevelFL = 0;
    /**
     * Read from newdevstats in onCreate; the value "1" hides the mode boxes and the zero-interval
     * group in the second custom2 form variant.
     */
    public String device_limit_edit = "";
    /**
     * Sms branch command marker
     */
    public boolean sms_branch_command = false;
    /**
     * Type of current device
     */
    public int device_type_id;
    /**
     * Read from newdevstats; any value above zero replaces the list with a message and skips the
     * list request altogether.
     */
    public int device_delegate_limited = 0;
    /**
     * Log tag used only by onCreate; most other log calls in the class use the literal
     * "comandsact".
     */
    private static final String TAGd = "comandsact";
    /**
     * Context for class
     * Static, so every Toast and dialog built from context uses the activity that last assigned
     * it.
     * Static, so it has to be set before unlogin or soltetixHttpsSocketFactory run; unlogin casts
     * it to Activity and finishes it, so it must hold an Activity.
     */
    public static Context context;
    /**
     * Command requested through the optional "gotocom" extra. getCommandsTask acts on it after the
     * list loads and then clears it, so it runs only once.
     */
    private String ext_command="";

    /**
     * Applies the stored interface language, inflates the layout, reads the login data and the
     * device extras, loads the device's limits from the local database, and then either starts the
     * list request or shows the delegate-limited message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration newcfg = resources.getConfiguration();
        // The stored language index picks an entry of locale_list; with nothing stored,
        // LanguageSelector maps the system language to an index. The index must stay inside
        // locale_list or the array access throws.
        int lang = sharedPrefs.getInt("language",(new LanguageSelector(this)).matchLangLocale(newcfg.locale.getLanguage()));
        String setLocale = getResources().getStringArray(R.array.locale_list)[lang];
        newcfg.locale =  new Locale(setLocale);
        // The configuration is updated before setContentView, so the layout inflates with strings
        // of the chosen language.
        resources.updateConfiguration(newcfg, resources.getDisplayMetrics());


        setContentView(R.layout.newcomands);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, which provides the Up arrow handled in
        // onOptionsItemSelected and the title set to the device name.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.d(TAGd, "commands create");
        api_key = sharedPrefs.getString("api_key", "");
        user_pwd = sharedPrefs.getString("user_pwd", "");
        // Without a stored server the default host from resources is used; getCommands later needs
        // this value to contain the host_api_version1 text.
        server = sharedPrefs.getString("server", getString(R.string.newhost));
        // The stored zone must keep the "+HH:MM" shape, since several methods cut it with
        // substring(0,3) and substring(4,6) and append it to the times they send.
        user_tz = sharedPrefs.getString("user_tz", "+03:00");
        // The static context has to be set here, before the tablet check, the database helper, the
        // dialogs and the toasts below use it.
        context = this;
        // Both lists stay null until getCommandsTask receives an OK reply, so showCommandsExp must
        // not run before then.
        commands = null;
        topcommands = null;
        // spisok starts empty; each descent into a sublist pushes one list on it and each back
        // step from a sublist pops one.
        spisok = new ArrayList<ArrayList<command>>();

        // The preference default is the resource value itself, so with nothing stored the tablet
        // test below reduces to isTabletDevice alone.
        boolean showAsTablet = sharedPrefs.getBoolean("show_as_tablet", isTabletDevice(context));


        // Only a tablet that is also set to be shown as a tablet hides the linearLayout3 block;
        // phones, or tablets with the setting turned off, keep it.
        if (isTabletDevice(this)&&showAsTablet) {
            findViewById(R.id.linearLayout3).setVisibility(View.GONE);
        }


        Intent intent = getIntent();
        // sid keys the database queries and prefixes every sent command; name and imei appear in
        // the title and the send confirmation, and id, lat and lng are only passed on to other
        // screens.
        sid = intent.getStringExtra("sid");
        name = intent.getStringExtra("name");
        id = intent.getStringExtra("id");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        imei = intent.getStringExtra("imei");
        // Without the extra, ext_command stays empty and no command is opened automatically.
        if (intent.hasExtra("gotocom"))
            ext_command = intent.getStringExtra("gotocom");



        getSupportActionBar().setTitle(name);

        // The helper is created with the static context set above and is closed right after this
        // one query; fillMicroConfig and unlogin open their own.
        SolteTixDB db = new SolteTixDB(context);
        Cursor dbCursor;
        // The second entry reaches SQLite as written, so the query selects three columns,
        // device_limit_edit, type and device_delegate_limited, which the getColumnIndex calls
        // below rely on.
        String[] froms = new String[]{"device_limit_edit", "type,device_delegate_limited"};
        dbCursor = db.db.query("newdevstats", froms, "sid=?", new String[]{String.valueOf(sid)}, null, null, "name");
        // Only the first row is read; with no row for this sid the fields keep their defaults, an
        // empty limit text and zeros, so the list is requested as for an unrestricted device.
        if (dbCursor.moveToFirst()) {
            device_limit_edit = dbCursor.getString(dbCursor.getColumnIndex("device_limit_edit"));
            device_type_id = dbCursor.getInt(dbCursor.getColumnIndex("type"));
            device_delegate_limited = dbCursor.getInt(dbCursor.getColumnIndex("device_delegate_limited"));
        }
        dbCursor.close();

        db.close();

        // Delegate-limited devices never request the list, so topcommands stays null and the
        // screen only shows the message.
        if(device_delegate_limited>0){
            ((ListView) findViewById(R.id.nc_comlist)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.nc_listreqmes)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nc_listreqmes)).setText(getString(R.string.commands_delegate_limited));

        }else {

            ((ListView) findViewById(R.id.nc_comlist)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.nc_listreqmes)).setVisibility(View.GONE);
            // The list request is asynchronous; the list appears only when getCommandsTask
            // finishes.
            getCommands(sid);

        }
    }

    /**
     * Reads the isTablet boolean resource, so the answer comes from the resource qualifiers of the
     * current configuration.
     */
    public static boolean isTabletDevice(Context activityContext) {
        return activityContext.getResources().getBoolean(R.bool.isTablet);
    }
    /**
     * Dismissing the progress dialog here keeps it from staying attached to a destroyed activity
     * when the screen closes during a list request.
     */
    @Override
    public void onDestroy() {
        if (waitd != null)
            waitd.dismiss();
        super.onDestroy();
    }
    /**
     * The Up arrow walks back one step like the back key; super still runs afterwards for every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backAction();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the default behaviour, so back first closes a form or climbs a list level and
     * leaves the screen only from the top list.
     */
    @Override
    public void onBackPressed() {
        backAction();
    }

    /**
     * Undoes one navigation step. With a form open (levelFL 1) it hides every form and resets the
     * shared widgets; in a sublist (levelFL 0, clevelFL above 0) it shows the parent list and pops
     * spisok; at the top it opens NewSolteTixActivity. Example at list depth 2: spisok holds [top,
     * top] and topcommands is the level-1 list; back shows the level-1 list, sets topcommands to
     * top and leaves spisok as [top].
     */
    public void backAction() {
        if (levelFL == 0) {
            if (clevelFL == 0) {
                // From the top list level, back opens NewSolteTixActivity and closes this screen
                // rather than returning to the previous one.
                startActivity(new Intent(context, NewSolteTixActivity.class));
                // Finishing after the start means back on the main screen does not return here.
                finish();

            } else {
                // showCommandsExp(-1) runs before clevelFL drops, so it still sees the old depth:
                // it removes the last breadcrumb, and at depth 1 it clears sms_branch_command.
                showCommandsExp(-1);
                // topcommands always holds the list one above the level on screen; popping spisok
                // restores that relation for the parent level.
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
            // The micro configuration form is hidden through a plain View lookup; every form
            // container is hidden so the list is the only content left.
            findViewById(R.id.nc_custom_micro_config).setVisibility(android.view.View.GONE);

            ((RadioButton) findViewById(R.id.nc_custom2_t1)).setChecked(true);
            ((RadioButton) findViewById(R.id.nc_custom2_intm)).setChecked(true);
            // The form layouts are shared by many commands, so every widget a form may have
            // changed is put back here: radio defaults, the zero-interval choice cleared, the
            // interval text emptied and enabled, checkbox states and visibility.
            RadioGroup rrg = ((RadioGroup) findViewById(R.id.nc_custom2_0mrg));
            rrg.clearCheck();
            // default start time is one hour ahead, rolling over to the next day/month/year
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY) + 1;
            int minute = c.get(Calendar.MINUTE);

            // Example: at 23:40 on 30 April the hour becomes 24, so it turns into 0 and the day
            // into 31; 31 is past April's 30 days, so the result is 1 May at 00:40.
            if (hour > 23) {
                hour = 0;
                day++;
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
            // The button text uses the "dd.MM.yyyy,HH:mm" shape that the picker fragments split on
            // the comma and the dots and that bnSendCustom2 parses, so padding and separators must
            // stay. Example: day 1, month 5, 00:40 gives "01.05.<year>,00:40".
            b.setText(String.format((day < 10 ? "0%d" : "%d"), day) + "." + String.format((month < 10 ? "0%d" : "%d"), month) + "." + String.valueOf(year) + "," + String.format((hour < 10 ? "0%d" : "%d"), hour) + ":" + String.format((minute < 10 ? "0%d" : "%d"), minute));


            // Clearing and enabling the interval field undoes what the zero-interval radio button
            // does to it.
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
            // All nine mode boxes are cleared before their visibility is set, so a box hidden for
            // the next command cannot carry a stale check into bnSendCustom2.
            chdG.setChecked(false);
            chdF.setChecked(false);
            chdS.setChecked(false);
            chdA.setChecked(false);
            chd1.setChecked(false);
            chd2.setChecked(false);
            chd3.setChecked(false);
            chd4.setChecked(false);
            chd5.setChecked(false);
            // The five extra boxes are hidden and the first four shown again, the layout the 0x14
            // form expects; showCommandsExp shows or relabels them for other commands.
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

            // Hides the user and password fields that the APN form shows for some commands.
            EditText text1 = (EditText) findViewById(R.id.nc_custom_text1);
            EditText text2 = (EditText) findViewById(R.id.nc_custom_text2);
            text1.setVisibility(View.GONE);
            text2.setVisibility(View.GONE);
            TextView hint1 = (TextView) findViewById(R.id.nc_custom_text1_hint);
            TextView hint2 = (TextView) findViewById(R.id.nc_custom_text2_hint);
            hint1.setVisibility(View.GONE);
            hint2.setVisibility(View.GONE);

            // Clears the custom3 boxes; their listeners stay attached and run on these changes
            // too.
            CheckBox ch1 = (CheckBox) findViewById(R.id.nc_custom3_chk1);
            CheckBox ch2 = (CheckBox) findViewById(R.id.nc_custom3_chk2);
            CheckBox ch3 = (CheckBox) findViewById(R.id.nc_custom3_chk3);
            ch1.setChecked(false);
            ch2.setChecked(false);
            ch3.setChecked(false);
            // Only after the reset does the state return to the list level, so the next back press
            // climbs a level or leaves the screen.
            levelFL = 0;

        }
    }

    /**
     * Shows one level of the command tree. With idc >= 0 it shows the subcommands of
     * topcommands[idc] and appends that command's name to the breadcrumb layout; with idc < 0 it
     * shows topcommands itself and removes the last breadcrumb when not at the top. Each call
     * builds a fresh adapter and a fresh click listener bound to the list shown, and topcommands
     * must not be null.
     */
    public void showCommandsExp(int idc) {
        ArrayList<command> curcomset;
        if (idc >= 0) {
            //add command name to Exp
            curcomset = topcommands.get(idc).subcom;
            LinearLayout ll = (LinearLayout) findViewById(R.id.nc_exp_lay);
            TextView newview = new TextView(context);
            newview.setText(topcommands.get(idc).name);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 5, 0, 5);
            // Breadcrumb entries are plain TextViews added in descent order, so backAction can
            // remove them from the end.
            ll.addView(newview, lp);
        } else {
            curcomset = topcommands;
            //remove last command name from Exp
            if (clevelFL != 0) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.nc_exp_lay);
                ll.removeViewAt(ll.getChildCount() - 1);
            }
            // clevelFL is still the depth being left, so 1 here means the user is returning to the
            // top list, where the SMS-branch mark no longer applies.
            if (clevelFL == 1) {
                sms_branch_command = false;
            }
        }

        comsimpleadapter = new NewCommandAdapter(context, curcomset);
        comsimpleadapter.devname = name;
        comNamesView = (ListView) findViewById(R.id.nc_comlist);
        // Setting a new adapter and listener on the same ListView replaces the previous level's
        // ones.
        comNamesView.setAdapter(comsimpleadapter);

        //select tr listener
        final ArrayList<command> curcomset2 = curcomset;

        comNamesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each tap takes exactly one route: a custom form for custom commands, a generated
            // form for commands with params, a descent for commands with subcommands, or an
            // immediate send for anything else.
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

                // A position outside the list is logged and ignored, leaving curcom and the levels
                // as they were.
                try {
                    curcom = curcomset2.get(pos);
                } catch (Exception e) {
                    Log.d("comandsact", "try click pos:" + String.valueOf(pos));
                    Log.d("comandsact", e.toString());
                    return;
                }

                // Picking either of these two ids marks the rest of the walk as the SMS branch;
                // the mark stays until back reaches the top list and decides which success toast
                // sendCommandTask shows.
                if (curcom.id == 0x02000000 || curcom.id == 0x03000000) sms_branch_command = true;
                //custom command
                if (curcom.custom == 1) {
                    // levelFL 1 makes back close the form; the list is hidden but keeps its
                    // adapter for when the form closes. The id tests below are separate ifs, and
                    // each shows its own form layout.
                    levelFL = 1;
                    ListView lv = (ListView) findViewById(R.id.nc_comlist);
                    lv.setVisibility(View.GONE);

                    // The two custom3 commands share one layout; only the texts, the third box and
                    // the listeners differ.
                    if (curcom.id == 0x01081f00 || curcom.id == 0x01082000) {
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom3);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom_name3);
                        namecom.setText(curcom.name);
                        final CheckBox cus3_chk1 = (CheckBox) findViewById(R.id.nc_custom3_chk1);
                        final CheckBox cus3_chk2 = (CheckBox) findViewById(R.id.nc_custom3_chk2);
                        final CheckBox cus3_chk3 = (CheckBox) findViewById(R.id.nc_custom3_chk3);

                        // For the first id, unchecking box 1 clears box 2 and checking box 2
                        // checks box 1, so box 2 can only be on together with box 1. The listeners
                        // test curcom.id because they stay on the boxes when the second id later
                        // reuses them.
                        if (curcom.id == 0x01081f00) {
                            cus3_chk1.setText(getString(R.string.nc_custom3_sos1));
                            cus3_chk2.setText(getString(R.string.nc_custom3_sos2));
                            cus3_chk3.setText(getString(R.string.nc_custom3_sos3));
                            cus3_chk3.setVisibility(View.VISIBLE);
                            cus3_chk1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if(isChecked == false && curcom.id == 0x01081f00)
                                        cus3_chk2.setChecked(false);
                                }
                            });
                            cus3_chk2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if(isChecked == true && curcom.id == 0x01081f00)
                                        cus3_chk1.setChecked(true);
                                }
                            });
                        }
                        else {
                            // The second id uses only two boxes; the third is hidden, and
                            // bnSendCustom3 does not read it for this id.
                            cus3_chk1.setText(getString(R.string.nc_custom3_notify1));
                            cus3_chk2.setText(getString(R.string.nc_custom3_notify2));
                            cus3_chk3.setVisibility(View.GONE);
                        }
                    }
                    //set APN custom command
                    if (curcom.id == 0x19 || curcom.id == 0x1e || curcom.id == 0x01070000 || curcom.id == 0x02090000
                            || (device_type_id == 14 || device_type_id == 17 || device_type_id == 21 || device_type_id == 22
                            || device_type_id == 23 || device_type_id == 24 || device_type_id == 26)
                            && (curcom.id == 0x010e0000 || curcom.id == 0x020e0000 || curcom.id == 0x030e0000
                            || curcom.id == 0x010e0200 || curcom.id == 0x020e0200 || curcom.id == 0x030e0200)) {
                        // && binds tighter than || in the test above, so the device-type list only
                        // limits the six 0x0e ids; 0x19, 0x1e, 0x01070000 and 0x02090000 open this
                        // APN form on any device. Example: 0x020e0000 opens it on type 14, while
                        // on type 5 the same id opens the micro form further down.
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom1);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom_name);
                        namecom.setText(curcom.name);

                        // The spinner position indexes all these arrays in parallel, so ussdlist,
                        // apnlist, apnuserlst and apnpwdlst need at least as many entries as
                        // operlist.
                        String[] operlist = getResources().getStringArray(R.array.nc_custom1_operlist);
                        final String[] ussdlist = getResources().getStringArray(R.array.nc_custom1_ussdlist);
                        final String[] apnlist = getResources().getStringArray(R.array.nc_custom1_apnlist);
                        final String[] apnuserlst = getResources().getStringArray(R.array.nc_custom1_apnuser);
                        final String[] apnpwdlst = getResources().getStringArray(R.array.nc_custom1_apnpwd);

                        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, operlist);
                        final Spinner sch3 = (Spinner) findViewById(R.id.nc_custom1_oper);
                        sch3.setAdapter(adapter3);
                        // The spinner starts at the first operator every time the form opens.
                        sch3.setSelection(0);
                        final EditText eUssd = (EditText) findViewById(R.id.nc_custom1_ussd);
                        final EditText eUser = (EditText) findViewById(R.id.nc_custom_text1);
                        final EditText ePwd = (EditText) findViewById(R.id.nc_custom_text2);
                        // Only these ids also show the user and password fields; bnSendCustom1
                        // sends those two fields as text1 and text2 for the ids in its own list.
                        if (curcom.id == 0x01070000 || curcom.id == 0x010e0000 || curcom.id == 0x010e0200 || curcom.id == 0x020e0000 || curcom.id == 0x030e0000 || curcom.id == 0x020e0200 || curcom.id == 0x030e0200) {
                            eUser.setVisibility(View.VISIBLE);
                            ePwd.setVisibility(View.VISIBLE);
                            TextView thinttext = (TextView) findViewById(R.id.nc_custom_text1_hint);
                            TextView thinttext2 = (TextView) findViewById(R.id.nc_custom_text2_hint);
                            thinttext.setVisibility(View.VISIBLE);
                            thinttext2.setVisibility(View.VISIBLE);
                        }
                        // The chosen operator fills the fields from the parallel arrays; the user
                        // can still edit every field afterwards.
                        sch3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> spinnerView, View itemView, int position, long rowId) {
                                // 0x19 takes a USSD string, 0x1e and 0x02090000 take an APN, and
                                // the ids with user and password fields take all three values of
                                // the same row.
                                if (curcom.id == 0x19) eUssd.setText(ussdlist[position]);
                                else if (curcom.id == 0x1e || curcom.id == 0x02090000) {
                                    eUssd.setText(apnlist[position]);
                                } else if (curcom.id == 0x01070000 || curcom.id == 0x010e0000 || curcom.id == 0x010e0200 || curcom.id == 0x020e0000 || curcom.id == 0x030e0000 || curcom.id == 0x020e0200 || curcom.id == 0x030e0200) {
                                    eUssd.setText(apnlist[position]);
                                    eUser.setText(apnuserlst[position]);
                                    ePwd.setText(apnpwdlst[position]);
                                }
                            }

                            public void onNothingSelected(AdapterView<?> spinnerView) {
                            }
                        });

                    }

                    // 0x14 and 0x2050000 share the custom2 layout with the range radio group; the
                    // blocks below differ in how the start time is picked and which mode boxes
                    // exist.
                    if (curcom.id == 0x14 || curcom.id == 0x2050000) {
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom2);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom2_name);
                        namecom.setText(curcom.name);
                        RadioGroup trg = (RadioGroup) findViewById(R.id.nc_custom2_trg);
                        trg.setVisibility(View.VISIBLE);
                        TextView thinttext = (TextView) findViewById(R.id.nc_custom2_t_hint);
                        thinttext.setVisibility(View.VISIBLE);

                        // The zero-interval option, which the shared listeners below tie to the
                        // interval unit group.
                        final RadioButton rb00 = (RadioButton) findViewById(R.id.nc_custom2_0m);
                        // 0x2050000 picks a day of the month and a time instead of a full date,
                        // and relabels seven mode boxes; bnSendCustom2 maps these boxes to its
                        // group letters in the same order.
                        if (curcom.id == 0x2050000) {
                            TextView dtpickh = (TextView) findViewById(R.id.nc_custom2_dtpick_hint);
                            dtpickh.setText(getString(R.string.nc_custom2_dtpickday_hint));
                            LinearLayout dtpicklay = (LinearLayout) findViewById(R.id.nc_custom2_dtpickalfa);
                            dtpicklay.setVisibility(View.VISIBLE);
                            Button dtpick = (Button) findViewById(R.id.nc_custom2_dtpick);
                            // The full date button is hidden; the day spinner and the time button
                            // of the dtpickalfa row replace it.
                            dtpick.setVisibility(View.GONE);
                            CheckBox m1 = (CheckBox) findViewById(R.id.nc_custom2_mG);
                            CheckBox m2 = (CheckBox) findViewById(R.id.nc_custom2_mS);
                            CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom2_mF);
                            CheckBox m4 = (CheckBox) findViewById(R.id.nc_custom2_mA);
                            CheckBox m5 = (CheckBox) findViewById(R.id.nc_custom2_m1);
                            CheckBox m6 = (CheckBox) findViewById(R.id.nc_custom2_m2);
                            CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom2_m3);
                            m5.setVisibility(View.VISIBLE);
                            m6.setVisibility(View.VISIBLE);
                            m7.setVisibility(View.VISIBLE);


                            m1.setText(getString(R.string.nc_custom2_mvf));
                            m2.setText(getString(R.string.nc_custom2_m_s_hint));
                            m3.setText(getString(R.string.nc_custom2_m_ss_hint));
                            m4.setText(getString(R.string.nc_custom2_m_g_hint));
                            m5.setText(getString(R.string.nc_custom2_m_sg_hint));
                            m6.setText(getString(R.string.nc_custom2_mvge));
                            m7.setText(getString(R.string.nc_custom2_mvse));
                            rb00.setVisibility(View.VISIBLE);
                        }
                        // 0x14 keeps the full date button and the four first mode boxes.
                        if (curcom.id == 0x14) {
                            TextView dtpickh = (TextView) findViewById(R.id.nc_custom2_dtpick_hint);
                            dtpickh.setText(getString(R.string.nc_custom2_dtpick_hint));
                            LinearLayout dtpicklay = (LinearLayout) findViewById(R.id.nc_custom2_dtpickalfa);
                            dtpicklay.setVisibility(View.GONE);
                            Button dtpick = (Button) findViewById(R.id.nc_custom2_dtpick);
                            dtpick.setVisibility(View.VISIBLE);
                            final CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom2_mF);

                            final RadioButton rb2 = (RadioButton) findViewById(R.id.nc_custom2_t2);
                            // Choosing range 2 clears and disables the mF box, and returning to
                            // range 1 enables it again, so mF can only be sent with range 1.
                            rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        m3.setChecked(false);
                                        m3.setEnabled(false);
                                    } else {
                                        m3.setEnabled(true);
                                    }
                                }
                            });
                        }

                        // Default start for both ids is one hour from now on the device clock,
                        // later shown in the user's zone.
                        final Calendar calInit = Calendar.getInstance();
                        int yearCustom2 = calInit.get(Calendar.YEAR);
                        int monthCustom2 = calInit.get(Calendar.MONTH) + 1;
                        int dayCustom2 = calInit.get(Calendar.DAY_OF_MONTH);

                        int hour = calInit.get(Calendar.HOUR_OF_DAY);
                        int minute = calInit.get(Calendar.MINUTE);

                        // Example: at 23:15 on 31 December the hour becomes 24, so the time turns
                        // 00:15 of day 32, which rolls over to 1 January of the next year.
                        hour += 1;
                        if (hour > 23) {
                            hour = 0;
                            dayCustom2++;
                            if (dayCustom2 > 31 && (monthCustom2 == 1 || monthCustom2 == 3 || monthCustom2 == 5 || monthCustom2 == 7 || monthCustom2 == 8 || monthCustom2 == 10 || monthCustom2 == 12)) {
                                //if 31 day & 1 3 5 7 8 10 12
                                dayCustom2 = 1;
                                monthCustom2++;
                                if (monthCustom2 > 12) {
                                    monthCustom2 = 1;
                                    yearCustom2++;
                                }
                            } else if (dayCustom2 > 30 && (monthCustom2 == 4 || monthCustom2 == 6 || monthCustom2 == 9 || monthCustom2 == 11)) {
                                dayCustom2 = 1;
                                monthCustom2++;
                                if (monthCustom2 > 12) {
                                    monthCustom2 = 1;
                                    yearCustom2++;
                                }
                            } else if (dayCustom2 > 28 && monthCustom2 == 2) {
                                dayCustom2 = 1;
                                monthCustom2++;
                                if (monthCustom2 > 12) {
                                    monthCustom2 = 1;
                                    yearCustom2++;
                                }
                            }
                        }


                        // Turns "+HH:MM" into "+HHMM", e.g. "+03:00" into "+0300", which TimeZone
                        // accepts after "GMT"; an ID it does not recognise yields GMT.
                        String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                        final TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);
                        final Button bn = (Button) findViewById(R.id.nc_custom2_dtpick);
                        String dateString = String.format(dayCustom2 < 10 ? "0%d" : "%d", dayCustom2) + "." +
                                String.format(monthCustom2 < 10 ? "0%d" : "%d", monthCustom2) + "." +
                                Integer.toString(yearCustom2) + "," +
                                String.format(hour < 10 ? "0%d" : "%d", hour) + ":" +
                                String.format(minute < 10 ? "0%d" : "%d", minute);
                        bn.setText(dateString);
                        // The text is built from device-clock fields and parsed in the device
                        // zone, then formatted in the user's zone. Example: a device in UTC at
                        // 10:15 builds "…,11:15", which is read as 11:15 UTC and shown as 14:15
                        // for user_tz "+03:00".
                        String stringdt = bn.getText().toString();
                        Date dt = null;
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        try {
                            dt = sdf.parse(stringdt);
                        } catch (Exception e) {
                            dt = new Date();
                        }
                        SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        sdfN.setTimeZone(timezone);
                        bn.setText(sdfN.format(dt));

                        // The shown text is split back into numbers so the day spinner and the
                        // separate time button start from the user-zone values.
                        String dtgen = bn.getText().toString();
                        Log.d("tmp", dtgen);
                        String[] dtgenA = dtgen.split(",");
                        Log.d("tmp", dtgenA[0] + " " + dtgenA[1]);
                        Log.d("tmp", dtgenA[0]);
                        // split takes a regular expression, so the dot is escaped; an unescaped
                        // dot would match every character.
                        String[] dtgenAA = dtgenA[0].split("\\.");
                        Log.d("tmp", dtgenAA[0]);
                        String[] timegenAA = dtgenA[1].split(":");

                        int dayCustom22 = Integer.valueOf(dtgenAA[0]);
                        int monthCustom22 = Integer.valueOf(dtgenAA[1]);
                        int yearCustom22 = Integer.valueOf(dtgenAA[2]);

                        hour = Integer.valueOf(timegenAA[0]);
                        minute = Integer.valueOf(timegenAA[1]);

                        // The time button belongs to the day-and-time row that bnSendCustom2 reads
                        // for 0x2050000.
                        final Button bnTime = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                        bnTime.setText(String.format(hour < 10 ? "0%d" : "%d", hour) + ":" + String.format(minute < 10 ? "0%d" : "%d", minute));

                        // The day list always has 31 entries whatever the month, and position p
                        // stands for day p + 1; bnSendCustom2 adds the 1 back when it reads the
                        // selection.
                        String[] daymas = new String[31];
                        int daysmonth = 0;
                        daysmonth = 31;
                        for (int i = 0; i < daysmonth; i++) {
                            int i2 = i + 1;
                            daymas[i] = String.format(i2 < 10 ? "0%d" : "%d", i2);
                        }
                        ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, daymas);
                        final Spinner spday = (Spinner) findViewById(R.id.nc_custom2_dtpickday);
                        spday.setAdapter(adapterDays);
                        // The spinner starts on the user-zone day of the default start.
                        spday.setSelection(dayCustom22 - 1);

                        EditText eInt = (EditText) findViewById(R.id.nc_custom2_int);
                        final RadioGroup intrg = (RadioGroup) findViewById(R.id.nc_custom2_intrg);
                        final RadioGroup _0mrg = (RadioGroup) findViewById(R.id.nc_custom2_0mrg);

                        // A final copy, so the anonymous listeners below can use the field.
                        final EditText eIntF = eInt;
                        // Switching the interval unit clears a value that falls outside the new
                        // unit's range. For 0x14 minutes allow 15 to 59 and hours 1 to 23; for
                        // 0x2050000 minutes allow 15 to 43200 and hours 1 to 720; days are 1 to 30
                        // for both. Example: 90 typed and then minutes chosen is cleared for 0x14
                        // but kept for 0x2050000.
                        intrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         int checkedId) {
                                // Choosing any unit unchecks the zero-interval group, and the zero
                                // option in turn clears the unit group, so at most one of the two
                                // groups is checked.
                                _0mrg.clearCheck();
                                if (R.id.nc_custom2_intm == checkedId) {
                                    eIntF.setEnabled(true);
                                    // myisIntInRange is called without its range toast here, but a
                                    // value that is not a number still shows the bad-number toast
                                    // before being cleared.
                                    if (!eIntF.getText().toString().equals("")) {
                                        if (curcom.id == 0x14) {
                                            if (!myisIntInRange(eIntF.getText().toString(), 15, 59, false))
                                                eIntF.setText("");
                                        } else if (!myisIntInRange(eIntF.getText().toString(), 15, 43200, false))
                                            eIntF.setText("");
                                    }
                                } else if (R.id.nc_custom2_inth == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("")) {
                                        if (curcom.id == 0x14) {
                                            if (!myisIntInRange(eIntF.getText().toString(), 1, 23, false))
                                                eIntF.setText("");
                                        } else if (!myisIntInRange(eIntF.getText().toString(), 1, 720, false))
                                            eIntF.setText("");
                                    }
                                } else if (R.id.nc_custom2_intd == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 30, false))
                                        eIntF.setText("");
                                }
                            }
                        });

                        // Picking the zero interval clears the unit, empties the field and
                        // disables it; choosing a unit afterwards enables it again.
                        rb00.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    intrg.clearCheck();
                                    eIntF.setText("");
                                    eIntF.setEnabled(false);
                                }
                            }
                        });

                    }


                    // Same precedence as the APN test: the device-type list only limits the
                    // 0x0103, 0x0203 and 0x0303 ids, while the 0x0104 ids open this form on any
                    // device. Each id then hides parts of the form in the blocks below, and
                    // bnSendCustom2 leaves out the matching parts when sending.
                    if (curcom.id == 0x01040100 || curcom.id == 0x01040200 || curcom.id == 0x01041100 ||
                            curcom.id == 0x01041200 || curcom.id == 0x01042100 || curcom.id == 0x01042200 ||
                            curcom.id == 0x01043100 || curcom.id == 0x01043200 || curcom.id == 0x01047100 ||
                            curcom.id == 0x01047200 || curcom.id == 0x01048100 || curcom.id == 0x01048200 ||
                            curcom.id == 0x01049100 || curcom.id == 0x01049200 || curcom.id == 0x0104a100 ||
                            curcom.id == 0x0104a200 || curcom.id == 0x0104e000 || curcom.id == 0x0104e100 ||
                            (device_type_id == 14 || device_type_id == 17 || device_type_id == 21 || device_type_id == 22
                                    || device_type_id == 23 || device_type_id == 24 || device_type_id == 26)
                                    && (curcom.id == 0x01030000
                                    || curcom.id == android.R.style.TextAppearance_Holo_Medium_Inverse
                                    || curcom.id == android.R.style.TextAppearance_Material_Notification_Info
                                    || curcom.id == 0x01030300 || curcom.id == 0x01030400 || curcom.id == 0x01030500
                                    || curcom.id == 0x02030000 || curcom.id == 0x02030100 || curcom.id == 0x02030200
                                    || curcom.id == 0x02030300 || curcom.id == 0x02030400 || curcom.id == 0x02030500
                                    || curcom.id == 0x03030000 || curcom.id == 0x03030100 || curcom.id == 0x03030200
                                    || curcom.id == 0x03030300 || curcom.id == 0x03030400 || curcom.id == 0x03030500)
                    ) {
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom2);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom2_name);
                        namecom.setText(curcom.name);
                        RadioGroup trg = (RadioGroup) findViewById(R.id.nc_custom2_trg);
                        // This variant has no range choice; bnSendCustom2 sends the range value
                        // only for 0x14 and 0x2050000.
                        trg.setVisibility(View.GONE);
                        RadioButton rb00 = (RadioButton) findViewById(R.id.nc_custom2_0m);
                        rb00.setVisibility(View.VISIBLE);
                        TextView thinttext = (TextView) findViewById(R.id.nc_custom2_t_hint);
                        thinttext.setVisibility(View.GONE);

                        // All nine mode boxes are used with new labels, and mS and mF are hidden
                        // and cleared, so the A and a letters that bnSendCustom2 gives those two
                        // boxes never come from this form.
                        CheckBox m1 = (CheckBox) findViewById(R.id.nc_custom2_mG);
                        CheckBox m2 = (CheckBox) findViewById(R.id.nc_custom2_mS);
                        CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom2_mF);
                        CheckBox m4 = (CheckBox) findViewById(R.id.nc_custom2_mA);
                        CheckBox m5 = (CheckBox) findViewById(R.id.nc_custom2_m1);
                        CheckBox m6 = (CheckBox) findViewById(R.id.nc_custom2_m2);
                        CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom2_m3);
                        CheckBox m8 = (CheckBox) findViewById(R.id.nc_custom2_m4);
                        CheckBox m9 = (CheckBox) findViewById(R.id.nc_custom2_m5);

                        m1.setText(getString(R.string.nc_custom2_m_f_hint));
                        m2.setVisibility(View.GONE);
                        m3.setVisibility(View.GONE);
                        m2.setChecked(false);
                        m3.setChecked(false);
                        m4.setText(getString(R.string.nc_custom2_m_s_hint));
                        m5.setText(getString(R.string.nc_custom2_m_ss_hint));
                        m6.setText(getString(R.string.nc_custom2_m_g_hint));
                        m7.setText(getString(R.string.nc_custom2_m_sg_hint));
                        m8.setText(getString(R.string.nc_custom2_m_i_hint));
                        m9.setText(getString(R.string.nc_custom2_m_si_hint));
                        m5.setVisibility(View.VISIBLE);
                        m6.setVisibility(View.VISIBLE);
                        m7.setVisibility(View.VISIBLE);
                        m8.setVisibility(View.VISIBLE);
                        m9.setVisibility(View.VISIBLE);

                        TextView dtpickh = (TextView) findViewById(R.id.nc_custom2_dtpick_hint);
                        dtpickh.setText(getString(R.string.nc_custom2_dtpickday_hint));

                        // Same default as the other variant, except that a day rollover keeps the
                        // month, because only the day and the time reach this form.
                        final Calendar calInit = Calendar.getInstance();
                        int yearCustom2 = calInit.get(Calendar.YEAR);
                        int monthCustom2 = calInit.get(Calendar.MONTH) + 1;
                        int dayCustom2 = calInit.get(Calendar.DAY_OF_MONTH);

                        int hour = calInit.get(Calendar.HOUR_OF_DAY);
                        int minute = calInit.get(Calendar.MINUTE);

                        hour += 1;
                        if (hour > 23) {
                            hour = 0;
                            dayCustom2++;
                            // past the end of the month the day starts from 1, the month is kept
                            if (dayCustom2 > 31 && (monthCustom2 == 1 || monthCustom2 == 3 || monthCustom2 == 5 || monthCustom2 == 7 || monthCustom2 == 8 || monthCustom2 == 10 || monthCustom2 == 12)
                                    || dayCustom2 > 30 && (monthCustom2 == 4 || monthCustom2 == 6 || monthCustom2 == 9 || monthCustom2 == 11)
                                    || dayCustom2 > 28 && monthCustom2 == 2) {
                                dayCustom2 = 1;
                            }
                        }

                        Button dtpick = (Button) findViewById(R.id.nc_custom2_dtpick);
                        // The full date button is never used by this variant; the day spinner and
                        // the time button below replace it.
                        dtpick.setVisibility(View.GONE);

                        String dateString = String.format(dayCustom2 < 10 ? "0%d" : "%d", dayCustom2) + "." +
                                String.format(monthCustom2 < 9 ? "0%d" : "%d", monthCustom2) + "." +
                                Integer.toString(yearCustom2) + "," +
                                String.format(hour < 10 ? "0%d" : "%d", hour) + ":" +
                                String.format(minute < 10 ? "0%d" : "%d", minute);

                        String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                        TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);

                        // The string goes through the same parse-then-format step as the other
                        // variant to move it into the user's zone; only the day and the time are
                        // taken from the result.
                        String stringdt = dateString;
                        Date dt = null;
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        try {
                            dt = sdf.parse(stringdt);
                        } catch (Exception e) {
                            dt = new Date();
                        }

                        SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        sdfN.setTimeZone(timezone);
                        String dateNewStr = sdfN.format(dt);
                        String[] dtgenA = dateNewStr.split(",");

                        String[] dtgenAA = dtgenA[0].split("\\.");
                        String[] timegenAA = dtgenA[1].split(":");

                        int dayCustom22 = Integer.valueOf(dtgenAA[0]);
                        int monthCustom22 = Integer.valueOf(dtgenAA[1]);
                        int yearCustom22 = Integer.valueOf(dtgenAA[2]);

                        hour = Integer.valueOf(timegenAA[0]);
                        minute = Integer.valueOf(timegenAA[1]);

                        LinearLayout dtpicklay = (LinearLayout) findViewById(R.id.nc_custom2_dtpickalfa);
                        // The day-and-time row is shown by default; the per-id blocks below hide
                        // it again where no time is picked.
                        dtpicklay.setVisibility(View.VISIBLE);

                        final Button bnTime = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                        bnTime.setText(String.format(hour < 10 ? "0%d" : "%d", hour) + ":" + String.format(minute < 10 ? "0%d" : "%d", minute));

                        // 31 days whatever the month, as in the other variant; the selection is
                        // the user-zone day minus one.
                        String[] daymas = new String[31];
                        int daysmonth = 0;
                        daysmonth = 31;
                        for (int i = 0; i < daysmonth; i++) {
                            int i2 = i + 1;
                            daymas[i] = String.format(i2 < 10 ? "0%d" : "%d", i2);
                        }

                        ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, daymas);
                        Spinner spday = (Spinner) findViewById(R.id.nc_custom2_dtpickday);
                        spday.setAdapter(adapterDays);
                        spday.setSelection(dayCustom22 - 1);
                        // The spinner is made visible here because the time-only ids below hide it
                        // and the view keeps that state.
                        spday.setVisibility(View.VISIBLE);

                        EditText eInt = (EditText) findViewById(R.id.nc_custom2_int);
                        final RadioGroup intrg = (RadioGroup) findViewById(R.id.nc_custom2_intrg);
                        final RadioGroup _0mrg = (RadioGroup) findViewById(R.id.nc_custom2_0mrg);

                        final EditText eIntF = eInt;
                        // The same unit-switch check as before, with the wide ranges for every id
                        // of this variant: minutes 15 to 43200, hours 1 to 720, days 1 to 30, the
                        // limits bnSendCustom2 checks for every id other than 20.
                        intrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         int checkedId) {
                                _0mrg.clearCheck();
                                if (R.id.nc_custom2_intm == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 15, 43200, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom2_inth == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 720, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom2_intd == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 30, false))
                                        eIntF.setText("");
                                }
                            }
                        });

                        rb00.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    intrg.clearCheck();
                                    eIntF.setText("");
                                    eIntF.setEnabled(false);
                                }
                            }
                        });

                        //limited edit: mode choice hidden
                        if (device_limit_edit.equals("1")) {
                            // With limited editing the user cannot change the mode selection or
                            // the zero-interval choice.
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                        }

                        //no time pick
                        if (curcom.id == 0x01041100 || curcom.id == 0x01041200
                                || curcom.id == 0x01048100 || curcom.id == 0x01048200) {
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                        }

                        //no time pick, no mode pick
                        if (curcom.id == 0x01042100 || curcom.id == 0x01042200
                                || curcom.id == 0x01049100 || curcom.id == 0x01049200) {
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                        }

                        //no time pick, no interval
                        if (curcom.id == 0x01043100 || curcom.id == 0x01043200
                                || curcom.id == 0x0104a100 || curcom.id == 0x0104a200) {
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                            eInt.setVisibility(View.GONE);
                            intrg.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                            TextView int_hint = (TextView) findViewById(R.id.nc_custom2_int_hint);
                            int_hint.setVisibility(View.GONE);
                        }

                        //time pick only, no day
                        if (curcom.id == 0x01047100 || curcom.id == 0x01047200
                                || curcom.id == 0x0104e000 || curcom.id == 0x0104e100) {
                            spday.setVisibility(View.GONE);
                            // With the day spinner gone the hint switches to the time-only text.
                            dtpickh.setText(getString(R.string.nc_custom2_dtpicktime_hint));
                        }

                        // For these ids only the interval stays: the date, the day-and-time row,
                        // the modes and the zero option are hidden, and bnSendCustom2 sends no
                        // mode group for any of them.
                        if (curcom.id == 0x01030000 || curcom.id == 0x01030300
                                || curcom.id == 0x02030000 || curcom.id == 0x02030300
                                || curcom.id == 0x03030000 || curcom.id == 0x03030300) {
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                        }

                        // These ids keep only the day-and-time row: modes, zero option and
                        // interval are hidden, and bnSendCustom2 leaves out the interval for the
                        // same ids.
                        if (curcom.id == android.R.style.TextAppearance_Holo_Medium_Inverse || curcom.id == 0x01030400
                                || curcom.id == 0x02030100 || curcom.id == 0x02030400
                                || curcom.id == 0x03030100 || curcom.id == 0x03030400) {
                            dtpick.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                            eInt.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                            intrg.setVisibility(View.GONE);
                            TextView int_hint = (TextView) findViewById(R.id.nc_custom2_int_hint);
                            int_hint.setVisibility(View.GONE);
                        }

                        // These ids keep the day-and-time row and the interval but hide the modes
                        // and the zero option, so a number must be entered before bnSendCustom2
                        // will send.
                        if (curcom.id == android.R.style.TextAppearance_Material_Notification_Info || curcom.id == 0x01030500
                                || curcom.id == 0x02030200 || curcom.id == 0x02030500
                                || curcom.id == 0x03030200 || curcom.id == 0x03030500) {
                            dtpick.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                        }

                    }

                    // The micro form opens for 0x020e0000 only on device types outside the APN
                    // list; on the listed types the same id opens the APN form instead.
                    if (curcom.id == 0x020e0000 && device_type_id != 14 && device_type_id != 17 && device_type_id != 21 && device_type_id != 22 && device_type_id != 23 && device_type_id != 24 && device_type_id != 26) {
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom_micro);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom_micro_name);
                        namecom.setText(curcom.name);

                        RadioButton rb00 = (RadioButton) findViewById(R.id.nc_custom_micro_0m);
                        TextView tt = (TextView) findViewById(R.id.nc_custom_micro_dtpick_hint);
                        tt.setText(getString(R.string.nc_custom2_dtpicktime_hint));
                        // Default start is one hour from now; the calendar and both formatters use
                        // the user's zone, so the date and time buttons show that zone's wall
                        // clock.
                        Date curdate = new Date(new Date().getTime() + 3600000);
                        final Calendar calInit = Calendar.getInstance();
                        calInit.setTime(curdate);
                        String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                        TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);
                        calInit.setTimeZone(timezone);
                        Button bn = (Button) findViewById(R.id.nc_custom_micro_dtpick);
                        Button bnTime = (Button) findViewById(R.id.nc_custom_micro_timepick);
                        // Date and time go on two separate buttons; bnSendcustom_micro joins them
                        // again with a comma.
                        SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy");
                        sdfN.setTimeZone(timezone);
                        bn.setText(sdfN.format(calInit.getTime()));
                        sdfN = new SimpleDateFormat("HH:mm");
                        sdfN.setTimeZone(timezone);
                        bnTime.setText(sdfN.format(calInit.getTime()));


                        EditText eInt = (EditText) findViewById(R.id.nc_custom_micro_int);
                        final RadioGroup intrg = (RadioGroup) findViewById(R.id.nc_custom_micro_intrg);
                        final RadioGroup _0mrg = (RadioGroup) findViewById(R.id.nc_custom_micro_0mrg);

                        final EditText eIntF = eInt;
                        // Micro ranges are narrower: minutes 15 to 59, hours 1 to 23, days 1 to
                        // 30, the same limits bnSendcustom_micro checks when sending.
                        intrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         int checkedId) {
                                // As in custom2, choosing a unit clears the zero option, and the
                                // zero option's listener clears the unit group.
                                _0mrg.clearCheck();
                                if (R.id.nc_custom_micro_intm == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 15, 59, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom_micro_inth == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 23, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom_micro_intd == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 30, false))
                                        eIntF.setText("");
                                }
                            }
                        });

                        rb00.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    intrg.clearCheck();
                                    eIntF.setText("");
                                    eIntF.setEnabled(false);
                                }
                            }
                        });

                        // m8 and m10 exclude each other and m9 excludes both; each listener clears
                        // the conflicting box and explains why in a toast.
                        final CheckBox m8 = (CheckBox) findViewById(R.id.nc_custom_micro_m8);
                        final CheckBox m10 = (CheckBox) findViewById(R.id.nc_custom_micro_m10);
                        final CheckBox m9 = (CheckBox) findViewById(R.id.nc_custom_micro_m9);

                        // Checking m8 clears m10 and m9 if they are on; unchecking m8 does
                        // nothing.
                        m8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m10)).isChecked() == true) {
                                        m10.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m9)).isChecked() == true) {
                                        m9.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                }
                            }
                        });
                        // Checking m10 while m8 is on undoes the new check itself, so m8 wins over
                        // m10; m9 is cleared in either case.
                        m10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m8)).isChecked() == true) {
                                        buttonView.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m9)).isChecked() == true) {
                                        m9.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                }
                            }
                        });
                        // This listener runs on unchecking too, but only acts while m8 or m10 is
                        // on, where it forces m9 off.
                        m9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                if (((CheckBox) findViewById(R.id.nc_custom_micro_m8)).isChecked() == true ||
                                        ((CheckBox) findViewById(R.id.nc_custom_micro_m10)).isChecked() == true) {
                                    buttonView.setChecked(false);
                                    Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG);
                                    chtoast.show();
                                }

                            }
                        });
                        // Any of m1 to m6 being checked clears and disables m7; m7 becomes
                        // available again only when all six are off. One handler serves all six
                        // boxes.
                        final CompoundButton.OnCheckedChangeListener m7checkclHandler = new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom_micro_m7);
                                    m7.setChecked(false);
                                    m7.setEnabled(false);
                                } else {
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m1)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m2)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m3)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m4)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m5)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m6)).isChecked() == false
                                    ) {
                                        CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom_micro_m7);
                                        m7.setEnabled(true);
                                    }
                                }
                            }
                        };
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m1)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m2)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m3)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m4)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m5)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m6)).setOnCheckedChangeListener(m7checkclHandler);
                    }

                    // This id opens the full micro configuration form, filled from the local
                    // database by prepareMicroConfigAll.
                    if (curcom.id == 0x01fd0000) {
                        prepareMicroConfigAll();
                    }
                } else if (curcom.params != null) {
                    levelFL = 1;
                    ListView lv = (ListView) findViewById(R.id.nc_comlist);
                    lv.setVisibility(View.GONE);
                    LinearLayout ll = (LinearLayout) findViewById(R.id.nc_com_lay);
                    ll.setVisibility(View.VISIBLE);

                    TextView ntext = (TextView) findViewById(R.id.nc_lay_name);
                    ntext.setText(curcom.name);

                    TextView samhint = (TextView) findViewById(R.id.nc_lay_sub);

                    //add param
                    LinearLayout llparam = (LinearLayout) findViewById(R.id.nc_com_lay_params);
                    // Old inputs are removed first, so the ids 1 to n are unique inside this
                    // layout.
                    llparam.removeAllViews();

                    LinearLayout.LayoutParams lp = null;

                    //param list
                    Iterator<com_param> itcomp = curcom.params.iterator();
                    int newparamscount = curcom.params.size();
                    // Arrays sized by the param count; each param fills exactly one of newtext or
                    // newbuttondtp at index ii.
                    EditText[] newtext = new EditText[newparamscount];
                    TextView[] newtextview = new TextView[newparamscount];
                    Button[] newbuttondtp = new Button[newparamscount];
                    int ii = 0;
                    while (itcomp.hasNext()) {
                        //param
                        com_param cp = itcomp.next();
                        newtextview[ii] = new TextView(context);
                        // The label uses the hint and falls back to the param name when the hint
                        // is empty.
                        if (!cp.hint.equals(""))
                            newtextview[ii].setText(cp.hint);
                        else newtextview[ii].setText(cp.name);

                        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 5, 0, 5);
                        llparam.addView(newtextview[ii], lp);

                        // datetimepicker params get a button instead of an EditText; tapping it
                        // opens the time and date dialogs, which edit the button text in place.
                        if (cp.type.equals("datetimepicker")) {
                            newbuttondtp[ii] = new Button(context);
                            // The id must equal the param's position plus one, because bnSend
                            // looks the button up by that number.
                            newbuttondtp[ii].setId(ii + 1);
                            newbuttondtp[ii].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    doDateTimePick(v);
                                }
                            });
                            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(8, 5, 8, 5);
                            newbuttondtp[ii].setBackgroundColor(getResources().getColor(R.color.soltetix_textedit));

                            // The default is the current time with no added hour, moved from the
                            // device zone to the user's zone by the parse-and-format step below
                            // and shown as "dd.MM.yyyy,HH:mm".
                            final Calendar calInit = Calendar.getInstance();
                            int yearCustom2 = calInit.get(Calendar.YEAR);
                            int monthCustom2 = calInit.get(Calendar.MONTH) + 1;
                            int dayCustom2 = calInit.get(Calendar.DAY_OF_MONTH);

                            int hour = calInit.get(Calendar.HOUR_OF_DAY);
                            int minute = calInit.get(Calendar.MINUTE);

                            String curdatetime = String.format(dayCustom2 < 10 ? "0%d" : "%d", dayCustom2) + "." +
                                    String.format(monthCustom2 < 10 ? "0%d" : "%d", monthCustom2) + "." +
                                    Integer.toString(yearCustom2) + "," +
                                    String.format(hour < 10 ? "0%d" : "%d", hour) + ":" +
                                    String.format(minute < 10 ? "0%d" : "%d", minute);

                            newbuttondtp[ii].setText(curdatetime);
                            String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                            TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                            SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                            sdfN.setTimeZone(timezone);
                            Date dt = null;
                            try {
                                dt = sdf.parse(newbuttondtp[ii].getText().toString());
                            } catch (Exception e) {
                                dt = new Date();
                            }
                            newbuttondtp[ii].setText(sdfN.format(dt));
                            llparam.addView(newbuttondtp[ii], lp);
                            // ii advances in both branches, so the next param gets the next id
                            // whatever its type.
                            ii++;
                        } else {


                            newtext[ii] = new EditText(context);
                            newtext[ii].setId(ii + 1);
                            // Phone fields get the phone keyboard; range and timezone fields take
                            // signed numbers and are pre-filled with the default when it is zero
                            // or more. Other types keep plain text input.
                            if (cp.type.equals("phone")) newtext[ii].setInputType(InputType.TYPE_CLASS_PHONE);
                            else if (cp.type.equals("range") || cp.type.equals("timezone")) {
                                newtext[ii].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                if (cp.dfault >= 0)
                                    newtext[ii].setText(String.valueOf(cp.dfault));
                            } else if (cp.type.equals("ipendpoint")) {

                            }

                            //set char filter
                            if (cp.max > 0 && (cp.type.equals("text") || cp.type.equals("phone"))) {
                                InputFilter[] FilterArray = new InputFilter[1];
                                FilterArray[0] = new InputFilter.LengthFilter(cp.max);
                                newtext[ii].setFilters(FilterArray);
                            }

                            newtext[ii].setBackgroundColor(getResources().getColor(R.color.soltetix_textedit));
                            newtext[ii].setPadding(6, 6, 6, 6);
                            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 5, 0, 5);

                            // The field is read-only and shows the time when the form opened;
                            // bnSend does not read this text but takes the time again when
                            // sending.
                            if (cp.type.equals("currentlocaltime")) {
                                newtext[ii].setEnabled(false);
                                Date dt = new Date();
                                String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                                TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);
                                SimpleDateFormat sdfN = new SimpleDateFormat("dd MMM yyyy " + getString(R.string.yearshort) + " HH:mm:ss");
                                sdfN.setTimeZone(timezone);
                                newtext[ii].setText(sdfN.format(dt));
                            }

                            llparam.addView(newtext[ii], lp);

                            ii++;
                        }

                    }

                } else if (curcom.subcom != null) {
                    // Descending pushes the current parent list, makes the list on screen the new
                    // parent, then shows the tapped item's subcommands. The order matters, since
                    // showCommandsExp reads topcommands.get(pos).
                    clevelFL++;
                    spisok.add(topcommands);
                    topcommands = curcomset2;
                    showCommandsExp(pos);
                    //menu level down
                } else {
                    // Leaf commands without params or a custom form are sent straight away; bnSend
                    // only reads curcom, so the null view is fine.
                    bnSend(null);
                }

            }
        });
    }

    /**
     * Shows the micro configuration form, gives both timers a default date and time one hour ahead
     * in the user's zone, attaches the interval and mode listeners for both timers and finally
     * fills the form from the database. The listeners are attached first, so the states
     * fillMicroConfig sets pass through them and their exclusions and toasts apply.
     */
    private void prepareMicroConfigAll() {


        ((LinearLayout) findViewById(R.id.nc_custom_micro_config)).setVisibility(View.VISIBLE);

        final EditText eInt1 = ((EditText) (findViewById(R.id.nc_custom_micro_config_t1int)));
        final EditText eInt2 = ((EditText) (findViewById(R.id.nc_custom_micro_config_t2int)));

        // Default date and time for micro-commands: one hour from now in the user's time zone.
        Date date2 = new Date(new Date().getTime() + 3600000);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // user_tz "+03:00" yields "+03" and "00", joined to "+0300" for the GMT zone ID.
        String extract_hours = user_tz.substring(0,3);
        String extract_min = user_tz.substring(4,6);

        String tmpoffset = extract_hours + extract_min;

        // The zone is set on cal2 and on the formatters below. cal2.getTime() returns the same
        // instant either way.
        cal2.setTimeZone(TimeZone.getTimeZone("GMT" + tmpoffset));

        SimpleDateFormat fmtDate = new SimpleDateFormat("dd.MM.yyyy");
        fmtDate.setTimeZone(cal2.getTimeZone());
        SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm");
        fmtTime.setTimeZone(cal2.getTimeZone());
        // Both timers start from the same date and time; fillMicroConfig then overwrites the time
        // buttons with the stored alarm times.
        String tmpdate = fmtDate.format(cal2.getTime());
        String tmptime = fmtTime.format(cal2.getTime());

        ((TextView) (findViewById(R.id.nc_custom_micro_config_t1dtpick))).setText(tmpdate);
        ((Button) (findViewById(R.id.nc_custom_micro_config_t1dtpicktime))).setText(tmptime);

        ((TextView) (findViewById(R.id.nc_custom_micro_config_t2dtpick))).setText(tmpdate);
        ((Button) (findViewById(R.id.nc_custom_micro_config_t2dtpicktime))).setText(tmptime);

        ((RadioGroup) (findViewById(R.id.nc_custom_micro_config_t1intrg))).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Switching timer 1's unit clears a value outside the new range: minutes 15 to 43200,
            // hours 1 to 720, days 1 to 30, the limits bnSendcustom_micro_config checks. This
            // listener clears no zero-interval group.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.nc_custom_micro_config_t1intm == checkedId)
                {
                    eInt1.setEnabled(true);
                    if (!eInt1.getText().toString().equals("")
                            && !myisIntInRange(eInt1.getText().toString(), 15, 43200, false))
                    {
                        eInt1.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t1inth == checkedId)
                {
                    eInt1.setEnabled(true);
                    if (!eInt1.getText().toString().equals("")
                            && !myisIntInRange(eInt1.getText().toString(), 1, 720, false))
                    {
                        eInt1.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t1intd == checkedId)
                {
                    eInt1.setEnabled(true);
                    if (!eInt1.getText().toString().equals("")
                            && !myisIntInRange(eInt1.getText().toString(), 1, 30, false))
                    {
                        eInt1.setText("");
                    }
                }
            }
        });

        ((RadioGroup) (findViewById(R.id.nc_custom_micro_config_t2intrg))).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Same check for timer 2's field and unit group.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.nc_custom_micro_config_t2intm == checkedId)
                {
                    eInt2.setEnabled(true);
                    if (!eInt2.getText().toString().equals("")
                            && !myisIntInRange(eInt2.getText().toString(), 15, 43200, false))
                    {
                        eInt2.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t2inth == checkedId)
                {
                    eInt2.setEnabled(true);
                    if (!eInt2.getText().toString().equals("")
                            && !myisIntInRange(eInt2.getText().toString(), 1, 720, false))
                    {
                        eInt2.setText("");
                    }
                }
                else
                if (R.id.nc_custom_micro_config_t2intd == checkedId)
                {
                    eInt2.setEnabled(true);
                    if (!eInt2.getText().toString().equals("")
                            && !myisIntInRange(eInt2.getText().toString(), 1, 30, false))
                    {
                        eInt2.setText("");
                    }
                }
            }
        });

        // Timer 1's m8, m10 and m9 boxes follow the micro form's rules: m8 and m10 exclude each
        // other with m8 winning, and m9 excludes both.
        final CheckBox cb1 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m8)));
        final CheckBox cb2 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10)));
        final CheckBox cb3 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9)));

        cb1.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        cb2.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m8))).isChecked())
                    {
                        buttonView.setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        // Acts on unchecking as well, but only while m8 or m10 is on.
        cb3.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m8))).isChecked()
                            || ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m10))).isChecked())
                    {
                        buttonView.setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
            }

        });

        // Timer 2 repeats the same three listeners on its own boxes.
        final CheckBox cb5 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m8)));
        final CheckBox cb6 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10)));
        final CheckBox cb7 = ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9)));

        cb5.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        cb6.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m8))).isChecked())
                    {
                        buttonView.setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG).show();
                    }
                    if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).isChecked())
                    {
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m9))).setChecked(false);
                        Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        cb7.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m8))).isChecked()
                        || ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m10))).isChecked())
                {
                    buttonView.setChecked(false);
                    Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG).show();
                }
            }

        });


        android.widget.CompoundButton.OnCheckedChangeListener listener1;
        // For timer 1, any of m1 to m6 checked clears and disables m7, which is enabled again only
        // when all six are off.
        listener1 = new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m7))).setChecked(false);
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m7))).setEnabled(false);
                } else {
                    if (!((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m1))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m2))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m3))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m4))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m5))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m6))).isChecked()
                    )
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m7))).setEnabled(true);
                }
            }
        };

        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m1))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m2))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m3))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m4))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m5))).setOnCheckedChangeListener(listener1);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t1m6))).setOnCheckedChangeListener(listener1);

        // Timer 2's copy of the m7 rule, bound to its own six boxes.
        android.widget.CompoundButton.OnCheckedChangeListener listener2 = new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m7))).setChecked(false);
                    ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m7))).setEnabled(false);
                } else {
                    if (!((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m1))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m2))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m3))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m4))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m5))).isChecked()
                            && !((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m6))).isChecked()
                    )
                        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m7))).setEnabled(true);
                }
            }
        };

        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m1))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m2))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m3))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m4))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m5))).setOnCheckedChangeListener(listener2);
        ((CheckBox) (findViewById(R.id.nc_custom_micro_config_t2m6))).setOnCheckedChangeListener(listener2);

        // Runs last so the stored values replace the defaults set above.
        fillMicroConfig();
    }

   /**
    * Fills the micro configuration form from two cached tables. The newdevstats row for sid gives
    * both timers' alarm times, intervals and modes; the newdevMicrostats row gives server, port,
    * APN, phones, device password, time zone, SMS event flags and line mode. Without a newdevstats
    * row, or with more than three of six micro fields lacking data, the form is closed and a
    * dialog says there is nothing to configure.
    */
   public void fillMicroConfig(){
        SolteTixDB db = new SolteTixDB(context);
        Cursor cb = db.db.query("newdevstats", null, "sid=?", new String[]{sid}, null, null, null);
        if (cb.moveToFirst()) {
            // The stored alarm times go onto the time buttons only; the date texts keep the
            // defaults set by prepareMicroConfigAll.
            String alarmdate1 = cb.getString(cb.getColumnIndex("alarmdate_12"));
            String alarmdate2 = cb.getString(cb.getColumnIndex("alarmdate_22"));
            String interval1 = cb.getString(cb.getColumnIndex("interval_1"));
            String interval2 = cb.getString(cb.getColumnIndex("interval_2"));
            String mode1 = cb.getString(cb.getColumnIndex("workingmode_1"));
            String mode2 = cb.getString(cb.getColumnIndex("workingmode_2"));

            Button b;
            b= (Button)findViewById(R.id.nc_custom_micro_config_t1dtpicktime);
            b.setText(alarmdate1);
            b= (Button)findViewById(R.id.nc_custom_micro_config_t2dtpicktime);
            b.setText(alarmdate2);

            // An interval stored as a number, a space and a localized unit word sets both the
            // number and the unit radio: the hours word picks hours, the minutes word picks
            // minutes, anything else picks days. Without a space the whole text goes into the
            // field and no unit is chosen.
            if(interval1.trim().contains(" ")){
                String[] i = interval1.split(" ");
                ((EditText) findViewById(R.id.nc_custom_micro_config_t1int)).setText(i[0]);
            if(i[1].equals(getString(R.string.hours))){
                ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1inth)).setChecked(true);
                }else if(i[1].equals(getString(R.string.mins))){
                ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1intm)).setChecked(true);
            }else ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1intd)).setChecked(true);
            }else ((EditText) findViewById(R.id.nc_custom_micro_config_t1int)).setText(interval1);

            // Timer 2's interval is read the same way.
            if(interval2.trim().contains(" ")){
                String[] i = interval2.split(" ");
                ((EditText) findViewById(R.id.nc_custom_micro_config_t2int)).setText(i[0]);
                if(i[1].equals(getString(R.string.hours))){
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2inth)).setChecked(true);
                }else if(i[1].equals(getString(R.string.mins))){
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2intm)).setChecked(true);
                }else ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2intd)).setChecked(true);
            }else ((EditText) findViewById(R.id.nc_custom_micro_config_t2int)).setText(interval2);

            // Each mode token found in the stored text checks its box and a missing one unchecks
            // it, so every box reflects the stored value. F is tested as a single letter, which
            // none of the other tokens contain.
            if (mode1.contains("G1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).setChecked(false);
            if (mode1.contains("G2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).setChecked(false);
            if (mode1.contains("GE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).setChecked(false);
            if (mode1.contains("S1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).setChecked(false);
            if (mode1.contains("S2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).setChecked(false);
            if (mode1.contains("SE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).setChecked(false);
            if (mode1.contains("F"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setChecked(false);
            if (mode1.contains("ME"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).setChecked(false);
            if (mode1.contains("MD"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(false);
            if (mode1.contains("MO"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).setChecked(false);

            // Timer 2's modes, with the same tokens.
            if (mode2.contains("G1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).setChecked(false);
            if (mode2.contains("G2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).setChecked(false);
            if (mode2.contains("GE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).setChecked(false);
            if (mode2.contains("S1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).setChecked(false);
            if (mode2.contains("S2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).setChecked(false);
            if (mode2.contains("SE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).setChecked(false);
            if (mode2.contains("F"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setChecked(false);
            if (mode2.contains("ME"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).setChecked(false);
            if (mode2.contains("MD"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(false);
            if (mode2.contains("MO"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).setChecked(false);


            // Counts how many of six micro fields are empty or hold a no-data text, either one of
            // the two fixed phrases or the localized nodata_common. Example: an empty server and
            // port plus a no-data APN give 3, so the form stays; a fourth missing field closes it.
            int nodataiterator=0;
            Cursor cursor = db.db.query("newdevMicrostats", null, "sid=?", new String[]{sid}, null, null, null);
            if (cursor.moveToFirst()) {
                String microphone1 = cursor.getString(cursor.getColumnIndex("Mserveraddrprimary"));
                if(microphone1.equals("Нет данных")||microphone1.equals("No data")||microphone1.equals(getString(R.string.nodata_common))||microphone1.isEmpty()) nodataiterator++;
                String microphone1_1 = cursor.getString(cursor.getColumnIndex("Mserverport"));
                if(microphone1_1.equals("Нет данных")||microphone1_1.equals("No data")||microphone1_1.equals(getString(R.string.nodata_common))||microphone1_1.isEmpty()) nodataiterator++;
                String microphone2 = cursor.getString(cursor.getColumnIndex("Mapn"));
                if(microphone2.equals("Нет данных")||microphone2.equals("No data")||microphone2.equals(getString(R.string.nodata_common))||microphone2.isEmpty()) nodataiterator++;
                String microphone3 = cursor.getString(cursor.getColumnIndex("Mphonenum1"));
                if(microphone3.equals("Нет данных")||microphone3.equals("No data")||microphone3.equals(getString(R.string.nodata_common))||microphone3.isEmpty()) nodataiterator++;
                String microphone4 = cursor.getString(cursor.getColumnIndex("Mphonenum2"));
                if(microphone4.equals("Нет данных")||microphone4.equals("No data")||microphone4.equals(getString(R.string.nodata_common))||microphone4.isEmpty()) nodataiterator++;
                String microphone5 = cursor.getString(cursor.getColumnIndex("Musersmspwd"));
                if(microphone5.equals("Нет данных")||microphone5.equals("No data")||microphone5.equals(getString(R.string.nodata_common))||microphone5.isEmpty()) nodataiterator++;
                // too many fields without data: nothing to configure
                if(nodataiterator>3) {
                    // onBackPressed runs backAction with levelFL 1, which hides and resets the
                    // form; the filling below still runs on the hidden views.
                    onBackPressed();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.nsc_no_data_to_config));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                String timezone = cursor.getString(cursor.getColumnIndex("Mtimezone"));
                // The _raw columns hold numbers; a value of 1 checks the matching SMS event box.
                int line1mode = cursor.getInt(cursor.getColumnIndex("Mline1mode_raw"));
                int line1event1 = cursor.getInt(cursor.getColumnIndex("Mextpwon_raw"));
                int line1event0 = cursor.getInt(cursor.getColumnIndex("Mextpwoff_raw"));
                int MevStartMove = cursor.getInt(cursor.getColumnIndex("Mstartmove_raw"));
                int MevStopMove = cursor.getInt(cursor.getColumnIndex("Mstopmove_raw"));
                int Mevac = cursor.getInt(cursor.getColumnIndex("Mevac_raw"));
                if (line1event1 == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1)).setChecked(false);

                if (line1event0 == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2)).setChecked(false);

                if (MevStartMove == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3)).setChecked(false);

                if (MevStopMove == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4)).setChecked(false);

                if (Mevac == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5)).setChecked(false);



                ((EditText)findViewById(R.id.nc_custom_micro_config_server)).setText(microphone1);
                ((EditText)findViewById(R.id.nc_custom_micro_config_port)).setText(microphone1_1);
                ((EditText)findViewById(R.id.nc_custom_micro_config_apn)).setText(microphone2);
                ((EditText)findViewById(R.id.nc_custom_micro_config_fnum)).setText(microphone3);
                ((EditText)findViewById(R.id.nc_custom_micro_config_snum)).setText(microphone4);
                ((EditText)findViewById(R.id.nc_custom_micro_config_devpass)).setText(microphone5);
                ((Spinner)findViewById(R.id.nc_custom_micro_config_timezone)).setSelection(Arrays.asList(getResources().getStringArray(R.array.nc_custom_micro_config_tzarray)).indexOf(timezone));
                // Line modes 4 and 5 map to the two polarity radios. Any other value is kept in
                // the first radio's tag and both radios are disabled, so bnSendcustom_micro_config
                // sends that value back unchanged.
                if(line1mode==4) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity1)).setChecked(true);
                }else
                  if(line1mode==5) {
                      ((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity2)).setChecked(true);
                }else {
                    findViewById(R.id.nc_custom_micro_config_polarity1).setTag(Integer.valueOf(line1mode));
                    findViewById(R.id.nc_custom_micro_config_polarity1).setEnabled(false);
                    findViewById(R.id.nc_custom_micro_config_polarity2).setEnabled(false);
                }
  }
            cursor.close();
        }else{
            // No newdevstats row for the device: the form is closed again and the same dialog is
            // shown.
            onBackPressed();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.nsc_no_data_to_config));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
        cb.close();
        db.close();
    }

    /**
     * Opens a time dialog and then a date dialog for a generated datetimepicker button. Both
     * fragments get the button's id and edit its "dd.MM.yyyy,HH:mm" text in place, the time one
     * after the comma and the date one before it, so the text must keep that shape.
     */
    public void doDateTimePick(View view){
        DialogFragment newFragment = new TimePickerFragment();
        Bundle b=new Bundle();
        b.putInt("viewid",view.getId());
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "timePicker");
        newFragment = new DatePickerFragment();
        Bundle b2=new Bundle();
        b2.putInt("viewid",view.getId());
        newFragment.setArguments(b2);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * The same pair of dialogs for the custom2 full date button.
     */
    public void bnCustom2DTPick(View view){
        DialogFragment newFragment = new TimePickerFragment();
        Bundle b=new Bundle();
        b.putInt("viewid",view.getId());
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "timePicker");
        newFragment = new DatePickerFragment();
        Bundle b2=new Bundle();
        b2.putInt("viewid",view.getId());
        newFragment.setArguments(b2);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Only a time dialog, for buttons whose text is just "HH:mm", such as the time button of the
     * custom2 day-and-time row.
     */
    public void bnCustom2DTPickTime(View view){
        DialogFragment newFragment = new TimePickerFragmentAlfa();
        Bundle b=new Bundle();
        b.putInt("viewid",view.getId());
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "timePicker");

    }

    /**
     * Returns true when in parses as an int within min and max, both inclusive. An out-of-range
     * number shows the range toast only when isToast is true, but text that is not a number always
     * shows the bad-number toast and returns false. Example: ("10", 15, 59, false) returns false
     * silently, while ("1x", 15, 59, false) returns false with a toast.
     */
    public boolean myisIntInRange(String in,int min,int max, boolean isToast){
        try {
            int i=Integer.valueOf(in);
            if(!(i<=max&&i>=min)) {
                if(isToast)
                Toast.makeText(context,getString(R.string.nc_custom2_intout)+" "+String.format(getString(R.string.nc_rangeor),String.valueOf(min),String.valueOf(max)),Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }catch (Exception e){
            Toast.makeText(context,getString(R.string.nc_custom2_badint),Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Sends the APN or USSD form. The main field always goes out as text; for the ids in the list
     * below the user and password fields are required too and go out as text1 and text2, all
     * URL-encoded.
     */
    public void bnSendCustom1(View view){
        String txtcom="&command_id=" + curcom.id + "&text=";
                    EditText et = (EditText) findViewById(R.id.nc_custom1_ussd);
        EditText et1 = (EditText) findViewById(R.id.nc_custom_text1);
        EditText et2 = (EditText) findViewById(R.id.nc_custom_text2);
        boolean iserr=false;
                    // For these ids all three fields must be filled and the main field may hold at
                    // most 32 characters; either failure shows a toast and nothing is sent.
                    if(curcom.id==android.R.array.emailAddressTypes||curcom.id==android.R.integer.config_shortAnimTime||curcom.id==17695232||curcom.id==34471936||curcom.id==51249152||curcom.id==34472448||curcom.id==51249664) {
                        if(et.getText().toString().equals("") || et1.getText().toString().equals("") || et2.getText().toString().equals(""))
                        {
                        Toast.makeText(context,getString(R.string.nc_allfieldrule),Toast.LENGTH_LONG).show();
                        iserr=true;
                        }
                        if(!iserr) {
                            if (et.getText().toString().length() > 32) {
                                Toast.makeText(context, getString(R.string.nc_custom1_shortapnrule), Toast.LENGTH_LONG).show();
                                iserr = true;
                            }

                            try {
                                txtcom += URLEncoder.encode(et.getText().toString(), "UTF-8");
                                txtcom += "&text1=" + URLEncoder.encode(et1.getText().toString(), "UTF-8");
                                txtcom += "&text2=" + URLEncoder.encode(et2.getText().toString(), "UTF-8");
                            } catch (Exception e) {
                                iserr = true;
                                Log.d("comandsact", e.toString());
                            }
                            if (!iserr) {
                                Log.d("comandsact", "com " + txtcom);
                                sendCom(sid + txtcom);
                            }
                        }
                    }else{
                        // Other ids need only the main field.
                        if(et.getText().toString().equals(""))
                        {
                            Toast.makeText(context,getString(R.string.nc_allfieldrule),Toast.LENGTH_LONG).show();
                            iserr=true;
                        }
                        if(!iserr) {
                            try {
                                txtcom += URLEncoder.encode(et.getText().toString(), "UTF-8");
                            } catch (Exception e) {
                                iserr = true;
                                Log.d("comandsact", e.toString());
                            }
                            if (!iserr) {
                                Log.d("comandsact", "com " + txtcom);
                                sendCom(sid + txtcom);
                            }
                        }

                    }

    }

    /**
     * Builds the query for both custom2 variants in four parts: the range choice, the start time,
     * the mode group and the interval, each added or skipped according to curcom.id. The decimal
     * ids are the same values as the hex ids in showCommandsExp, e.g. 20 is 0x14, 33882112 is
     * 0x2050000 and 17039616 is 0x01040100. Any check that fails shows a toast and returns before
     * sendCom.
     */
    public void bnSendCustom2(View view){
        String sendcom="";

        RadioButton custom2_t1, custom2_0m, custom2_intm, custom2_inth, custom2_intd;
        CheckBox custom2_mG,custom2_mS,custom2_mF,
                custom2_mA,custom2_m1,custom2_m2,custom2_m3,custom2_m4, custom2_m5;
        EditText custom2_int;

        sendcom="&command_id="+curcom.id;
        if (curcom.id!=17039616 && curcom.id!=17039872 && curcom.id!=17043712&& curcom.id!=17043968&& curcom.id!=17047808&& curcom.id!=17048064&&
                curcom.id!=17051904&& curcom.id!=17052160&& curcom.id!=17068288&& curcom.id!=17068544&& curcom.id!=17072384&& curcom.id!=17072640&&
                curcom.id!=17076480&& curcom.id!=17076736&& curcom.id!=17080576&& curcom.id!=17080832&& curcom.id!=17096704&& curcom.id!=17096960){
            // The range is sent only for 20 and 33882112, as range1 for the first and range for
            // the second, with value 1 when radio t1 is checked and 2 otherwise.
            custom2_t1=(RadioButton) findViewById(R.id.nc_custom2_t1);
            if (curcom.id==20){sendcom+="&range1="; if (custom2_t1.isChecked()){sendcom+="1";} else {sendcom+="2";}}
            if (curcom.id==33882112){sendcom+="&range="; if (custom2_t1.isChecked()){sendcom+="1";} else {sendcom+="2";}}
        }

        // the commands listed here are sent without a date/time
        if (curcom.id!=17043712&& curcom.id!=17043968&& curcom.id!=17047808&& curcom.id!=17048064&&
                curcom.id!=17051904&& curcom.id!=17052160&& curcom.id!=17072384&& curcom.id!=17072640&&
                curcom.id!=17076480&& curcom.id!=17076736&& curcom.id!=17080576&& curcom.id!=17080832&&
                curcom.id!=android.R.style.Animation&& curcom.id!=16974592&&
                curcom.id!=33751040&& curcom.id!=33751808&& curcom.id!=50528256&& curcom.id!=50529024){

            // Day-and-time ids, whose forms show the day spinner and time button: the text is
            // rebuilt as "<day>.01.<current year>,<time>", so the month is always January and only
            // the day and time carry meaning. Example: spinner position 4 and time 07:30 become
            // day 5 of January at 07:30.
            if (curcom.id==17039616 || curcom.id==17039872 ||
                    curcom.id==33882112 || curcom.id==android.R.style.TextAppearance_Holo_Medium_Inverse|| curcom.id==16974848||
                    curcom.id==33751296|| curcom.id==33752064|| curcom.id==50528512|| curcom.id==50529280||
                    curcom.id==android.R.style.TextAppearance_Material_Notification_Info || curcom.id==16975104||
                    curcom.id==33751552|| curcom.id==33752320|| curcom.id==50528768|| curcom.id==50529536){

                String currentTimeString = "";
                Button dt_time = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                Spinner dt_day = (Spinner) findViewById(R.id.nc_custom2_dtpickday);
                String ctimestr = dt_time.getText().toString();

                currentTimeString=String.valueOf(dt_day.getSelectedItemPosition()+1)+".01."+String.valueOf(Calendar.getInstance().get(Calendar.YEAR))+","+ctimestr;

                sendcom+="&datetimepicker=";
                SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");

                try {
                    // Parsing and formatting both use the device zone, so the wall-clock text goes
                    // out unchanged and user_tz labels it. S means milliseconds, so six of them
                    // print the millisecond count padded to six digits, 000000 for a parsed time.
                    Date dt = dbfseq.parse(currentTimeString);
                    if (curcom.id==20){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");} else
                    if (curcom.id==33882112){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");} else
                    {dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");}
                    currentTimeString= dbfseq.format(dt);
                    sendcom+= URLEncoder.encode(currentTimeString + user_tz,"UTF-8");

                } catch (Exception e) {
                    // If parsing or encoding fails, the current device time is sent instead,
                    // followed by user_tz without URL encoding.
                    if (curcom.id==20){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");currentTimeString= dbfseq.format(new Date());} else
                        if (curcom.id==33882112){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");currentTimeString= dbfseq.format(new Date());} else
                        {dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");currentTimeString= dbfseq.format(new Date());}
                    sendcom+= currentTimeString + user_tz;
                }

            } else if (curcom.id==17068288|| curcom.id==17068544||
                    curcom.id==17096704|| curcom.id==17096960){
                // Time-only ids: the day comes from one hour from now in the user's zone, the
                // month is again January and the time comes from the time button.
                String currentTimeString = "";
                Button dt_time = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                String ctimestr = dt_time.getText().toString();
                String str_tz = user_tz.substring(0,3)+user_tz.substring(4,6);
                String tmpstr = "GMT"+str_tz;
                TimeZone cur_tz = TimeZone.getTimeZone(tmpstr);
                SimpleDateFormat smf = new SimpleDateFormat("dd");
                smf.setTimeZone(cur_tz);
                Date cdt = new Date();
                cdt.setTime(System.currentTimeMillis()+3600000);
                String ctimestr_d = smf.format(cdt);
                currentTimeString=ctimestr_d+".01."+String.valueOf(Calendar.getInstance().get(Calendar.YEAR))+","+ctimestr;

                sendcom+="&datetimepicker=";

                SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");

                try {
                    Date dt = dbfseq.parse(currentTimeString);
                    dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
                    currentTimeString= dbfseq.format(dt);
                    sendcom+= URLEncoder.encode(currentTimeString + user_tz, "UTF-8");

                } catch (Exception e) {  dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"); currentTimeString= dbfseq.format(new Date());
                    sendcom+= currentTimeString + user_tz;
                }

            } else {
                // The remaining ids, 20 among them, read the full date button text as it stands.
                String currentTimeString = "";
                Button dt_time = (Button) findViewById(R.id.nc_custom2_dtpick);
                currentTimeString = dt_time.getText().toString();
                sendcom+="&datetimepicker=";
                SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                try {
                    Date dt = dbfseq.parse(currentTimeString);
                    dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
                    currentTimeString= dbfseq.format(dt);
                    sendcom+= URLEncoder.encode(currentTimeString + user_tz, "UTF-8");

                } catch (Exception e) { dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"); currentTimeString= dbfseq.format(new Date());
                    sendcom+=currentTimeString + user_tz;
                }

            }
        }
        custom2_mG=(CheckBox) findViewById(R.id.nc_custom2_mG);
        custom2_mS=(CheckBox) findViewById(R.id.nc_custom2_mS);
        custom2_mF=(CheckBox) findViewById(R.id.nc_custom2_mF);
        custom2_mA=(CheckBox) findViewById(R.id.nc_custom2_mA);
        custom2_m1=(CheckBox) findViewById(R.id.nc_custom2_m1);
        custom2_m2=(CheckBox) findViewById(R.id.nc_custom2_m2);
        custom2_m3=(CheckBox) findViewById(R.id.nc_custom2_m3);
        custom2_m4=(CheckBox) findViewById(R.id.nc_custom2_m4);
        custom2_m5=(CheckBox) findViewById(R.id.nc_custom2_m5);

        // Id 20 needs at least one of four boxes and sends their letters G, S, F, A in that order,
        // with no upper limit.
        if (curcom.id==20) {
            if (custom2_mG.isChecked() || custom2_mS.isChecked() || custom2_mF.isChecked() || custom2_mA.isChecked() ) {
                // всё ок
                sendcom+="&group=";
                if (custom2_mG.isChecked()) {sendcom+="G";}
                if (custom2_mS.isChecked()) {sendcom+="S";}
                if (custom2_mF.isChecked()) {sendcom+="F";}
                if (custom2_mA.isChecked()) {sendcom+="A";}
            } else {
                // нет режимов
                Toast.makeText(context, getString(R.string.nc_custom2_nomode),Toast.LENGTH_SHORT).show();
                return;
            }
            } else if (curcom.id==33882112) {
                // For 33882112 the seven boxes labelled in showCommandsExp map to F, S, s, G, g,
                // GE and SE; one to four may be chosen. Example: mG, mS and m2 send "FSGE".
                if (custom2_mG.isChecked() || custom2_mS.isChecked() || custom2_mF.isChecked() || custom2_mA.isChecked() || custom2_m1.isChecked() || custom2_m2.isChecked() || custom2_m3.isChecked()) {
                    // всё ок
                    int i=0;
                    sendcom+="&group=";
                    if (custom2_mG.isChecked()) {sendcom+="F"; i++;}
                    if (custom2_mS.isChecked()) {sendcom+="S"; i++;}
                    if (custom2_mF.isChecked()) {sendcom+="s"; i++;}
                    if (custom2_mA.isChecked()) {sendcom+="G"; i++;}
                    if (custom2_m1.isChecked()) {sendcom+="g"; i++;}
                    if (custom2_m2.isChecked()) {sendcom+="GE"; i++;}
                    if (custom2_m3.isChecked()) {sendcom+="SE"; i++;}
                    if (i>4){Toast.makeText(context, getString(R.string.nc_custom2_toomanymode),Toast.LENGTH_SHORT).show();
                        return;}
                } else {
                    // нет режимов
                    Toast.makeText(context, getString(R.string.nc_custom2_nomode),Toast.LENGTH_SHORT).show();
                    return;
                }
        } else if (curcom.id==17039616 || curcom.id==17039872 || curcom.id==17043712|| curcom.id==17043968|| curcom.id==17051904|| curcom.id==17052160|| curcom.id==17068288|| curcom.id==17068544||
                   curcom.id==17072384|| curcom.id==17072640|| curcom.id==17080576|| curcom.id==17080832|| curcom.id==17096704|| curcom.id==17096960) {
                if (custom2_mG.isChecked() || custom2_mS.isChecked() || custom2_mF.isChecked() || custom2_mA.isChecked() || custom2_m1.isChecked() || custom2_m2.isChecked() || custom2_m3.isChecked() || custom2_m4.isChecked() || custom2_m5.isChecked()) {
                    // всё ок
                    int i=0;
                    sendcom+="&group=";
                    if (custom2_mG.isChecked()) {sendcom+="F"; i++;}
                    if (custom2_mS.isChecked()) {sendcom+="A"; i++;}
                    if (custom2_mF.isChecked()) {sendcom+="a"; i++;}
                    if (custom2_mA.isChecked()) {sendcom+="S"; i++;}
                    if (custom2_m1.isChecked()) {sendcom+="s"; i++;}
                    if (custom2_m2.isChecked()) {sendcom+="G"; i++;}
                    if (custom2_m3.isChecked()) {sendcom+="g"; i++;}
                    if (custom2_m4.isChecked()) {sendcom+="I"; i++;}
                    if (custom2_m5.isChecked()) {sendcom+="i"; i++;}

                    if (i>4){Toast.makeText(context, getString(R.string.nc_custom2_toomanymode),Toast.LENGTH_SHORT).show();
                        return;}
                } else {
                    // нет режимов
                    Toast.makeText(context, getString(R.string.nc_custom2_nomode),Toast.LENGTH_SHORT).show();
                    return;
                }
        }

        // The interval is left out for the ids whose form hides it; all others send range2 as 0M
        // or as a number followed by M, H or D.
        if (curcom.id!=17051904 &&curcom.id!=17052160 &&curcom.id!=17080576 && curcom.id!=17080832 &&
                curcom.id!=android.R.style.TextAppearance_Holo_Medium_Inverse&& curcom.id!=16974848&&
                curcom.id!=33751296&& curcom.id!=33752064&& curcom.id!=50528512&& curcom.id!=50529280) {
            sendcom += "&range2=";
            custom2_0m = (RadioButton) findViewById(R.id.nc_custom2_0m);
            custom2_int = (EditText) findViewById(R.id.nc_custom2_int);
            custom2_intm = (RadioButton) findViewById(R.id.nc_custom2_intm);
            custom2_inth = (RadioButton) findViewById(R.id.nc_custom2_inth);
            custom2_intd = (RadioButton) findViewById(R.id.nc_custom2_intd);
            // The zero option sends 0M and ignores the field.
            if (custom2_0m.isChecked()) {
                sendcom += "0M";
            } else {
                if (!custom2_int.getText().toString().equals("")) {
                    // Numbers under 10 get a leading zero. Example: 5 with hours gives "05H", and
                    // 90 with minutes gives "90M" for ids other than 20, while id 20 allows only
                    // 15 to 59 minutes and 1 to 23 hours.
                    if (custom2_intm.isChecked()) {
                        if (curcom.id==20)
                            {if (myisIntInRange(custom2_int.getText().toString(), 15, 59, true)) {
                            // Всё ок
                            sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                        } else {
                            // Ошибка!
                            return;
                        }
                            } else {
                            if (myisIntInRange(custom2_int.getText().toString(), 15, 43200, true)) {
                                // Всё ок
                                sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                            } else {
                                // Ошибка!
                                return;
                            }
                        }
                        sendcom+="M";}
                    if (custom2_inth.isChecked()) {
                        if (curcom.id==20)
                        {if (myisIntInRange(custom2_int.getText().toString(), 1, 23, true)) {
                            // Всё ок
                            sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                        } else {
                            // Ошибка!
                            return;
                        }
                        } else {
                            if (myisIntInRange(custom2_int.getText().toString(), 1, 720, true)) {
                                // Всё ок
                                sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                            } else {
                                // Ошибка!
                                return;
                            }
                        }
                        sendcom+="H";}
                    if (custom2_intd.isChecked()) {
                        if (myisIntInRange(custom2_int.getText().toString(), 1, 30, true)) {
                            // Всё ок
                            sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                        } else {
                            // Ошибка!
                            return;
                        }
                        sendcom += "D";
                    }
                } else {
                    // Neither the zero option nor a number was given, so nothing is sent.
                    Toast.makeText(context, getString(R.string.nc_custom2_noint),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Log.d("comandsact",sendcom);
        // sid comes first because sendCom places the whole string after server_device_id=.
        sendCom(sid+sendcom);

    }

    /**
     * Sends the micro form: range1 from the t1 radio, the start from the date and time buttons,
     * one to four mode tokens and an interval within the micro ranges.
     */
    public void bnSendcustom_micro(View view){
        String sendcom = "";

        RadioButton custom_micro_t1;
        RadioButton custom_micro_intm, custom_micro_inth, custom_micro_intd;
        CheckBox custom_micro_m1, custom_micro_m2,
                custom_micro_m3, custom_micro_m4, custom_micro_m5, custom_micro_m6, custom_micro_m7, custom_micro_m8, custom_micro_m9, custom_micro_m10;
        EditText custom_micro_int;
        Button custom_micro_dtpick, custom_micro_timepick;

        sendcom = "&command_id=" + curcom.id;

        custom_micro_t1 = (RadioButton) findViewById(R.id.nc_custom_micro_t1);
        sendcom += "&range1=";
        if (custom_micro_t1.isChecked()) {
            sendcom += "1";
        } else {
            sendcom += "2";
        }

        String currentTimeString = "";
        custom_micro_dtpick = (Button) findViewById(R.id.nc_custom_micro_dtpick);
        custom_micro_timepick = (Button) findViewById(R.id.nc_custom_micro_timepick);
        // The two button texts are joined with a comma to match the "dd.MM.yyyy,HH:mm" pattern
        // parsed below; the result is sent in the same shape as custom2, followed by user_tz.
        currentTimeString = custom_micro_dtpick.getText().toString()+","+custom_micro_timepick.getText().toString();
        sendcom += "&datetimepicker=";

        SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
        try {
            Date dt = dbfseq.parse(currentTimeString);
            dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
            currentTimeString = dbfseq.format(dt);
            sendcom += URLEncoder.encode(currentTimeString + user_tz, "UTF-8");
        } catch (Exception e) {
            dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
            currentTimeString = dbfseq.format(new Date());
            sendcom += currentTimeString + user_tz;
        }

        custom_micro_m1 = (CheckBox) findViewById(R.id.nc_custom_micro_m1);
        custom_micro_m2 = (CheckBox) findViewById(R.id.nc_custom_micro_m2);
        custom_micro_m3 = (CheckBox) findViewById(R.id.nc_custom_micro_m3);
        custom_micro_m4 = (CheckBox) findViewById(R.id.nc_custom_micro_m4);
        custom_micro_m5 = (CheckBox) findViewById(R.id.nc_custom_micro_m5);
        custom_micro_m6 = (CheckBox) findViewById(R.id.nc_custom_micro_m6);
        custom_micro_m7 = (CheckBox) findViewById(R.id.nc_custom_micro_m7);
        custom_micro_m8 = (CheckBox) findViewById(R.id.nc_custom_micro_m8);
        custom_micro_m9 = (CheckBox) findViewById(R.id.nc_custom_micro_m9);
        custom_micro_m10 = (CheckBox) findViewById(R.id.nc_custom_micro_m10);

            // Tokens are concatenated without separators in box order, e.g. m1, m3 and m8 give
            // "G1GEME"; more than four boxes stop the send.
            if (custom_micro_m1.isChecked() || custom_micro_m2.isChecked() || custom_micro_m3.isChecked() || custom_micro_m4.isChecked() ||
                    custom_micro_m5.isChecked() || custom_micro_m6.isChecked() || custom_micro_m7.isChecked() ||
                    custom_micro_m8.isChecked() || custom_micro_m9.isChecked() || custom_micro_m10.isChecked()) {
                // всё ок
                int i = 0;
                sendcom += "&group=";
                if (custom_micro_m1.isChecked()) {
                    sendcom += "G1";
                    i++;
                }
                if (custom_micro_m2.isChecked()) {
                    sendcom += "G2";
                    i++;
                }
                if (custom_micro_m3.isChecked()) {
                    sendcom += "GE";
                    i++;
                }
                if (custom_micro_m4.isChecked()) {
                    sendcom += "S1";
                    i++;
                }
                if (custom_micro_m5.isChecked()) {
                    sendcom += "S2";
                    i++;
                }
                if (custom_micro_m6.isChecked()) {
                    sendcom += "SE";
                    i++;
                }
                if (custom_micro_m7.isChecked()) {
                    sendcom += "F";
                    i++;
                }
                if (custom_micro_m8.isChecked()) {
                    sendcom += "ME";
                    i++;
                }
                if (custom_micro_m9.isChecked()) {
                    sendcom += "MD";
                    i++;
                }
                if (custom_micro_m10.isChecked()) {
                    sendcom += "MO";
                    i++;
                }

                if (i > 4) {
                    Toast.makeText(context, getString(R.string.nc_custom2_toomanymode), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // нет режимов
                Toast.makeText(context, getString(R.string.nc_custom2_nomode), Toast.LENGTH_SHORT).show();
                return;
            }

        // The zero-interval option of this form is not read here, so an empty field always stops
        // the send.
        sendcom += "&range2=";
        custom_micro_int = (EditText) findViewById(R.id.nc_custom_micro_int);
        custom_micro_intm = (RadioButton) findViewById(R.id.nc_custom_micro_intm);
        custom_micro_inth = (RadioButton) findViewById(R.id.nc_custom_micro_inth);
        custom_micro_intd = (RadioButton) findViewById(R.id.nc_custom_micro_intd);

            // Same padding as custom2: 7 with days gives "07D"; minutes allow 15 to 59 and hours 1
            // to 23.
            if (!custom_micro_int.getText().toString().equals("")) {
                if (custom_micro_intm.isChecked()) {
                    if (myisIntInRange(custom_micro_int.getText().toString(), 15, 59, true)) {
                        // Всё ок
                        sendcom += Integer.valueOf(custom_micro_int.getText().toString()) < 10 ? "0" + custom_micro_int.getText().toString() : custom_micro_int.getText().toString();
                    } else {
                        // Ошибка!
                        return;
                    }
                    sendcom += "M";
                }

                if (custom_micro_inth.isChecked()) {
                    if (myisIntInRange(custom_micro_int.getText().toString(), 1, 23, true)) {
                        // Всё ок
                        sendcom += Integer.valueOf(custom_micro_int.getText().toString()) < 10 ? "0" + custom_micro_int.getText().toString() : custom_micro_int.getText().toString();
                    } else {
                        // Ошибка!
                        return;
                    }
                    sendcom += "H";
                }

                if (custom_micro_intd.isChecked()) {
                    if (myisIntInRange(custom_micro_int.getText().toString(), 1, 30, true)) {
                        // Всё ок
                        sendcom += Integer.valueOf(custom_micro_int.getText().toString()) < 10 ? "0" + custom_micro_int.getText().toString() : custom_micro_int.getText().toString();
                    } else {
                        // Ошибка!
                        return;
                    }
                    sendcom += "D";
                }
            } else {
                Toast.makeText(context, getString(R.string.nc_custom2_noint), Toast.LENGTH_SHORT).show();
                return;
            }

        Log.d("comandsact", sendcom);
        sendCom(sid + sendcom);
    }

	/**
	 * Sends a custom3 command whose group value lists the checked options. Each part is
	 * URL-encoded, so every plus sign goes out as %2B; with no box checked the group is sent
	 * empty.
	 */
	public void bnSendCustom3(View v) {
		String com = "";
		com += "&command_id=" + curcom.id;
		com += "&group=";
		CheckBox chk1 = (CheckBox) findViewById(R.id.nc_custom3_chk1);
		CheckBox chk2 = (CheckBox) findViewById(R.id.nc_custom3_chk2);
		CheckBox chk3 = (CheckBox) findViewById(R.id.nc_custom3_chk3);
		switch (curcom.id) {
		// 17309440 is 0x01081f00, the id whose form shows three boxes. Example: boxes 1 and 3 give
		// "On%2BSleep%2BOnline".
		case 17309440:
			try {
				if (chk1.isChecked()) {
					com += URLEncoder.encode("On+", "UTF-8");
				}
				if (chk2.isChecked()) {
					com += URLEncoder.encode("Off+", "UTF-8");
				}
				if (chk3.isChecked()) {
					com += URLEncoder.encode("Sleep+Online", "UTF-8");
				}
				Log.d("comandsact", "com " + com);
				sendCom(sid + com);
			} catch (Exception ex) {
				Log.d("comandsact", ex.toString());
			}
			break;
		// The other custom3 id reads only the first two boxes. Example: both checked give
		// "Gprs%2BSms".
		default:
			try {
				if (chk1.isChecked())
					com += URLEncoder.encode("Gprs+", "UTF-8");
				if (chk2.isChecked())
					com += URLEncoder.encode("Sms", "UTF-8");
				Log.d("comandsact", "com " + com);
				sendCom(sid + com);
			} catch (Exception ex) {
				Log.d("comandsact", ex.toString());
			}
			break;
		}
	}

	/**
	 * Sends the whole micro configuration as upper-case parameters: both alarm date-times,
	 * intervals and modes, then time zone, SMS event flags, line mode, server, port, and the
	 * optional APN, device password and phones. A failed check shows a toast and returns before
	 * sendCom, and any exception shows the bad-fields toast instead.
	 */
	public void bnSendcustom_micro_config(View v) {
		String com = "";
		try {
			com += "&command_id=" + curcom.id;

			String dates = ((TextView) findViewById(R.id.nc_custom_micro_config_t1dtpick))
					.getText().toString();
			// Date and time are joined with a space, which URL encoding turns into a plus sign.
			dates += " "
					+ ((Button) findViewById(R.id.nc_custom_micro_config_t1dtpicktime))
							.getText().toString();
			com += "&ALARMDATE_TIME1="
					+ URLEncoder.encode(dates, "UTF-8");

			dates = ((TextView) findViewById(R.id.nc_custom_micro_config_t2dtpick))
					.getText().toString();
			dates += " "
					+ ((Button) findViewById(R.id.nc_custom_micro_config_t2dtpicktime))
							.getText().toString();
			com += "&ALARMDATE_TIME2="
					+ URLEncoder.encode(dates, "UTF-8");

			EditText et = (EditText) findViewById(R.id.nc_custom_micro_config_t1int);
			RadioButton M = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1intm);
			RadioButton H = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1inth);
			RadioButton D = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1intd);
			String interval = et.getText().toString();

			// An empty interval stops the send. A filled one is range-checked for the checked unit
			// and padded below 10; with no unit checked the text goes out unchanged and no
			// ALARM_INTERVAL_TYPE1 is added.
			if (et.getText().toString().equals("")) {

				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_noint1),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (M.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 15, 43200, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE1=M";

			}
			if (H.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 720, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE1=H";
			}
			if (D.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 30, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE1=D";
			}

			com += "&ALARM_INTERVAL1=" + interval;

			et = (EditText) findViewById(R.id.nc_custom_micro_config_t2int);
			M = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2intm);
			H = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2inth);
			D = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2intd);
			// Timer 2 follows the same rules with its own field, unit radios and messages.
			interval = et.getText().toString();

			if (et.getText().toString().equals("")) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_noint2),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (M.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 15, 43200, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE2=M";

			}
			if (H.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 720, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE2=H";
			}
			if (D.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 30, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE2=D";
			}

			com += "&ALARM_INTERVAL2=" + interval;

			CheckBox t1m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1);
			CheckBox t1m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2);
			CheckBox t1m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3);
			CheckBox t1m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4);
			CheckBox t1m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5);
			CheckBox t1m6 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6);
			CheckBox t1m7 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7);
			CheckBox t1m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8);
			CheckBox t1m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9);
			CheckBox t1m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10);
			if (!t1m1.isChecked() && !t1m2.isChecked() && !t1m3.isChecked()
					&& !t1m4.isChecked() && !t1m5.isChecked()
					&& !t1m6.isChecked() && !t1m7.isChecked()
					&& !t1m8.isChecked() && !t1m9.isChecked()
					&& !t1m10.isChecked()) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_nomode1),
						Toast.LENGTH_SHORT).show();
				return;
			}

			String mode = "";
			int countmode = 0;

			// Tokens are joined with spaces, trimmed and encoded, e.g. G1, GE and MO give
			// "G1+GE+MO"; one to four modes are allowed per timer.
			com += "&WORKINGMODE_1=";
			if (t1m1.isChecked()) {
				mode += "G1 ";
				countmode++;
			}
			if (t1m2.isChecked()) {
				mode += "G2 ";
				countmode++;
			}
			if (t1m3.isChecked()) {
				mode += "GE ";
				countmode++;
			}
			if (t1m4.isChecked()) {
				mode += "S1 ";
				countmode++;
			}
			if (t1m5.isChecked()) {
				mode += "S2 ";
				countmode++;
			}
			if (t1m6.isChecked()) {
				mode += "SE ";
				countmode++;
			}
			if (t1m7.isChecked()) {
				mode += "F ";
				countmode++;
			}
			if (t1m8.isChecked()) {
				mode += "ME ";
				countmode++;
			}
			if (t1m9.isChecked()) {
				mode += "MD ";
				countmode++;
			}
			if (t1m10.isChecked()) {
				mode += "MO ";
				countmode++;
			}

			if (countmode > 4) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_toomanymode),
						Toast.LENGTH_SHORT).show();
				return;
			}

			com += URLEncoder.encode(mode.trim(), "UTF-8");

			CheckBox t2m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1);
			CheckBox t2m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2);
			CheckBox t2m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3);
			CheckBox t2m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4);
			CheckBox t2m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5);
			CheckBox t2m6 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6);
			CheckBox t2m7 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7);
			CheckBox t2m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8);
			CheckBox t2m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9);
			CheckBox t2m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10);
			if (!t2m1.isChecked() && !t2m2.isChecked() && !t2m3.isChecked()
					&& !t2m4.isChecked() && !t2m5.isChecked()
					&& !t2m6.isChecked() && !t2m7.isChecked()
					&& !t2m8.isChecked() && !t2m9.isChecked()
					&& !t2m10.isChecked()) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_nomode2),
						Toast.LENGTH_SHORT).show();
				return;
			}

			mode = "";
			countmode = 0;

			// Timer 2's modes are built and limited the same way.
			com += "&WORKINGMODE_2=";
			if (t2m1.isChecked()) {
				mode += "G1 ";
				countmode++;
			}
			if (t2m2.isChecked()) {
				mode += "G2 ";
				countmode++;
			}
			if (t2m3.isChecked()) {
				mode += "GE ";
				countmode++;
			}
			if (t2m4.isChecked()) {
				mode += "S1 ";
				countmode++;
			}
			if (t2m5.isChecked()) {
				mode += "S2 ";
				countmode++;
			}
			if (t2m6.isChecked()) {
				mode += "SE ";
				countmode++;
			}
			if (t2m7.isChecked()) {
				mode += "F ";
				countmode++;
			}
			if (t2m8.isChecked()) {
				mode += "ME ";
				countmode++;
			}
			if (t2m9.isChecked()) {
				mode += "MD ";
				countmode++;
			}
			if (t2m10.isChecked()) {
				mode += "MO ";
				countmode++;
			}

			if (countmode > 4) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_toomanymode),
						Toast.LENGTH_SHORT).show();
				return;
			}

			com += URLEncoder.encode(mode.trim(), "UTF-8");

			Spinner sp = (Spinner) findViewById(R.id.nc_custom_micro_config_timezone);
			// The time zone is the spinner's item text, encoded as is.
			String sz = sp.getSelectedItem().toString();
			com += "&TIMEZONE=" + URLEncoder.encode(sz, "UTF-8");

			CheckBox m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1);
			CheckBox m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2);
			CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3);
			CheckBox m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4);
			CheckBox m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5);

			// Flags are the numbers of the checked SMS boxes, e.g. 1, 3 and 5 give "1+3+5" after
			// encoding; with none checked EVENT_FLAGS is omitted.
			String sms_flags = "";
			if (m1.isChecked())
				sms_flags += "1 ";
			if (m2.isChecked())
				sms_flags += "2 ";
			if (m3.isChecked())
				sms_flags += "3 ";
			if (m4.isChecked())
				sms_flags += "4 ";
			if (m5.isChecked())
				sms_flags += "5 ";
			sms_flags = sms_flags.trim();
			if (!sms_flags.isEmpty()) {
				com += "&EVENT_FLAGS=" + URLEncoder.encode(sms_flags, "UTF-8");
			}

			// Enabled radios send 4 or 5; disabled ones mean fillMicroConfig found another line
			// mode and stored it in the tag.
			if (findViewById(R.id.nc_custom_micro_config_polarity1).isEnabled()) {
				if (((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity1))
						.isChecked()) {
					com += "&LINE_MODE=" + "4";
				} else {
					com += "&LINE_MODE=" + "5";
				}
			} else {
				// when the polarity choice is disabled, the line mode is kept in the view's tag
				Integer ln = (Integer) findViewById(
						R.id.nc_custom_micro_config_polarity1).getTag();
				com += "&LINE_MODE=" + String.valueOf(ln.intValue());
			}

			// This local hides the server field inside this method only; sendCom still uses the
			// field.
			String server = ((EditText) findViewById(R.id.nc_custom_micro_config_server))
					.getText().toString();
			// Server and port are required; the other network and phone fields are optional and
			// left out when empty.
			if (!server.isEmpty()) {
				com += "&SERVER=" + URLEncoder.encode(server, "UTF-8");
			} else {
				Toast.makeText(
						context,
						getString(R.string.nc_custom_micro_config_notall,
								getString(R.string.nc_custom_micro_config_server_hint)),
						Toast.LENGTH_LONG).show();
				return;
			}

			String port = ((EditText) findViewById(R.id.nc_custom_micro_config_port))
					.getText().toString();
			if (!port.isEmpty()) {
				com += "&PORT=" + URLEncoder.encode(port, "UTF-8");
			} else {
				Toast.makeText(
						context,
						getString(R.string.nc_custom_micro_config_notall,
								getString(R.string.nc_custom_micro_config_port_hint)),
						Toast.LENGTH_LONG).show();
				return;
			}

			String apn = ((EditText) findViewById(R.id.nc_custom_micro_config_apn))
					.getText().toString();
			if (!apn.isEmpty()) {
				com += "&APN=" + URLEncoder.encode(apn, "UTF-8");
			}

			String pass = ((EditText) findViewById(R.id.nc_custom_micro_config_devpass))
					.getText().toString();
			if (!pass.isEmpty()) {
				com += "&DEVICE_PWD=" + URLEncoder.encode(pass, "UTF-8");
			}

			String phone1 = ((EditText) findViewById(R.id.nc_custom_micro_config_fnum))
					.getText().toString();
			if (!phone1.isEmpty()) {
				com += "&PHONE1=" + URLEncoder.encode(phone1, "UTF-8");
			}

			phone1 = ((EditText) findViewById(R.id.nc_custom_micro_config_snum))
					.getText().toString();
			if (!phone1.isEmpty()) {
				com += "&PHONE2=" + URLEncoder.encode(phone1, "UTF-8");
			}

			// the device password is masked in the log
			Log.d("comandsact", com.replaceAll("&DEVICE_PWD=[^&]*", "&DEVICE_PWD=***"));
			sendCom(sid + com);
		} catch (Exception ex) {
			Toast.makeText(context,
					getString(R.string.nc_custom_micro_config_badfields),
					Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Sends a command built from its generated form, or with no parameters when curcom has none.
     * Params are walked in layout order, with c following the view ids 1 to n; each value is
     * checked by type and appended as &name=value, and the first failed check shows a toast and
     * stops. Commands 17769472 and 35913728 on device types 13 and 20 first need confirmation in a
     * firmware warning.
     */
    public void bnSend(View view) {


        String comstring = "&command_id=" + String.valueOf(curcom.id);
        if (curcom.params != null) {
            Iterator params = curcom.params.iterator();
            EditText[] et = new EditText[curcom.params.size()];
            Button[] db = new Button[curcom.params.size()];
            LinearLayout rdwparams = (LinearLayout) findViewById(R.id.nc_com_lay_params);
            int c = 0;
            while (params.hasNext()) {
                com_param p = (com_param) params.next();
                // c grows by one for every param in both branches, matching the ii counter of the
                // form builder.
                if(! p.type.equals("datetimepicker")) {
                    et[c] = (EditText) findViewById(c + 1);
                    String tmpstr = "&" + p.name + "=";
                    String comparamstr = et[c].getText().toString();
                    // An empty field stops the send whatever its type; the read-only current-time
                    // field always has text, so it passes.
                    if (!comparamstr.equals("")) {
                        if (p.type.equals("text") || p.type.equals("phone")) {
                            int testcond = 1;
                            // Length is checked only when max is positive. Example: min 4 and max
                            // 8 reject "abc" and accept "abcd".
                            if (p.max > 0 && (comparamstr.length() < p.min || comparamstr.length() > p.max)) testcond = 0;

                            if (testcond == 1) {
                                try {
                                    comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                } catch (UnsupportedEncodingException uee) {
                                    Log.d("comandsact", uee.toString());
                                }

                                comstring = comstring + tmpstr + comparamstr;
                            } else {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + String.format(getString(R.string.nc_textor), String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                        } else if (p.type.equals("range")) {

                            try {
                                int iparam = Integer.valueOf(comparamstr);
                                int testcond = 1;
                                // A negative min or max means no bound on that side.
                                if (p.min >= 0 && iparam < p.min) testcond = 0;
                                if (p.max >= 0 && iparam > p.max) testcond = 0;

                                if (testcond == 1) {
                                    // pad with leading zeros up to the parameter width
                                    if (p.width > 0) {
                                        int strdiff = p.width - comparamstr.length();
                                        if (strdiff > 0) for (int zr = 0; zr < strdiff; zr++)
                                            comparamstr = "0" + comparamstr;
                                    }

                                    comstring = comstring + tmpstr + comparamstr;
                                } else {
                                    Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + String.format(getString(R.string.nc_rangeor), String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + String.format(getString(R.string.nc_rangeor), String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                        } else if (p.type.equals("timezone")) {
                            // Timezone values use the same bounds rule as range but are
                            // URL-encoded, so "+3" goes out as "%2B3". The messages name the param
                            // rather than its hint, and a value that is not a number shows the
                            // range -12 to 12.
                            try {
                                int iparam = Integer.valueOf(comparamstr);
                                int testcond = 1;
                                if (p.min >= 0 && iparam < p.min) testcond = 0;
                                if (p.max >= 0 && iparam > p.max) testcond = 0;

                                if (testcond == 1) {

                                    try {
                                        comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                    } catch (UnsupportedEncodingException uee) {
                                        Log.d("comandsact", uee.toString());
                                    }

                                    comstring = comstring + tmpstr + comparamstr;
                                } else {
                                    Toast toast = Toast.makeText(context, "\"" + p.name + "\":" + getString(R.string.nc_rangeor, String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(context, "\"" + p.name + "\":" + getString(R.string.nc_rangeor, "-12", "12"), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                        } else if (p.type.equals("ipendpoint")) {
                            // Accepts four dot-separated numbers from 0 to 255, then a colon and a
                            // port of one to five digits; the port is required.
                            Pattern ip = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]):(\\d{1,5})$");
                            if (ip.matcher(comparamstr).matches()) {

                                try {
                                    comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                } catch (UnsupportedEncodingException uee) {
                                    Log.d("comandsact", uee.toString());
                                }

                                comstring = comstring + tmpstr + comparamstr;
                            } else {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + getString(R.string.nc_ipor), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                        } else if (p.type.equals("dnsendpoint")) {
                            // Accepts the same address form, or a host name of dot-separated
                            // labels of letters, digits and hyphens whose last label has one to
                            // three letters or digits, optionally followed by up to five port
                            // digits. The failure toast shows only the hint.
                            Pattern ip = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]):(\\d{1,5})$");
                            Pattern dn = Pattern.compile("^(?:[A-Za-z0-9-]+\\.)+[A-Za-z0-9]{1,3}(:?\\d{1,5})?$");

                            Matcher mip = ip.matcher(comparamstr);
                            Matcher mdn = dn.matcher(comparamstr);

                            if (mip.matches() || mdn.matches()) {

                                try {
                                    comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                } catch (UnsupportedEncodingException uee) {
                                    Log.d("comandsact", uee.toString());
                                }

                                comstring = comstring + tmpstr + comparamstr;
                            } else {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\"", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                        } else if (p.type.equals("currentlocaltime")) {
                            // The field's text is ignored: the value is the time at sending in the
                            // user's zone, followed by user_tz.
                            Date dt = new Date();
                           SimpleDateFormat simpleDateFormat =
                                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
                            String mynowval = user_tz.substring(0,3)+user_tz.substring(4,6);
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+mynowval));
                            String currdatetime= simpleDateFormat.format(dt);
                            try {
                                comparamstr = URLEncoder.encode(currdatetime+user_tz, "UTF-8");
                            } catch (UnsupportedEncodingException uee) {
                                comparamstr =  currdatetime+user_tz;
                            }

                            comstring = comstring + tmpstr + comparamstr;
                        }
                    } else {
                        Toast toast = Toast.makeText(context, getString(R.string.nc_allfieldrule), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    c++;
                }else{
                    // Date-time buttons are found by the same id scheme. Parsing and formatting
                    // both use the device zone, so the user-zone text on the button goes out
                    // unchanged, labelled with user_tz. Example: "05.03.<year>,14:20" becomes
                    // "<year>-03-05T14:20:00.000000" plus the zone.
                    db[c]= (Button) findViewById(c+1);
                    String tmpstr = "&" + p.name + "=";
                    String comparamstr = db[c].getText().toString();
                    SimpleDateFormat simpleDateFormat =
                       new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                    Date fromUser = null;
                    try{
                        fromUser = simpleDateFormat.parse(comparamstr);
                        String dateTimeConverted =
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
                                .format(fromUser);
                        comparamstr = URLEncoder.encode(dateTimeConverted+user_tz, "UTF-8");
                        comstring = comstring + tmpstr + comparamstr;
                    }catch(Exception iae){
                        // fall back to rebuilding the date from the button text by hand
                        String[] datexsplit = comparamstr.split(",");
                        // The fallback reorders the dd.MM.yyyy parts by hand and appends user_tz
                        // without URL encoding.
                        String[] datesplit = datexsplit[0].split("\\.");
                        comparamstr = datesplit[2]+"-"+datesplit[1]+"-"+datesplit[0]+"T"+datexsplit[1]+":00.000000";
                        comstring = comstring + tmpstr + comparamstr + user_tz;
                    }

                    c++;
                }

            }
        }



            Log.d("comandsact", "com " + comstring);

            // For these two device types and two ids the send waits for the firmware warning;
            // Cancel drops it.
            if (device_type_id == 13 || device_type_id == 20) {

                // these commands need a firmware warning on these device types
                if (curcom.id == 17769472 || curcom.id == 35913728) {

                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    if(device_type_id==13) {
                        adb.setMessage(getString(R.string.nc_firmware_warning,
                                getString(R.string.nc_mm_name)));
                    } else {
                        adb.setMessage(getString(R.string.nc_firmware_warning,
                                getString(R.string.nc_mmplus_name)));
                    }

                    final String _comstring = comstring;
                    adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            sendCom(sid + _comstring);

                        }
                    });
                    adb.setNegativeButton(android.R.string.cancel, null);
                    adb.show();
                } else {
                    sendCom(sid + comstring);

                }
            } else {

                sendCom(sid + comstring);

            }
    }

/**
 * Searches the tree depth first for comid and sends it with no parameters when the match has none.
 * A match with params becomes curcom but sends nothing and the search goes on. Each recursive call
 * has its own isCommandFound, so a send inside a sublist does not end the search at this level.
 */
public void findAndSend(int comid, ArrayList<command> commands) {
    Iterator<command> comiterator = commands.iterator();
    boolean isCommandFound = false;
    while (!isCommandFound && comiterator.hasNext()) {
        command cmdx = comiterator.next();
        if (cmdx.id == comid) {

            curcom = cmdx;
            String comstring = "&command_id=" + String.valueOf(curcom.id);

            if (curcom.params == null) {
                Log.d("comandsact", "com " + comstring);

                sendCom(sid + comstring);
                isCommandFound = true; //killing the search
                break;
            }
        } else {
            if (cmdx.subcom != null) {
                findAndSend(comid, cmdx.subcom);
            }
        }
    }
}

    /**
     * Fills path with the list positions that lead, level by level, to the command with this id.
     * Returns false, with path as it was, when the command is not in the tree.
     */
    private boolean commandPath(int comid, ArrayList<command> list, ArrayList<Integer> path) {
        // Example: a command at position 2 of the top list whose subcommand at position 0 has the
        // id gives path [2, 0]. Each failed branch removes its own position, so path returns to
        // its old length.
        if (list == null) return false;
        for (int pos = 0; pos < list.size(); pos++) {
            path.add(pos);
            if (list.get(pos).id == comid || commandPath(comid, list.get(pos).subcom, path)) return true;
            path.remove(path.size() - 1);
        }
        return false;
    }

    /**
     * Checks for a connected network, builds the send URL with api_key, the encoded password and
     * comstring after server_device_id=, then asks the user to confirm. Only the positive button
     * starts sendCommandTask, so cancelling sends nothing.
     */
    public void sendCom(String comstring) {
        String urlstring;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {

            urlstring = server + "monitoring/command_send?";

            try {
                urlstring = urlstring + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + comstring;
            } catch (UnsupportedEncodingException uee) {
                Log.d("comandsact", uee.toString());
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setCancelable(true);

            // The message reads: first text, device name in quotes, second text and IMEI in bold,
            // third text, a blank line, then curcom.name in bold; curcom must already be set.
            SpannableString ns = new SpannableString(getString(R.string.nc_sendq1));
            SpannableString nsd = new SpannableString(" \"" + name + "\" " + getString(R.string.nc_sendq2) + " " + imei);
            nsd.setSpan(new StyleSpan(Typeface.BOLD), 0, nsd.length(), 0);
            SpannableString nscom = new SpannableString(curcom.name);
            nscom.setSpan(new StyleSpan(Typeface.BOLD), 0, nscom.length(), 0);
            SpannableString nse = new SpannableString(" " + getString(R.string.nc_sendq3) + "\n\n");
            SpannableStringBuilder cs = new SpannableStringBuilder(ns);
            cs.append(nsd);
            cs.append(nse);
            cs.append(nscom);
            adb.setMessage(cs);
            final String urlstring2 = urlstring;
            adb.setPositiveButton(getString(R.string.nc_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // положительная кнопка
                    sendCommandTask sct = new sendCommandTask();
                    sct.execute(urlstring2);
                }
            });
            adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
        } else {

            // Offline, only a toast is shown and the built command is dropped.
            Toast toast = Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Sends the prepared URL as a POST without a body, since every parameter is in the query
     * string, and reads a JSON object reply. Code 1001 becomes "OK", any other code is returned as
     * is, and message goes into requestmes. A non-200 status or any exception returns
     * "error.invalid url", and a reply without code returns an empty string.
     */
    private String comSendRequest(String urlstring) throws IOException {
        writelog("com devstatrequest begin");
        InputStream is = null;


        String res = "";
        try {
            URL url = new URL(urlstring);
            final HttpURLConnection urlConnection;
            // The HTTPS class is chosen when the URL text contains "https" anywhere; both branches
            // set POST the same way.
            if(url.toString().contains("https")){
                urlConnection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
            }else{
                urlConnection = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }
            // Reads wait up to 20 seconds and the connection up to 25 seconds before an exception
            // turns into the error result.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(25000);
            urlConnection.setDoInput(true);

            Log.d("comandsact", "send comsend request");
            urlConnection.connect();

            int response = (urlConnection).getResponseCode();

            if (response != 200) {
                res = "error.invalid url";
                writelog("com comsendrequest error");
                return res;
            }
            is = urlConnection.getInputStream();
            Log.d("comandsact", "got response on send commands");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            JsonReader reader = new JsonReader(isr);
            reader.beginObject();
            while (reader.hasNext()) {
                String token = reader.nextName();

                if (token.equals("code")) {
                    // JsonReader.nextString also returns numbers as text, so the code works
                    // whether the server sends it quoted or not.
                    res = reader.nextString();
                    if (res.equals("1001")) {
                        res = "OK";
                    }
                } else if (token.equals("message")) {
                    requestmes = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

            Log.d("comandsact", "com command send");

            writelog("com commandsendreq exit");
        } catch (Exception e) {
            Log.d("comandsact", e.toString());
            writelog("com commandsendrequest exception " + e.toString());
            res = "error.invalid url";
            return res;
        } finally {
            // The stream is closed on every exit; a failure in close is thrown as IOException,
            // which sendCommandTask turns into the error result.
            if (is != null) {
                is.close();
            }
        }
        return res;

    }

/**
 * Opens the device state screen with id and closes this one.
 */
public void bnStateAction(View view){
    Intent in = new Intent(context, NewDeviceStatesActivity.class);
    in.putExtra("id", id);
    startActivity(in);
    finish();
}

/**
 * Opens the track screen with all device extras and closes this one; a failure is only logged.
 */
public void bnTrackAction(View view) {
    try {
        Intent in = new Intent(context, NewTrackActivity.class);

        in.putExtra("name", name);
        in.putExtra("sid", sid);
        in.putExtra("id", id);
        in.putExtra("lat", lat);
        in.putExtra("lng", lng);
        in.putExtra("imei", imei);
        startActivity(in);
        finish();
    } catch (Exception e) {
        Log.d("comandsact", "map try gotoTrack with:" + e.toString());
    }

}

/**
 * Opens the history screen with the same extras as the track screen and closes this one; a failure
 * is only logged.
 */
public void bnHistoryAction(View view) {
    try {
        Intent in = new Intent(context, HistoryActivity.class);

        in.putExtra("name", name);
        in.putExtra("sid", sid);
        in.putExtra("id", id);
        in.putExtra("lat", lat);
        in.putExtra("lng", lng);
        in.putExtra("imei", imei);
        startActivity(in);
        finish();
    } catch (Exception e) {
        Log.d("comandsact", "command try gotoHistory with:" + e.toString());
        writelog("command try gotoHistory with:" + e.toString());
    }
}

/**
 * Picks the map screen from the map_source preference, "yandex" or "osm", and keeps this screen
 * open. sid goes out as an Integer here, unlike the String extras the other screens get.
 */
public void bnMapAction(View  view){

    Intent in = null;
    SharedPreferences mapprefs =getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
    if (mapprefs.getString("map_source", getString(R.string.default_map_source)).equals("yandex")) {
        in = new Intent (context, NewYMactivity.class);
    }else if (mapprefs.getString("map_source", getString(R.string.default_map_source)).equals("osm")) {
        in = new Intent (context, OSMMapActivity.class);
    }
    in.putExtra("sid", Integer.valueOf(sid));
    in.putExtra("name", name);
    in.putExtra("lat", lat);
    in.putExtra("lng", lng);
    // A latitude or longitude of "0" or the nodata text means no position, so a toast explains why
    // the map is not opened.
    if (lat.equals("0") || lat.equals(getString(R.string.nodata)) ||
            lng.equals("0") || lng.equals(getString(R.string.nodata))) {
        Toast toast = Toast.makeText(context, getString(R.string.newds_badgeo),
                Toast.LENGTH_LONG);
        toast.show();
    } else {
        startActivity(in);
    }

}

    /**
     * The argument is the full request URL built by getCommands. Posts it, then parses the reply:
     * code (1001 becomes "OK"), message into requestmes, and commands, read as objects with id,
     * name, description, custom, params and a recursive subcmd. A command whose param values fail
     * to parse is left out. Returns the code, "no_commands" when commands is not an object, or
     * "error.invalid url" on a bad status or exception.
     */
    private String comListRequestV1_1(String api_key) throws IOException {
        writelog("dev devstatrequest v1.1 begin");
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        String retcode = "";

        try {

            URL url = new URL(api_key);
            if (url.toString().contains("https")) {
                urlConnection = (HttpsURLConnection) url
                        .openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");

            } else {
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }
            ((HttpURLConnection) urlConnection).setReadTimeout(20000);
            ((HttpURLConnection) urlConnection).setConnectTimeout(25000);

            ((HttpURLConnection) urlConnection)
                    .setDoInput(true);
            Log.d("comandsact", "send comlist request");
            ((HttpURLConnection) urlConnection).connect();
            if (((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = urlConnection.getInputStream();
                Log.d("comandsact", "got response on commands");
                InputStreamReader streamReader = new InputStreamReader(
                        inStream, "UTF-8");
                JsonReader jsonReader = new JsonReader(streamReader);

                jsonReader.beginObject(); //первая скобка {

                retcode = "";
                commands = new ArrayList<>();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        retcode = jsonReader.nextString();
                        if (retcode.equals("1001")) retcode = "OK";

                    } else if (name.equals("message")) {
                        requestmes = jsonReader.nextString();

                    } else if (name.equals("commands") && retcode.equals("OK")) {
                        // Key order matters: a commands entry that appears before an OK code is
                        // skipped like an unknown key.
                        JsonToken nextToken = jsonReader.peek();

                        if (nextToken == JsonToken.BEGIN_OBJECT) {
                            jsonReader.beginObject();

                            while (jsonReader.hasNext()) {
                                JsonToken nextToken2 = jsonReader.peek();
                                if (nextToken2 == JsonToken.BEGIN_OBJECT) {

                                    jsonReader.beginObject();
                                    command newcom = new command();
                                    boolean faulterror = false;
                                    while (jsonReader.hasNext()) {//читаем construct команды

                                        String nextName = jsonReader.nextName();
                                        if (nextName.equals("id"))
                                            newcom.id = jsonReader.nextInt();
                                        else if (nextName.equals("name"))
                                            newcom.name = jsonReader.nextString();
                                        else if (nextName.equals("description"))
                                            newcom.desc = jsonReader.nextString();
                                        else if (nextName.equals("custom"))
                                            newcom.custom=jsonReader.nextInt();
                                        else if (nextName.equals("params")) {
                                            JsonToken nextToken3 = jsonReader.peek();

                                            // params is an object whose values are param objects;
                                            // their keys are ignored and the order of appearance
                                            // becomes the form order.
                                            if (nextToken3 == JsonToken.BEGIN_OBJECT) {
                                                jsonReader.beginObject();
                                                newcom.params = new ArrayList<>();
                                                while (jsonReader.hasNext()) {
                                                    JsonToken nextToken4 = jsonReader.peek();
                                                    if (nextToken4 == JsonToken.BEGIN_OBJECT) {
                                                        jsonReader.beginObject();
                                                        com_param newcom_param = new com_param();
                                                        while (jsonReader.hasNext()) {//читаем параметры команды

                                                            String nextName2 = jsonReader.nextName();
                                                            // A value of the wrong type is skipped and marks the
                                                            // whole command, which is then not added to the
                                                            // list.
                                                            try {
                                                                if (nextName2.equals("type"))
                                                                    newcom_param.type = jsonReader.nextString();
                                                                else if (nextName2.equals("name"))
                                                                    newcom_param.name = jsonReader.nextString();
                                                                else if (nextName2.equals("hint"))
                                                                    newcom_param.hint = jsonReader.nextString();
                                                                else if (nextName2.equals("min"))
                                                                    newcom_param.min = jsonReader.nextInt();
                                                                else if (nextName2.equals("max"))
                                                                    newcom_param.max = jsonReader.nextInt();
                                                                else if (nextName2.equals("width"))
                                                                    newcom_param.width = jsonReader.nextInt();
                                                                else if (nextName2.equals("default"))
                                                                    newcom_param.dfault = jsonReader.nextInt();
                                                                else if (nextName2.equals("format"))
                                                                    newcom_param.format = jsonReader.nextString();
                                                                else
                                                                    jsonReader.skipValue();
                                                            } catch (Exception e){
                                                                jsonReader.skipValue();
                                                                Log.d("comandsact",e.toString());
                                                                faulterror= true;
                                                            }
                                                        }
                                                        // The param is still added to the command's own
                                                        // list; only the command as a whole is dropped when
                                                        // the mark is set.
                                                        newcom.params.add(newcom_param);
                                                        jsonReader.endObject();
                                                    } else
                                                        jsonReader.skipValue();
                                                }
                                                jsonReader.endObject();
                                            } else
                                                jsonReader.skipValue();
                                        }
                                        else if (nextName.equals("subcmd")) {
                                            // Subcommands use the same shape and are read
                                            // recursively by getSubCom.
                                            newcom.subcom = getSubCom(jsonReader);
                                        }

                                        else
                                            jsonReader.skipValue();
                                    }
                                    if (!faulterror) {
                                        commands.add(newcom);
                                        Log.d("comandsact", "com comlistrequest add item:" + String.valueOf(newcom.id) + " " + newcom.name);
                                    }

                                    jsonReader.endObject();
                                } else
                                    jsonReader.skipValue();
                            }
                            jsonReader.endObject();
                        } else {
                            // A commands value that is not an object, such as an array, ends
                            // parsing here; getCommandsTask treats "no_commands" like any other
                            // non-OK result.
                            jsonReader.close();
                            Log.d("comandsact", "got commands list - no commands");
                            return "no_commands";
                        }
                    } else
                        jsonReader.skipValue();
                }
                jsonReader.endObject();
                jsonReader.close();
                Log.d("comandsact", "com commands list");

                writelog("com commandsreq exit");
                return retcode;


            } else {
                writelog("com comlistrequest error");
                return "error.invalid url";
            }


        } catch (Exception e) {
            Log.d("comandsact", e.toString());
            writelog("com commandsrequest exception " + e.toString());
            return "error.invalid url";
        } finally {
            if (inStream != null) {
                inStream.close();
            }

        }
    }

    /**
     * Reads a subcmd object with the same command shape as the top level, recursing for deeper
     * levels and dropping commands whose param values fail to parse. An empty object gives an
     * empty, non-null list, so a tap on that command still descends into an empty level.
     */
    public ArrayList<command> getSubCom(JsonReader jsonReader) throws IOException {
        ArrayList<command> subcom = new ArrayList<>();
        JsonToken nextToken2 = jsonReader.peek();
        if (nextToken2 == JsonToken.BEGIN_OBJECT) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                JsonToken nextToken = jsonReader.peek();
                if (nextToken == JsonToken.BEGIN_OBJECT) {

                    jsonReader.beginObject();
                    command newcom = new command();
                    boolean faulterror = false;
                    while (jsonReader.hasNext()) {//читаем construct команды

                        String nextName = jsonReader.nextName();
                        if (nextName.equals("id"))
                            newcom.id = jsonReader.nextInt();
                        else if (nextName.equals("name"))
                            newcom.name = jsonReader.nextString();
                        else if (nextName.equals("description"))
                            newcom.desc = jsonReader.nextString();
                        else if (nextName.equals("custom"))
                            newcom.custom=jsonReader.nextInt();
                        else if (nextName.equals("params")) {
                            JsonToken nextToken3 = jsonReader.peek();
                            if (nextToken3 == JsonToken.BEGIN_OBJECT) {
                                jsonReader.beginObject();
                                newcom.params = new ArrayList<>();
                                while (jsonReader.hasNext()) {
                                    JsonToken nextToken4 = jsonReader.peek();
                                    if (nextToken4 == JsonToken.BEGIN_OBJECT) {
                                        jsonReader.beginObject();
                                        com_param newcom_param = new com_param();
                                        while (jsonReader.hasNext()) {//читаем параметры команды

                                            String nextName2 = jsonReader.nextName();
                                            try {
                                                if (nextName2.equals("type"))
                                                    newcom_param.type = jsonReader.nextString();
                                                else if (nextName2.equals("name"))
                                                    newcom_param.name = jsonReader.nextString();
                                                else if (nextName2.equals("hint"))
                                                    newcom_param.hint = jsonReader.nextString();
                                                else if (nextName2.equals("min"))
                                                    newcom_param.min = jsonReader.nextInt();
                                                else if (nextName2.equals("max"))
                                                    newcom_param.max = jsonReader.nextInt();
                                                else if (nextName2.equals("width"))
                                                    newcom_param.width = jsonReader.nextInt();
                                                else if (nextName2.equals("default"))
                                                    newcom_param.dfault = jsonReader.nextInt();
                                                else if (nextName2.equals("format"))
                                                    newcom_param.format = jsonReader.nextString();
                                                else
                                                    jsonReader.skipValue();
                                            } catch (Exception e){
                                                jsonReader.skipValue();
                                                Log.d("comandsact",e.toString());
                                                faulterror= true;
                                            }
                                        }
                                        newcom.params.add(newcom_param);
                                        jsonReader.endObject();
                                    } else
                                        jsonReader.skipValue();
                                }
                                jsonReader.endObject();
                            } else
                                jsonReader.skipValue();
                        }
                        else if (nextName.equals("subcmd")) {
                            newcom.subcom = getSubCom(jsonReader);
                        }
                        else
                            jsonReader.skipValue();
                    }
                    if (!faulterror) {
                        subcom.add(newcom);
                        Log.d("comandsact", "com comlistrequest add subitem:" + String.valueOf(newcom.id) + " " + newcom.name);
                    }

                    jsonReader.endObject();
                } else
                    jsonReader.skipValue();
            }
            jsonReader.endObject();
        } else {
            Log.d("comandsact", "empty subcmd");
            return null;
        }
        return subcom;
    }

    /**
     * Builds a TLS socket factory whose trust managers accept only the certificates in the raw
     * testcontrol keystore. It reads the resource through the static context, so onCreate must
     * have run first.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception{

        // получаем keystore с сертификатом -

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(NewCommandsActivity.context.getResources().openRawResource(R.raw.testcontrol),"".toCharArray()); //raw открываем- password "".toCharArray())

        // создаем TrustManager, переводим на него наш keystore

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        //создаем sslContext, переводим на него наш trustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        //получаем наш сокетФабрик
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();

        return socketFactory;
    }

    /**
     * Older list parser with the same request and reply handling as comListRequestV1_1, but each
     * command keeps only id, name and params: description, custom and subcmd are skipped. There is
     * no per-command mark, so one param value of the wrong type throws and the whole request
     * returns the error result.
     */
    private String comListRequest(String api_key) throws IOException
    {
        writelog("dev devstatrequest begin");
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        String retcode = "";

        try {

            URL url =  new URL(api_key);
            if (url.toString().contains("https")) {
                urlConnection = (HttpsURLConnection) url
                        .openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");

            }
            else {
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }
            ((HttpURLConnection) urlConnection).setReadTimeout(20000);
            ((HttpURLConnection) urlConnection).setConnectTimeout(25000);

            ((HttpURLConnection) urlConnection)
                    .setDoInput(true);
            Log.d("comandsact","send comlist request");
            ((HttpURLConnection) urlConnection).connect();
            if (((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = urlConnection.getInputStream();
                Log.d("comandsact","got response on commands");
                InputStreamReader streamReader = new InputStreamReader(
                        inStream, "UTF-8");
                JsonReader jsonReader = new JsonReader(streamReader);

                jsonReader.beginObject(); //первая скобка {

                retcode = "";
                commands = new ArrayList<>();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")){
                        retcode = jsonReader.nextString();
                        if (retcode.equals("1001")) retcode ="OK";

                    }
                    else if (name.equals("message")){
                        requestmes = jsonReader.nextString();

                    }
                    else if (name.equals("commands") && retcode.equals("OK")){
                        JsonToken nextToken = jsonReader.peek();

                        if (nextToken == JsonToken.BEGIN_OBJECT) {
                            jsonReader.beginObject();

                            while (jsonReader.hasNext()) {
                                JsonToken nextToken2 = jsonReader.peek();
                                if (nextToken2 == JsonToken.BEGIN_OBJECT) {

                                    jsonReader.beginObject();
                                    command newcom = new command();

                                    while (jsonReader.hasNext()) {//читаем construct команды

                                        String nextName = jsonReader.nextName();
                                        if (nextName.equals("id"))
                                            newcom.id = jsonReader.nextInt();
                                        else if (nextName.equals("name"))
                                            newcom.name = jsonReader.nextString();
                                        else if (nextName.equals("params")) {
                                            JsonToken nextToken3 = jsonReader.peek();

                                            if (nextToken3 == JsonToken.BEGIN_OBJECT) {
                                                jsonReader.beginObject();
                                                newcom.params = new ArrayList<>();
                                                while (jsonReader.hasNext()) {
                                                    JsonToken nextToken4 = jsonReader.peek();
                                                    if (nextToken4 == JsonToken.BEGIN_OBJECT) {
                                                        jsonReader.beginObject();
                                                        com_param newcom_param = new com_param();
                                                        while (jsonReader.hasNext()) {//читаем параметры команды

                                                            String nextName2 = jsonReader.nextName();
                                                            if (nextName2.equals("type"))
                                                                newcom_param.type = jsonReader.nextString();
                                                            else if (nextName2.equals("name"))
                                                                newcom_param.name = jsonReader.nextString();
                                                            else if (nextName2.equals("hint"))
                                                                newcom_param.hint = jsonReader.nextString();
                                                            else if (nextName2.equals("min"))
                                                                newcom_param.min = jsonReader.nextInt();
                                                            else if (nextName2.equals("max"))
                                                                newcom_param.max = jsonReader.nextInt();
                                                            else if (nextName2.equals("width"))
                                                                newcom_param.width = jsonReader.nextInt();
                                                            else if (nextName2.equals("default"))
                                                                newcom_param.dfault = jsonReader.nextInt();
                                                            else
                                                                jsonReader.skipValue();
                                                        }
                                                        newcom.params.add(newcom_param);
                                                        jsonReader.endObject();
                                                    } else
                                                        jsonReader.skipValue();
                                                }
                                                jsonReader.endObject();
                                            } else
                                                jsonReader.skipValue();
                                        }
                                        else
                                            jsonReader.skipValue();
                                    }
                                    commands.add(newcom);
                                    Log.d("comandsact","com comlistrequest add item:"+String.valueOf(newcom.id)+" "+newcom.name);
                                    jsonReader.endObject();
                                } else
                                    jsonReader.skipValue();
                            }
                            jsonReader.endObject();
                        }
                        else {
                            jsonReader.close();
                            Log.d("comandsact","got commands list - no commands");
                            return "no_commands";
                        }
                    }
                    else
                        jsonReader.skipValue();
                }
                jsonReader.endObject();
                jsonReader.close();
                Log.d("comandsact","com commands list");

                writelog("com commandsreq exit");
                return retcode;


            } else {
                writelog("com comlistrequest error");
                return "error.invalid url";
            }



        } catch (Exception e) {
            Log.d("comandsact",e.toString());
            writelog("com commandsrequest exception "+e.toString());
            return "error.invalid url";
        }
        finally {
            if (inStream!=null) {
                inStream.close();
            }

        }
    }

    /**
     * Logs the user out: resets per-session preferences, clears the API key, deletes all cached
     * device rows, opens the login screen and finishes the activity held in the static context.
     * With remember me set, the login and password are kept and filleditors tells the login screen
     * to fill them in; otherwise they are cleared and the language choice is reset.
     */
    public void unlogin(){
        Log.d("comandsact","enter unlogin");
        SharedPreferences sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        boolean remember = sharedPref.getBoolean("rememberme_key",false);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean( "notificationOnce", false); // сброс флага отображения диалогового окна уведомлений
        editor.putBoolean( "one_device_enable", false); // сброс флага однодевайс
        editor.putBoolean("onetimeupgradewarning",false);// сброс флага отображения диалогового окна уведомлений об обновлении
        editor.putString( "user_profile_phone", ""); // сброс телефона профиля
        editor.putString( "user_profile_email", ""); // сброс@мыла профиля
        editor.putInt("last_vis_pos", 0);
        editor.putBoolean("service_loop_stop", false); //сброс остановки сервиса
        editor.remove("map_cluster_toggle"); // очищаем состояние кластеризации на карте
        if (remember) {

            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors",true);
            editor.putString("api_key","");// СБРАСЫВАЕМ АПИ КЕЙ
            editor.commit();
        }
        else {

            editor.putBoolean("rememberme_key",false);
            editor.putBoolean("filleditors",false);
            editor.putString("api_key","");
            editor.putString("user_pwd","");
            editor.putString("user_login","");
            editor.putString("filter","");
            editor.putBoolean("lang_not_set",true); // сброс выбора варианта языка интерфейса
            editor.commit();

        }
        Log.d("comandsact","keys purge");
        SolteTixDB db = new SolteTixDB(context);
        // Deletes the rows of every device, not only this one.
        db.db.delete("newdevstats",null,null);
        db.close();
        // The editor is reused after commit; the second commit stores ftload_fl.
        editor.putBoolean("ftload_fl",true);
        editor.commit();
        Intent i = new Intent(context,loginActivity.class);
        context.startActivity(i);
        ((Activity)context).finish();


    }

    /**
     * Builds the list URL by keeping server up to the first host_api_version1 text and putting
     * host_api_version1_1 plus the list path in its place, so server must contain that text or
     * substring throws. Without a connected network only a toast is shown and no request starts.
     */
    public void getCommands(String id) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected())
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        else {
            String curl = server.substring(0, server.indexOf(getString(R.string.host_api_version1))) + getString(R.string.host_api_version1_1) + "monitoring/command_list?";
            try {
                curl = curl + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + id ;
            } catch (UnsupportedEncodingException e) {
                Log.d("comandsact", e.toString());
            }
            new getCommandsTask().execute(curl);
        }
    }

    /**
     * Has an empty body, so the writelog calls across the class record nothing.
     */
    public void writelog(String text) {
    }

    public void bnComDesc(View undview) {
    }

    /**
     * Time dialog for a button holding "dd.MM.yyyy,HH:mm". It reads the part after the comma,
     * opens a 24-hour picker and on set replaces only that part. Example: picking 9:05 on
     * "05.03.<year>,14:20" gives "05.03.<year>,09:05". An hour above 23 in the text opens the
     * picker at 0.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int viewid = getArguments().getInt("viewid");
            String[] time = ((Button) getActivity().findViewById(viewid)).getText().toString().split(",")[1].split(":");
            int hour = Integer.valueOf(time[0]) > 23 ? 0 : Integer.valueOf(time[0]);
            int minute = Integer.valueOf(time[1]);
            Log.d("comandsact", "time dialog created");
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            int viewid = getArguments().getInt("viewid");
            Button btview = (Button) getActivity().findViewById(viewid);
            String[] date = btview.getText().toString().split(",");
            btview.setText(date[0] + "," + String.format((hour < 10) ? "0%d" : "%d", hour) + ":" + String.format((minute >= 10) ? "%d" : "0%d", minute));
            Log.d("comandsact", "time set");
        }


    }

    /**
     * Date dialog for the same buttons. DatePickerDialog months run 0 to 11, so one is subtracted
     * when opening and added when writing back; padding tests the 0-based month, so index 8 writes
     * "09" and index 9 writes "10". Only the part before the comma is replaced.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int viewid = getArguments().getInt("viewid");
            String[] date = ((Button) getActivity().findViewById(viewid)).getText().toString().split(",")[0].split("\\.");
            int year = Integer.valueOf(date[2]);
            int month = Integer.valueOf(date[1]) - 1;
            int day = Integer.valueOf(date[0]);
            Log.d("comandsact", "date dialog created");
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            int viewid = getArguments().getInt("viewid");
            Button btview = (Button) getActivity().findViewById(viewid);
            String[] time = btview.getText().toString().split(",");
            btview.setText(String.format((day < 10) ? "0%d" : "%d", day) + "." + String.format((month >= 9) ? "%d" : "0%d", month + 1) + "." + String.valueOf(year) + "," + time[1]);
            Log.d("comandsact", "date set, start time dialog");
        }
    }

    /**
     * Time dialog for buttons holding only "HH:mm"; the picked time replaces the whole text.
     */
    public static class TimePickerFragmentAlfa extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int viewid = getArguments().getInt("viewid");
            String[] time = ((Button) getActivity().findViewById(viewid)).getText().toString().split(":");
            int hour = Integer.valueOf(time[0]) > 23 ? 0 : Integer.valueOf(time[0]);
            int minute = Integer.valueOf(time[1]);
            Log.d("comandsact", "time dialog created");
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            int viewid = getArguments().getInt("viewid");
            Button btview = (Button) getActivity().findViewById(viewid);
            String[] date = btview.getText().toString().split(",");
            btview.setText(String.format((hour < 10) ? "0%d" : "%d", hour) + ":" + String.format((minute >= 10) ? "%d" : "0%d", minute));
            Log.d("comandsact", "time set");
        }


    }

    /**
     * Loads the command list in the background behind a progress dialog that cannot be cancelled.
     * On OK it shows the top level and runs a pending gotocom request; otherwise it shows the
     * server message, a toast for the known error codes, or logs the user out for the codes that
     * end the session.
     */
    public class getCommandsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.newcom_wait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // comListRequestV1_1 fills commands as a side effect, which onPostExecute reads on
                // the UI thread.
                return comListRequestV1_1(urls[0]);
            } catch (IOException e) {
                if (waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }

        protected void onPostExecute(String result) {
            // A screen that is already closing is left alone; onDestroy dismisses the dialog.
            if(isFinishing()) return;
            if (waitd != null) waitd.dismiss();
            if (result.equals("OK")) {
                // topcommands is set before showCommandsExp(-1), which needs it.
                topcommands = commands;
                showCommandsExp(-1);
                if (!ext_command.isEmpty()) {
                    // The two fixed names send their commands directly through findAndSend,
                    // without a form or descent.
                    if (ext_command.equals("micro_line2_turnon")) {
                        findAndSend(0x10f1500, topcommands);
                    } else if (ext_command.equals("micro_line2_turnoff")) {
                        findAndSend(0x10f1700, topcommands);
                    } else {
                        // A command id from NewShortCommands: its form opens as if it was picked
                        // level by level.
                        ArrayList<Integer> path = new ArrayList<Integer>();
                        commandPath(Integer.parseInt(ext_command), topcommands, path);
                        // Each click runs the listener of the level on screen: a descent replaces
                        // the listener, so the next position indexes the new level, and the last
                        // click opens the form or sends. An id not in the tree gives an empty path
                        // and nothing happens; ext_command must be a number here or parseInt
                        // throws.
                        for (int pos : path) comNamesView.performItemClick(null, pos, pos);
                    }
                    ext_command = "";
                }
            } else if (!requestmes.equals("")) {
                // A server message replaces the list on screen.
                comNamesView = (ListView) findViewById(R.id.nc_comlist);
                TextView mt = ((TextView) findViewById(R.id.nc_listreqmes));
                mt.setText(requestmes);
                mt.setVisibility(View.VISIBLE);
                comNamesView.setVisibility(View.GONE);
                Log.d("comandsact", "comlist req error mes:" + requestmes);
            } else {
                if (result.equals("3112")) {
                    Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                } else if (result.equals("3113")) {
                    Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
                } else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                    // These three codes end the session: after the toast, unlogin clears the login
                    // data and opens the login screen.
                    Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                    unlogin();
                } else if (result.equals("3001")) {
                    Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(context, getString(R.string.nc_listreqerror), Toast.LENGTH_LONG).show();
            }
            Log.d("comandsact", result);
        }
    }

    /**
     * Posts a prepared command URL in the background and reports the result with a toast; it shows
     * no progress dialog.
     */
    public class sendCommandTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                return comSendRequest(urls[0]);
            } catch (IOException e) {
                return "error.invalid url";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(String result) {
            if (result.equals("OK")) {
                // A form still open is closed on success, so the user is back at the list level.
                if (levelFL == 1) onBackPressed();
                // device_type_id > 11 already excludes values below 12, so the short message
                // appears exactly when the type is above 11 and the command is not from the SMS
                // branch. Example: type 13 outside the SMS branch gets the short text; type 13
                // inside it, or type 5, gets the full one.
                if (device_type_id > 11 && (device_type_id < 12 || !sms_branch_command))
                    Toast.makeText(context, getString(R.string.nc_sendsuccessshort), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, getString(R.string.nc_sendsuccess), Toast.LENGTH_LONG).show();
            } else if (result.equals("3112")) {
                Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            } else if (result.equals("3113")) {
                Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            } else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                // Same session-ending codes as the list request.
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                unlogin();
            } else if (result.equals("3001")) {
                Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            } else if (result.equals("1007")) {
                Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            } else if (result.equals("1012")) {
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("comandsact", result);
        }
    }
}
