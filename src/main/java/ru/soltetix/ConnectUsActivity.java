/*
 * A feedback form screen that lets the user send a message to the server, optionally tied to one
 * of their devices and prefilled with a reply address from their profile. onCreate applies the
 * saved locale, loads credentials from preferences, and, depending on what is stored, starts a
 * device-list request and a profile request. Each runs as an AsyncTask posting to the server and
 * parsing the JSON reply with Gson's JsonReader. Both tasks share the waitd progress dialog and
 * the getDevsFinish and getProfileFinish flags so the dialog closes only after both are done. The
 * send button validates the form in sendMsg, which builds form-encoded parameters; sendRequest
 * adds credentials and starts sendMsgTask, whose result code picks the dialog shown.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.DB.NewDevice;
import ru.soltetix.utils.LanguageSelector;

public class ConnectUsActivity extends AppCompatActivity {

    static String TAGd = "ConnectUsActovoty";
    /**
     * Loaded from preferences in onCreate; an empty value means no account, which hides the device
     * picker, skips the device request and makes sendRequest leave credentials out.
     */
    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    public String serverV13 = "";
    public String user_profile_dir = "";
    SharedPreferences sharedPref;
    /**
     * One progress dialog shared by all three tasks: whichever onPreExecute runs first creates it
     * and later ones reuse it, so any finishing step may be the one that closes it.
     */
    ProgressDialog waitd = null;
    Context context;
    /**
     * Stays null until a device reply with code 1001 contains a devices object; after a load with
     * at least one device, index 0 holds a blank placeholder and the rest are sorted by name.
     */
    public ArrayList<NewDevice> devList = null;
    public boolean fromMain = false;

    /**
     * Completion flags for the two startup requests; each is set up front when its request is not
     * needed, and each task's onPostExecute closes the shared dialog only if the other flag is
     * already true.
     */
    public boolean getDevsFinish = false;
    public boolean getProfileFinish = false;

    /**
     * Contact data from the profile reply; both stay empty unless getProfileTask read them, and
     * sendMsg compares the reply field against them to pick a numeric respond_to value.
     */
    String userPhone = "";
    String userMail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The saved 'language' index picks an entry of locale_list; when none is saved,
        // LanguageSelector maps the current system language to an index instead. The configuration
        // is updated before setContentView so the layout inflates with strings for the chosen
        // locale.
        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language",
                new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.activity_connect_us);

        MaterialToolbar my_toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(my_toolbar);

        getSupportActionBar().setTitle(getString(R.string.connectus_title));

        TextView header = findViewById(R.id.cu_main_hint);
        header.setText(getString(R.string.connectus_main_hint) + " " + getString(R.string.app_name));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        api_key = sharedPref.getString("api_key", "");
        user_pwd = sharedPref.getString("user_pwd", "");
        // Falls back to the newhost resource when no server is saved; every request URL below is
        // this value plus an endpoint path.
        server = sharedPref.getString("server", getString(R.string.newhost));
        // A server ending in '/v1/' yields the same address ending in '/v1.3/'; any other server
        // string is kept unchanged.
        serverV13 = server.replace("/v1/", "/v1.3/");

        fromMain = getIntent().getBooleanExtra("from_main", false);

        // Without an API key, the device picker and its hint are hidden and the IMEI field is
        // shown. getDevsFinish is set so the profile task alone may close the wait dialog.
        if(api_key == null || api_key.equals("")) {
            findViewById(R.id.cu_device_spinner).setVisibility(View.GONE);
            findViewById(R.id.cu_response_hint).setVisibility(View.GONE);
            findViewById(R.id.cu_imei_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.cu_imei).setVisibility(View.VISIBLE);
            getDevsFinish = true;
        } else {
            // When online, executeOnExecutor runs onPreExecute at once on this thread, so the
            // device task creates the wait dialog and the profile task started just after only
            // replaces its message.
            getDevsList();
        }

        // Only whether a phone or email is stored matters here; the profile request then fetches
        // the current values from the server.
        boolean phone = !sharedPref.getString("user_profile_phone", "").equals("");
        boolean mail = !sharedPref.getString("user_profile_email", "").equals("");

        if(phone || mail) {

            getUserProfile();

        } else getProfileFinish = true;

        View sendbtn = findViewById(R.id.cu_send_btn);

        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMsg();
            }
        });

        Spinner deviceSpinner = findViewById(R.id.cu_device_spinner);

        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 is the blank entry that getDevsTask inserts, meaning no device
                // chosen, so the user must be able to type an IMEI; any real device hides that
                // field.
                if(position == 0) {

                    findViewById(R.id.cu_imei_hint).setVisibility(View.VISIBLE);
                    findViewById(R.id.cu_imei).setVisibility(View.VISIBLE);

                } else {
                    findViewById(R.id.cu_imei_hint).setVisibility(View.GONE);
                    findViewById(R.id.cu_imei).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

    }

    /**
     * Validates in three steps, each returning early with a toast: a non-empty reply field, a
     * reply field matching the email or phone pattern, and a non-blank message. It then builds a
     * form-encoded parameter string and hands it to sendRequest.
     */
    public void sendMsg() {

        EditText respdir = findViewById(R.id.cu_response_dir);

        if(respdir.getText().toString().equals("")) {

            Toast.makeText(context, getString(R.string.cu_dir_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        // Letters of either case, digits, '-' and '_' pass the address check.
        Pattern em = Pattern.compile("^((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+)(@)((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+\\.)([a-z0-9]+)$", Pattern.CASE_INSENSITIVE);
        // Phone form is an optional leading '+' and then 10 to 15 digits, so '+' followed by 11
        // digits passes and 9 digits fail. The reply field is rejected only when it matches
        // neither pattern.
        Pattern tel = Pattern.compile("^[+]?[0-9]{10,15}$");
        if(!em.matcher(respdir.getText().toString()).matches() && !tel.matcher(respdir.getText().toString()).matches()){

            Toast.makeText(context, getString(R.string.cu_dir_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        EditText msg =  findViewById(R.id.cu_msg);
        if(msg.getText().toString().trim().isEmpty()) {

            Toast.makeText(context, getString(R.string.cu_msg_wrong), Toast.LENGTH_LONG).show();
            return;
        }

        // The resource version is the fallback; if the package lookup throws, that value stays in
        // use.
        String app_ver = getString(R.string.app_ver_num);
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            app_ver = info.versionName;
        } catch (Exception e) { }


        String params = "";
        try {

            // A device id is sent only for a signed-in user who picked a real device. Position 0
            // (the blank entry) and a spinner with no adapter, where getSelectedItem yields null,
            // both send 0.
            if(!api_key.trim().isEmpty()) {
                Spinner devspin = findViewById(R.id.cu_device_spinner);
                NewDevice curDev = (NewDevice) devspin.getSelectedItem();
                if (devspin.getSelectedItemPosition() != 0 && curDev != null) {
                    params += "server_device_id=" + curDev.devsid;
                } else {
                    params += "server_device_id=0";
                }
            } else
                params += "server_device_id=0";

            // When the profile supplied a contact, an exact match of the untrimmed reply field
            // against the email sends respond_to=0 and against the phone sends 1, so the contact
            // itself is not repeated. Any other text is trimmed, encoded and sent literally.
            if(userMail.isEmpty() && userPhone.isEmpty())
                params += "&respond_to=" + URLEncoder.encode(respdir.getText().toString().trim(), "UTF-8");
            else {

                if(respdir.getText().toString().equals(userMail))
                    params += "&respond_to=0";
                else if(respdir.getText().toString().equals(userPhone))
                    params += "&respond_to=1";
                else
                    params += "&respond_to=" + URLEncoder.encode(respdir.getText().toString().trim(), "UTF-8");

            }

            // The IMEI is added only while its field is visible, that is with no account or no
            // real device selected, and only if it holds non-blank text.
            if(findViewById(R.id.cu_imei).getVisibility() == View.VISIBLE && !((EditText)findViewById(R.id.cu_imei)).getText().toString().trim().isEmpty())
                params += "&imei=" + URLEncoder.encode(((EditText)findViewById(R.id.cu_imei)).getText().toString().trim(), "UTF-8");

            params += "&message=" + URLEncoder.encode(msg.getText().toString().trim(), "UTF-8");
            // The sender label joins the app name, the for_word string, 'Android' and the version
            // found above, and is encoded as one value.
            params += "&sender=" + URLEncoder.encode(getString(R.string.app_name) + " " + getString(R.string.for_word) + " Android " + app_ver, "UTF-8");

            sendRequest(params);

        } catch (Exception e) {

            // Reached if encoding or a view lookup throws; nothing is sent and the user gets an
            // internal-error toast instead.
            Log.d(TAGd, "try form contactus request params: " + e.toString());

            Toast.makeText(context, getString(R.string.cu_internal_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds 'server + user/feedback?' followed by optional credentials and the params, so the
     * task can later split it at '?' into endpoint and POST body. Offline, only a toast is shown
     * and nothing is sent.
     */
    public void sendRequest(final String params) {

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            String request = server + "user/feedback";
            request += "?";
            if(!api_key.isEmpty()) {

                // Credentials come first and end with '&' so the params join as further pairs,
                // e.g. 'api_key=K&pwd=P&server_device_id=0&respond_to=0&...'.
                request += "api_key=" + encodeParam(api_key) + "&pwd=" + encodeParam(user_pwd) + "&";

            }
            request += params;

            // credentials are left out of the log
            Log.d(TAGd, server + "user/feedback?" + params);

            new sendMsgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

        } else {

            Toast.makeText(ConnectUsActivity.this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * UTF-8 URL-encodes a value, such as 'a b&c' to 'a+b%26c'; if encoding throws, the raw value
     * is returned.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Posts the feedback and returns the server's top-level 'code' string, or 'error.invalid url'
     * when the request throws, the status is not 200 or the reply cannot be read.
     */
    public class sendMsgTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Reuses a dialog left by the startup tasks, resetting its message and showing it
            // again, since those tasks may already have dismissed it.
            if(waitd == null) {

                waitd = new ProgressDialog(context);
                waitd.setMessage(getString(R.string.cu_send_wait));
                waitd.setCancelable(false);
                waitd.show();

            } else {

                waitd.setMessage(getString(R.string.cu_send_wait));
                waitd.setCancelable(false);
                waitd.show();

            }
        }

        @Override
        protected String doInBackground(String... urls) {

            InputStream inputStream = null;

            String errorState = "error.invalid url";

            Log.d(TAGd, "send msg request begin");

            try {

                // Splitting at '?' gives the endpoint and the query string, which is sent as the
                // POST body rather than in the URL. The values were URL-encoded, so none holds a
                // raw '?' that would cut the body short.
                String[] parts = urls[0].split("\\?");

                URL url = new URL(parts[0]);

                HttpURLConnection conn;

                // Both branches open a connection and set POST; the HttpsURLConnection cast holds
                // because a URL containing 'https' opens that connection type.
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) conn).setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    ((HttpURLConnection) conn).setRequestMethod("POST");
                }

                // Timeouts are in milliseconds: 20 s to wait for data once connected and 25 s to
                // establish the connection.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // writeBytes writes one byte per char, so the body goes out intact because every
                // value in it is URL-encoded ASCII.
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes(parts[1]);
                out.flush();
                out.close();

                int response = ((HttpURLConnection) conn).getResponseCode();
                if(response == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();

                    InputStreamReader isr;

                    isr = new InputStreamReader(inputStream, "UTF-8");

                    JsonReader jr = new JsonReader(isr);

                    // Only the top-level 'code' string is kept and every other field is skipped; a
                    // 200 reply without 'code' yields the empty string.
                    String respCode = "";

                    jr.beginObject();
                    while (jr.hasNext()) {

                        String key = jr.nextName();
                        if(key.equals("code"))
                            respCode = jr.nextString();
                        else
                            jr.skipValue();
                    }
                    jr.endObject();
                    jr.close();

                    errorState = respCode;

                } else {
                    Log.d(TAGd, "send msg request error: response: " + String.valueOf(response));
                }

            } catch (Exception e) {

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        if(waitd.isShowing())
                            waitd.dismiss();
                        errorState = "error.invalid url";
                    }
                }
            }

            return errorState;

        }

        @Override
        protected void onPostExecute(String result) {

            if(isFinishing())
                return;

            if (waitd != null)
                waitd.dismiss();

            // '1001' shows the success dialog, whose OK closes this screen. '1007' gets its own
            // message, and anything else, including 'error.invalid url' and an empty code, gets
            // the generic one, which leaves the form open for another try.
            if(result.equals("1001")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.cu_success));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ConnectUsActivity.this.finish();
                    }
                });
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                if(result.equals("1007"))
                    builder.setMessage(getString(R.string.ec1007));
                else
                    builder.setMessage(getString(R.string.ec));

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

        }

    }

    /**
     * Requests the user's devices from 'monitoring/device' with the same URL-then-split scheme as
     * the other requests; offline, a toast replaces the request and getDevsFinish stays false.
     */
    public void getDevsList() {

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            String request = "";

            request = server + "monitoring/device";

            request += "?";
            request += "api_key=" + api_key + "&pwd=" + encodeParam(user_pwd);

            new getDevsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

        } else {

            Toast.makeText(ConnectUsActivity.this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Reduces the reply to 'ok', 'auth error', 'monitoring error', '' or 'error.invalid url', and
     * fills devList as a side effect when the code is 1001.
     */
    public class getDevsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            // Creates the dialog only when none exists and leaves an existing dialog's message
            // unchanged.
            if(waitd==null){

                waitd = new ProgressDialog(context);
                waitd.setMessage(getString(R.string.newmain_wait));
                waitd.setCancelable(false);
                waitd.show();

            }

        }

        @Override
        protected String doInBackground(String... urls) {

        InputStream inputStream = null;

        String errorState = "error.invalid url";

        try {

            String[] parts = urls[0].split("\\?");
            URL url = new URL(parts[0]);

            HttpURLConnection conn;
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }

            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(parts[1]);
            out.flush();
            out.close();

            int response = ((HttpURLConnection) conn).getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {

                inputStream = conn.getInputStream();

                InputStreamReader isr;

                isr = new InputStreamReader(inputStream, "UTF-8");

                JsonReader jr = new JsonReader(isr);

                jr.beginObject();
                // Once a 200 reply starts parsing, the default becomes empty; an unrecognised code
                // leaves it empty, and onPostExecute then shows nothing.
                errorState = "";
                while (jr.hasNext()) {

                    String key = jr.nextName();
                    if (key.equals("code")) {

                        String code = jr.nextString();
                        if (code.equals("1001")) {
                            errorState = "ok";
                        } else if (code.equals("2001")) {
                            errorState = "auth error";
                        } else if(code.equals("3001")) {
                            errorState = "monitoring error";
                        }

                    } else if (errorState.equals("ok") && key.equals("devices")) {

                        // Devices are read only when 'code' came earlier in the object and was
                        // 1001; otherwise the else branch skips the whole devices value. Each read
                        // replaces devList with a fresh list.
                        devList = new ArrayList<NewDevice>();

                        jr.beginObject();

                        while (jr.hasNext()) {

                            if (!jr.nextName().equals("")) {

                                // A device object that lacks a field keeps these defaults: -1 for
                                // the numbers and an empty string for the text.
                                int id = -1, type = -1, owner = -1, devsid = -1;
                                String name = "", imei = "", phone = "", phone2 = "";

                                jr.beginObject();
                                while (jr.hasNext()) {
                                    String dkey = jr.nextName();
                                    if (dkey.equals("id"))
                                        id = jr.nextInt();
                                    else if(dkey.equals("server_device_id"))
                                        devsid = jr.nextInt();
                                    else if (dkey.equals("type"))
                                        type = jr.nextInt();
                                    else if (dkey.equals("imei")) {

                                        // The IMEI arrives as a JSON number, so leading zeros are
                                        // restored by left-padding to 15 digits, e.g. 12345
                                        // becomes ten zeros then 12345; a longer value keeps its
                                        // first 15 digits.
                                        imei = String.format("%d", jr.nextLong());
                                        int sLen = 15 - imei.length();
                                        if (sLen > 0) {
                                            for (int i = 0; i < sLen; i++)
                                                imei = "0" + imei;
                                        } else if (sLen < 0) {
                                            imei = imei.substring(0, 15);
                                        }

                                    } else if (dkey.equals("phone"))
                                        phone = jr.nextString();
                                    else if(dkey.equals("phone_2"))
                                        phone2 = jr.nextString();
                                    else if (dkey.equals("name"))
                                        name = jr.nextString();
                                    else if (dkey.equals("owner"))
                                        owner = jr.nextInt();
                                    else
                                        jr.skipValue();
                                }

                                jr.endObject();
                                NewDevice ndev = new NewDevice(id, devsid, type, imei, name, phone, phone2, owner);
                                devList.add(ndev);
                            }
                        }

                        jr.endObject();

                    } else {
                        jr.skipValue();
                    }

                }
                jr.endObject();
                jr.close();

            }

        } catch (Exception e) {

            // Any exception, such as a malformed body or a reply that is not an object, maps to
            // the connection-error result and replaces a partly set state.
            errorState = "error.invalid url";

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    errorState = "error.invalid url";
                }
            }
        }

        return errorState;

        }

        @Override
        protected void onPostExecute(String result) {

            // Marked done before the finishing check so the profile task can still close the
            // dialog; the dialog closes here only if the profile task has already finished.
            getDevsFinish = true;

            if(waitd != null && getProfileFinish)
                waitd.dismiss();

            if(isFinishing())
                return;

            // An empty result, from an unrecognised code, matches none of these branches and shows
            // no message.
            if(result.equals("error.invalid url")) {

                Toast.makeText(context, context.getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();

            } else if(result.equals("auth error")) {

                Toast.makeText(context, context.getString(R.string.ec2001b), Toast.LENGTH_LONG).show();

            } else if(result.equals("monitoring error")) {

                Toast.makeText(context, context.getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();

            } else if(result.equals("ok")) {

                // A successful reply with no devices, or with no devices field, hides the picker
                // and its hint instead of offering an empty list.
                if(devList != null && devList.size() > 0) {

                    // Sorting by name, ignoring case, happens before the blank entry is inserted,
                    // so the placeholder always stays at index 0, which sendMsg and the selection
                    // listener treat as no device.
                    Collections.sort(devList, new Comparator<NewDevice>() {
                        public int compare(NewDevice o1, NewDevice o2) {
                            return o1.devname.compareToIgnoreCase(o2.devname);
                        }
                    });

                    NewDevice blank = new NewDevice();
                    blank.devname = getString(R.string.cu_zerodevice_entry);
                    devList.add(0, blank);

                    DeviceArrayAdapter adapter = new DeviceArrayAdapter(context, devList);

                    Spinner spinner = findViewById(R.id.cu_device_spinner);
                    spinner.setAdapter(adapter);

                } else {

                    findViewById(R.id.cu_device_spinner).setVisibility(View.GONE);
                    findViewById(R.id.cu_response_hint).setVisibility(View.GONE);

                }

            }
        }
    }

    //КОД ДЛЯ ПОЛУЧЕНИЯ ДАННЫХ ПРОФИЛЯ ПОЛЬЗОВАТЕЛЯ

    public void getUserProfile() {

        // Posts credentials to 'user/profile'; offline, a toast is shown and getProfileFinish
        // stays false.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            String request = "";

            request = server + "user/profile";

            request += "?";

            request += "api_key=" + api_key + "&pwd=" + encodeParam(user_pwd);

            new getProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

        } else {

            Toast.makeText(ConnectUsActivity.this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Returns the top-level 'code' string and, from the background thread, stores the profile's
     * email and phone in userMail and userPhone for onPostExecute and sendMsg.
     */
    public class getProfileTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            if(waitd==null){
                waitd = new ProgressDialog(context);
                waitd.setMessage(getString(R.string.profile_wait_get));
                waitd.setCancelable(false);
                waitd.show();
            } else {
                // When the device task created the dialog first, only its message changes here.
                waitd.setMessage(getString(R.string.profile_wait_get));
                waitd.setCancelable(false);
                waitd.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {

            InputStream inputStream = null;

            String errorState = "error.invalid url";

            Log.d(TAGd, "get profile request begin");

            try {

                String[] parts = urls[0].split("\\?");

                URL url = new URL(parts[0]);

                HttpURLConnection conn;
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) conn).setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    ((HttpURLConnection) conn).setRequestMethod("POST");
                }

                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes(parts[1]);
                out.flush();
                out.close();

                int response = ((HttpURLConnection) conn).getResponseCode();
                if(response == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();

                    InputStreamReader isr;

                    isr = new InputStreamReader(inputStream, "UTF-8");

                    JsonReader jr = new JsonReader(isr);

                    String respCode = "";

                    jr.beginObject();
                    while (jr.hasNext()) {

                        String key = jr.nextName();
                        // Inside 'profile' only email and phone are kept; other profile fields,
                        // and top-level fields other than code and profile, are skipped.
                        if(key.equals("code"))
                            respCode = jr.nextString();
                        else if(key.equals("profile")) {
                        jr.beginObject();
                            while(jr.hasNext()) {
                                String pkey = jr.nextName();
                                if(pkey.equals("email"))
                                    userMail = jr.nextString();
                                else if(pkey.equals("phone"))
                                    userPhone = jr.nextString();
                                else
                                    jr.skipValue();
                            }
                        jr.endObject();
                        } else
                            jr.skipValue();
                    }
                    jr.endObject();
                    jr.close();

                    // A 200 reply without 'code' yields an empty string, which onPostExecute
                    // treats as a failure.
                    errorState = respCode;

                } else {
                    Log.d(TAGd, "get profile request error");
                }

        } catch (Exception e) {

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    if(waitd.isShowing())
                        waitd.dismiss();
                    errorState = "error.invalid url";
                }
            }
        }

       return errorState;

    }

        @Override
        protected void onPostExecute(String result) {

            // Same as getDevsTask: the flag is set first, and the dialog closes only once the
            // device request has also finished or was never needed.
            getProfileFinish = true;

            if(waitd != null && getDevsFinish)
                waitd.dismiss();

            // On '1001' the reply field is prefilled with the email, or with the phone when there
            // is no email, so sendMsg sends respond_to=0 or 1 unless the user edits it. Any other
            // result, including a failed request, only shows a toast.
            if(result.equals("1001")) {
                EditText direc = findViewById(R.id.cu_response_dir);

                if(!userMail.isEmpty())
                    direc.setText(userMail);
                else if(!userPhone.isEmpty())
                    direc.setText(userPhone);

            } else {

                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();

            }

            Log.d(TAGd, result);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen; the event is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
