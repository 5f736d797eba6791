/*
 * Shows the delegation screen for one device: it applies the saved language, shows the device
 * details taken from the intent and the local database, and manages the users the device is
 * delegated to through three POST endpoints on the configured server. onCreate calls
 * fillDelegList, which runs getDelegatedListTask; that task's delegatedListRequest fills the
 * delegates list on a background thread, and its onPostExecute binds that list to a
 * DelegatesAdapter. A row's delete button opens a confirmation that calls gelDelegate, and the
 * save button calls btnDelegateClick. Both start a task whose "1001" result fetches the list
 * again. The static context, the shared waitd dialog and the delegates list are shared by all of
 * these steps, and certain server codes end in unlogin, which clears the session and opens the
 * login screen.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.utils.LanguageSelector;

/**
 * Holds the credentials, server base and device identity as fields filled in onCreate, and every
 * request URL built below reads them.
 */
public class DelegateActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate. Dialogs, toasts, the database helper, the progress dialogs
     * and unlogin all read it, and unlogin casts it to Activity to finish it.
     */
    public static Context context;

    /**
     * All three start empty and are read from preferences in onCreate. Request paths such as
     * monitoring/delegated_list are appended to server directly, with no separator added.
     */
    public String api_key="";
    public String user_pwd="";
    public String server="";

    /**
     * Device id from the "_id" extra, or -1 when it is absent. The list is only fetched when it is
     * above 0.
     */
    public long did=-1;
    /**
     * name and imei fill the header and are also written into the delete confirmation message.
     */
    public String name, imei;
    /**
     * From the "owner" extra, defaulting to 1. A value of 1 picks the owner texts for section two,
     * and any other value picks the not-owner texts.
     */
    public int owner;

    /**
     * One dialog shared by all three tasks. Each onPreExecute replaces it, and onPostExecute and
     * onDestroy dismiss whichever one is current.
     */
    ProgressDialog waitd;

    private static final String TAGd = "delegateact";
    /**
     * Written by delegatedListRequest on the background thread and read in onPostExecute on the UI
     * thread. It stays null until a response carries a devices object, and each such response
     * replaces it with a new list.
     */
    ArrayList<DUser> delegates;
    ListView dusers_list;
    DelegatesAdapter delegatesAdapter;

    /**
     * Filled from the "message" field of an add response and shown only with code 3115. It is
     * never reset, so it keeps the last message received.
     */
    public String addDelegMsg = "";

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);

        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();

        // Uses the saved "language" index, or, when none is saved, the index LanguageSelector
        // matches to the system language. The index selects an entry of locale_list; for example,
        // 1 builds the locale from the array's second entry.
        int i = sharedPref.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()));

        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[i]);

        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.delegate_activity_layout);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.deleg_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.d(TAGd, "delegate create");

        // server falls back to the newhost string when no server is stored.
        api_key=sharedPref.getString("api_key", "");
        user_pwd=sharedPref.getString("user_pwd", "");
        server=sharedPref.getString("server", getString(R.string.newhost));
        // The static context is set before any use of it: the SolteTixDB below, the tasks, the
        // adapter dialogs and unlogin all rely on it.
        DelegateActivity.context=this;

        // phone and dle are compared with equals below, so the caller must supply both extras.
        // owner falls back to 1 when missing.
        Intent carried = getIntent();
        name = carried.getStringExtra("name");
        did = carried.getLongExtra("_id", -1);
        imei = carried.getStringExtra("imei");
        String phone = carried.getStringExtra("phone");
        String dle = carried.getStringExtra("dle");
        owner = carried.getIntExtra("owner", 1);

        TextView tv = findViewById(R.id.deleg_dname);
        tv.setText(name);
        tv = findViewById(R.id.deleg_imei);
        tv.setText(imei);

        LinearLayout layoutphone, layoutphone2;
        layoutphone = findViewById(R.id.deleg_phone_lay);
        layoutphone2 = findViewById(R.id.deleg_phone2_lay);

        // The same two views get different texts depending on whether the user owns the device.
        if(owner == 1) {
            tv = findViewById(R.id.deleg_sec2_zero);
            tv.setText(getString(R.string.deleg_sec2_zero));

            tv = findViewById(R.id.deleg_sec2_hint);
            tv.setText(getString(R.string.deleg_sec2_title));
        }
        else {
            tv = findViewById(R.id.deleg_sec2_zero);
            tv.setText(getString(R.string.deleg_sec2_zero_notowner));

            tv = findViewById(R.id.deleg_sec2_hint);
            tv.setText(getString(R.string.deleg_sec2_title_notowner));
        }


        // When dle is "0" the phone row is shown and the device type is looked up locally, and "1"
        // hides the row. Any other value leaves the row as the layout defines it.
        if(dle.equals("0")) {
            layoutphone.setVisibility(View.VISIBLE);

            tv = findViewById(R.id.deleg_phone);
            // An empty phone string shows the nodata text instead of a blank field.
            if(phone.equals(""))
                tv.setText(R.string.nodata);
            else
                tv.setText(phone);


            SolteTixDB adb = new SolteTixDB(context);
            // Selects the row whose _id equals did. The single column string is placed into the
            // SELECT as written, so all four columns come back.
            Cursor ttc = adb.db.query("newdevstats", new String[]{"sid,type,phone,phone2"}, "_id="+String.valueOf(did), null, null, null, null);

            // Only the first matching row is read. When no row exists, the second phone stays
            // hidden.
            if(ttc.moveToFirst()) {
                // Device types that carry a second phone number
                if (ttc.getInt(ttc.getColumnIndex("type")) == 14 || ttc.getInt(ttc.getColumnIndex("type")) == 17 ||
                        ttc.getInt(ttc.getColumnIndex("type")) == 21 || ttc.getInt(ttc.getColumnIndex("type")) == 22 ||
                        ttc.getInt(ttc.getColumnIndex("type")) == 23 || ttc.getInt(ttc.getColumnIndex("type")) == 24
                        || ttc.getInt(ttc.getColumnIndex("type")) == 26)
                {
                    // For two-number devices the first phone is relabelled as number one, and the
                    // second row shows phone2.
                    layoutphone2.setVisibility(View.VISIBLE);

                    tv = findViewById(R.id.deleg_phone_lbl);
                    tv.setText(getString(R.string.newed_phonenum1_title));

                    tv = findViewById(R.id.deleg_phone2);
                    tv.setText(ttc.getString(ttc.getColumnIndex("phone2")));
                }

            }
            // The cursor and the helper are closed as soon as the type has been read.
            ttc.close();
            adb.close();
        }
        else if(dle.equals("1")) {
            layoutphone.setVisibility(View.GONE);
        }

        dusers_list = findViewById(R.id.deleg_dusers);
        // Lets the list scroll inside a scrolling parent. A press stops the parent from taking the
        // gesture and a release gives it back. The event is then forwarded to the list itself, and
        // true is returned for every event.
        dusers_list.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
                    public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });


        // Each access radio shows its own hint and hides the other, and only when it becomes
        // checked. btnDelegateClick reads the full-access button to choose limited=0 or 1.
        RadioButton rb = findViewById(R.id.deleg_rb_access_full);
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    findViewById(R.id.deleg_access_full_hint).setVisibility(View.VISIBLE);
                    findViewById(R.id.deleg_access_limit_hint).setVisibility(View.GONE);
                }
            }
        });

        rb = findViewById(R.id.deleg_rb_access_limit);
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    findViewById(R.id.deleg_access_limit_hint).setVisibility(View.VISIBLE);
                    findViewById(R.id.deleg_access_full_hint).setVisibility(View.GONE);
                }
            }
        });

        // Tapping either access label shows its explanation as a long toast.
        tv = findViewById(R.id.deleg_access_hint_a);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(context, getString(R.string.delegate_access_hint_a_text), Toast.LENGTH_LONG);
                toast.show();
            }
        });

        tv = findViewById(R.id.deleg_access_hint_r);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast toast = Toast.makeText(context, getString(R.string.delegate_access_hint_r_text), Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // Without a positive device id no request is made, and the delegates section stays as the
        // layout defines it.
        if(did > 0) {
            fillDelegList();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAGd, "destroy");
        if (waitd != null)
            waitd.dismiss();
        super.onDestroy();
    }

    /**
     * Called once from onCreate. It only forwards to getDelegatedList, which also refreshes the
     * list after an add or a delete.
     */
    public void fillDelegList() {
        getDelegatedList();
    }

    /**
     * Builds a GET-style URL whose query the request method later splits off and posts as the
     * body. Connectivity is checked first, and when offline only a toast is shown and no task
     * starts.
     */
    public void getDelegatedList() {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()) {

            String url = server + "monitoring/delegated_list?";

            try {
                // Only pwd is URL-encoded, so a password such as "a&b" becomes "a%26b" and cannot
                // break the body into extra fields. UTF-8 is always supported, so the catch only
                // logs.
                url = url + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&device_id=" + String.valueOf(did);
            }
            catch(UnsupportedEncodingException uee) {
                Log.d(TAGd, uee.toString());
            }

            new getDelegatedListTask().execute(url);
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns "ok" when the code is 1001 and "no_delegates" when devices is not an object. Any
     * other code string is returned as read, and an empty string when no code appears. A non-200
     * status or any exception returns "error.invalid url".
     */
    private String delegatedListRequest(String server) throws IOException
    {
        Log.d(TAGd, "delegate request begin");
        InputStream jsonstream = null;
        InputStreamReader isr = null;

        try
        {
            // parts[0] is the endpoint and parts[1] becomes the form body. A URL without '?' has
            // no parts[1], which lands in the catch and returns the error string.
            String[] parts = server.split("\\?");

            URL url = new URL(parts[0]);
            HttpURLConnection conn = null;

            // The scheme test matches "https" anywhere in the URL. HttpsURLConnection extends
            // HttpURLConnection, so both branches end with the same POST setup.
            if(url.toString().contains("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)conn).setRequestMethod("POST");
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection)conn).setRequestMethod("POST");
            }

            // The read timeout is 20 s and the connect timeout 25 s. Exceeding either throws, and
            // the catch turns that into the error string.
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // writeBytes writes one byte per char, keeping only its low eight bits, so the body
            // goes out as single-byte text.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            wr.writeBytes(parts[1]);
            wr.flush();
            wr.close();

            // Only status 200 is parsed; any other status returns the error string without reading
            // the body.
            int response = ((HttpURLConnection)conn).getResponseCode();
            JsonReader jsr = null;

            String code = "";

            if(response==200)
            {
                jsonstream = conn.getInputStream();

                isr = new InputStreamReader(jsonstream, "UTF-8");
                jsr = new JsonReader(isr);

                // Field order in the response matters: "code" must arrive before "devices" for the
                // devices to be read.
                jsr.beginObject();

                while(jsr.hasNext()){
                    String pname = jsr.nextName();

                    if(pname.equals("code"))
                    {
                        code = jsr.nextString();

                        // 1001 is turned into "ok", the value getDelegatedListTask tests for.
                        if(code.equals("1001"))
                            code="ok";

                        continue;
                    }

                    // Until code 1001 has been seen, every other field is skipped. So
                    // {"devices":{...},"code":"1001"} returns "ok" with delegates unchanged, and
                    // onPostExecute then shows the empty state on a first load.
                    if(!code.equals("ok"))
                    {
                        jsr.skipValue();
                        continue;
                    }

                    if(pname.equals("devices"))
                    {
                        // devices must be a JSON object. At this level, each object value is read
                        // as one delegate and any other token is skipped.
                        if(jsr.peek()== JsonToken.BEGIN_OBJECT){
                            jsr.beginObject();

                            // A fresh list is created on each fetch. A devices object with no
                            // object entries leaves it empty but not null, so the result still
                            // takes the "ok" path.
                            delegates = new ArrayList<DUser>();

                            while (jsr.hasNext()) {

                                if (jsr.peek() == JsonToken.BEGIN_OBJECT) {
                                    jsr.beginObject();

                                    // Fields missing from the response keep the DUser defaults: id
                                    // -1, an empty login, the nodata email and limited 0.
                                    DUser ud = new DUser();

                                    while (jsr.hasNext()) {
                                        pname = jsr.nextName();

                                        if(pname.equals("id"))
                                        {
                                            ud.id = jsr.nextLong();
                                            continue;
                                        }

                                        if(pname.equals("login"))
                                        {
                                            ud.login = jsr.nextString();
                                            continue;
                                        }

                                        if(pname.equals("email"))
                                        {
                                            ud.email = jsr.nextString();
                                            continue;
                                        }

                                        // limit_edit is read past explicitly, and any key not
                                        // named here is skipped at the bottom of the loop.
                                        if(pname.equals("limit_edit"))
                                        {
                                            jsr.skipValue();
                                            continue;
                                        }

                                        if(pname.equals("limited"))
                                        {
                                            // 0 is drawn green and any other value red in the
                                            // adapter.
                                            ud.delegate_limited = jsr.nextInt();
                                            continue;
                                        }

                                        jsr.skipValue();
                                    }

                                    delegates.add(ud);

                                    Log.d(TAGd, "got delegate:" + ud.login);

                                    jsr.endObject();
                                }
                                else
                                    jsr.skipValue();
                            }

                            jsr.endObject();
                        }
                        else
                        {
                            // When devices is not an object (for example an array or null), the
                            // method returns at once. The rest of the response is left unread, and
                            // delegates keeps its previous value.
                            jsr.close();
                            Log.d(TAGd, "got delegated list - no devices");
                            return "no_delegates";
                        }

                        continue;
                    }

                    jsr.skipValue();
                }

                jsr.endObject();
                jsr.close();

                return code;
            }
            else
            {
                Log.d(TAGd, "deleg request error");
                return "error.invalid url";
            }
        }
        catch (Exception e)
        {
            if(jsonstream!=null)
                jsonstream.close();
            return "error.invalid url";
        }
        finally{
            if(jsonstream!=null)
                jsonstream.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to whatever started it.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same transport as delegatedListRequest but reads only "code" and returns it as
     * read. There is no mapping to "ok", so delDelegateTask compares against "1001".
     */
    private String delDelegateRequest(String server) throws IOException
    {
        Log.d(TAGd, "delegate request begin");
        InputStream jsonstream = null;
        InputStreamReader isr = null;

        try
        {
            String[] parts = server.split("\\?");

            URL url = new URL(parts[0]);
            HttpURLConnection conn = null;

            if(url.toString().contains("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)conn).setRequestMethod("POST");
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection)conn).setRequestMethod("POST");
            }

            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            wr.writeBytes(parts[1]);
            wr.flush();
            wr.close();

            int response = ((HttpURLConnection)conn).getResponseCode();
            JsonReader jsr = null;

            String code = "";

            if(response==200)
            {
                jsonstream = conn.getInputStream();

                isr = new InputStreamReader(jsonstream, "UTF-8");
                jsr = new JsonReader(isr);

                jsr.beginObject();

                while(jsr.hasNext()){
                    String pname = jsr.nextName();

                    if(pname.equals("code"))
                    {
                        code = jsr.nextString();
                        continue;
                    }

                    jsr.skipValue();
                }

                jsr.endObject();
                jsr.close();

                return code;
            }
            else
            {
                Log.d(TAGd, "deleg request error");
                return "error.invalid url";
            }
        }
        catch (Exception e)
        {
            if(jsonstream!=null)
                jsonstream.close();
            return "error.invalid url";
        }
        finally{
            if(jsonstream!=null)
                jsonstream.close();
        }
    }

    /**
     * Called from the confirm dialog with the chosen user's id, which is sent in the device_id
     * field of delegated_remove. When offline only a toast is shown.
     */
    public void gelDelegate(long delegateId) {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()) {
            String url = server+"monitoring/delegated_remove?";
            try {
                url = url + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&device_id=" + String.valueOf(delegateId);
            }
            catch(UnsupportedEncodingException uee) {
                Log.d(TAGd, uee.toString());
            }
            new delDelegateTask().execute(url);
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void btnDelegateClick(View v) {
        // The button is re-enabled in addDelegateTask.onPostExecute, or at once when offline, so a
        // second press cannot queue a duplicate add while one is running.
        v.setEnabled(false);
        EditText et = findViewById(R.id.deleg_sec3_eusers);
        // One login per line, so "u1\nu2" becomes "u1;u2" and is then encoded to "u1%3Bu2" before
        // it is appended as logins.
        String users = et.getText().toString().replace("\n", ";");

        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()) {
            // api_key goes into the URL unencoded, while pwd and the logins are encoded inside the
            // try below.
            String url = server+"monitoring/delegated_add?api_key="+api_key;
            try {
                url = url + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&device_id=" + String.valueOf(did);
                users = URLEncoder.encode(users, "UTF-8");
            }
            catch(UnsupportedEncodingException uee) {
                Log.d(TAGd, uee.toString());
            }


            RadioButton rbfull = findViewById(R.id.deleg_rb_access_full);

            // limited is 0 only when the full-access radio is checked. It is 1 when the limited
            // radio is checked, and also when neither is.
            new addDelegateTask().execute(url + "&logins=" + users + "&limited=" + (rbfull.isChecked() ? "0" : "1"));
        }
        else {
            v.setEnabled(true);
            Toast toast = Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Loads a key store of the platform's default type from the raw testcontrol resource and
     * builds trust managers from it. It returns a TLS socket factory that accepts only
     * certificates that chain to entries of that store.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {
        char[] password = "".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(context.getResources().openRawResource(R.raw.testcontrol), password);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);

        SSLSocketFactory sf = ctx.getSocketFactory();
        return sf;
    }


    /**
     * Uses the same transport as the other two requests and returns the code as read. It also
     * stores the "message" field in addDelegMsg from the background thread, so the value is in
     * place before onPostExecute reads it for code 3115.
     */
    private String addDelegateRequest(String server) throws IOException
    {
        Log.d(TAGd, "delegate request begin");
        InputStream jsonstream = null;
        InputStreamReader isr = null;

        try
        {
            String[] parts = server.split("\\?");

            URL url = new URL(parts[0]);
            HttpURLConnection conn = null;

            if(url.toString().contains("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)conn).setRequestMethod("POST");
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection)conn).setRequestMethod("POST");
            }

            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            wr.writeBytes(parts[1]);
            wr.flush();
            wr.close();

            int response = ((HttpURLConnection)conn).getResponseCode();

            String code = "";

            if(response==200)
            {
                jsonstream = conn.getInputStream();

                isr = new InputStreamReader(jsonstream, "UTF-8");
                JsonReader jsr = new JsonReader(isr);

                jsr.beginObject();

                while(jsr.hasNext()){
                    String pname = jsr.nextName();

                    if(pname.equals("code"))
                    {
                        code = jsr.nextString();
                        continue;
                    }

                    if(pname.equals("message"))
                    {
                        this.addDelegMsg = jsr.nextString();
                        continue;
                    }

                    jsr.skipValue();
                }

                jsr.endObject();
                jsr.close();

                return code;
            }
            else
            {
                Log.d(TAGd, "deleg request error");
                return "error.invalid url";
            }
        }
        catch (Exception e)
        {
            if(jsonstream!=null)
                jsonstream.close();
            return "error.invalid url";
        }
        finally{
            if(jsonstream!=null)
                jsonstream.close();
        }
    }

    /**
     * Ends the session. It resets per-session preferences, clears api_key, wipes the newdevstats
     * table, then opens the login screen and finishes the activity held in context.
     */
    public void unlogin() {
        Log.d(TAGd, "enter unlogin");
        SharedPreferences sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Boolean rememberme = sharedPref.getBoolean("rememberme_key", false);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("notificationOnce", false);
        editor.putBoolean("one_device_enable",false);
        editor.putBoolean("onetimeupgradewarning", false);
        editor.putString("user_profile_phone","");
        editor.putString("user_profile_email","");
        editor.putInt("last_vis_pos",0);
        editor.putBoolean("service_loop_stop", false);
        editor.remove("map_cluster_toggle");

        // With remember-me on, the login and password stay stored and filleditors is set so the
        // login form can be prefilled. Otherwise the login, password and filter are cleared and
        // the language is marked as not set.
        if(rememberme)
        {

            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors", true);
            editor.putString("api_key","");
            editor.commit();
        }
        else
        {

            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors", false);
            editor.putString("api_key","");
            editor.putString("user_pwd","");
            editor.putString("user_login","");
            editor.putString("filter","");
            editor.putBoolean("lang_not_set", true);
            editor.commit();
        }

        {
            Log.d(TAGd, "keys purge");

            SolteTixDB adb = new SolteTixDB(context);
            adb.db.delete("newdevstats", null, null);
            adb.close();

            editor.putBoolean("ftload_fl", true);
            editor.commit();
        }

        // The login activity is started from the static context, which onCreate set to this
        // activity, so the cast to Activity below holds.
        Intent intentlogin = new Intent(context, loginActivity.class);
        context.startActivity(intentlogin);
        ((Activity) context).finish();
    }


    /**
     * Wraps the same list object that delegates refers to. Each row shows a login coloured by
     * access level, the email, and a delete button.
     */
    private class DelegatesAdapter extends ArrayAdapter<DUser> {
        private ArrayList<DUser> users;

        public DelegatesAdapter(Context context, ArrayList<DUser> users) {
            super(context, R.layout.deleg_user_item, users);
            this.users = users;
        }

        // Builds the row for the delegate at the given position
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is, and only a null convertView inflates a new one.
            if(convertView==null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.deleg_user_item, parent, false);
            }

            // Get the data item for position
            DUser du = users.get(position);
            if(du != null) {
                TextView tv = (TextView) convertView.findViewById(R.id.dui_login);
                TextView emailv = (TextView) convertView.findViewById(R.id.dui_email);
                ImageButton btn = (ImageButton) convertView.findViewById(R.id.dui_del_btn);
                btn.setTag(tv);

                // Builds the confirmation text from appended spans, with the device name, the
                // IMEI, the delegate's login and the final line in bold. Confirming calls
                // gelDelegate with this row's id.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        b.setCancelable(true);

                        SpannableString s;
                        SpannableString ss;
                        SpannableString sss;
                        SpannableString ssss;
                        SpannableString sssss;
                        SpannableString ssssss;

                        s = new SpannableString(getString(R.string.deleg_sec2_delstr_p1));

                        ss = new SpannableString(" "+name);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);

                        sss = new SpannableString(", "+getString(R.string.deleg_sec2_delstr_p2)+" ");

                        ssss = new SpannableString(imei);
                        ssss.setSpan(new StyleSpan(Typeface.BOLD), 0, ssss.length(), 0);

                        sssss = new SpannableString(" "+getString(R.string.deleg_sec2_delstr_p3)+" ");

                        ssssss = new SpannableString(du.login);
                        ssssss.setSpan(new StyleSpan(Typeface.BOLD), 0, ssssss.length(), 0);

                        SpannableString ssssssss = new SpannableString("?\n");

                        SpannableString ss109 = new SpannableString(getString(R.string.deleg_sec2_delstr_p4));
                        ss109.setSpan(new StyleSpan(Typeface.BOLD), 0, ss109.length(), 0);

                        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
                        ssb.append(ss);
                        ssb.append(sss);
                        ssb.append(ssss);
                        ssb.append(sssss);
                        ssb.append(ssssss);
                        ssb.append(ssssssss);
                        ssb.append(ss109);

                        b.setMessage(ssb);

                        b.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface xdialog, int which) {
                                Log.d(TAGd, "start delete delegate:"+du.login);
                                gelDelegate(du.id);
                            }
                        });

                        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface xdialog, int which) {

                                xdialog.dismiss();
                            }
                        });

                        AlertDialog a = b.create();
                        a.show();
                    }
                });

                if(tv!=null) {

                    // Full access (0) shows the login in green, argb(255, 0, 136, 0), and any
                    // other value shows it in red.
                    if(du.delegate_limited == 0) {
                        SpannableString ss = new SpannableString(du.login);

                        ss.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 136, 0)), 0, ss.length(), 0);
                        tv.setText(ss);
                    }
                    else {
                        SpannableString ss = new SpannableString(du.login);

                        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
                        tv.setText(ss);
                    }

                }

                // The email falls back to the nodata text from the DUser constructor when the
                // response had none.
                if(emailv != null) emailv.setText(du.email);
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * The constructor calls the activity's getString, so a DUser can only be created through an
     * activity instance.
     */
    private class DUser {
        public long id;
        public String login;
        public String email;
        public int delegate_limited;
        public DUser() {
            id=-1;login = "";email=getString(R.string.nodata);
            delegate_limited=0;
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, runs delegatedListRequest off the UI thread, then
     * decides what the screen shows from the returned string.
     */
    public class getDelegatedListTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.deleg_wait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return delegatedListRequest(urls[0]);
            }
            catch (IOException e) {
                if(waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(waitd != null) waitd.dismiss();

            // A transport or HTTP failure shows a toast and closes the screen.
            if(result.equals("error.invalid url")) {
                Toast toast = Toast.makeText(context, getString(R.string.error_conn_error), Toast.LENGTH_LONG);
                toast.show();
                Log.d(TAGd, getString(R.string.error_conn_error));
                finish();
            }
            else if(result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG);
                toast.show();
                unlogin();
            }
            else if(result.equals("3112")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("no_delegates") || (result.equals("ok") && delegates == null)) {
                TextView tv;

                tv = (TextView) findViewById(R.id.deleg_sec2_zero);
                tv.setVisibility(View.VISIBLE);

                LinearLayout ll = (LinearLayout) findViewById(R.id.deleg_sec2_lay);
                ll.setVisibility(View.GONE);
            }
            else if(result.equals("ok")) {
                TextView tv;

                tv = (TextView) findViewById(R.id.deleg_sec2_zero);
                tv.setVisibility(View.GONE);

                LinearLayout ll = (LinearLayout) findViewById(R.id.deleg_sec2_lay);
                ll.setVisibility(View.VISIBLE);

                // The adapter is built on the current delegates list. A refresh replaces both the
                // list and the adapter.
                delegatesAdapter = new DelegatesAdapter(context, delegates);
                dusers_list.setAdapter(delegatesAdapter);

                ListAdapter listAdapter = dusers_list.getAdapter();

                // Size the list to fit all of its rows
                int totalHeight = 0;

                for (int i = 0; i < delegates.size(); i++) {
                    View listItem = listAdapter.getView(i, null, dusers_list);
                    // measure(0, 0) passes UNSPECIFIED in both directions, so each row reports its
                    // full natural height.
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                totalHeight+=(delegates.size()-1)*dusers_list.getDividerHeight();

                ViewGroup.LayoutParams params = dusers_list.getLayoutParams();
                params.height = totalHeight;
                dusers_list.setLayoutParams(params);
                dusers_list.requestLayout();
            }
        }
    }
    /**
     * On "1001" it fetches the list again, which shows its own wait dialog. Each known code shows
     * its own message, and any other string, including the transport error, shows the generic ec
     * toast.
     */
    public class delDelegateTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.deleg_wait_del));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            try {
                return delDelegateRequest(urls[0]);
            } catch (IOException e) {
                if(waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (waitd != null) waitd.dismiss();

            if(result.equals("1001")) {
                getDelegatedList();
            }
            else if(result.equals("3112")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3113")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("2002")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG);
                toast.show();
                unlogin();
            }
            else if(result.equals("3001")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("1012")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Toast toast = Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG);
                toast.show();
            }

            Log.d(TAGd, result);
        }
    }

    /**
     * Runs addDelegateRequest off the UI thread and maps the returned code to a refresh of the
     * list or a message.
     */
    public class addDelegateTask extends AsyncTask<String, Void, String> {

        @Override

        protected void onPreExecute(){


            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.deleg_wait_add));
            waitd.setCancelable(false);
            waitd.show();
        }


        @Override
        protected String doInBackground(String... urls) {

            try {
                return addDelegateRequest(urls[0]);
            } catch (IOException e) {
                if(waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // The save button is re-enabled before the result is checked, so it comes back after a
            // failure too.
            View btn = findViewById(R.id.deleg_save_btn);
            btn.setEnabled(true);

            if(waitd != null) waitd.dismiss();

            // Only success refreshes the list and clears the input, so on any failure the entered
            // logins stay for editing.
            if(result.equals("1001")) {
                getDelegatedList();
                EditText et = findViewById(R.id.deleg_sec3_eusers);
                et.setText("");
            }
            else if(result.equals("3112")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3113")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("2002")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG);
                toast.show();
                unlogin();
            }
            else if(result.equals("3001")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("3115")) {
                // The server's message is appended after the fixed text.
                Toast toast = Toast.makeText(context, getString(R.string.ec3115) + ": "+addDelegMsg, Toast.LENGTH_LONG);
                toast.show();
            }
            else if(result.equals("1012")) {
                Toast toast = Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Toast toast = Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG);
                toast.show();
            }

            Log.d(TAGd, result);
        }
    }

}
