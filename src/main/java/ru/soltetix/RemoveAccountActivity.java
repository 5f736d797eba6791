/*
 * Lets a signed-in user delete their account after re-entering the password. onCreate applies the
 * saved language, loads the api key, login and server from shared preferences and wires the
 * buttons. removeAccount checks the input and connectivity, builds a signed query and hands it to
 * removeAccountTask, which POSTs it off the UI thread and parses the JSON reply. The returned code
 * picks a toast or unlogin, which clears stored credentials and the newdevstats table, then sends
 * the user to loginActivity. The static context and set_error_message are shared between the
 * activity and the task.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.utils.LanguageSelector;

public class RemoveAccountActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used by the task and unlogin for toasts, dialogs and preferences, so
     * those must run after onCreate.
     */
    public static Context context;
    /**
     * These four are filled from shared preferences in onCreate and are empty until then.
     */
    public String api_key="";
    public String user_pwd = "";
    public String server = "";
    public String user_login = "";

    /**
     * Mixed into both SHA-1 digests of the request signature built in removeAccount.
     */
    private static String crcSalt = "CRC_SALT_PLACEHOLDER";

    ProgressDialog waitd;
    /**
     * Written on the background thread from the reply's message field and read in onPostExecute
     * only for code 3001.
     */
    private String set_error_message = "";

    private static final String TAGd = "removeAcc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String localeList[] = getResources().getStringArray(R.array.locale_list);
        // The stored language index defaults to the one matching the system language and indexes
        // locale_list; the locale is applied before setContentView so the layout inflates with
        // those strings.
        int defaultlang = new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage());
        Locale lLocale = new Locale(localeList[sharedPref.getInt("language", defaultlang)]);
        conf.locale = lLocale;
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.activity_remove_account);
        context=this;

        MaterialToolbar toolbar = (MaterialToolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.rem_acc_title));

        api_key = sharedPref.getString("api_key", "");
        user_pwd = sharedPref.getString("user_pwd", "");
        user_login = sharedPref.getString("user_login", "");
        // Falls back to the newhost string; request URLs are built as server plus a path, so the
        // stored value needs its trailing slash.
        server = sharedPref.getString("server",getString(R.string.newhost));

        final Button cancelButton = (Button) findViewById(R.id.rem_acc_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through onBackPressed, which returns to ProfileActivity.
                onBackPressed();
            }
        });

        final Button removeButton = (Button) findViewById(R.id.rem_acc_remove_btn);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount();
            }
        });
    }

    private void removeAccount(){
        EditText passwordfield = (EditText) findViewById(R.id.rem_acc_pwd);
        String passwordstring = passwordfield.getText().toString();
        // An empty password stops here with a toast, and no request is sent.
        if(passwordstring.isEmpty()){
            Toast.makeText(context, getString(R.string.changepwd_emptyfields), Toast.LENGTH_LONG).show();
            return;
        }
        //Проверка доступности интернета
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Without an active, connected network the method shows an offline toast and returns
        // before building any request.
        if (activeNetwork != null && activeNetwork.isConnected()) {

        } else {
            Toast.makeText(this, this.getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            return;
        }

        //подготовка запроса
        String requestCode = server + "user/remove?";
        try {
            String apikeyrev = "";
            // Builds the api key reversed, e.g. "abc" becomes "cba"; the next loop does the same
            // for the login.
            for (int i = api_key.length() - 1; i > -1; --i) {
                apikeyrev += api_key.charAt(i);
            }
            String apikeyrev1 = "";
            for (int i = user_login.length() - 1; i > -1; --i) {
                apikeyrev1 += user_login.charAt(i);
            }
            // The signature is two 40-character SHA-1 hex digests joined into an 80-character crc:
            // one over salt, login and reversed key, the other over reversed login, salt and key.
            String crc1 = SHA1(crcSalt + user_login + apikeyrev);
            String crc2 = SHA1(apikeyrev1 + crcSalt + api_key);
            // Only the password and login are URL-encoded; the api key is sent twice, as api_key
            // and apikey. The '?' separates path from parameters, and removeAccountRequest splits
            // them apart again.
            requestCode += "api_key="+api_key+"&pwd="+ URLEncoder.encode(passwordstring, "UTF-8")+"&userlogin="+URLEncoder.encode(user_login, "UTF-8")+"&apikey="+api_key+"&crc="+crc1+crc2;
            Log.d(TAGd, server + "user/remove");
        } catch (Exception e){Log.d(TAGd,e.toString());}
        // The whole query string is the single task argument; the thread-pool executor lets the
        // task run beside other AsyncTasks instead of queuing on the serial one.
        new removeAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestCode);
    }

    public class removeAccountTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            waitd = new ProgressDialog(RemoveAccountActivity.context);
            waitd.setMessage(getString(R.string.rem_acc_wait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return removeAccountRequest(urls[0]);
            } catch (IOException e) {
                if (waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }

        /**
         * Posts the text after the '?' as the body to the URL before it, and returns the reply's
         * code field, "" when the reply has none, or "error.invalid url" on a non-200 status or
         * any exception.
         */
        private String removeAccountRequest(String myurl) throws IOException {
            Log.d(TAGd, "remove account request begin");
            int response;
            InputStream is = null;
            try{
                String[] texturl = myurl.split("\\?");
                String params = texturl[1];
                myurl = texturl[0];
                URL url = new URL(myurl);
                HttpURLConnection conn;
                    String s = url.toString();
                    // Any URL text containing "https" is opened as HttpsURLConnection; both
                    // branches send a POST.
                    if(s.contains("https")) {
                        conn = (HttpsURLConnection) url.openConnection();
                        ((HttpsURLConnection) conn).setRequestMethod("POST");
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                        ((HttpURLConnection) conn).setRequestMethod("POST");
                    }
                // Reads time out after 20 s and connecting after 25 s; a timeout lands in the
                // catch and yields the error string.
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(25000 /* milliseconds */);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes sends only the low byte of each char, so non-ASCII text must already
                // be percent-encoded in params.
                wr.writeBytes(params);
                wr.flush();
                wr.close();
                response = ((HttpURLConnection)conn).getResponseCode();
                if(response != 200) {
                    Log.d(TAGd, "remove account request error");
                    return "error.invalid url";
                }
                is = conn.getInputStream();
                InputStreamReader isreader = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(isreader);
                String device_state = "";
                // Expects one JSON object; code and message are read as strings, and every other
                // field is skipped.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {
                        device_state = reader.nextString();
                    } else if (name.equals("message")) {
                        set_error_message = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
                return device_state;
            } catch (Exception e){
                if (is != null) {
                    is.close();
                }
                return "error.invalid url";
            } finally {
                // Закрываем поток
                if (is != null) {
                    is.close();
                }
            }
        }

        @Override
        protected void onPostExecute(String state) {
            if (waitd != null) {waitd.dismiss();}
            // Codes 1001 and 2112 log the user out, 2112 after a toast; 1006, 1008 and 2101 share
            // one message; 3001 shows the server's message when one came; anything else, including
            // the error string and an empty code, gets the generic message.
            if (state.equals("1001")) {
                unlogin();
            } else if (state.equals("2112")){
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                unlogin();
            } else if (state.equals("1006")||
                    state.equals("1008")||
                    state.equals("2101")){
                Toast.makeText(context, getString(R.string.ec1006), Toast.LENGTH_LONG).show();
            } else if (state.equals("3001")){
                if(!set_error_message.equals("")) {
                    Toast.makeText(context, set_error_message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd,state);
        }
    }

    /**
     * Считает контрольную сумму crc32
     * @param ustr строка, у которой нужно посчитать crc32
     * @return String контрольная сумма crc32
     */
    public static String CRCcalk(String ustr){
        String crc;
        byte[] u = ustr.getBytes();
        Checksum checksum = new CRC32();
        checksum.update(u,0,u.length);
        long l = checksum.getValue();
        // Hashes the platform-default-charset bytes; "%x" drops leading zeros, so a checksum of
        // 0x0000abcd prints as "abcd", at most 8 hex digits.
        crc = String.format("%x", l);
        return crc;
    }

    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // The text is hashed as UTF-8 bytes, giving a 20-byte digest and so 40 lowercase hex
        // characters.
        byte[] textBytes = text.getBytes("UTF-8");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // "%02x" on a signed byte adds 256 to negatives, so -1 prints "ff" and 10 prints "0a",
            // always two characters per byte.
            buf.append(String.format("%02x", data[i]));
        }
        return buf.toString();
    }

    private void unlogin(){
        Log.d(TAGd, "enter unlogin");
        SharedPreferences sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // With remember-me set, the login and password stay stored and filleditors becomes true;
        // otherwise they, the filter and the language choice are cleared too, and lang_not_set
        // becomes true.
        boolean rememberme = sharedPref.getBoolean("rememberme_key", false);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("notificationOnce", false);
        editor.putBoolean("one_device_enable", false);
        editor.putBoolean("onetimeupgradewarning", false);
        editor.putString("user_profile_phone", "");
        editor.putString("user_profile_email", "");
        editor.putInt("last_vis_pos", 0);
        editor.putBoolean("service_loop_stop", false);
        editor.remove("map_cluster_toggle");
        if(rememberme){
            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors", true);
            editor.putString("api_key", "");
            editor.commit();
        } else {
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
        SolteTixDB autofondb = new SolteTixDB(context);
        // A null where clause deletes every row of newdevstats.
        autofondb.db.delete("newdevstats", null,null);
        autofondb.close();
        // The same editor is reused after the earlier commit to set ftload_fl in a second commit.
        editor.putBoolean("ftload_fl", true);
        editor.commit();

        AlertDialog.Builder button_dial = new AlertDialog.Builder(context);
        button_dial.setMessage(getString(R.string.rem_acc_finish));
        button_dial.setCancelable(false);
        // The dialog cannot be cancelled, so only OK leaves it; OK starts loginActivity and
        // finishes this activity.
        button_dial.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent degaiset = new Intent(context, loginActivity.class);
                context.startActivity(degaiset);
                ((Activity) context).finish();
            }
        });
        button_dial.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is routed through onBackPressed.
        if(item.getItemId()==android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always reopens ProfileActivity and finishes this one rather than popping the back
        // stack.
        startActivity(new Intent(context, ProfileActivity.class));
        finish();
    }
}
