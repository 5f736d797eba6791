/*
 * Shows the stored login at once, then fetches the e-mail and phone by POSTing the stored api_key
 * and password as a form body to the server's user/profile path. A background task parses the JSON
 * reply into the email and phone fields. On the success code it puts them into the views and saves
 * them to the shared preferences; on anything else it shows a connection or generic error toast.
 * The change-password screen is started for a result so the stored password can follow the change,
 * while back, up and the remove-account button all leave by finishing this screen.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.utils.LanguageSelector;

/**
 * User profile: login, e-mail and phone (loaded with user/profile, since the login only stores
 * whether they are filled), and the way to change the password or remove the account.
 */
public class ProfileActivity extends AppCompatActivity {
    private static final String TAGd = "profileact";
    /**
     * Request code for the change-password screen, matched again in onActivityResult.
     */
    private static final int REQ_CHANGEPWD = 1;

    SharedPreferences sharedPref;
    /**
     * Wait dialog shown while the profile loads; it is dismissed in onPostExecute or, if the
     * screen is destroyed first, in onDestroy.
     */
    ProgressDialog waitd;
    /**
     * Written by doInBackground and read by onPostExecute; AsyncTask runs the latter on the UI
     * thread after the former returns, so both values are complete when shown.
     */
    String email = "", phone = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // The saved language index, or the one matched to the device locale when none is saved,
        // indexes locale_list. The locale is changed before setContentView so the layout inflates
        // in that language.
        int lang = sharedPref.getInt("language", new LanguageSelector(this).matchLangLocale(configuration.locale.getLanguage()));
        configuration.locale = new Locale(getResources().getStringArray(R.array.locale_list)[lang]);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.profile_layout);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.profile_title));

        ((TextView) findViewById(R.id.profile_login)).setText(sharedPref.getString("user_login", ""));

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Offline there is only a toast, so the e-mail and phone views keep whatever the layout
        // gives them.
        if (networkInfo != null && networkInfo.isConnected()) {
            // The stored server string is a prefix to which the path is appended directly, so it
            // must end with a slash.
            String request = sharedPref.getString("server", getString(R.string.newhost)) + "user/profile?";
            try {
                // Only the password is URL-encoded. If encoding throws, the request ends at '?',
                // split drops the empty tail, and reading parts[1] in doInBackground lands in its
                // catch as a connection error.
                request += "api_key=" + sharedPref.getString("api_key", "") + "&pwd=" + URLEncoder.encode(sharedPref.getString("user_pwd", ""), "UTF-8");
            } catch (Exception e) {
                Log.d(TAGd, e.toString());
            }
            new getProfileTask().execute(request);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the profile off the UI thread; its result is either the server's code field or the
     * marker "error.invalid url" for any transport or parse failure.
     */
    public class getProfileTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(ProfileActivity.this);
            waitd.setMessage(getString(R.string.profile_wait_get));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection conn = null;
            JsonReader jr = null;
            try {
                // body style: the part after "?" is posted
                String[] parts = urls[0].split("\\?");
                URL url = new URL(parts[0]);
                // Any URL whose text contains "https" is opened as HTTPS; both branches end in the
                // same HttpURLConnection variable.
                if (url.toString().contains("https")) conn = (HttpsURLConnection) url.openConnection();
                else conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Read timeout 20 s, connect timeout 25 s; a timeout throws and ends in the catch.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes(parts[1]);
                out.flush();
                out.close();
                // Any status but 200 is reported the same way as a connection failure.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "error.invalid url";
                jr = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Stays empty if the reply has no code key, which onPostExecute then treats as a
                // generic error.
                String code = "";
                jr.beginObject();
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    if (key.equals("code")) code = jr.nextString();
                    else if (key.equals("profile")) {
                        // Only email and phone are taken from the nested profile object; every
                        // other key, here and at the top level, is skipped, so extra fields do not
                        // break parsing.
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String pkey = jr.nextName();
                            if (pkey.equals("email")) email = jr.nextString();
                            else if (pkey.equals("phone")) phone = jr.nextString();
                            else jr.skipValue();
                        }
                        jr.endObject();
                    } else jr.skipValue();
                }
                jr.endObject();
                jr.close();
                return code;
            } catch (Exception e) {
                Log.d(TAGd, e.toString());
                return "error.invalid url";
            } finally {
                if (jr != null) try { jr.close(); } catch (Exception ignored) { }
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The activity is already leaving, so its views and dialog are not touched.
            if (isFinishing()) return;
            if (waitd != null) waitd.dismiss();
            // "1001" is the only code treated as success.
            if (result.equals("1001")) {
                ((TextView) findViewById(R.id.profile_email)).setText(email);
                ((TextView) findViewById(R.id.profile_phone)).setText(phone);
                // the list's "profile not full" check reads these as empty / not empty
                sharedPref.edit().putString("user_profile_email", email).putString("user_profile_phone", phone).apply();
            } else if (result.equals("error.invalid url")) {
                // Shown for non-200 replies, exceptions and malformed JSON alike.
                Toast.makeText(ProfileActivity.this, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();
            } else {
                // Any other code, including an empty one, gives the generic error text.
                Toast.makeText(ProfileActivity.this, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void gotoChangePwd(View view) {
        // Started for a result so onActivityResult can pick up the new password.
        startActivityForResult(new Intent(this, ChangepwdActivity.class), REQ_CHANGEPWD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ChangepwdActivity returns the new password; the stored one must follow it
        if (requestCode == REQ_CHANGEPWD && resultCode == RESULT_OK && data != null && data.hasExtra("newpassword")) {
            // The next user/profile request posts user_pwd as pwd, so without this it would keep
            // sending the old password.
            sharedPref.edit().putString("user_pwd", data.getStringExtra("newpassword")).apply();
        }
    }

    public void gotoRemoveAccount(View view) {
        startActivity(new Intent(this, RemoveAccountActivity.class));
        // Finishing takes the profile off the back stack, so leaving the removal screen does not
        // return here.
        finish();
    }

    @Override
    public void onDestroy() {
        // Closes the wait dialog if the screen is destroyed before the load finishes.
        if (waitd != null) waitd.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so both lead to the list.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Starts the list screen instead of popping the back stack, so back lands on
        // NewSolteTixActivity whatever opened the profile.
        startActivity(new Intent(this, NewSolteTixActivity.class));
        finish();
    }
}
