/*
 * Drives a three-step sign-up flow inside one layout: a choice screen (step 0), a registration
 * form (step 1) and a card screen (step 2). Each step is shown by toggling view visibility and is
 * saved under "al_reg_level", so onCreate reopens the last step. gotoReg checks the form, builds a
 * URL-encoded POST body with a CRC check value and hands it to newUser, which checks connectivity
 * and starts newUserTask. The task posts the body off the main thread through newUserRequest,
 * which parses the JSON reply into the shared fields api_key and err_mes and returns a result
 * code. onPostExecute then saves the account and moves to the login screen, or shows an error
 * toast.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.utils.LanguageSelector;

public class loginAboutActivity extends AppCompatActivity{
    private static final String TAGd = "al_act";
    private Context context;
    /**
     * Current step: 0 for the choice screen, 1 for the form, 2 for the card screen. Every goto
     * method writes it back to preferences at once.
     */
    private int level = 0;
    /**
     * Base address that "user/register?" is appended to; onCreate reads it from preferences,
     * falling back to the newhost string resource.
     */
    private String server = "";
    /**
     * Set only by newUserRequest from the reply's api_key member and reset to empty before each
     * reply is read; saveAkey stores whatever it holds.
     */
    private String api_key = "";
    /**
     * Server message text from the reply; only the 3001 result shows it, after its own error text.
     */
    private String err_mes = "";
    /**
     * The password here and the login below are captured by gotoReg and later persisted by
     * saveAkey, so saving is meaningful only after a gotoReg call that got past the password
     * check.
     */
    private String ps = "";
    private String ls = "";
    /**
     * Blocking progress dialog created in onPreExecute; kept in a field so onPostExecute and
     * onDestroy can dismiss it.
     */
    ProgressDialog waitd;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // The locale is the entry of locale_list at the stored "language" index; with no stored
        // index, LanguageSelector derives one from the system language. This runs before
        // setContentView so the layout inflates with the chosen strings.
        configuration.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sPref.getInt("language",
                (new LanguageSelector(this)).matchLangLocale(configuration.locale.getLanguage()))]);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        setContentView(R.layout.aboutlogin);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Restore the step saved by the last goto call; a value outside 0 to 2 leaves the layout
        // exactly as inflated.
        level = sPref.getInt("al_reg_level",0);
        server = sPref.getString("server",getString(R.string.newhost));

        switch (level){
            case 0:
                gotoStartReg();
                break;
            case 1:
                gotoQuickReg(null);
                break;
            case 2:
                gotoCard(null);
                break;
            default:
        }

    }

    @Override
    public void onDestroy() {
        // Dismissing here stops a dialog left open by a running task from outliving the activity
        // window.
        if(waitd!=null)
            waitd.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar title identifies the current step. From the choice screen, Up starts the
            // login activity; from the form or card screen it returns to the choice screen; only
            // other titles fall through to the default handling.
            if(getSupportActionBar().getTitle().equals(getString(R.string.bn_howtologin)))
                startActivity(new Intent(this, loginActivity.class));
            else
                if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_quick)))
                gotoStartReg();
                else
                    if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_card)))
                        gotoStartReg();
                    else
                        return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same title-based routing as the Up button; only an unrecognised title leads to the
        // default back handling.
        if(getSupportActionBar().getTitle().equals(getString(R.string.bn_howtologin)))
            startActivity(new Intent(this, loginActivity.class));
        else
        if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_quick)))
            gotoStartReg();
        else
        if(getSupportActionBar().getTitle().equals(getString(R.string.al_title_card)))
            gotoStartReg();
        else
        super.onBackPressed();
    }

    /**
     * Step 0: saves the level, then shows both choice buttons, their hints and the logo, and hides
     * the form and card panels.
     */
    public void gotoStartReg(){
        level = 0;
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("al_reg_level", level);
        // commit writes synchronously, so the step is stored before the views change.
        editor.commit();

        getSupportActionBar().setTitle(getString(R.string.bn_howtologin));
        RelativeLayout bnylay = findViewById(R.id.al_bnyeslay);
        TextView bnycht = findViewById(R.id.al_bnyc_hint);
        RelativeLayout bnnlay = findViewById(R.id.al_bnnolay);
        TextView bnncht = findViewById(R.id.al_bnnc_hint);
        ImageView logoimg = findViewById(R.id.al_logo);
        bnylay.setVisibility(View.VISIBLE);
        bnnlay.setVisibility(View.VISIBLE);
        bnycht.setVisibility(View.VISIBLE);
        bnncht.setVisibility(View.VISIBLE);
        logoimg.setVisibility(View.VISIBLE);


        LinearLayout nolay = findViewById(R.id.al_nolay);
        nolay.setVisibility(View.GONE);
        LinearLayout yeslay = findViewById(R.id.al_yeslay);
        yeslay.setVisibility(View.GONE);
    }

    /**
     * Step 1: hides the choice buttons and hints and shows the form and logo; the card panel's
     * visibility is left as it was.
     */
    public void gotoQuickReg(View view){
        level = 1;
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("al_reg_level", level);
        editor.commit();
        getSupportActionBar().setTitle(getString(R.string.al_title_quick));
        RelativeLayout bnlay = findViewById(R.id.al_bnyeslay);
        TextView bnht = findViewById(R.id.al_bnyc_hint);
        RelativeLayout bnlay1 = findViewById(R.id.al_bnnolay);
        TextView bnht1 = findViewById(R.id.al_bnnc_hint);
        ImageView logoimg = findViewById(R.id.al_logo);
        bnlay.setVisibility(View.GONE);
        bnlay1.setVisibility(View.GONE);
        bnht.setVisibility(View.GONE);
        bnht1.setVisibility(View.GONE);

        LinearLayout nolay;
        nolay = findViewById(R.id.al_nolay);
        nolay.setVisibility(View.VISIBLE);
        logoimg.setVisibility(View.VISIBLE);
    }

    /**
     * Step 2: hides the choice buttons, hints and logo and shows the card panel.
     */
    public void gotoCard(View view){
        level = 2;
        SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("al_reg_level", level);
        editor.commit();
        getSupportActionBar().setTitle(getString(R.string.al_title_card));
        RelativeLayout bnlay = findViewById(R.id.al_bnyeslay);
        TextView bnht = findViewById(R.id.al_bnyc_hint);
        RelativeLayout bnlay1 = findViewById(R.id.al_bnnolay);
        TextView bnht1 = findViewById(R.id.al_bnnc_hint);
        ImageView logoimg = findViewById(R.id.al_logo);
        bnlay.setVisibility(View.GONE);
        bnlay1.setVisibility(View.GONE);
        bnht.setVisibility(View.GONE);
        bnht1.setVisibility(View.GONE);
        logoimg.setVisibility(View.GONE);
        LinearLayout yeslay = findViewById(R.id.al_yeslay);
        // The card image is shown only when the language index, stored or derived as in onCreate,
        // is 0.
        int curti = sPref.getInt("language", (new LanguageSelector(this)).matchLangLocale(getResources().getConfiguration().locale.getLanguage()));
        if(curti!=0)
            findViewById(R.id.al_regcard_img).setVisibility(View.GONE);
        else
            findViewById(R.id.al_regcard_img).setVisibility(View.VISIBLE);

        yeslay.setVisibility(View.VISIBLE);
    }


    public void gotoReg(View view){
        String req = "";
        EditText el = findViewById(R.id.al_elogin);
        EditText ep1 = findViewById(R.id.al_epass1);
        EditText ep2 = findViewById(R.id.al_epass2);
        EditText em = findViewById(R.id.al_email);
        EditText ep = findViewById(R.id.al_ephone);
        CheckBox uac = findViewById(R.id.ua_uacheck);
        TextView uaht = findViewById(R.id.ua_uahint);
        ls = el.getText().toString();
        // Both password fields must match exactly. On a mismatch a toast is shown and the method
        // returns, leaving ps from any earlier attempt unchanged.
        if(ep1.getText().toString().equals(ep2.getText().toString()))
            ps = ep1.getText().toString();
        else{
            Toast.makeText(context,getString(R.string.al_pnomatch),Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Each user value is URL-encoded so characters such as & or = cannot split the form
            // body; the lang value is appended unencoded from locale_list. If UTF-8 were
            // unsupported, the body would stop at the last field that succeeded.
            req = "newlogin=" + URLEncoder.encode(ls, "UTF-8");
            req = req + "&newpassword=" + URLEncoder.encode(ps, "UTF-8");
            req = req + "&newemail=" + URLEncoder.encode(em.getText().toString(), "UTF-8");
            req = req + "&newphone=" + URLEncoder.encode(ep.getText().toString(), "UTF-8");
            SharedPreferences sPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            req = req + "&lang=" + getResources().getStringArray(R.array.locale_list)[sPref.getInt("language", (new LanguageSelector(this)).matchLangLocale(getResources().getConfiguration().locale.getLanguage()))];
        }catch (UnsupportedEncodingException e){
            Log.d(TAGd, e.toString());
        }

        Pattern pattern;
        Matcher matcher;
        // The login must be one or more ASCII letters, digits, hyphens or underscores:
        // "john_doe-1" passes, "john doe" fails. The exact string "Assert" is also rejected. The
        // check runs after the body is built, so the body is simply dropped on failure.
        String LOGIN_PATTERN = "^([-\\_a-zA-Z0-9]+)$";

        pattern = Pattern.compile(LOGIN_PATTERN);
        matcher = pattern.matcher(ls);
        if(matcher.matches() && (!ls.equals("Assert")))
        {

        }
        else {
            Toast.makeText(context, getString(R.string.ec2102), Toast.LENGTH_LONG).show();
            return;
        }



        // The check value covers salt, login, phone, email and password in that order, which is
        // not the order of the body fields. If CRCcalk threw, the body would go out without a crc
        // field.
        String crcsrc = getString(R.string.al_CRC_SALT) + ls + ep.getText().toString() + em.getText().toString() + ps;
        try{
            req = req + "&crc=" + CRCcalk(crcsrc);
        } catch (Exception e){
            Log.d(TAGd, e.toString());
        }

        Log.d(TAGd, "try new user:" + ls);
        // The request is sent only when the agreement box is ticked; otherwise its hint is shown
        // and nothing is sent.
        if(uac.isChecked()) {
            uaht.setVisibility(View.GONE);
            newUser(req);
        }
        else
            uaht.setVisibility(View.VISIBLE);

    }

    /**
     * Stores the reply's API key with the login and password from gotoReg, sets the filleditors
     * and not_activated_login flags and clears lang_not_set. Only onPostExecute calls it, after an
     * OK or 1010 result.
     */
    public void saveAkey(){
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("api_key", api_key);
        editor.commit();
        editor.putString("user_pwd", ps);
        editor.commit();
        editor.putString("user_login", ls);
        editor.putBoolean("filleditors",true);
        editor.putBoolean("not_activated_login",true);
        editor.putBoolean("lang_not_set",false);
        editor.commit();

    }

    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception{
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
// get the  certificate
        InputStream inputStream = context.getResources().openRawResource(R.raw.testcontrol);
        keyStore.load(inputStream, "".toCharArray());
//Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
//Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * Sends one registration POST and returns a result code. A 200 reply gives "OK" when its code
     * is absent or 1001, and that code string otherwise. A non-200 reply gives the HTTP status as
     * text, and any caught exception gives "error.invalid url". Runs on the task's background
     * thread and writes api_key and err_mes as a side effect.
     */
    private String newUserRequest(String strurl) throws IOException {
        InputStream stream = null;

        try {
            // Splits the link at "?": the part before is the endpoint and the part after is sent
            // as the POST body. URLEncoder turns any "?" in user values into %3F, so the body
            // stays whole. A link with no "?" throws at sa[1] and ends in the catch.
            String[]sa = strurl.split("\\?");
            URL url = new URL(sa[0]);
            /*Do Post request begin*/
            HttpURLConnection connection;
            // Any address containing "https" gets an HTTPS connection; both branches yield a POST
            // connection used the same way below.
            if(url.toString().contains("https")){
                connection = (HttpsURLConnection) url.openConnection();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setRequestMethod("POST");
            }
            else {
                connection = (HttpURLConnection) url.openConnection();
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("POST");
            }

            // Reading gives up after 20 s without data and connecting after 25 s. A timeout
            // surfaces as an exception and so as "error.invalid url".
            connection.setReadTimeout(20000);// milliseconds
            connection.setConnectTimeout(25000); // milliseconds
            connection.setDoOutput(true);
            // Send post request
            Log.d(TAGd, "send new user request " + sa[0]);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char; the encoded user values and the hex
            // check value are ASCII.
            wr.writeBytes(sa[1]);
            wr.flush();
            wr.close();
            String ecode;
            // Cleared before the reply is read so an attempt never reports the previous attempt's
            // key or message.
            api_key = "";
            err_mes = "";
            int responseCode = ((HttpURLConnection) connection).getResponseCode();
            if( responseCode== HttpsURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
                Log.d(TAGd, "got response on new user");
                Reader reader = null;
                reader = new InputStreamReader(stream, "UTF-8");

                JsonReader jsr;
                jsr = new JsonReader(reader);
                jsr.beginObject();
                // A 200 reply with no "code" member counts as success, and "1001" is also mapped
                // to "OK". Members other than code, message and api_key are skipped, so member
                // order does not matter.
                ecode = "OK";
                while (jsr.hasNext()) {
                    String name = jsr.nextName();
                    if (name.equals("code")) {
                        ecode = jsr.nextString();
                        // code 1001 counts as success
                        if(ecode.equals("1001"))
                            ecode = "OK";
                    }
                    else
                        if (name.equals("message")) {
                            err_mes = jsr.nextString();
                        }
                        else
                            if (name.equals("api_key")) {
                                api_key = jsr.nextString();
                            }
                            else jsr.skipValue();
                }
                jsr.endObject();
                jsr.close();
                return ecode;

            }
            else {
                // For a non-200 reply the status is returned as text: a 500 reply yields "500",
                // which onPostExecute reports with the generic error toast.
                connection.disconnect();
                return String.valueOf(responseCode);
            }

            /*Do Post request end*/

        }
        catch (Exception err ){
            Log.d(TAGd,err.toString());

        }
        finally {

            // The stream is closed on every path. An IOException from close propagates to
            // doInBackground.
            if(stream!=null)
                stream.close();
        }

        return "error.invalid url";



    }


    /**
     * Starts the task only when an active network is connected. The body follows the "?" so
     * newUserRequest can split it back out.
     */
    public void newUser(String req){
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String loadlnk =  server + "user/register?" + req;
            new newUserTask().execute(loadlnk);
        } else {
            Toast.makeText(this,getString(R.string.error_network_offline),Toast.LENGTH_LONG).show();
        }
    }

    public void gotoUserAgree(View view) {
        Intent i = new Intent(context, newUserAgreementActivity.class);
        startActivity(i);
    }


    /**
     * Runs the registration request off the main thread while a non-cancelable dialog blocks the
     * screen, then turns the result code into navigation or a message.
     */
    public class newUserTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.al_reg_request));
            waitd.setCancelable(false);
            waitd.show();
        }
        @Override
        protected String doInBackground(String... urls) {
            String ss = "";
            try {
                // params comes from the execute() call: params[0] is the url.
                ss = newUserRequest(urls[0]);
                return ss;
            } catch (IOException e) {
                if(waitd.isShowing())
                    waitd.dismiss();
                // Reached only when closing the reply stream fails; it returns the same text as
                // the other failures.
                return "error.invalid url";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Intent intent;
            if(waitd!=null)
                waitd.dismiss();
            // OK and 1010 both save the account and open the login activity, and 1010 also passes
            // the ec1010 extra. Codes 2101 to 2111, 2114 and 3001 each show their own string, with
            // the server message appended for 3001. Anything else, including HTTP statuses and
            // "error.invalid url", shows the generic ec text.
            if(result.equals("OK")) {
                saveAkey();
                intent = new Intent(context, loginActivity.class);
                startActivity(intent);
            }
            else
            if(result.equals("2101"))
                Toast.makeText(context,getString(R.string.ec2101),Toast.LENGTH_LONG).show();
            else
            if(result.equals("2102"))
                Toast.makeText(context,getString(R.string.ec2102),Toast.LENGTH_LONG).show();
            else
                if(result.equals("2103"))
                    Toast.makeText(context,getString(R.string.ec2103),Toast.LENGTH_LONG).show();
                else
                    if(result.equals("2104"))
                        Toast.makeText(context,getString(R.string.ec2104),Toast.LENGTH_LONG).show();
                    else
                        if(result.equals("2105"))
                            Toast.makeText(context,getString(R.string.ec2105),Toast.LENGTH_LONG).show();
                        else
                            if(result.equals("2106"))
                                Toast.makeText(context,getString(R.string.ec2106),Toast.LENGTH_LONG).show();
                            else
                                if(result.equals("2107"))
                                    Toast.makeText(context,getString(R.string.ec2107),Toast.LENGTH_LONG).show();
                                else
                                    if(result.equals("2108"))
                                        Toast.makeText(context,getString(R.string.ec2108),Toast.LENGTH_LONG).show();
                                    else
                                        if(result.equals("2109"))
                                            Toast.makeText(context,getString(R.string.ec2109),Toast.LENGTH_LONG).show();
                                        else
                                            if(result.equals("2110"))
                                                Toast.makeText(context,getString(R.string.ec2110),Toast.LENGTH_LONG).show();
                                            else
                                                if(result.equals("2111"))
                                                    Toast.makeText(context,getString(R.string.ec2111),Toast.LENGTH_LONG).show();
                                                else
                                                    if(result.equals("3001"))
                                                        Toast.makeText(context,getString(R.string.ec3001)+":"+err_mes,Toast.LENGTH_LONG).show();
                                                    else
                                                        if(result.equals("2114"))
                                                            Toast.makeText(context,getString(R.string.ec2114),Toast.LENGTH_LONG).show();
                                                        else
                                                                if(result.equals("1010")) {
                                                                    saveAkey();
                                                                    intent = new Intent(context, loginActivity.class);
                                                                    intent.putExtra("ec1010", true);
                                                                    startActivity(intent);
                                                                }
                                                                else
                                                                    Toast.makeText(context,getString(R.string.ec),Toast.LENGTH_LONG).show();
            Log.d(TAGd,result);
        }
    }

    // CRC calktulation by Java
    public static String CRCcalk(String code) {
        // getBytes uses the platform default charset, so non-ASCII input is checksummed in that
        // encoding.
        byte[] bytes = code.getBytes();
        Checksum checksum = new CRC32();
        // update the current checksum with the specified array of bytes
        checksum.update(bytes, 0, bytes.length);
        // get the current checksum value
        long checksumValue = checksum.getValue();
        // Lower-case hex with no zero padding: a checksum of 0x0000ABCD becomes "abcd", not
        // "0000abcd".
        return String.format ("%x", checksumValue);
    }

    public void writelog(String ss){
    }

}
