/*
 * Lets the user create a new monitoring group or object, or rename an existing one, and pick its
 * parent from a tree fetched from the server. onCreate applies the stored language, reads the
 * credentials and the optional "sid" extra that switches the screen to edit mode, then starts
 * getGroupTreeTask. That task parses the server reply into structura; its onPostExecute fills the
 * form for edit mode and lays the tree out as indented NodeTextView rows whose clicks set
 * selectedParent. doAddGroup then reads the form and selectedParent into a query that addGroupTask
 * sends, and toasts the server's result code. Both tasks share the waitd dialog and the fields
 * that hold the login, the selected parent and the last error message.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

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

import ru.soltetix.DB.StructNode;
import ru.soltetix.utils.JsonHelper;
import ru.soltetix.utils.LanguageSelector;

public class AddGroupActivity extends AppCompatActivity {

    /**
     * Single progress dialog shared by both tasks: each onPreExecute replaces it with a new one,
     * and onPostExecute and onDestroy dismiss it.
     */
    ProgressDialog waitd;
    Context context;
    public String api_key ="";
    public String user_pwd="";
    public String server="";
    public String serverV13="";
    /**
     * Parent chosen for the group; 0 is the root row. The tree click listener and the edit-mode
     * prefill set it, and doAddGroup sends it as parent_id.
     */
    long selectedParent=0;
    /**
     * Text of the "message" field from the last add or edit reply, cleared when addGroupTask
     * starts and shown as an extra toast when the call fails.
     */
    public String err_msg = "";
    /**
     * Filled from the "object_id" number of an add reply; this class only logs it.
     */
    long newGroupId=-1;
    /**
     * Server id of the group being edited, taken from the "sid" extra; any value of 0 or below
     * means add mode.
     */
    long editGroupId=-1;


    String TAGd = "AddGroupActivity:";
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        SharedPreferences sp = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The "language" preference is an index into locale_list; without one, LanguageSelector
        // maps the device language to an index. The locale is applied before setContentView so the
        // inflated layout uses its strings.
        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sp.getInt("language",new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        setContentView(R.layout.addgroup);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.ag_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        this.api_key = sp.getString("api_key","");
        this.user_pwd = sp.getString("user_pwd", "");
        this.server = sp.getString("server", getString(R.string.newhost));
        this.serverV13 = server.replace("/v1/","/v1.3/");
        // With no "sid" extra this stays -1 and the screen opens in add mode.
        editGroupId = getIntent().getLongExtra("sid", -1);
        if (editGroupId > 0) {
            getSupportActionBar().setTitle(R.string.ag_edit_title);
            ((Button) findViewById(R.id.ag_addgroup)).setText(R.string.save);
        }
        // The tree must load before a parent can be chosen or the edit form filled; offline, only
        // a toast is shown and the tree stays empty.
        getGroupTree();
    }
    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from staying attached to the
        // destroyed window.
        if (waitd != null) waitd.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen and returns to whatever opened it.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden each time the screen comes back, even though the name
        // field is on it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    /**
     * Runs getGroupTreeRequest off the main thread, then builds the parent picker and, in edit
     * mode, fills the form from the node being edited.
     */
    public class getGroupTreeTask extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.ag_tree_loading));
            waitd.setCancelable(false);
            waitd.show();
        }
        @Override
        protected String doInBackground(String... urls) {
            try {
                return  getGroupTreeRequest(urls[0]);

            } catch (IOException e) {
                if (waitd.isShowing())waitd.dismiss();
                return "error.invalid url";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            if (waitd != null) waitd.dismiss();
            // "1001" is the success code from the reply's "code" field. A reply without that field
            // gives "", and any failure gives "error.invalid url"; both fall through to the
            // generic toast.
            if (result.equals("1001")) {
                if(editGroupId > 0){
                    StructNode editb = null;
                    // Checks each top-level node's own id first, then asks that node's findNode to
                    // search below it, stopping at the first match. If nothing matches, the form
                    // stays empty and selectedParent keeps its current value.
                    for(int i =0; i<structura.size(); i++){
                        if (structura.get(i).server_id == editGroupId){
                            editb = structura.get(i);
                            break;
                        }
                        editb = structura.get(i).findNode(editGroupId);
                        if(editb != null) break;
                    }
                    if (editb !=null){
                        ((EditText) findViewById(R.id.ag_name_e)).setText(editb.descr);
                        ((RadioButton) findViewById(R.id.ag_type_rb1)).setChecked(editb.type == 1);
                        ((RadioButton) findViewById(R.id.ag_type_rb2)).setChecked(editb.type == 2);
                        ((RadioButton) findViewById(R.id.ag_type_rb1)).setEnabled(false);
                        ((RadioButton) findViewById(R.id.ag_type_rb2)).setEnabled(false);
                        // Preselects the current parent so the tree drawn below highlights it and
                        // a save without a new click keeps the group where it is.
                        selectedParent = editb.parent_id;
                    }
                }
                // The fixed root row has sid 0, so choosing it sends parent_id=0.
                NodeTextView rootnode = new NodeTextView(context);
                rootnode.setText(getString(R.string.ag_rootnode_lbl));
                rootnode.setTextColor(getResources().getColor(R.color.text_black));
                rootnode.sid = 0;
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(5, 3, 5, 3);
                rootnode.setLayoutParams(llp);
                rootnode.setOnClickListener(treeNodeOnClickListener);
                ((LinearLayout) findViewById(R.id.ag_tree_lay)).addView(rootnode);
                if(selectedParent == 0)rootnode.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
                if(structura.size() != 0){
                    for (int i=0;i<structura.size();i++){
                        // Top-level nodes start at a 20 px left margin; addToTree indents their
                        // children further.
                        addToTree(structura.get(i),20);
                    }
                }
            } else if(result.equals("2001")) {
                // Server code "2001" gets its own message; every other code shares the generic
                // one.
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd, result);
        }
    }
    /**
     * Sends the add or edit request built by doAddGroup and turns the returned code into a toast.
     */
    public class addGroupTask extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.ag_wait));
            // Cleared before each request so a message from an earlier failure is not shown again.
            err_msg = "";
            waitd.setCancelable(false);
            // In edit mode the wait text is replaced before the dialog is shown.
            if (editGroupId > 0) waitd.setMessage(getString(R.string.ag_edit_wait));
            waitd.show();
        }
        @Override
        protected String doInBackground(String... urls) {
            try {
                return  addGroupRequest(urls[0]);
            } catch (IOException e) {
                if (waitd.isShowing())waitd.dismiss();
                return "error.invalid url";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            if (waitd != null) waitd.dismiss();
            if (result.equals("1001")) {
                // On success this opens NewSolteTixActivity without finishing this screen.
                Intent intent = new Intent(context, NewSolteTixActivity.class);
                startActivity(intent);
            } else if(result.equals("2001")){
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            } else if(result.equals("1012")) {
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else if (result.equals("2002")) {
                Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            } else if (result.equals("3108")) {
                Toast.makeText(context, getString(R.string.ec3108), Toast.LENGTH_LONG).show();
            } else if (result.equals("3113")) {
                Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            } else if (result.equals("3109")) {
                Toast.makeText(context, getString(R.string.ec3109), Toast.LENGTH_LONG).show();
            } else if (result.equals("3117")) {
                Toast.makeText(context, getString(R.string.ec3117), Toast.LENGTH_LONG).show();
            } else if (result.equals("3118")) {
                Toast.makeText(context, getString(R.string.ec3118), Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            // A failed call can show two toasts: one for the code, then the server's own "message"
            // text if it sent one.
            if(!result.equals("1001") && !err_msg.equals("")){
                Toast.makeText(context, err_msg, Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd, result);
        }
    }
    /**
     * One row of the parent picker. sid holds the server id of the group it stands for: -1 until
     * set, 0 for the root row.
     */
    protected class NodeTextView extends android.widget.TextView{

        long sid;
        public NodeTextView(Context context) {
            super(context);
            super.setSingleLine(true);
            super.setEllipsize(TextUtils.TruncateAt.END);
            super.setMinEms(4);
            // The medium device text style is applied only below API 23.
            if (android.os.Build.VERSION.SDK_INT < 23) {
                super.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
            }
            sid = -1;
        }
    }
    /**
     * Shared by every tree row. Because all rows are added flat to the same LinearLayout, clearing
     * the parent's children removes the highlight from every row before the clicked one is marked.
     */
    public View.OnClickListener treeNodeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedParent = ((NodeTextView) view).sid;
            ViewGroup vg =(ViewGroup)view.getParent();
            for (int i=0;  i<vg.getChildCount(); i++){
                vg.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
            }
            view.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
            Log.d(TAGd, "parent selected:" + String.valueOf(selectedParent));
        }
    };

    /**
     * Adds one row for a node whose type is above 0, then recurses into its subnodes in order, so
     * the flat list reads as a depth-first tree. Nodes of type 0 or below are skipped together
     * with their whole subtree.
     */
    public void addToTree(StructNode ndeo, int levelshift){

        if(ndeo.type >0){ //node as group
            NodeTextView nmeo = new NodeTextView(context);
            nmeo.sid = ndeo.server_id;
            nmeo.setText(getString(R.string.ag_prefix) + " " + ndeo.descr);
            nmeo.setTextColor(getResources().getColor(R.color.text_black));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(levelshift, 3, 5, 3);
            nmeo.setLayoutParams(llp);
            nmeo.setOnClickListener(treeNodeOnClickListener);
            // Highlights the row matching selectedParent, which in edit mode is the current
            // parent.
            if(selectedParent == ndeo.server_id)nmeo.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
            ((LinearLayout) findViewById(R.id.ag_tree_lay)).addView(nmeo);
            if (ndeo.subnodes != null) for (int ch = 0; ch < ndeo.subnodes.size(); ch++ ){


                // Indentation grows by 15 px per level up to 200 px and then by 5 px: 20, 35, …,
                // 200, 215, 220, 225. This keeps very deep trees from running off the screen.
                if(levelshift>200){
                    addToTree(ndeo.subnodes.get(ch), levelshift + 5);
                }else{
                    addToTree(ndeo.subnodes.get(ch), levelshift + 15);
                }
            }
        }
    }
    /**
     * Top-level nodes of the last tree reply. It is set to a new empty list before parsing, so it
     * is filled whenever the tree task reports "1001".
     */
    public ArrayList<StructNode> structura;
    /**
     * Reads the fields of one node object whose beginObject the caller has already consumed, and
     * leaves endObject to the caller. A nested "objects" array is read by recursion. On any
     * exception the rest of the object is handed to JsonHelper.skipRestOfObject and null is
     * returned, and the caller drops it.
     */
    private StructNode getNextStructNode(JsonReader reader){
        StructNode node = new StructNode();
        try{
            while (reader.hasNext()){
                String name = reader.nextName();
                // Fields map as server_device_id to server_id, parent_id to parent_id, descr,
                // type, level, and objects_count to subcount; unknown keys are skipped.
                if (name.equals("server_device_id")){
                    node.server_id = reader.nextInt();
                } else if (name.equals("parent_id")){
                    node.parent_id = reader.nextInt();
                } else if (name.equals("descr")){
                    node.descr = reader.nextString();
                } else if (name.equals("type")){
                    node.type = reader.nextInt();
                } else if (name.equals("level")){
                    node.level = reader.nextInt();
                } else if (name.equals("objects_count")){
                    node.subcount = reader.nextInt();
                } else if (name.equals("objects")){
                    // An "objects" value that is not an array (e.g. null) is skipped and subnodes
                    // stays as it was. Inside the array, elements that are not objects are
                    // skipped.
                    if (reader.peek()!= JsonToken.BEGIN_ARRAY) {
                        reader.skipValue();
                        continue;
                    }
                    node.subnodes =  new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()){
                        if(reader.peek() == JsonToken.BEGIN_OBJECT){
                            StructNode sndeo = new StructNode();
                            reader.beginObject();
                            sndeo = getNextStructNode(reader);
                            reader.endObject();
                            if(sndeo != null) node.subnodes.add(sndeo);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endArray();
                } else reader.skipValue();
            }
            return node;
        }catch (Exception e){
            Log.d(TAGd, "exception during structure reading:" + e.toString());
            JsonHelper.skipRestOfObject(reader);
            return null;
        }
    }
    /**
     * Posts the tree query and streams the JSON reply into structura. It returns the reply's
     * "code" value, "" when there is none, or "error.invalid url" on a non-200 status or any
     * exception.
     */
    private String getGroupTreeRequest(String url) throws IOException {
        Log.d(TAGd, "get tree request begin");

        InputStream is = null;
        try {
            String[] ur = url.split("\\?");
            URL theUrl = new URL(ur[0]);
            // Treats the URL as HTTPS whenever the text contains "https"; both branches set POST.
            HttpURLConnection connection =  (theUrl.toString().contains("https")) ? (HttpsURLConnection) theUrl.openConnection() : (HttpURLConnection) theUrl.openConnection();
            if(theUrl.toString().contains("https")){
                ((HttpsURLConnection) connection).setRequestMethod("POST");
            } else {
                ((HttpURLConnection) connection).setRequestMethod("POST");
            }
            // Times out after 25 s if no connection is made and 20 s if no data arrives.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(25000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char. The parameters here are URL-encoded
            // text, which is plain ASCII.
            dos.writeBytes(ur[1]);
            dos.flush();
            dos.close();
            // Asking for the response code is what sends the request and waits for the reply.
            int responseCode = ((HttpURLConnection) connection).getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK){
                Log.d(TAGd, "deleg request error");
                return "error.invalid url";
            }
            is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            JsonReader jreader = new JsonReader(isr);
            jreader.beginObject();
            String result = "";
            // Reset before parsing so a reply without "objects" leaves an empty tree instead of an
            // old one.
            structura = new ArrayList<>();
            while(jreader.hasNext()){
                String name = jreader.nextName();
                if(name.equals("code")) result = jreader.nextString();
                else if (name.equals("objects")) {
                    if (jreader.peek() != JsonToken.BEGIN_ARRAY){
                        jreader.skipValue();
                        continue;
                    }
                    structura = new ArrayList<>();
                    jreader.beginArray();
                    while (jreader.hasNext()){
                        if(jreader.peek() == JsonToken.BEGIN_OBJECT){
                            StructNode ndeo = new StructNode();
                            jreader.beginObject();
                            ndeo = getNextStructNode(jreader);
                            jreader.endObject();
                            if(ndeo != null) structura.add(ndeo);
                        } else {
                            jreader.skipValue();
                        }
                    }
                    jreader.endArray();
                }
                else jreader.skipValue();
            }
            jreader.endObject();
            jreader.close();
            return  result;
        }catch (Exception e){
            return  "error.invalid url";
        }
        finally {
            if (is != null) is.close();
        }
    }

    /**
     * Builds the v1.3 "monitoring/state" query with the key and the URL-encoded password, and
     * starts the tree task only if a network is connected.
     */
    public void getGroupTree(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String queryURL = serverV13 + "monitoring/state?";
            try {
                queryURL = queryURL + "api_key="+api_key+"&pwd="+ URLEncoder.encode(user_pwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }
            new getGroupTreeTask().execute(queryURL);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Submits the form. Only an exactly empty name is rejected, so a name made only of spaces is
     * sent. For example, the name "A B" as a group under the root gives
     * "&name=A+B&type=1&parent_id=0".
     */
    public void doAddGroup(View v){
        if( ((EditText) findViewById(R.id.ag_name_e)).getText().toString().equals("") ){
            Toast.makeText(context, getString(R.string.ag_err_noname), Toast.LENGTH_LONG).show();
            return;
        }
        String params;
        try{
            params = "&name=" + URLEncoder.encode(((EditText) findViewById(R.id.ag_name_e)).getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAGd, e.toString());
            return;
        }
        // Edit requests send the group id and no type, because the type buttons are locked in edit
        // mode. New items are type 1 when the first button is checked, otherwise type 2.
        if (editGroupId > 0){
            params = params + "&id=" + String.valueOf(editGroupId);
        } else {
            boolean isgroup = ((RadioButton) findViewById(R.id.ag_type_rb1)).isChecked();
            if(isgroup){
                params = params + "&" + "type=1";
            } else params = params + "&" + "type=2";
        }
        params = params + "&parent_id="+ String.valueOf(selectedParent);
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String queryURL ="";
            // Add and edit use the base address from the preferences, not the v1.3 one used for
            // the tree.
            if (editGroupId>0) queryURL = server + "monitoring/group_edit?";
            else queryURL = server + "monitoring/group_add?";
            try {
                queryURL = queryURL + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + params;
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }
            new addGroupTask().execute(queryURL);
            Log.d(TAGd, "start group add: " + params);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds a TLS socket factory that trusts only the certificates in the keystore loaded from
     * the bundled raw resource.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory()throws Exception{
        KeyStore keyStore  = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = context.getResources().openRawResource(R.raw.testcontrol);
        keyStore.load(in, "".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null,tmf.getTrustManagers(),null);
        return context.getSocketFactory();
    }
    /**
     * Posts the add or edit query in the same way as the tree request. It returns the reply's
     * "code", the HTTP status as text on a non-200 reply, or "error.invalid url" on an exception.
     * It also stores object_id and message as it reads them.
     */
    private String addGroupRequest(String url) throws IOException {
        InputStream is = null;
        try {
            String[] ur = url.split("\\?");
            URL theUrl = new URL(ur[0]);
            HttpURLConnection connection = (theUrl.toString().contains("https")) ? (HttpsURLConnection) theUrl.openConnection() : (HttpURLConnection) theUrl.openConnection();
            if(theUrl.toString().contains("https")){
                ((HttpsURLConnection) connection).setRequestMethod("POST");
            } else {
                ((HttpURLConnection) connection).setRequestMethod("POST");
            }
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(25000);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(ur[1]);
            dos.flush();
            dos.close();

            int responseCode = ((HttpURLConnection) connection).getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK){
                // A status such as 500 comes back as "500", which matches no known code and gets
                // the generic toast.
                return String.valueOf(responseCode);
            }
            is = connection.getInputStream();
            // Stays "OK" if the reply has no "code" field; since that is not "1001", it is
            // reported as a failure.
            String result = "OK";
            Log.d(TAGd, "got response on add group");
            InputStreamReader  isr = new InputStreamReader(is, "UTF-8");
            JsonReader jreader = new JsonReader(isr);
            jreader.beginObject();
            while(jreader.hasNext()){
                String name = jreader.nextName();
                if(name.equals("code")) result = jreader.nextString();
                else if (name.equals("object_id")){
                    // A non-numeric object_id, such as null, is skipped and newGroupId keeps its
                    // earlier value.
                    if (jreader.peek() != JsonToken.NUMBER) {
                        jreader.skipValue();
                        continue;
                    }
                    newGroupId = jreader.nextInt();
                    Log.d(TAGd, "new group id:" + String.valueOf(newGroupId));
                } else if (name.equals("message")){
                    // Saved on the activity so onPostExecute can show it after the code toast.
                    err_msg = jreader.nextString();
                }
                else jreader.skipValue();
            }
            jreader.endObject();
            jreader.close();
            return  result;
        }catch (Exception e){
            Log.d(TAGd, e.toString());
            return  "error.invalid url";
        }
        finally {
            if (is != null) is.close();
        }

    }
}
