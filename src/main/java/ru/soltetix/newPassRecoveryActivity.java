/*
 * Lets a user request a password reset by email. onCreate applies the saved language to the app
 * resources and reads the server base address from preferences. gotoRecovery builds a query from
 * the encoded email, a CRC32 check value over the salted email and the language code, and starts
 * the background task only when a network is connected. The task shows a dialog that cannot be
 * cancelled, calls newRecoveryRequest off the UI thread, and turns the returned string into a
 * toast, opening the login screen on "OK". The waitd dialog field is shared between the activity
 * and the task, and onDestroy also dismisses it.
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
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.utils.LanguageSelector;

public class newPassRecoveryActivity extends AppCompatActivity {

    private static final String TAGd = "npr_act";
    Context context;
    ProgressDialog waitd;
    /**
     * Base address that "user/restore?" is appended to; onCreate replaces it with the saved
     * "server" preference or the newhost resource.
     */
    public String server = "";
    /**
     * Language code sent as the lang parameter; onCreate takes it from the same locale_list entry
     * that it applies to the configuration.
     */
    String localeStr = "ru";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //выбор языка локали
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The "language" preference holds an index into locale_list; when it is absent,
        // LanguageSelector maps the current system language to an index. The next line repeats the
        // lookup to keep the code string.
        conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[prefs.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
        localeStr = getResources().getStringArray(R.array.locale_list)[prefs.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))];
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.newpassrecovery);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.npr_title));

        context = this;
        // The task uses this field to build its dialog and toasts, so it must be set before
        // gotoRecovery can run.
        server = prefs.getString("server", getString(R.string.newhost));
    }

    @Override
    public void onDestroy() {
        // waitd exists only after a task has started, so it may still be null here.
        if (waitd != null) {
            waitd.dismiss();
        }
        super.onDestroy();
    }

    // отправить сбросить парль
    public void gotoRecovery(View view) {

        String PostStr = "";
        EditText RegLog = findViewById(R.id.npr_email);

        try {
            PostStr = "email=" + URLEncoder.encode(RegLog.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAGd, e.toString());
            // If encoding fails, the request still goes out with an empty email parameter.
            PostStr = "email=";
        }

        // The check value covers the salt resource followed by the raw email text, not the
        // URL-encoded form.
        String editTextStr = getString(R.string.al_CRC_SALT) + RegLog.getText().toString();
        try {
            PostStr += "&crc=" + CRCcalk(editTextStr);
        } catch (Exception e) {
            // If the CRC step throws, the crc parameter is left out entirely.
            Log.d(TAGd, e.toString());
        }

        PostStr += "&lang=" + localeStr;
        Log.d(TAGd, "try pass recovery string:" + PostStr);

        // Check for network connectivity
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // All parameters travel in the URL query string.
            String stringUrl = server + "user/restore?" + PostStr;
            new newRecoveryTask().execute(stringUrl);
        } else {
            // With no connected network nothing is sent; only this toast appears.
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    public class newRecoveryTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.npr_request));
            waitd.setCancelable(false); // запрет отмены диалога
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // urls comes from the execute() call: urls[0] is the url.
            try {
                return newRecoveryRequest(urls[0]);
            } catch (IOException e) {
                // Other exceptions are caught inside newRecoveryRequest, so this path is reached
                // by an IOException from closing the stream. Both paths produce the same marker
                // string, which gets the generic message.
                if (waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (waitd != null) waitd.dismiss();
            // "OK" means code 1001 or a 200 response without a code; 2106, 2112 and 2113 come from
            // the JSON "code" field. Anything else, such as an HTTP status like "500" or
            // "error.invalid url", shows the generic ec text.
            if (result.equals("OK")) {
                Toast.makeText(context, getString(R.string.npr_ok), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, loginActivity.class);
                startActivity(intent);
            } else if (result.equals("2106")) {
                Toast.makeText(context, getString(R.string.ec2106), Toast.LENGTH_LONG).show();
            } else if (result.equals("2112")) {
                Toast.makeText(context, getString(R.string.npr_nouser), Toast.LENGTH_LONG).show();
            } else if (result.equals("2113")) {
                Toast.makeText(context, getString(R.string.pass_recovery_ec2113), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d(TAGd, result);
        }
    }

    private String newRecoveryRequest(String stringStUrl) throws IOException {
        InputStream is = null;
        // Defaulting to "OK" makes a 200 response whose object has no "code" key count as success.
        String result = "OK";
        try {
            URLEncoder.encode(stringStUrl, "UTF-8");
            URL url = new URL(stringStUrl);
            HttpURLConnection conn;
            // The HTTPS cast is chosen when "https" appears anywhere in the URL text; both
            // branches set POST.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            // A read timeout after 10 s or a connect timeout after 15 s throws, and the catch
            // below turns it into "error.invalid url".
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoInput(true);

            Log.d(TAGd, "send recovery request " + stringStUrl);
            conn.connect();
            int response = conn.getResponseCode();
            if (response == 200) {
                is = conn.getInputStream();
                Log.d(TAGd, "got response on recovery");

                InputStreamReader in = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(in);
                reader.beginObject();

                // Every top-level key is scanned. Other values, nested ones included, are skipped,
                // and if "code" repeats, its last value wins.
                while (reader.hasNext()) {
                    String name = reader.nextName();

                    if (name.equals("code")) {
                        result = reader.nextString();
                        if (result.equals("1001")) {
                            // код 1001 считается успешным ответом
                            result = "OK";
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            } else result = String.valueOf(response);

        } catch (Exception e) {
            Log.d(TAGd, e.toString());
            // Covers malformed URLs, connection failures, and a body that is not a JSON object.
            return "error.invalid url";
        } finally {
            if (is != null) {
                // An IOException from close escapes this method and is handled in doInBackground.
                is.close();
            }
        }
        return result;
    }

    /**
     * Uses the platform default charset for the bytes. The result is lowercase hex without leading
     * zeros, so a CRC of 0x00ab12cd yields "ab12cd".
     */
    public static String CRCcalk(String s) {
        CRC32 crc = new CRC32();
        byte[] bytes = s.getBytes();
        crc.update(bytes, 0, bytes.length);
        String nn = String.format("%x", crc.getValue());
        return nn;
    }
}
