/*
 * Edits one existing tracked device, identified by the "sid" intent extra, against a remote
 * monitoring API. onCreate sets the UI language from stored preferences, reads the credentials and
 * server address, prepares the icon color and icon type spinners, and calls getGroupTree. When the
 * group tree loads with code 1001, its nodes become selectable rows for choosing a parent group,
 * and getRecordData then fetches the device into curdev; fillData copies it into the form and, if
 * the type name is not cached locally, getDevTypes fetches the type list. On the send button,
 * getNewDevData builds a form-encoded string in datares, optional dialogs add flags to it, and
 * editDev posts it; an "OK" result closes the screen. Every request moves the query part of its
 * URL into a POST body, and all the tasks share the single waitd progress dialog.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDevice;
import ru.soltetix.DB.NewDeviceType;
import ru.soltetix.DB.StructNode;
import ru.soltetix.utils.JsonHelper;
import ru.soltetix.utils.LanguageSelector;

/**
 * Screen state lives in instance fields shared by the UI callbacks, the AsyncTask inner classes
 * and the request methods: curdev, datares, selectedParent, restricted, structura and waitd.
 */
public class NewEditDeviceActivity extends AppCompatActivity {
    String sid = "";

    /**
     * Log tag used by the activity's own debug messages.
     */
    private static final String TAGd = "editdevact";

    /**
     * Set to this activity in onCreate and read by the adapters, tasks, dialogs and unlogin for
     * resources, dialogs and database access, so it must be assigned before any of them runs.
     */
    public static Context context;
    /**
     * api_key and user_pwd come from shared preferences in onCreate and go into every request; the
     * key is appended as is, while the password is URL-encoded first.
     */
    public String api_key= "";
    public String user_pwd = "";
    /**
     * Base URL for the device, device-type and edit endpoints, with R.string.newhost as the
     * fallback when no "server" preference exists.
     */
    public String server="";
    /**
     * Same base with its "/v1/" segment swapped for "/v1.3/", so a base ending in /v1/ ends in
     * /v1.3/; a base without that segment stays unchanged. Only the group tree request uses it.
     */
    public String serverV13="";
    /**
     * The one progress dialog slot shared by every task: each onPreExecute replaces it with a new
     * dialog, and onPostExecute and onDestroy dismiss whatever it currently holds.
     */
    ProgressDialog waitd;
    /**
     * Form-encoded edit parameters, each starting with "&". getNewDevData rebuilds this string,
     * the confirmation dialogs append flags to it, and the retry dialogs in editDevTask send it
     * again.
     */
    String datares = "";
    /**
     * Device record: getDevRequest writes it, then fillData, getNewDevData and updateDB read it.
     */
    NewDevice curdev;

    /**
     * Becomes true in fillData when the device's limit_edit is "1". Once set, it hides the phone,
     * pin and fuel fields, keeps them out of the request, and makes btnclick ask before sending.
     */
    boolean restricted = false;

    /**
     * Server id of the group chosen as the new parent; 0 stands for the root row. It is sent as
     * parent_id and is also used to restore the highlight while the tree is built.
     */
    long selectedParent = 0;
    /**
     * Kept in a field so the color spinner's listener can tell it to redraw its icons.
     */
    MarkerTypeAdapter mtAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale has to change before setContentView so that the layout and every later
        // getString resolve in the chosen language.
        super.onCreate(savedInstanceState);

        SharedPreferences sPref =  getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        //настройка языка
        Resources res = getResources();
        // The stored "language" preference is an index into R.array.locale_list; when it is
        // absent, LanguageSelector picks an index from the system language. For example, a stored
        // 1 selects locale_list[1].
        Configuration config = res.getConfiguration();
        int langs = sPref.getInt("language", new LanguageSelector(this).matchLangLocale(config.locale.getLanguage()));
        String[] langlocale = this.getResources().getStringArray(R.array.locale_list);
        config.locale= new Locale(langlocale[langs]);
        res.updateConfiguration(config, res.getDisplayMetrics());


        // The layout is shared with adding a device, so the lines below turn it into edit mode:
        // the pre-warning is hidden, the pin hint is swapped, its extra line is shown, and the
        // button is relabelled.
        setContentView(R.layout.newadddevice);
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which acts as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.neweditdev_act_title));

        // This must run before the adapters and getGroupTree, because those read the static
        // context.
        context = this;

        TextView ppl = (TextView)findViewById(R.id.newad_prewarning);
        ppl.setVisibility(View.GONE);
        api_key = sPref.getString("api_key", "");
        user_pwd = sPref.getString("user_pwd", "");
        server = sPref.getString("server",getString(R.string.newhost));
        // Derived once here; only the group tree call uses the v1.3 base.
        serverV13 = server.replace("/v1/","/v1.3/");

        TextView th = (TextView)findViewById(R.id.newed_pid_hint);
        th.setText(R.string.newed_pid_hint);
        View msgline = (View)findViewById(R.id.newed_pid_hint2);
        msgline.setVisibility(View.VISIBLE);
        Button btn = (Button)findViewById(R.id.bntsenddev);
        btn.setText(getString(R.string.newed_bntedit));


        // An ImageSpan replaces a single character of the hint with a 27×27 marker icon. The
        // character's index depends on the language, because each translation puts the placeholder
        // somewhere else.
        SpannableString ss = new SpannableString(getString(R.string.newad_icon_hint3));
        Drawable d = getResources().getDrawable(R.drawable.marker_0_2);
        d.setBounds(0, 0, 27, 27);
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        // Same value as langs above, read a second time. Language 0 puts the icon at characters
        // 6..7, language 1 at 8..9 and language 2 at 16..17; any other index leaves the hint
        // without an icon.
        int langvar = sPref.getInt("language", new LanguageSelector(this).matchLangLocale(config.locale.getLanguage()));

        switch (langvar)
        {
            case 0:
                ss.setSpan(span, 6, 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case 1:
                ss.setSpan(span, 8, 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case 2:
                ss.setSpan(span, 16, 17, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
        }
        th = (TextView)findViewById(R.id.newad_icon_hint);
        th.setText(ss);

        // The color array sets only the number of entries. MarkerColorAdapter draws each swatch
        // from a color resource named after the position.
        String[] colorslist = getResources().getStringArray(R.array.marker_colors);
        MarkerColorAdapter adapter = new MarkerColorAdapter(context,
                R.layout.new_markercolor_item, colorslist);
        ((Spinner) findViewById(R.id.newad_cspinner)).setAdapter(adapter);
        ((Spinner) findViewById(R.id.newad_cspinner)).setSelection(0);
        ((Spinner) findViewById(R.id.newad_cspinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Spinner tspinner = (Spinner)findViewById(R.id.newad_tspinner);
                int curvalue = tspinner.getSelectedItemPosition();
                // This rebuilds the icon type views, and MarkerTypeAdapter reads the new color
                // position while doing so.
                mtAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Twenty-six icon types, 0 through 25. getDevRequest resets any icon_type above 25 to 0 so
        // the later setSelection stays within this list.
        String[] typelist = {"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25"};
        mtAdapter = new MarkerTypeAdapter(context,R.layout.new_marker_item,typelist );
        ((Spinner) findViewById(R.id.newad_tspinner)).setAdapter(mtAdapter);
        ((Spinner) findViewById(R.id.newad_tspinner)).setSelection(0);

        // A fresh record that getDevRequest fills in. getGroupTree starts the chain tree → device
        // data → form, and each step starts the next only when it succeeds.
        curdev = new NewDevice();
        getGroupTree();



    }

    @Override
    public void onDestroy(){
        // The tasks may still be holding a shown dialog, so it is dismissed before the activity's
        // window goes away.
        if (waitd != null) waitd.dismiss();
        super.onDestroy();
    }

    /**
     * Top-level nodes from the most recent tree response, replaced every time getGroupTreeRequest
     * parses one.
     */
    public ArrayList<StructNode> structura;
    /**
     * One shared listener for every tree row, the root row included. It records the clicked row's
     * id as the chosen parent and moves the highlight onto that row.
     */
    public View.OnClickListener treeNodeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            //подсвечиваем текщую группу или девайс
            selectedParent = ((NodeTextView) view).sid;

            // addToTree and the root row all add to the same newad_tree_lay, so every row, nested
            // or not, is a sibling here. Clearing all of them to white removes the old highlight.
            ViewGroup parent_mhu=(ViewGroup) view.getParent();
            for (int i = 0; i < parent_mhu.getChildCount(); i++) {
                final View v = parent_mhu.getChildAt(i);
                v.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            view.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));

            Log.d(TAGd, "parent selected:"+String.valueOf(((NodeTextView) view).sid));

        }
    };

    /**
     * Appends a node and then, depth first, its subnodes as flat rows in newad_tree_lay, showing
     * depth only through the left margin. Rows keep the order of the response.
     */
    public void addToTree(StructNode sn, int indentTabs)
    {
        // A node whose type is 0 or less gets no row, and its whole subtree is skipped along with
        // it.
        if (sn.type>0) {

            NodeTextView dev = new NodeTextView(context);
            dev.sid = sn.server_id;
            dev.setText(getString(R.string.ag_prefix)+" "+sn.descr);
            dev.setTextColor(getResources().getColor(R.color.text_black));
            LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // indentTabs is the left margin in pixels, with 3 above and below and 5 on the right.
            margins.setMargins(indentTabs, 3, 5, 3);
            dev.setLayoutParams(margins);
            dev.setOnClickListener(treeNodeOnClickListener);
            // Reapplies the highlight when this row is the parent that onPostExecute preselected.
            if(selectedParent == sn.server_id) dev.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));

            ((LinearLayout) findViewById(R.id.newad_tree_lay)).addView(dev);

            // The indent grows by 15 per level until it passes 200, then by 5 per level. Top rows
            // start at 20 and go 35, 50, … 200, 215, then 220, 225.
            if (sn.subnodes != null) for (int i = 0; i < sn.subnodes.size(); i++) {
                if (indentTabs > 200)
                    addToTree(sn.subnodes.get(i), indentTabs + 5);
                else
                    addToTree(sn.subnodes.get(i), indentTabs + 15);
            }
        }

    }

    /**
     * Reads the fields of a JSON object the caller has already opened with beginObject and will
     * close with endObject. Nested "objects" arrays are parsed recursively in the same way.
     * Unknown fields are skipped.
     */
    private StructNode getNextStructNode(JsonReader reader)
    {
        StructNode el;
        el = new StructNode();
        try {
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("server_device_id")) {
                    el.server_id = reader.nextInt();
                } else if (name.equals("parent_id")) {
                    el.parent_id = reader.nextInt();
                } else if (name.equals("descr")) {
                    el.descr = reader.nextString();
                } else if (name.equals("type")) {
                    el.type = reader.nextInt();
                } else if (name.equals("level")) {
                    el.level = reader.nextInt();
                } else if (name.equals("objects_count")) {
                    el.subcount = reader.nextInt();
                } else if (name.equals("objects")) {
                    // Only an array value yields children, and non-object elements in it are
                    // skipped. Any other value is skipped and subnodes stays null, which addToTree
                    // handles.
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        el.subnodes = new ArrayList<StructNode>();
                        reader.beginArray();
                        while (reader.hasNext()) {

                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                StructNode sn = new StructNode();
                                reader.beginObject();
                                sn = getNextStructNode(reader);
                                // The recursive call returns after reading the last name, so the
                                // closing brace is consumed here at this level.
                                reader.endObject();
                                // Children that failed to parse come back null and are dropped, so
                                // a broken child does not lose its siblings.
                                if (sn != null) {
                                    el.subnodes.add(sn);
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endArray();
                    } else reader.skipValue();
                } else {
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            // Any read error drops this node. The helper is called on the reader before null is
            // returned, and the callers' endObject follows right after.
            Log.d("editdevact","exception during structure reading:"+e.toString());
            JsonHelper.skipRestOfObject(reader);
            return null;
        }
        return el;
    }

    /**
     * Posts the tree request and parses the reply into structura. It returns the raw "code" value
     * from the reply (for example "1001"), an empty string when there is none, or "error.invalid
     * url" on an HTTP or parse failure.
     */
    private String getGroupTreeRequest(String myurl) throws IOException {
        Log.d(TAGd,"get tree request begin");

        InputStream is = null;
        HttpURLConnection urlConnection;
        try {
            String params = "";

            // The query after "?" becomes the POST body. A URL with nothing after "?" makes
            // parts[1] throw, and the catch below turns that into "error.invalid url".
            String[] parts = myurl.split("\\?");
            myurl = parts[0];
            params = parts[1];

            URL url1 = new URL(myurl);
            // The branch is chosen by "https" appearing anywhere in the URL. Both branches send a
            // POST.
            if (url1.toString().contains("https")) {

                urlConnection = (HttpsURLConnection) url1.openConnection();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

                httpsConnection.setRequestMethod("POST");
            }
            else
            {
                urlConnection = (HttpURLConnection) url1.openConnection();
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                connection.setRequestMethod("POST");
            }
            // 20 s read timeout, 25 s connect timeout.
            urlConnection.setReadTimeout(20000/* milliseconds */);
            urlConnection.setConnectTimeout(25000/* milliseconds */);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // writeBytes sends only the low byte of each char. The other request methods write
            // UTF-8 bytes instead.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            int response = ((HttpURLConnection) urlConnection).getResponseCode();
            // Any status other than 200 is reported as the same sentinel that parse failures use.
            if (response != 200) {
                Log.d(TAGd, "deleg request error");
                return "error.invalid url";
            }
            is = urlConnection.getInputStream();
            InputStreamReader inputStream = new InputStreamReader(is, "UTF-8");
            JsonReader reader = new JsonReader(inputStream);

            reader.beginObject();
            String error = "";
            // Reset before parsing, so a reply without an "objects" array leaves an empty list and
            // not the previous tree.
            structura = new ArrayList<StructNode>();
            while (reader.hasNext())
            {
                String name2 = reader.nextName();
                if (name2.equals("code"))
                {
                    // The code is read as a string and kept as the return value, so onPostExecute
                    // compares it with "1001" and "2001".
                    String res2 = reader.nextString();
                    error = res2;
                }
                else if(name2.equals("objects")) {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        structura = new ArrayList<StructNode>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                StructNode sn = new StructNode();
                                reader.beginObject();
                                // Elements are parsed with the same recursive reader as child
                                // nodes, and null results are left out below.
                                sn = getNextStructNode(reader);
                                reader.endObject();
                                if (sn != null) {
                                    structura.add(sn);
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endArray();
                    }
                    else
                        reader.skipValue();
                }
                else reader.skipValue();
            }
            reader.endObject();
            reader.close();
            return error;
        }
        catch (Exception e) {
            // Any exception in the body, including a timeout or malformed JSON, becomes this
            // sentinel. That leaves only the stream close in finally able to throw IOException to
            // the caller.
            return "error.invalid url";
        }
        finally {
            if(is!=null)   is.close();
        }
    }


    /**
     * Starts the tree download if a network is connected; otherwise it shows an offline toast and
     * nothing loads.
     */
    public void getGroupTree()
    {


        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected)
        {
            String urlString = serverV13 + "monitoring/state?";

            try {
                // If the encoding step throws, the URL is sent without credentials; the exception
                // is only logged.
                urlString += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }

            new  getGroupTreeTask().execute(urlString);

        }
        else
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();


    }

    /**
     * Runs getGroupTreeRequest off the main thread and, when the code is 1001, builds the tree
     * rows and then starts the device download.
     */
    public class getGroupTreeTask extends AsyncTask<String,Void,String >{

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.ag_tree_loading));
            waitd.setCancelable(false);
            waitd.show();

        }

        @Override
        protected String doInBackground(String... urls) {
            try
            {

                return getGroupTreeRequest(urls[0]);
            }
            catch (IOException e)
            {
                // getGroupTreeRequest catches every Exception itself, so only the close in its
                // finally block can land here.
                if(waitd.isShowing()) waitd.dismiss();
                return  "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (waitd!=null) waitd.dismiss();
            // Only code 1001 builds the tree and goes on to load the device. With any other code
            // the form stays empty.
            if (s.equals("1001")) {
                //нужно сделать предзагрузку текущей родительской группы
                if(getIntent().getLongExtra("sid", -1) > 0 )
                {
                    StructNode nn = null;
                    // Finds the edited device in the tree so its current parent group starts out
                    // selected. Each top node is checked directly and then through its findNode.
                    // For example, intent sid 57 under group 12 with parent_id 12 gives
                    // selectedParent 12.
                    for (int k = 0; k < structura.size(); k++)
                    {
                        if (structura.get(k).server_id == getIntent().getLongExtra("sid", -1) )
                        {
                            nn = structura.get(k);
                            break;
                        }

                        nn = structura.get(k).findNode(getIntent().getLongExtra("sid", -1));

                        if( nn != null) break;

                    }
                    // If the device is not found, selectedParent stays 0 and the root row is
                    // highlighted.
                    if(nn != null) selectedParent = nn.parent_id;
                }

                // A synthetic root row with sid 0 goes in first, so the device can be moved to the
                // top level.
                NodeTextView dev = new NodeTextView(context);
                dev.setText(getString(R.string.ag_rootnode_lbl));
                dev.setTextColor(getResources().getColor(R.color.text_black));
                dev.sid = 0;
                LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                margins.setMargins(5, 3, 5, 3);
                dev.setLayoutParams(margins);
                dev.setOnClickListener(treeNodeOnClickListener);

                ((LinearLayout) findViewById(R.id.newad_tree_lay)).addView(dev);

                if(selectedParent == 0) dev.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));

                if (structura.size() != 0) {
                    for (int i = 0; i < structura.size(); i++) {
                        // Top-level groups start at a 20 px indent, deeper than the root row's 5
                        // px.
                        addToTree(structura.get(i), 20);
                    }

                }
                // The device is fetched only after the rows exist, so fillData runs with the tree
                // in place.
                getRecordData();
            }
            else
                if (s.equals("2001")) {
                    Toast.makeText(NewEditDeviceActivity.context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                } else
                   Toast.makeText(NewEditDeviceActivity.context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            Log.d(TAGd,s);
        }

    }

    /**
     * Requests the device whose server id came in the "sid" intent extra, which is -1 when absent.
     * It uses the v1 server base.
     */
    public void getRecordData()
    {
        Intent ints = getIntent();
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected)
        {
            // The id and the credentials travel in the query here, and getDevRequest moves them
            // into the POST body.
            String urlString = server + "monitoring/device?server_device_id="+String.valueOf(ints.getLongExtra("sid",-1));

            try {
                urlString += "&api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }

            new getDevDataTask().execute(urlString);
        }
        else
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches the device through getDevRequest. On "ok" it fills the form; on "auth error" it logs
     * out.
     */
    public class getDevDataTask extends AsyncTask<String,Void,String >{

        @Override
        protected void onPreExecute(){
            // Skips the dialog when the activity is already closing.
            if (isFinishing()) return;

            // Any failure while showing the dialog is swallowed so the request still runs.
            try {
                waitd = new ProgressDialog(context);
                waitd.setMessage(getString(R.string.neweditd_wait));
                waitd.setCancelable(false);
                waitd.show();
            }catch (Exception ex){}
        }


        @Override
        protected String doInBackground(String... urls) {
            String response="";
            try
            {
                response =  getDevRequest(urls[0]);
                return  response;

            }
            catch (IOException e)
            {
                // As with the tree task, only a failing stream close in getDevRequest's finally
                // can raise IOException here.
                if(waitd.isShowing()) waitd.dismiss();
                return  "error.invalid url";
            }
        }





        @Override
        protected void onPostExecute(String s) {
            // A closing activity gets no UI updates from the result.
            if (isFinishing()) return;

            if (waitd!=null) waitd.dismiss();
            // "ok" fills the form and "auth error" logs out. Any other result, such as "monitoring
            // error" or "error.invalid url", is only logged.
            if (s.equals("ok")){
                fillData();
            }
            else
                if (s.equals("auth error")) {
                    Toast.makeText(NewEditDeviceActivity.context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                    unlogin();
                }
            // Logs curdev even when loading failed, so the fields may still hold their defaults.
            Log.d(TAGd,"got current device:"+String.valueOf(curdev.devid)+","+String.valueOf(curdev.devsid)+","+curdev.devimei+","+curdev.devname+","+curdev.devphone+","+curdev.devphone2+","+String.valueOf(curdev.devtype)+","+String.valueOf(curdev.devfuel)+","+curdev.pid+",type "+String.valueOf(curdev.icon_type)+",color "+String.valueOf(curdev.icon_color));

        }

    }

    /**
     * Copies curdev into the form. How many fields are shown and editable depends on limit_edit
     * and delegate_limited.
     */
    public void fillData()
    {
        EditText etname = (EditText)findViewById(R.id.newad_etname);
        EditText etimei = (EditText)findViewById(R.id.newad_etimei);
        TextView ph_head = (TextView)findViewById(R.id.newad_phone_head);
        TextView ph_bottom = (TextView)findViewById(R.id.newad_phone_bottom);
        EditText etphone = (EditText)findViewById(R.id.newad_etphone);
        EditText etpid = (EditText)findViewById(R.id.newad_etpid);
        TextView pid_head = (TextView)findViewById(R.id.newad_pass_head);
        TextView pid_hint = (TextView)findViewById(R.id.newed_pid_hint);
        EditText etfuel = (EditText)findViewById(R.id.newad_etfuel);
        EditText etmodel = (EditText)findViewById(R.id.newad_etmodel);
        Spinner spmodel = (Spinner)findViewById(R.id.newad_spmodel);
        TextView imei_hint = (TextView) findViewById(R.id.newad_imie_hint);
        TextView fuel_head = (TextView)findViewById(R.id.newad_fuel_head);
        // The model is shown as read-only text, not as a spinner. Its text comes from the local
        // type table, or from getDevTypes if the type is not cached.
        spmodel.setVisibility(View.GONE);
        etmodel.setVisibility(View.VISIBLE);

        TextView locked = (TextView)findViewById(R.id.newed_lockedtext);
        TextView locked2 = (TextView)findViewById(R.id.newed_lockedtextlimit0);
        CheckBox autooff = (CheckBox) findViewById(R.id.newed_autooff);

        // limit_edit is compared through String.valueOf, so only the exact string "1" turns on
        // restricted mode.
        if(String.valueOf(curdev.limit_edit).equals("1")) restricted = true;

        // In restricted mode the phone, pin and fuel inputs and their hints are hidden and the
        // locked notice is shown. getNewDevData leaves the hidden phone and pin out of the
        // request.
        if(restricted)
        {
            ph_head.setVisibility(View.GONE);
            etphone.setVisibility(View.GONE);
            ph_bottom.setVisibility(View.GONE);
            pid_head.setVisibility(View.GONE);
            etpid.setVisibility(View.GONE);
            pid_hint.setVisibility(View.GONE);
            locked.setVisibility(View.VISIBLE);

            imei_hint.setVisibility(View.GONE);
            fuel_head.setVisibility(View.GONE);
            etfuel.setVisibility(View.GONE);

        }
        else{
            // Not restricted: the phone, the pin and, for dual-phone types, the second phone
            // become editable.
            etphone.setText(String.valueOf(curdev.devphone));

            // Device types with a second phone. getNewDevData repeats the same list when it
            // decides whether to send phone_2, so both lists must change together.
            if(curdev.devtype == 14 || curdev.devtype == 17 || curdev.devtype == 21 || curdev.devtype==22 || curdev.devtype==23 || curdev.devtype==24 || curdev.devtype==26)
            {
                ((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newed_phonenum1_title));
                ((TextView)findViewById(R.id.newad_phone_head2)).setText(getString(R.string.newed_phonenum2_title));
                findViewById(R.id.newad_phone_head2).setVisibility(View.VISIBLE);
                findViewById(R.id.newad_etphone2).setVisibility(View.VISIBLE);
                findViewById(R.id.newad_phone_bottom2).setVisibility(View.VISIBLE);

                ((EditText)findViewById(R.id.newad_etphone2)).setText(curdev.devphone2);

            }

            etpid.setText(curdev.pid);
            //значит не ограничено
            locked.setText(getString(R.string.newed_locked_off));
            autooff.setChecked(false);
            autooff.setEnabled(false);
            locked2.setVisibility(View.VISIBLE);

            // A delegated device hides the phone and pin even when not restricted. getNewDevData
            // checks delegate_limited == 0 before sending either.
            if (curdev.delegate_limited > 0)
            {
                ph_head.setVisibility(View.GONE);
                etphone.setVisibility(View.GONE);
                ph_bottom.setVisibility(View.GONE);
                pid_head.setVisibility(View.GONE);
                etpid.setVisibility(View.GONE);
                pid_hint.setVisibility(View.GONE);
                findViewById(R.id.newed_pid_hint2).setVisibility(View.GONE);
            }
        }


        // Name, IMEI and fuel are filled in both modes, but the fuel field is hidden when
        // restricted.
        etname.setText(String.valueOf(curdev.devname));
        etimei.setText(String.valueOf(curdev.devimei));
        etfuel.setText(String.valueOf(curdev.devfuel));


        ((Spinner)findViewById(R.id.newad_cspinner)).setSelection(curdev.icon_color);
        ((Spinner)findViewById(R.id.newad_tspinner)).setSelection(curdev.icon_type);

        //достать из базы текущее значение модели тсу, а если его нет - запросом поменять список
        String name = "";
        // Looks up the cached type name for curdev.devtype. When there is no row, getDevTypes
        // downloads the list and its task sets the model text itself.
        SolteTixDB dbHelper = new SolteTixDB(context);
        String[] columns = {"name"};
        String select = "_id="+String.valueOf(curdev.devtype);
        Cursor cursor = dbHelper.db.query("newdevtypes",columns,select,null,null,null,null);

        if(cursor.moveToFirst())
        {
            int id_name = cursor.getColumnIndex("name");
            name = cursor.getString(id_name);
        }
        else getDevTypes();

        cursor.close();
        dbHelper.close();

        // When the type is not cached, this sets an empty string and the type download fills it in
        // later.
        etmodel.setText(name);

        // IMEI and model can only be viewed here. getNewDevData never sends them.
        etimei.setEnabled(false);
        etmodel.setEnabled(false);




    }

    /**
     * Posts the device request and fills curdev from the first level of the "devices" object. It
     * returns "ok", "auth error", "monitoring error", an empty string for other codes, or
     * "error.invalid url" on an HTTP or parse failure.
     */
    public String getDevRequest(String myurl) throws IOException {
        String res="";
        InputStream is = null;
        try {
            URLEncoder.encode(myurl, "UTF-8");
            String params = "";
            // Splits at the first "?"; the rest becomes the POST body. A URL without "?" is posted
            // with an empty body.
            int q = myurl.indexOf('?');
            if (q >= 0) {
                params = myurl.substring(q + 1);
                myurl = myurl.substring(0, q);
            }
            URL url1 = new URL(myurl);
            HttpURLConnection urlConnection;
            if (url1.toString().contains("https")) {

                urlConnection = (HttpsURLConnection) url1.openConnection();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

                httpsConnection.setRequestMethod("POST");
            }
            else
            {
                urlConnection = (HttpURLConnection) url1.openConnection();
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                connection.setRequestMethod("POST");
            }
            urlConnection.setReadTimeout(20000/* milliseconds */);
            urlConnection.setConnectTimeout(25000/* milliseconds */);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(params.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int response = ((HttpURLConnection) urlConnection).getResponseCode();
            // Any status other than 200 gives the same sentinel as a parse failure.
            if (response != 200) return "error.invalid url";
            is = urlConnection.getInputStream();
            InputStreamReader inputStream = new InputStreamReader(is, "UTF-8");
            JsonReader reader = new JsonReader(inputStream);

            reader.beginObject();
            String error = "";
            while (reader.hasNext())
            {
                String name = reader.nextName();
                //If the request successful get all the info available for each device
                if (name.equals("code"))
                {
                    // Maps server codes to result words: 1001 is success, 2001, 2115 and 2116 are
                    // auth errors, and 3001 is a monitoring error. Any other code leaves the
                    // previous result unchanged.
                    String res2 = reader.nextString();
                    if(res2.equals("1001"))
                        error = "ok";
                    else
                    if(res2.equals("2001")||res2.equals("2115")||res2.equals("2116"))
                        error = "auth error";
                    else
                    if(res2.equals("3001"))
                        error = "monitoring error";

                }
                else
                if(error.equals("ok")&&name.equals("devices"))
                {
                    // "devices" is an object keyed by id. Each entry is written into the same
                    // curdev, so a field present in several entries keeps the value from the last
                    // one.
                    reader.beginObject();
                    while (reader.hasNext())
                    {
                        String name2 = reader.nextName();
                        if(!name2.equals(""))
                        {
                            reader.beginObject();
                            while (reader.hasNext())
                            {
                                String name3 = reader.nextName();
                                if (name3.equals("id"))
                                {
                                    curdev.devid = reader.nextInt();
                                }
                                else
                                if (name3.equals("server_device_id"))
                                {
                                    curdev.devsid = reader.nextInt();
                                }
                                else
                                if (name3.equals("type"))
                                {
                                    curdev.devtype = reader.nextInt();
                                }
                                else
                                if (name3.equals("imei"))
                                {
                                    // The IMEI arrives as a number, so its leading zeros are lost.
                                    // It is padded with zeros on the left to 15 digits, or cut to
                                    // its first 15. For example, 35123456789012 (14 digits)
                                    // becomes "035123456789012".
                                    curdev.devimei = String.format("%d", reader.nextLong());

                                    int numZeroes = 15 - curdev.devimei.length();
                                    if (numZeroes > 0) {
                                        for(int z=0;z<numZeroes;z++)
                                        curdev.devimei = "0"+curdev.devimei;
                                    }
                                    else
                                    if (numZeroes < 0) curdev.devimei = curdev.devimei.substring(0,15);
                                } else //получаем телефоны
                                if (name3.equals("phone")) {
                                     curdev.devphone = reader.nextString();
                                }
                                else
                                if (name3.equals("phone_2")) {
                                     curdev.devphone2 = reader.nextString();
                                }
                                else
                                if (name3.equals("name")) {
                                     curdev.devname = reader.nextString();
                                }
                                else
                                if (name3.equals("owner")) {
                                     curdev.devowner = reader.nextInt();
                                }
                                else
                                if (name3.equals("fuel_calc")) {
                                     curdev.devfuel = reader.nextDouble();
                                }
                                else
                               if (name3.equals("limit_edit")) {
                                    curdev.limit_edit = reader.nextString();
                                }else
                                if (name3.equals("delegate_limited")) {
                                    curdev.delegate_limited = reader.nextInt();
                                }
                                else
                                if (name3.equals("pin")) {
                                     curdev.pid = reader.nextString();
                                }
                                else
                                if (name3.equals("icon_type")) {
                                    curdev.icon_type = reader.nextInt();
                                    // Values above 25 fall back to 0, the first of the 26 entries
                                    // in the icon type spinner.
                                    if (curdev.icon_type > 25)
                                    {
                                        curdev.icon_type = 0;
                                    }
                                }
                                else
                                if (name3.equals("icon_color")) {
                                     curdev.icon_color = reader.nextInt();
                                     // An index past the end of marker_colors falls back to 0 so
                                     // the color spinner can select it.
                                     String[] colorslist = getResources().getStringArray(R.array.marker_colors);
                                     if(curdev.icon_color>=colorslist.length)
                                     {
                                         curdev.icon_color = 0;
                                     }
                                }
                                else reader.skipValue();

                            }
                            reader.endObject();
                            // After each entry is read, the new phones are saved to the local
                            // table.
                            updateDB(curdev);
                        }
                    }
                    reader.endObject();
                }
                else
                    reader.skipValue();
            }
            reader.endObject();
            reader.close();
            res=error;
        }
        catch (Exception e) {
            return "error.invalid url";
        }
        finally {
            if(is!=null)   is.close();
        }
        return res;
    }

    /**
     * Click handler for the send button. getNewDevData rebuilds datares and returns the new pin,
     * or "" if it is unchanged. The flow then either sends at once or first asks how to handle the
     * pin or the edit lock.
     */
    public void btnclick(View view)  {
        String str = getNewDevData();
        if (str.equals("")) {
            // getNewDevData always adds device_id, so datares is not empty after it runs.
            if (!datares.equals("")) {
                CheckBox autooff = (CheckBox) findViewById(R.id.newed_autooff);
                // A restricted device whose auto-off box is unchecked needs confirmation. OK adds
                // limit_edit=off and sends, and cancel sends nothing.
                if (restricted && !autooff.isChecked()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    // set dialog message
                    alertDialogBuilder
                            .setCancelable(true)
                            .setMessage(context.getString(R.string.newed_autooff))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    datares += "&limit_edit=off";
                                    dialog.dismiss();
                                    editDev(datares);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                } else {
                    editDev(datares);
                }

            }
        } else//попап с выбором новый/старый пин
        {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set dialog message
            alertDialogBuilder
                    .setCancelable(true)
                    .setMessage(context.getString(R.string.newad_pidmode))
                    .setPositiveButton(context.getString(R.string.newad_sendpin), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            datares = datares + "&pin_save_mode=3";
                            if (!datares.equals("")) {
                                editDev(datares);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(context.getString(R.string.newad_savepin), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            datares = datares + "&pin_save_mode=2";
                            if (!datares.equals("")) {
                                editDev(datares);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Posts the edit if a network is connected. The datares argument goes into the URL, while the
     * retry dialogs in editDevTask read the datares field.
     */
    public void editDev(String datares)
    {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected){
            String str =  server+ "monitoring/device_edit?";

            try {

                // datares starts with "&", so it joins straight after the password, for example
                // "…device_edit?api_key=K&pwd=P&device_id=5&name=Car&pin_save_mode=1&parent_id=0&icon_type=3&icon_color=1".
                str += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + datares;
                Log.d(TAGd,"edit request str:"+server+"monitoring/device_edit");

            }
            catch (UnsupportedEncodingException e)
            {
                Log.d(TAGd,e.toString());
            }

            new  editDevTask().execute(str);

        }
        else
            Toast.makeText(this,getString(R.string.error_network_offline),Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the edit through editDevRequest and turns the result into finishing the screen, an
     * error toast, or a dialog offering to resend.
     */
    public class editDevTask extends AsyncTask<String,Void,String >{

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.newad_wait));
            waitd.setCancelable(false);
            waitd.show();

        }

        @Override
        protected String  doInBackground(String... urls) {
            try
            {
                return editDevRequest(urls[0]);
            }
            catch (IOException e)
            {
                // Only a failing stream close in editDevRequest's outer catch can raise
                // IOException here.
                if(waitd.isShowing()) waitd.dismiss();
                return  "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (waitd!=null) waitd.dismiss();
            // "OK" means server code 1001, or a 200 reply with no code field; the screen then
            // closes.
            if (s.equals("OK")) {
                finish();
            }
            else if (s.equals("3101")) {
                // Known server codes each show their own message, taken from the ec<code> string
                // resource.
                Toast.makeText(context, getString(R.string.ec3101), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("3106")) {
                Toast.makeText(context, getString(R.string.ec3106), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("3108")) {
                Toast.makeText(context, getString(R.string.ec3108), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("3112")) {
                Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("3113")) {
                Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("3114")) {
                Toast.makeText(context, getString(R.string.ec3114), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("2002")) {
                Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("2003")) {
                Toast.makeText(context, getString(R.string.ec2003), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("3001")) {
                Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("1012")) {
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            }
            else if (s.equals("3109")) {
                // Codes 3109, 3110 and 3111 ask the user to confirm. OK sends the current datares
                // again through editDev, and cancel drops it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(true)
                        .setMessage(context.getString(R.string.ec3109))
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if(!datares.equals(""))
                                {
                                    editDev(datares);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.dismiss();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
            else if (s.equals("3110")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(true)
                        .setMessage(context.getString(R.string.ec3110))
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if(!datares.equals(""))
                                {
                                    editDev(datares);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.dismiss();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
            else if (s.equals("3111")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(true)
                        .setMessage(context.getString(R.string.ec3111))
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if(!datares.equals(""))
                                {
                                    editDev(datares);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.dismiss();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
            else {
                // Any other value, including a bare HTTP status such as "500" and "error.invalid
                // url", gets the generic error toast.
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd,s);
        }

    }

    /**
     * Posts the edit and returns "OK" for server code 1001, the raw code for any other code, the
     * HTTP status as text when it is not 200, or "error.invalid url" when an exception occurs.
     */
    private String editDevRequest(String myurl) throws IOException {
        String res="";
        InputStream is = null;
        try {
            URLEncoder.encode(myurl, "UTF-8");
            String params = "";
            int q = myurl.indexOf('?');
            if (q >= 0) {
                params = myurl.substring(q + 1);
                myurl = myurl.substring(0, q);
            }
            URL url = new URL(myurl);
            HttpURLConnection urlConnection;
            if (url.toString().contains("https")) {

                urlConnection = (HttpsURLConnection) url.openConnection();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

                httpsConnection.setRequestMethod("POST");
            }
            else
            {
                urlConnection = (HttpURLConnection) url.openConnection();
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                connection.setRequestMethod("POST");
            }
            urlConnection.setReadTimeout(20000/* milliseconds */);
            urlConnection.setConnectTimeout(25000/* milliseconds */);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            Log.d(TAGd,"send editdev request "+url.getPath());

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(params.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int response = ((HttpURLConnection) urlConnection).getResponseCode();
            // For example, a 500 reply returns "500", which falls through to the generic toast in
            // onPostExecute.
            if (response != 200) return String.valueOf(response);
            is = urlConnection.getInputStream();
            Log.d(TAGd,"got response on editdev");
            InputStreamReader inputStream = new InputStreamReader(is, "UTF-8");
            JsonReader reader = new JsonReader(inputStream);
            try {
                reader.beginObject();
                // Starts as "OK", so a 200 reply without a "code" field counts as success.
                String error = "OK";
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {
                        String res2 = reader.nextString();
                        // code 1001 means success
                        if (res2.equals("1001"))
                            error = "OK";
                        else
                            error = res2;
               }
                    else
                    reader.skipValue();
                }
                reader.endObject();
                reader.close();
                res=error;
            }finally {

            // The inner finally closes the stream after parsing. The outer catch closes it as well
            // when an exception occurs.
            if (is != null) {
                is.close();
            }
            }
        }
        catch (Exception e)
        {
            Log.d(TAGd,e.toString());
            if (is != null) {
                is.close();
            }
            return "error.invalid url";
        }

        return res;
    }

    // returns the new pin if it was changed, otherwise an empty string
    public String getNewDevData()
    {
        // Rebuilt from the form each time, so flags added by earlier dialogs are dropped.
        datares ="";
        EditText etname = (EditText)findViewById(R.id.newad_etname);
        EditText etphone = (EditText)findViewById(R.id.newad_etphone);
        EditText etphone2 = (EditText)findViewById(R.id.newad_etphone2);
        EditText etpin = (EditText)findViewById(R.id.newad_etpid);
        EditText etfuel = (EditText)findViewById(R.id.newad_etfuel);


        String name = etname.getText().toString();
        String phone = etphone.getText().toString();
        String phone2 = etphone2.getText().toString();

        try {
            // Name and phones are URL-encoded before joining the body; the second phone is encoded
            // only when it is not empty. The pin and fuel go in as typed.
            name= URLEncoder.encode(name, "UTF-8");
            phone= URLEncoder.encode(phone, "UTF-8");
            if (!phone2.isEmpty()) phone2= URLEncoder.encode(phone2, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.d(TAGd,e.toString());
        }


        String pid = etpin.getText().toString();
        String fuel = etfuel.getText().toString();

        // An empty name leaves the field out of the request.
        if (!name.equals(""))
        {
            datares += "&name="+name;
        }

        // The phone is sent only when it is not empty, the device is not restricted and it is not
        // delegated. For dual-phone types phone_2 goes with it, even when empty.
        if(!phone.equals("")&&!restricted&&curdev.delegate_limited==0) {
            datares += "&phone=" + phone;

            if(curdev.devtype == 14 || curdev.devtype == 17 || curdev.devtype == 21 || curdev.devtype==22 || curdev.devtype==23 || curdev.devtype==24 || curdev.devtype==26)
            {
                datares +=  "&phone_2="+phone2;
            }

        }
        if(!fuel.equals(""))
        {
            datares += "&fuel="+fuel;
        }

        // device_id is put first and comes from curdev.devid, the "id" field, not the server
        // device id.
        datares = "&device_id="+curdev.devid+datares;

            String pin_save_mode = "1";
            String newpin = "";

            // A pin that differs from the loaded one is sent and returned, which makes btnclick
            // ask for a save mode. For example, loaded "1234" and typed "5678" add "&pin=5678" and
            // return "5678". Otherwise pin_save_mode=1 is sent.
            if (!pid.equals(curdev.pid) && !restricted&&curdev.delegate_limited==0) {
                datares += "&pin=" + pid;
                newpin = pid;
            } else
                datares += "&pin_save_mode=" + pin_save_mode;


        // parent_id 0 means the root row.
        datares += "&parent_id="+String.valueOf(selectedParent);
        // Both icon values are spinner positions, which match the indexes read from the server.
        datares +="&icon_type="+String.valueOf(((Spinner)findViewById(R.id.newad_tspinner)).getSelectedItemPosition())+"&icon_color="+String.valueOf(((Spinner)findViewById(R.id.newad_cspinner)).getSelectedItemPosition());
        return  newpin;
    }

    /**
     * Spinner adapter for marker colors. Each row is a swatch filled from the color resource named
     * "marker_color" plus its position; position 3, for example, uses marker_color3.
     */
    public class MarkerColorAdapter extends ArrayAdapter {
        private LayoutInflater mInflater;
        private String[] colorslist;
        public MarkerColorAdapter(Context context,
                              int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            colorslist = objects;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View v = mInflater.inflate(R.layout.new_markercolor_item, parent, false);
            TextView view = (TextView) v.findViewById(R.id.newad_marker_color);

            int resourceId = context.getResources().getIdentifier("marker_color"+String.valueOf(position), "color", context.getPackageName());
            int color = context.getResources().getColor(resourceId);
            view.setBackgroundColor(color);
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The open list uses the same swatch as the closed spinner.
            View v = mInflater.inflate(R.layout.new_markercolor_item, parent, false);
            TextView view = (TextView) v.findViewById(R.id.newad_marker_color);

            int resourceId = context.getResources().getIdentifier("marker_color"+String.valueOf(position), "color", context.getPackageName());
            int color = context.getResources().getColor(resourceId);
            view.setBackgroundColor(color);
            return v;
        }
    }

    /**
     * Spinner adapter for the 26 marker shapes. Each image is the drawable named
     * "marker_<color>_<type>", where the color is the position currently selected in the color
     * spinner; color 2 with type 5, for example, uses marker_2_5.
     */
    public class MarkerTypeAdapter extends ArrayAdapter {
        private LayoutInflater mInflater;
        public MarkerTypeAdapter(Context context,
                              int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.new_marker_item, parent, false);
            ImageView img = (ImageView)v.findViewById(R.id.newad_marker_type);

            // The color is read from the activity's spinner on every draw, which is why the color
            // listener calls notifyDataSetChanged.
            Spinner sp = (Spinner)findViewById(R.id.newad_cspinner);
            int color = sp.getSelectedItemPosition();

            Drawable myDrawable = context.getResources().getDrawable(context.getResources().getIdentifier("marker_"+String.valueOf(color)+"_"+String.valueOf(position), "drawable", context.getPackageName()));
            img.setImageDrawable(myDrawable);

            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.new_marker_item, parent, false);
            ImageView img = (ImageView)v.findViewById(R.id.newad_marker_type);

            Spinner sp = (Spinner)findViewById(R.id.newad_cspinner);
            int color = sp.getSelectedItemPosition();

            // The dropdown uses the same color-by-type drawable lookup as getView.
            Drawable myDrawable = context.getResources().getDrawable(context.getResources().getIdentifier("marker_"+String.valueOf(color)+"_"+String.valueOf(position), "drawable", context.getPackageName()));
            img.setImageDrawable(myDrawable);

            return v;
        }
    }

    /**
     * Writes curdev's two phones into the local newdevstats row whose sid matches curdev.devsid;
     * if no row matches, nothing changes.
     */
    public void updateDB(NewDevice dev)
    {
        SolteTixDB dbHelper = new SolteTixDB(context);
        ContentValues cv = new ContentValues();
        cv.put("phone", curdev.devphone);
        cv.put("phone2", curdev.devphone2);
        dbHelper.db.update("newdevstats",cv,"sid="+String.valueOf(curdev.devsid),null);
        dbHelper.close();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tree row that carries the server id of its group: -1 until set, 0 for the root row.
     */
    protected class NodeTextView extends TextView {
        long sid;

        public NodeTextView(Context context) {
            super(context);
            // Rows stay on one line and long names end in an ellipsis, with a minimum width of 4
            // ems.
            super.setSingleLine(true);
            super.setEllipsize(TextUtils.TruncateAt.END);
            super.setMinEms(4);
            // Below API 23 only the form of setTextAppearance that takes a Context exists.
            if (Build.VERSION.SDK_INT < 23)
                super.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);

            sid = -1;

        }

    }

    //BEGIN SSL
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {

        SSLSocketFactory factory;

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = context.getResources().openRawResource(R.raw.testcontrol);
        char[] pass = "".toCharArray();
        trusted.load(in, pass);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);

        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tmf.getTrustManagers(), null);
        factory = sc.getSocketFactory();

        return factory;
    }
    //END SSL

    private String inetRequest(String myurl) throws IOException {
        String res="";
        InputStream is = null;
        try {
            URLEncoder.encode(myurl, "UTF-8");
            String params = "";
            int q = myurl.indexOf('?');
            if (q >= 0) {
                params = myurl.substring(q + 1);
                myurl = myurl.substring(0, q);
            }
            URL url1 = new URL(myurl);
            HttpURLConnection urlConnection;
            if (url1.toString().contains("https")) {

                urlConnection = (HttpsURLConnection) url1.openConnection();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

                httpsConnection.setRequestMethod("POST");
            }
            else
            {
                urlConnection = (HttpURLConnection) url1.openConnection();
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                connection.setRequestMethod("POST");
            }
            urlConnection.setReadTimeout(20000/* milliseconds */);
            urlConnection.setConnectTimeout(25000/* milliseconds */);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(params.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int response = ((HttpURLConnection) urlConnection).getResponseCode();
            if (response != 200) return "error.invalid url";
            is = urlConnection.getInputStream();
            InputStreamReader inputStream = new InputStreamReader(is, "UTF-8");
            JsonReader reader = new JsonReader(inputStream);

            reader.beginObject();
            String error = "";
            while (reader.hasNext())
            {
                String name = reader.nextName();
                if (name.equals("code"))
                {
                    String res2 = reader.nextString();
                    if(res2.equals("1001"))
                    error = "ok";
                    else
                        if(res2.equals("2001")||res2.equals("2115")||res2.equals("2116"))
                            error = "auth error";
                    else
                        if(res2.equals("3001"))
                        error = "monitoring error";
                }
                else
                    if(error.equals("ok")&&name.equals("device_type"))
                    {

                        // A new list for each reply, so onPostExecute sees only the types from
                        // this response.
                        devTypeList = new ArrayList<NewDeviceType>();
                        reader.beginObject();
                        while (reader.hasNext())
                        {
                            String name2 = reader.nextName();

                            if(!name2.equals(""))
                            {
                                reader.beginObject();
                                // Defaults of -1 and "" stand in for any field the entry lacks.
                                int tid=-1;
                                String tname="";
                                int tsid=-1;
                                while (reader.hasNext())
                                {
                                    String name3 = reader.nextName();

                                    if(name3.equals("id")) tid = reader.nextInt();
                                    else
                                    if(name3.equals("code")) tsid = reader.nextInt();
                                    else
                                    if(name3.equals("name")) tname = reader.nextString();
                                    else
                                        reader.skipValue();
                                }
                                reader.endObject();
                                NewDeviceType t = new NewDeviceType(tid,tsid,tname);
                                devTypeList.add(t);
                            }
                        }
                        reader.endObject();
                    }
                    else
                    reader.skipValue();
            }
            reader.endObject();
            reader.close();
            res=error;
        }
        catch (Exception e) {
            return "error.invalid url";
        }
        finally {
            if(is!=null)   is.close();
        }
        return res;
    }

    /**
     * Written by inetRequest on the background thread and read by getDevsTypesTask.onPostExecute
     * after it finishes.
     */
    List<NewDeviceType> devTypeList;

    /**
     * Logs the user out: it resets session preferences, clears the local device table, opens the
     * login screen and closes this activity.
     */
    public void unlogin() {

        Log.d(TAGd, "enter unlogin");
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        boolean remme = sPref.getBoolean("rememberme_key", false);

        SharedPreferences.Editor e = sPref.edit();
        e.putBoolean("notificationOnce", false);
        e.putBoolean("one_device_enable", false);
        e.putBoolean("onetimeupgradewarning", false);

        e.putString("user_profile_phone", "");
        e.putString("user_profile_email", "");
        e.putInt("last_vis_pos", 0);
        e.putBoolean("service_loop_stop", false);

        e.remove("map_cluster_toggle");

        // With remember-me on, only the API key is cleared and filleditors is set. Otherwise the
        // key, password, login and filter are all cleared and lang_not_set is raised.
        if (remme) {
            e.putBoolean("rememberme_key", false);
            e.putBoolean("filleditors", true);
            e.putString("api_key", "");
            e.commit();

        } else {
            e.putBoolean("rememberme_key", false);
            e.putBoolean("filleditors", false);

            e.putString("api_key", "");
            e.putString("user_pwd", "");
            e.putString("user_login", "");
            e.putString("filter", "");
            e.putBoolean("lang_not_set", true);
            e.commit();
        }


        Log.d(TAGd, "keys purge");

        SolteTixDB dbHelper = new SolteTixDB(context);
        // Deletes every cached device row.
        dbHelper.db.delete("newdevstats", null, null);
        dbHelper.close();


        // A second commit on the same editor adds ftload_fl after the first one.
        e.putBoolean("ftload_fl", true);
        e.commit();

        Intent intent = new Intent(context, loginActivity.class);
        context.startActivity(intent);
        ((Activity)context).finish();
    }

    /**
     * Downloads the device-type list when the type of the edited device has no name in the local
     * table.
     */
    public void getDevTypes()
    {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected){

            String urlString =  server+ "monitoring/device_type?";
            try {
                urlString += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Log.d(TAGd,e.toString());
            }

            new  getDevsTypesTask().execute(urlString);

        }
        else
            Toast.makeText(this,getString(R.string.error_network_offline),Toast.LENGTH_LONG).show();
    }

    /**
     * Runs inetRequest, then caches the types, fills the model field and records the day the
     * download happened.
     */
    public class getDevsTypesTask extends AsyncTask<String,Void,String >{

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.newmain_wait2));
            waitd.setCancelable(false);
            waitd.show();

        }
        @Override
        protected String  doInBackground(String... urls) {
            try
            {
                return inetRequest(urls[0]);
            }
            catch (IOException e)
            {
                // Only a failing stream close in inetRequest's finally can raise IOException here.
                if(waitd.isShowing()) waitd.dismiss();
                return  "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (waitd!=null) waitd.dismiss();
            // Connection errors, auth errors and monitoring errors each get their own toast, and
            // an auth error also logs out. Any other result does nothing.
            if (s.equals("error.invalid url")) Toast.makeText(NewEditDeviceActivity.context,getString(R.string.error_conn_error),Toast.LENGTH_LONG).show();
            else
            if(s.equals("auth error"))
            {
                Toast.makeText(NewEditDeviceActivity.context,getString(R.string.ec2001b),Toast.LENGTH_LONG).show();
                unlogin();
            }
            else
            if(s.equals("monitoring error"))
            {
                Toast.makeText(NewEditDeviceActivity.context,getString(R.string.monitoring_error),Toast.LENGTH_LONG).show();
            }

            else
            if(s.equals("ok"))
            {
                if(devTypeList != null && !devTypeList.isEmpty()) {
                    Iterator<NewDeviceType> nditer = devTypeList.iterator();
                    SolteTixDB dbHelper = new SolteTixDB(context);
                    while (nditer.hasNext()) {
                        NewDeviceType ndt = nditer.next();
                        // "insert or replace" keyed on _id, so repeated downloads overwrite rows
                        // and do not add duplicates.
                        String request = "insert or replace into newdevtypes (_id,sid,name) values (?,?,?)";
                        dbHelper.db.execSQL(request, new Object[]{ndt.id, ndt.sid, ndt.name});

                    }

                    String name = "";

                    String[] columns = {"name"};
                    // With the table now filled, the type name is looked up again and shown; if it
                    // is still missing, the model field stays unchanged.
                    String select = "_id="+String.valueOf(curdev.devtype);
                    Cursor cursor = dbHelper.db.query("newdevtypes",columns,select,null,null,null,null);
                    EditText etmodel = (EditText)findViewById(R.id.newad_etmodel);
                    if(cursor.moveToFirst())
                    {
                        int id_name = cursor.getColumnIndex("name");
                        name = cursor.getString(id_name);
                        etmodel.setText(name);
                    }

                    cursor.close();
                    dbHelper.close();
                }
                // Saves the day of the month and the zero-based month (January is 0) of this
                // download as typeloadday and typeloadmonth.
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);

                SharedPreferences.Editor editor = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit();
                editor.putInt("typeloadday", day); // value to store
                editor.putInt("typeloadmonth", month); // value to store
                editor.commit();
            }

        }

    }





}
