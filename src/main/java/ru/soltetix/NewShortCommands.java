/*
 * Shows one device's command tree and sends the command the user picks. onCreate applies the saved
 * language and reads the device's type, delegation limit and version from the local newdevstats
 * table; then, unless delegation is limited, getCommands starts getCommandsTask, whose
 * comListRequest parses the command_list reply through readComs into commands. Taps arrive in
 * onCommandClick. It either descends into subcommands (pushing the current level on spisok), hands
 * the command to NewCommandsActivity, shows a parameter fragment, or goes straight to
 * simpleSendDialog. On confirmation, sendCommandTask sends the command through comSendRequest and,
 * on success, closes any open form through backAction. The tasks, the click handler and backAction
 * share the fields commands, topcommands, spisok, paramsShown, sms_branch_command and requestmes.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.com_param;
import ru.soltetix.DB.command;
import ru.soltetix.DB.op_item;
import ru.soltetix.utils.ComParamsNotificationFragment;
import ru.soltetix.utils.ComParamsSetFragment;
import ru.soltetix.utils.ComParamsSimpleFragment;
import ru.soltetix.utils.ComandsRecyclerAdapter;
import ru.soltetix.utils.LanguageSelector;

/**
 * Main commands screen of one device: the command tree (monitoring/command_list) in a RecyclerView,
 * a parameter fragment for the chosen command, and the send (monitoring/command_send) that the
 * fragments ask for through simpleSendDialog.
 */
public class NewShortCommands extends AppCompatActivity implements ComandsRecyclerAdapter.onCommandClickInterface {
    private static final String TAGd = "shortcomandsact";
    // param types that only ComParamsSetFragment can show
    private static final List<String> SET_TYPES = Arrays.asList("timeNcheck", "period", "radio", "textNcheck");
    // param types, and custom command ids, whose form only NewCommandsActivity builds (its
    // showCommandsExp); the ids of CUSTOM_BY_TYPE only on the models of CUSTOM_TYPES
    private static final List<String> NEWCOM_TYPES = Arrays.asList("range", "ipendpoint", "dnsendpoint",
            "datetimepicker", "currentlocaltime");
    /**
     * Checked only when the command's custom flag is 1; a match sends the tap to
     * NewCommandsActivity whatever the device type.
     */
    private static final List<Integer> CUSTOM_IDS = Arrays.asList(0x01081f00, 0x01082000, 0x19, 0x1e,
            0x01070000, 0x02090000, 0x020e0000, 0x14, 0x2050000, 0x01040100, 0x01040200, 0x01041100, 0x01041200,
            0x01042100, 0x01042200, 0x01043100, 0x01043200, 0x01047100, 0x01047200, 0x01048100, 0x01048200,
            0x01049100, 0x01049200, 0x0104a100, 0x0104a200, 0x0104e000, 0x0104e100, 0x01fd0000);
    private static final List<Integer> CUSTOM_BY_TYPE = Arrays.asList(0x010e0000, 0x030e0000, 0x010e0200,
            0x020e0200, 0x030e0200, 0x01030000, 0x01030100, 0x01030200, 0x01030300, 0x01030400, 0x01030500,
            0x02030000, 0x02030100, 0x02030200, 0x02030300, 0x02030400, 0x02030500, 0x03030000, 0x03030100,
            0x03030200, 0x03030300, 0x03030400, 0x03030500);
    /**
     * Device type ids on which CUSTOM_BY_TYPE applies. For example, a custom command 0x01030000
     * goes to NewCommandsActivity on type 14, but on type 12 it falls through to the fragment
     * choice in onCommandClick.
     */
    private static final List<Integer> CUSTOM_TYPES = Arrays.asList(14, 17, 21, 22, 23, 24, 26);

    /**
     * Set in onCreate to this activity; the tasks, dialogs and unlogin use it for toasts, dialogs
     * and intents.
     */
    public static Context context;
    /**
     * Credentials and the server base URL come from preferences. requestmes holds the last
     * "message" read by either request; after a failed list request, a non-empty value is shown
     * instead of an error toast.
     */
    public String api_key = "", user_pwd = "", server = "", requestmes = "";
    /**
     * All but version come from the launching intent's extras; version comes from newdevstats and
     * stays empty when the column is null or no row matches.
     */
    public String sid = "", id = "", name = "", lat = "", lng = "", imei = "", version = "";
    /**
     * Both come from newdevstats and stay 0 when no row matches sid, in which case the list is
     * requested.
     */
    public int device_type_id = 0, device_delegate_limited = 0;
    /**
     * Set when a command with id 0x02000000 or 0x03000000 is tapped, and cleared only when
     * backAction returns to the root level; it chooses the longer success toast.
     */
    public boolean sms_branch_command = false;
    /**
     * Holds the gotocom extra; only "micro_config" has an effect, and the first list load clears
     * it.
     */
    private String ext_command = "";

    /**
     * The background parse fills commands; topcommands is the level the adapter shows now.
     */
    ArrayList<command> commands, topcommands;
    // previous levels of the command tree
    ArrayList<ArrayList<command>> spisok = new ArrayList<>();
    ComandsRecyclerAdapter comAdapter;
    ProgressDialog waitd;
    /**
     * True while a parameter fragment replaces the list; backAction and a successful send use it
     * to close the form first.
     */
    boolean paramsShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration newcfg = resources.getConfiguration();
        // Saved language index, defaulting to the index LanguageSelector matches for the system
        // language; it indexes R.array.locale_list, so it must lie within that array.
        int lang = sharedPrefs.getInt("language", (new LanguageSelector(this)).matchLangLocale(newcfg.locale.getLanguage()));
        newcfg.locale = new Locale(getResources().getStringArray(R.array.locale_list)[lang]);
        // Applied before setContentView so the layout and the strings read below use the chosen
        // locale.
        resources.updateConfiguration(newcfg, resources.getDisplayMetrics());

        setContentView(R.layout.newshortcommands);
        context = this;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        api_key = sharedPrefs.getString("api_key", "");
        user_pwd = sharedPrefs.getString("user_pwd", "");
        server = sharedPrefs.getString("server", getString(R.string.newhost));

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // On tablets, linearLayout3 is hidden unless the user has turned show_as_tablet off.
        if (isTablet && sharedPrefs.getBoolean("show_as_tablet", isTablet)) {
            findViewById(R.id.linearLayout3).setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        sid = intent.getStringExtra("sid");
        name = intent.getStringExtra("name");
        id = intent.getStringExtra("id");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        imei = intent.getStringExtra("imei");
        if (intent.hasExtra("gotocom"))
            ext_command = intent.getStringExtra("gotocom");
        getSupportActionBar().setTitle(name);

        SolteTixDB db = new SolteTixDB(context);
        // Looks up the cached row of this device by its server id; only the first matching row is
        // read.
        Cursor dbCursor = db.db.query("newdevstats", new String[]{"type", "device_delegate_limited", "version"},
                "sid=?", new String[]{String.valueOf(sid)}, null, null, null);
        if (dbCursor.moveToFirst()) {
            device_type_id = dbCursor.getInt(dbCursor.getColumnIndex("type"));
            device_delegate_limited = dbCursor.getInt(dbCursor.getColumnIndex("device_delegate_limited"));
            String v = dbCursor.getString(dbCursor.getColumnIndex("version"));
            if (v != null) version = v;
        }
        dbCursor.close();
        db.close();

        RecyclerView rv = findViewById(R.id.nsc_comlist);
        rv.setLayoutManager(new LinearLayoutManager(this));
        comAdapter = new ComandsRecyclerAdapter(this, name, this);
        rv.setAdapter(comAdapter);

        // A device delegated with limited rights shows a message instead of the list, and no
        // request is made.
        if (device_delegate_limited > 0) {
            showMessage(getString(R.string.commands_delegate_limited));
        } else {
            getCommands(sid);
        }
    }

    private void showMessage(String mes) {
        // The list stays hidden after this; only backAction, when closing a parameter form, sets
        // it visible again.
        findViewById(R.id.nsc_comlist).setVisibility(View.GONE);
        TextView mt = findViewById(R.id.nsc_listreqmes);
        mt.setText(mes);
        mt.setVisibility(View.VISIBLE);
    }

    /**
     * Subcommands open the next level; a command whose form only NewCommandsActivity builds opens
     * there; a command with params opens the fragment its param types need; another custom
     * command opens the notification form; any other is sent.
     */
    @Override
    public void onCommandClick(command cmd) {
        // The mark is set before the subcommand check, so every command reached under either
        // branch counts as an SMS-branch command.
        if (cmd.id == 0x02000000 || cmd.id == 0x03000000) sms_branch_command = true;
        if (cmd.subcom != null && cmd.subcom.size() > 0) {
            // The current level is pushed so that backAction can pop it; onCommandClick never
            // changes topcommands for a leaf.
            spisok.add(topcommands);
            topcommands = cmd.subcom;
            comAdapter.swapCursor(topcommands);
            return;
        }
        String idstr = String.valueOf(cmd.id);
        // For example, a custom command with id 0x19 always matches. A custom 0x010e0000 matches
        // only when device_type_id is one of CUSTOM_TYPES, such as 21.
        boolean newcomForm = cmd.custom == 1 && (CUSTOM_IDS.contains(cmd.id)
                || CUSTOM_TYPES.contains(device_type_id) && CUSTOM_BY_TYPE.contains(cmd.id));
        // Non-custom commands take the same path when any of their params has a type from
        // NEWCOM_TYPES, for example "range".
        if (cmd.custom != 1 && cmd.params != null)
            for (com_param cp : cmd.params) if (NEWCOM_TYPES.contains(cp.type)) newcomForm = true;
        if (newcomForm) {
            // NewCommandsActivity opens the command with this id once its list is loaded
            startWithDevice(new Intent(context, NewCommandsActivity.class).putExtra("gotocom", idstr));
            return;
        }
        Fragment fr = null;
        if (cmd.params != null && cmd.params.size() > 0) {
            boolean setNeeded = false;
            // A single SET_TYPES param, for example "radio", makes the whole form a
            // ComParamsSetFragment; otherwise the simple fragment shows all params.
            for (com_param cp : cmd.params) if (SET_TYPES.contains(cp.type)) setNeeded = true;
            if (setNeeded) fr = ComParamsSetFragment.newInstance(cmd.params, idstr, cmd.name);
            else fr = ComParamsSimpleFragment.newInstance(cmd.params, idstr, cmd.name);
        } else if (cmd.custom == 1) {
            // A custom command with no params gets the notification form, which also receives the
            // cached firmware version.
            fr = ComParamsNotificationFragment.newInstance(idstr, cmd.name, version);
        }
        // A command with neither params nor the custom flag has no form and goes straight to
        // confirmation.
        if (fr == null) {
            simpleSendDialog(idstr, cmd.name);
            return;
        }
        // The list and the fragment container swap visibility; paramsShown lets the next back
        // press or successful send undo this.
        findViewById(R.id.nsc_comlist).setVisibility(View.GONE);
        findViewById(R.id.nsc_fragment_container).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.nsc_fragment_container, fr).commit();
        paramsShown = true;
    }

    /**
     * Asks for confirmation, then sends "command_id=" + command (the command id with its
     * "&name=value" params) to the device.
     */
    public void simpleSendDialog(String command, String comname) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // The connection is checked before the dialog, so an offline user gets a toast and no
        // confirmation.
        if (netInfo == null || !netInfo.isConnected()) {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            return;
        }
        String urlstring = server + "monitoring/command_send?";
        try {
            // command is appended as given, so any "&name=value" params it carries go into the
            // query unchanged; only the password is URL-encoded here.
            urlstring = urlstring + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8")
                    + "&server_device_id=" + sid + "&command_id=" + command;
        } catch (UnsupportedEncodingException uee) {
            // If encoding fails, the URL keeps only the bare endpoint and is still offered for
            // sending.
            Log.d(TAGd, uee.toString());
        }
        // The message reads: nc_sendq1, then the bold quoted device name with nc_sendq2 and the
        // IMEI, then nc_sendq3, a blank line and the bold command name.
        SpannableString nsd = new SpannableString(" \"" + name + "\" " + getString(R.string.nc_sendq2) + " " + imei);
        nsd.setSpan(new StyleSpan(Typeface.BOLD), 0, nsd.length(), 0);
        SpannableString nscom = new SpannableString(comname);
        nscom.setSpan(new StyleSpan(Typeface.BOLD), 0, nscom.length(), 0);
        SpannableStringBuilder cs = new SpannableStringBuilder(getString(R.string.nc_sendq1));
        cs.append(nsd).append(" " + getString(R.string.nc_sendq3) + "\n\n").append(nscom);

        // Copied into a final local so that the anonymous click listener can capture it.
        final String urlstring2 = urlstring;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(true);
        adb.setMessage(cs);
        adb.setPositiveButton(getString(R.string.nc_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button sends; cancel, back or a tap outside the dialog sends
                // nothing.
                new sendCommandTask().execute(urlstring2);
            }
        });
        adb.setNegativeButton(android.R.string.cancel, null);
        adb.show();
    }

    public void getCommands(String sid) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            return;
        }
        // same v1.1 prefix rule as NewCommandsActivity.getCommands
        String curl = server.substring(0, server.indexOf(getString(R.string.host_api_version1))) + getString(R.string.host_api_version1_1) + "monitoring/command_list?";
        try {
            curl = curl + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + sid;
        } catch (UnsupportedEncodingException e) {
            Log.d(TAGd, e.toString());
        }
        // The request runs on the AsyncTask's background thread; its result comes back in
        // getCommandsTask.onPostExecute.
        new getCommandsTask().execute(curl);
    }

    /**
     * POSTs the URL (params in the query, no body) and returns a reader on the 200 body, or null.
     */
    private JsonReader openJson(String urlstring) throws IOException {
        URL url = new URL(urlstring);
        HttpURLConnection urlConnection;
        // Any URL whose text contains "https" gets the HTTPS cast; both kinds get the same
        // settings below.
        if (url.toString().contains("https")) {
            urlConnection = (HttpsURLConnection) url.openConnection();
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }
        // POST with every parameter in the query string and no request body.
        urlConnection.setRequestMethod("POST");
        // Timeouts in milliseconds: 20 seconds to read and 25 seconds to connect.
        urlConnection.setReadTimeout(20000);
        urlConnection.setConnectTimeout(25000);
        urlConnection.setDoInput(true);
        urlConnection.connect();
        // Any status other than 200 returns null, and both callers turn that into "error.invalid
        // url".
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        return new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
    }

    /**
     * Returns "OK" for 1001, the other code as received, "no_commands", or "error.invalid url".
     */
    private String comListRequest(String urlstring) {
        // If the reply has no "code" key, the empty string is returned; it is neither "OK" nor a
        // known code, so the caller falls back to its generic message.
        String retcode = "";
        JsonReader jsonReader = null;
        try {
            jsonReader = openJson(urlstring);
            if (jsonReader == null) return "error.invalid url";
            // commands is replaced before parsing, so a failed or empty reply leaves an empty list
            // rather than an older one.
            commands = new ArrayList<>();
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (key.equals("code")) {
                    retcode = jsonReader.nextString();
                    if (retcode.equals("1001")) retcode = "OK";
                } else if (key.equals("message")) {
                    requestmes = jsonReader.nextString();
                } else if (key.equals("commands") && retcode.equals("OK")) {
                    commands = readComs(jsonReader);
                    // readComs returns null when "commands" is not an object, for example an empty
                    // array; the caller gets "no_commands".
                    if (commands == null) {
                        jsonReader.close();
                        return "no_commands";
                    }
                } else
                    jsonReader.skipValue();
            }
            jsonReader.endObject();
            jsonReader.close();
        } catch (Exception e) {
            Log.d(TAGd, e.toString());
            closeQuietly(jsonReader);
            return "error.invalid url";
        }
        return retcode;
    }

    /**
     * Reads an object-map of commands (member names ignored), recursing into "subcmd". Returns null
     * for a non-object value; a command with a bad param value is left out.
     */
    private ArrayList<command> readComs(JsonReader jr) throws IOException {
        // A value that is not an object, such as [] or null, is still consumed, so the caller's
        // reader stays at the next member.
        if (jr.peek() != JsonToken.BEGIN_OBJECT) {
            jr.skipValue();
            return null;
        }
        ArrayList<command> list = new ArrayList<>();
        jr.beginObject();
        while (jr.hasNext()) {
            // The member names are only keys; the list keeps the order of the reply.
            jr.nextName();
            if (jr.peek() != JsonToken.BEGIN_OBJECT) {
                jr.skipValue();
                continue;
            }
            command newcom = new command();
            // Set when any param value fails to read; the whole command is then left out at the
            // end, params and all.
            boolean faulterror = false;
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                if (key.equals("id")) newcom.id = jr.nextInt();
                else if (key.equals("name")) newcom.name = jr.nextString();
                else if (key.equals("description")) newcom.desc = jr.nextString();
                else if (key.equals("custom")) newcom.custom = jr.nextInt();
                else if (key.equals("subcmd")) newcom.subcom = readComs(jr);
                else if (key.equals("params") && jr.peek() == JsonToken.BEGIN_OBJECT) {
                    newcom.params = new ArrayList<>();
                    jr.beginObject();
                    while (jr.hasNext()) {
                        jr.nextName();
                        if (jr.peek() != JsonToken.BEGIN_OBJECT) {
                            jr.skipValue();
                            continue;
                        }
                        com_param cp = new com_param();
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String pkey = jr.nextName();
                            // Each param value is read inside its own try, so a value of the wrong
                            // type, such as "min": "abc", is skipped, and reading goes on with the
                            // next key.
                            try {
                                if (pkey.equals("type")) cp.type = jr.nextString();
                                else if (pkey.equals("name")) cp.name = jr.nextString();
                                else if (pkey.equals("hint")) cp.hint = jr.nextString();
                                else if (pkey.equals("min")) cp.min = jr.nextInt();
                                else if (pkey.equals("max")) cp.max = jr.nextInt();
                                else if (pkey.equals("width")) cp.width = jr.nextInt();
                                else if (pkey.equals("default")) cp.dfault = jr.nextInt();
                                else if (pkey.equals("format")) cp.format = jr.nextString();
                                else if (pkey.equals("options") && jr.peek() == JsonToken.BEGIN_OBJECT) {
                                    // radio options: {"<setting key>": "<label>", ...}
                                    cp.options = new ArrayList<>();
                                    jr.beginObject();
                                    while (jr.hasNext()) cp.options.add(new op_item(jr.nextName(), jr.nextString()));
                                    jr.endObject();
                                } else jr.skipValue();
                            } catch (Exception e) {
                                // Skips the value whose read failed so that the next nextName
                                // finds a name.
                                jr.skipValue();
                                Log.d(TAGd, e.toString());
                                faulterror = true;
                            }
                        }
                        jr.endObject();
                        // A faulty param is still added here; faulterror drops its command after
                        // the command's object closes.
                        newcom.params.add(cp);
                    }
                    jr.endObject();
                } else jr.skipValue();
            }
            jr.endObject();
            // A subcommand list that failed to read leaves subcom null; that alone does not drop
            // the command.
            if (!faulterror) list.add(newcom);
        }
        jr.endObject();
        return list;
    }

    /**
     * Returns "OK" for 1001, the other code as received, or "error.invalid url".
     */
    private String comSendRequest(String urlstring) {
        // Stays empty if the reply has no "code"; sendCommandTask then shows the generic ec
        // message.
        String res = "";
        JsonReader reader = null;
        try {
            reader = openJson(urlstring);
            if (reader == null) return "error.invalid url";
            reader.beginObject();
            while (reader.hasNext()) {
                String token = reader.nextName();
                if (token.equals("code")) {
                    res = reader.nextString();
                    if (res.equals("1001")) res = "OK";
                } else if (token.equals("message")) {
                    // Stored for the list screen's logic too, since both requests write the same
                    // field.
                    requestmes = reader.nextString();
                } else reader.skipValue();
            }
            reader.endObject();
            reader.close();
        } catch (Exception e) {
            Log.d(TAGd, e.toString());
            closeQuietly(reader);
            return "error.invalid url";
        }
        return res;
    }

    /**
     * Used on the failure paths, where the reader may be null (openJson failed) or stopped
     * mid-object; a failure to close is only logged.
     */
    private void closeQuietly(JsonReader jr) {
        if (jr == null) return;
        try {
            jr.close();
        } catch (IOException e) {
            Log.d(TAGd, e.toString());
        }
    }

    /** Depth-first search of the tree; opens the command with this id as if it was tapped. */
    private boolean findAndOpen(int comid, ArrayList<command> list) {
        // A null subcom ends that branch. Each command is checked before its own subtree, so the
        // first match in depth-first order wins.
        if (list == null) return false;
        for (command c : list) {
            if (c.id == comid) {
                // onCommandClick may push levels, open a fragment or start another activity,
                // exactly as a tap would.
                onCommandClick(c);
                return true;
            }
            if (findAndOpen(comid, c.subcom)) return true;
        }
        return false;
    }

    public class getCommandsTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog blocks the screen until the list arrives; onPostExecute or
            // onDestroy dismisses it.
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.newcom_wait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            return comListRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // If the activity is finishing, the result is dropped, and onDestroy takes care of the
            // dialog.
            if (isFinishing()) return;
            if (waitd != null) waitd.dismiss();
            Log.d(TAGd, result);
            if (result.equals("OK")) {
                // The parsed list becomes the root level; spisok keeps whatever it held before.
                topcommands = commands;
                comAdapter.swapCursor(topcommands);
                // "micro_config" opens command 0x01fd0000 as if it had been tapped. That id is in
                // CUSTOM_IDS, so with custom flag 1 it leads to NewCommandsActivity.
                if (ext_command.equals("micro_config")) findAndOpen(0x01fd0000, topcommands);
                ext_command = "";
            } else if (!requestmes.equals("")) {
                showMessage(requestmes);
            } else
                showError(result, R.string.nc_listreqerror);
        }
    }

    public class sendCommandTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return comSendRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAGd, result);
            if (result.equals("OK")) {
                // A successful send closes an open parameter form and returns to the tree level it
                // came from.
                if (paramsShown) backAction();
                // Types above 11 outside the SMS branch get the short success text; types up to
                // 11, or any command under 0x02000000 or 0x03000000, get the long one. For
                // example, type 14 after a command under 0x03000000 shows nc_sendsuccess.
                if (device_type_id > 11 && !sms_branch_command)
                    Toast.makeText(context, getString(R.string.nc_sendsuccessshort), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, getString(R.string.nc_sendsuccess), Toast.LENGTH_LONG).show();
            } else if (result.equals("1007")) {
                // Codes 1007 and 1012 are mapped only for sending; the list request sends them to
                // showError's fallback.
                Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            } else if (result.equals("1012")) {
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else
                showError(result, R.string.ec);
        }
    }

    /** Error codes common to both requests; auth errors log out. */
    private void showError(String result, int other) {
        // other is the fallback text; 2001, 2115 and 2116 share ec2001b, and only they also log
        // out.
        int mes = other;
        if (result.equals("3112")) mes = R.string.ec3112;
        else if (result.equals("3113")) mes = R.string.ec3113;
        else if (result.equals("3001")) mes = R.string.ec3001;
        else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) mes = R.string.ec2001b;
        Toast.makeText(context, getString(mes), Toast.LENGTH_LONG).show();
        if (mes == R.string.ec2001b) unlogin();
    }

    public void unlogin() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The remember-me value read here decides which stored credentials survive the logout.
        boolean remember = sharedPref.getBoolean("rememberme_key", false);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("notificationOnce", false);
        editor.putBoolean("one_device_enable", false);
        editor.putBoolean("onetimeupgradewarning", false);
        editor.putString("user_profile_phone", "");
        editor.putString("user_profile_email", "");
        editor.putInt("last_vis_pos", 0);
        editor.putBoolean("service_loop_stop", false);
        editor.remove("map_cluster_toggle");
        editor.putBoolean("rememberme_key", false);
        // filleditors receives the old remember-me value, while rememberme_key itself is always
        // reset to false.
        editor.putBoolean("filleditors", remember);
        editor.putString("api_key", "");
        // Without remember-me, the saved login, password and filter are wiped too, and
        // lang_not_set is set to true.
        if (!remember) {
            editor.putString("user_pwd", "");
            editor.putString("user_login", "");
            editor.putString("filter", "");
            editor.putBoolean("lang_not_set", true);
        }
        editor.putBoolean("ftload_fl", true);
        // commit writes synchronously, so the preferences are saved before the cached rows are
        // deleted and the login screen starts.
        editor.commit();
        SolteTixDB db = new SolteTixDB(context);
        // Deletes every cached device row, not only this device's.
        db.db.delete("newdevstats", null, null);
        db.close();
        startActivity(new Intent(context, loginActivity.class));
        ((Activity) context).finish();
    }

    @Override
    public void onDestroy() {
        // Dismisses the wait dialog so that it does not outlive the activity's window.
        if (waitd != null) waitd.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handling; backAction decides each step.
        backAction();
    }

    /** Closes the parameter form, then steps up the tree, then returns to the list screen. */
    public void backAction() {
        // Order matters: an open form closes first, then one tree level is popped per press, and
        // only at the root does the screen change.
        if (paramsShown) {
            Fragment fr = getSupportFragmentManager().findFragmentById(R.id.nsc_fragment_container);
            // commitAllowingStateLoss, because sendCommandTask.onPostExecute also calls this and
            // may run after the activity's state has been saved.
            if (fr != null) getSupportFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
            findViewById(R.id.nsc_fragment_container).setVisibility(View.GONE);
            findViewById(R.id.nsc_comlist).setVisibility(View.VISIBLE);
            paramsShown = false;
        } else if (spisok.size() > 0) {
            topcommands = spisok.remove(spisok.size() - 1);
            comAdapter.swapCursor(topcommands);
            // Back at the root level, the SMS-branch mark is cleared.
            if (spisok.size() == 0) sms_branch_command = false;
        } else {
            // From the root, NewSolteTixActivity starts and this activity finishes.
            startActivity(new Intent(context, NewSolteTixActivity.class));
            finish();
        }
    }

    public void bnStateAction(View view) {
        // Only the local id is passed to the states screen, and this activity finishes.
        Intent in = new Intent(context, NewDeviceStatesActivity.class);
        in.putExtra("id", id);
        startActivity(in);
        finish();
    }

    public void bnTrackAction(View view) {
        startWithDevice(new Intent(context, NewTrackActivity.class));
    }

    public void bnHistoryAction(View view) {
        startWithDevice(new Intent(context, HistoryActivity.class));
    }

    private void startWithDevice(Intent in) {
        // Passes on the device extras this activity was started with, then finishes it, so the
        // next screen replaces this one.
        in.putExtra("name", name);
        in.putExtra("sid", sid);
        in.putExtra("id", id);
        in.putExtra("lat", lat);
        in.putExtra("lng", lng);
        in.putExtra("imei", imei);
        startActivity(in);
        finish();
    }

    public void bnMapAction(View view) {
        SharedPreferences mapprefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // A map_source of "osm" chooses OSMMapActivity; any other value chooses NewYMactivity.
        Intent in = new Intent(context, mapprefs.getString("map_source", getString(R.string.default_map_source)).equals("osm")
                ? OSMMapActivity.class : NewYMactivity.class);
        // sid goes as an Integer here, while startWithDevice passes it as a String.
        in.putExtra("sid", Integer.valueOf(sid));
        in.putExtra("name", name);
        in.putExtra("lat", lat);
        in.putExtra("lng", lng);
        // Zero or nodata coordinates show a toast instead of opening the map; unlike the other
        // buttons, this one never finishes the activity.
        if (lat.equals("0") || lat.equals(getString(R.string.nodata)) ||
                lng.equals("0") || lng.equals(getString(R.string.nodata))) {
            Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
        } else {
            startActivity(in);
        }
    }
}
