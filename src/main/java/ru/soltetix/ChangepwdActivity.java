/*
 * Lets the user change their account password on the server. onCreate applies the saved language
 * and loads the stored login, password, api_key and server from shared preferences. ChangePassword
 * checks the three input fields locally, builds a query-string URL and starts changePasswordTask.
 * The task posts the part after '?' as a POST body, reads the JSON "code" and "message" fields,
 * and onPostExecute turns the code into a toast and an activity result. Only code "1001" returns
 * RESULT_OK with a "newpassword" extra and closes the screen; every other outcome sets
 * RESULT_CANCELED.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.Toast;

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
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.utils.LanguageSelector;

public class ChangepwdActivity extends AppCompatActivity {

    private static final String TAGd = "changepwd";
    /**
     * Filled from shared preferences in onCreate; user_pwd is both compared with the "old
     * password" field and sent as the "pwd" parameter.
     */
    public String api_key = "";

    public String user_pwd = "";
    public String server = "";
    public String user_login = "";

    /**
     * Captured from the input fields by ChangePassword; newPwd is read again in onPostExecute to
     * hand the new password back to the caller.
     */
    String oldPwd = "";
    String newPwd = "";
    String verifyPwd = "";
    /**
     * Written on the background thread from the response's "message" key and shown by
     * onPostExecute only for code "3001".
     */
    String changepwd_error_message = "";

    /**
     * Set in onCreate; changePasswordTask uses it for the progress dialog and its toasts.
     */
    public static Context context;

    /**
     * Created in onPreExecute and dismissed in onPostExecute, in onDestroy, or in doInBackground
     * when an IOException escapes.
     */
    ProgressDialog waitd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set language
        SharedPreferences pSharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] locale_list = getResources().getStringArray(R.array.locale_list);
        // match system lang
        int startLocale = new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage());
        conf.locale = new Locale(locale_list[pSharedPref.getInt("language", startLocale)]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.changepwd_layout);
        Log.d(TAGd, "create");
        context = this;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        api_key = pSharedPref.getString("api_key", "");
        user_pwd = pSharedPref.getString("user_pwd", "");
        user_login = pSharedPref.getString("user_login", "");
        // This value is used as a bare prefix, directly followed by "user/setpassword?", when the
        // request URL is built.
        server = pSharedPref.getString("server", getString(R.string.newhost));

        getSupportActionBar().setTitle(getString(R.string.changepwd_title));
    }

    /**
     * Click handler for the save button; the View argument is not used. Checks run in this order:
     * any empty field, old password different from the stored one, then new and verify different.
     * The first failing check shows a toast and returns before any network work starts.
     */
    public void ChangePassword(@SuppressWarnings("unused") View view) {

        EditText OldPwdEt;
        EditText NewPwdEt;
        EditText VerifyPwdEt;

        OldPwdEt = findViewById(R.id.changepwd_old);
        NewPwdEt = findViewById(R.id.changepwd_new);
        VerifyPwdEt = findViewById(R.id.changepwd_verify);

        oldPwd = OldPwdEt.getText().toString();
        newPwd = NewPwdEt.getText().toString();
        verifyPwd = VerifyPwdEt.getText().toString();

        if (oldPwd.equals("") || newPwd.equals("") || verifyPwd.equals("")) {
            Toast.makeText(context, getString(R.string.changepwd_emptyfields), Toast.LENGTH_LONG).show();
            return;
        }

        if (!oldPwd.equals(user_pwd)) {
            Toast.makeText(context, getString(R.string.ec2001a), Toast.LENGTH_LONG).show();
            return;
        }

        if (!newPwd.equals(verifyPwd)) {
            Toast.makeText(context, getString(R.string.changepwd_verify_fail), Toast.LENGTH_LONG).show();
            return;
        }

        // Each part starts with '&' because it is appended after the api_key and pwd parameters.
        String params = "";

        try {
            // Form-encoding keeps the body parseable: a password "a b&c?" becomes "a+b%26c%3F", so
            // it adds no extra '&' or '?' to the URL.
            params += "&old_password=" + URLEncoder.encode(oldPwd, "UTF-8");
            params += "&new_password=" + URLEncoder.encode(newPwd, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAGd, e.toString());
            return;
        }

        // sending request to server
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, which the check below treats as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            // The finished string looks like server +
            // "user/setpassword?api_key=K&pwd=P&old_password=O&new_password=N".
            String stringUrl = server + "user/setpassword?";
            try {
                stringUrl = stringUrl + "api_key=" + api_key
                        + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + params;
                // Only the endpoint is logged here, not the query parameters.
                Log.d(TAGd, server + "user/setpassword");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }
            // A new task instance is needed for every click, because an AsyncTask can be executed
            // only once.
            new changePasswordTask().execute(stringUrl);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button leaves without a result change, the same way as back.
                setResult(RESULT_CANCELED, null);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so the caller always gets RESULT_CANCELED.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAGd, "stop");
        // Closes a dialog that is still showing if the activity is destroyed while the request
        // runs.
        if (waitd != null) {
            waitd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * An inner, non-static class, so it reads and writes the activity's fields and calls getString
     * directly.
     */
    public class changePasswordTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.changepwd_wait));
            // The dialog cannot be dismissed by the user while the request is in flight.
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            try {
                // changePasswordRequest catches its own exceptions, so the only IOException that
                // can reach here comes from closing the stream in its finally block.
                result = changePasswordRequest(urls[0]);
            } catch (IOException e) {
                if (waitd.isShowing()) {
                    waitd.dismiss();
                }
                // This string matches no known code, so onPostExecute shows it in the generic
                // error toast.
                result = "error.invalid url";
            }
            return result;
        }

        /**
         * Builds a socket factory that trusts the certificates from the bundled keystore.
         */
        public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(context.getResources().openRawResource(R.raw.testcontrol), "".toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            return sslContext.getSocketFactory();
        }

        /**
         * Returns the "code" value from the JSON response. It returns "error.invalid url" on a
         * non-200 status or on any exception, and "" if the object has no "code" key.
         */
        private String changePasswordRequest(String StringUrl) throws IOException {

            Log.d(TAGd, "change pass request begin");

            InputStream is = null;
            String result = "";

            try {
                // the part after '?' is sent as the POST body
                String[] halfs = StringUrl.split("\\?");
                URL uri = new URL(halfs[0]);

                HttpURLConnection conn;

                // Both branches set POST the same way; they differ only in the static type of the
                // connection.
                if (uri.toString().contains("https")) {
                    HttpsURLConnection https_conn = ((HttpsURLConnection) uri.openConnection());

                    https_conn.setRequestMethod("POST");
                    conn = https_conn;
                } else {
                    HttpURLConnection http_conn = (HttpURLConnection) uri.openConnection();
                    http_conn.setRequestMethod("POST");
                    conn = http_conn;
                }

                // Timeouts are in milliseconds: 20 s to read and 25 s to connect.
                conn.setReadTimeout(20 * 1000);
                conn.setConnectTimeout(25 * 1000);

                conn.setDoInput(true);
                // This must be set before getOutputStream to send a request body.
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char. The encoded password values are
                // plain ASCII, so they lose nothing.
                wr.writeBytes(halfs[1]);
                wr.flush();
                wr.close();

                // This call completes the request and blocks until the status line arrives.
                int response = conn.getResponseCode();
                if (response != 200) {
                    Log.d(TAGd, "change pass request error");
                    return "error.invalid url";
                }

                is = conn.getInputStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                JsonReader reader = new JsonReader(isr);

                // Expects a top-level JSON object. Gson's nextString also accepts numbers, so
                // {"code":1001} yields "1001".
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {
                        result = reader.nextString();
                    } else if (name.equals("message")) {
                        changepwd_error_message = reader.nextString();
                    } else {
                        // Unknown keys are skipped so extra fields in the response don't break
                        // parsing.
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();

            } catch (Exception e) {
                // Covers malformed JSON, a body without a '?' part, and connection failures, all
                // with the same marker string.
                return "error.invalid url";
            } finally {
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    // close can throw an IOException here, which propagates to doInBackground.
                    is.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (waitd != null) {
                waitd.dismiss();
            }

            // On success, the new password goes back to the caller in the "newpassword" extra, and
            // the screen closes.
            if (result.equals("1001")) {
                Toast.makeText(context, getString(R.string.changepwd_save_ok), Toast.LENGTH_LONG).show();

                Intent intent = new Intent();
                intent.putExtra("newpassword", newPwd);

                setResult(RESULT_OK, intent);
                finish();
            } else if (result.equals("2001")) {
                // Each known error code shows its own string resource and sets RESULT_CANCELED,
                // but the screen stays open so the user can try again.
                Toast.makeText(context, getString(R.string.ec2001) + " " + getString(R.string.or) + " " + getString(R.string.ec2001a), Toast.LENGTH_LONG).show();

                setResult(RESULT_CANCELED, null);
            } else if (result.equals("1006")) {
                Toast.makeText(context, getString(R.string.ec1006), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            } else if (result.equals("2110")) {
                Toast.makeText(context, getString(R.string.ec2110), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            } else if (result.equals("2104")) {
                Toast.makeText(context, getString(R.string.ec2104), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            } else if (result.equals("2111")) {
                Toast.makeText(context, getString(R.string.ec2111), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            } else if (result.equals("2113")) {
                Toast.makeText(context, getString(R.string.ec2113), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            } else if (result.equals("2114")) {
                Toast.makeText(context, getString(R.string.ec2114), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            } else if (result.equals("1012")) {
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            } else if (result.equals("3001")) {
                // Prefers the server's own message and falls back to the ec3001 resource when the
                // message is empty.
                if (!changepwd_error_message.equals("")) {
                    Toast.makeText(context, changepwd_error_message, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                }
                setResult(RESULT_CANCELED, null);

            } else {
                //unknown answer or error
                Toast.makeText(context, getString(R.string.ec) + ":" + result, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, null);
            }

            Log.d(TAGd, result);
        }

    }

}
