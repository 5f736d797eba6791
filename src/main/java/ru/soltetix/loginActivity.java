/*
 * Runs the login screen: it applies the saved language, restores saved credentials and may log in
 * automatically, then sends the login form to the server's user/login endpoint on an AsyncTask.
 * inetRequest turns the JSON reply into one result string and also fills shared fields
 * (notification, timezone, language, upgrade flags) from the background thread;
 * userAuthTask.onPostExecute reads them on the UI thread. By that result, the user gets an error
 * toast or dialog, an upgrade prompt, or a server notification; on success the key and credentials
 * are saved and gotoMainActivity opens NewSolteTixActivity. gotoMainActivity may first ask which
 * language to keep, and may then sync it to the profile with ChangeProfileTask.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import io.sentry.Sentry;
import io.sentry.protocol.User;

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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.utils.LanguageSelector;

public class loginActivity extends AppCompatActivity {


    /**
     * Log tag used for every Log.d call in this activity.
     */
    private static final String TAGd = "login" ;
    /**
     * Device instance id, stored under "app_id"; sent as instance_id with each login and used as
     * the Sentry user id.
     */
    public String appId = "";


    /**
     * Base server address from the "server" preference. Endpoint paths such as "user/login?" are
     * appended to it directly, so the stored value must end with any separator they need.
     */
    public String server = "";
    /**
     * Filled from preferences only during auto-login in onCreate and otherwise stays empty.
     * noNotification and noNotifyTask check it for emptiness to decide whether saveAkey still has
     * to run.
     */
    public String api_key = "";
    public String user_pwd = "";
    public String user_login = "";

    /**
     * Result of the last userAuthTask: an API key on success, or a status token such as
     * "wrong_pwd" or "error.invalid url".
     */
    public String inetotvet = "";
    public boolean rememberme = false;

    /**
     * One progress dialog shared by all three tasks. Each onPreExecute replaces it, and onDestroy
     * dismisses whichever one is current.
     */
    ProgressDialog waitd;

    AlertDialog.Builder notificationDialog = null;

    /**
     * Id and text of a server notification, read from the "notification" object of the login
     * reply. The notification is shown only when the id is nonzero and the text is non-empty.
     */
    public long newNoteId;
    public String noteText = "";

    /**
     * Timezone from the login reply. Empty means the reply had none, and then saveAkey leaves the
     * stored "user_tz" as it is.
     */
    public String tz = "";

    /**
     * Language code from the reply's "lang" field. It starts as "ru" and keeps its last value when
     * a reply has no "lang".
     */
    public String langresult = "ru";

    /**
     * Static reference to the current instance, assigned in onCreate; dialogs, tasks and
     * LanguageSelector build on it.
     */
    public static Context context;

    /**
     * Set by inetRequest for codes "1002" and "1003" and cleared by userAuthTask before each
     * request. onPostExecute uses them to show the upgrade prompt.
     */
    public boolean upd_warningA = false;
    public boolean upd_warningB = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first because LanguageSelector below and every later dialog use this static
        // context.
        context = this;

        //устанавливаем локаль
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String[] languageArray = getResources().getStringArray(R.array.locale_list);
        // With no saved "language", LanguageSelector maps the system language to an index. The
        // index is used directly into locale_list, so it must lie within that array.
        int selectedlanguage = sharedPref.getInt("language", new LanguageSelector(context).matchLangLocale(conf.locale.getLanguage()));

        // The resources' locale is overridden before setContentView, so the layout and getString
        // calls below use the chosen language.
        Locale locale = new Locale(languageArray[selectedlanguage]);
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());



        rememberme = sharedPref.getBoolean("rememberme_key", false);

        server = sharedPref.getString("server", getString(R.string.newhost));


        //проверить наличие instance ID приложения
        appId = sharedPref.getString("app_id", "");
        // On first launch the ANDROID_ID is stored as the instance id. commit writes it
        // synchronously, so later reads in this session see it.
        if (appId.equals("")) {
            appId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAGd, "instance ID приложения:" + appId);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("app_id", appId);
            editor.commit();
        }

        //set sentry user info
        User sentryuser = new io.sentry.protocol.User();
        // Crash reports carry the device id with the username "unauthorized" until saveAkey
        // replaces it with the login.
        sentryuser.setId(appId);
        sentryuser.setUsername("unauthorized");
        Sentry.setUser(sentryuser);


        setContentView(R.layout.login);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //заполнить данные для входа из сохраненных, если надо.
        if (sharedPref.getBoolean("filleditors", false)) {
            EditText eLogin = findViewById(R.id.eUserLogin);
            EditText ePwd = findViewById(R.id.eUserPass);
            eLogin.setText(sharedPref.getString("user_login", ""));
            ePwd.setText(sharedPref.getString("user_pwd", ""));
            CheckBox checkBox = findViewById(R.id.ck_login_passmem);
            checkBox.setChecked(true);
        }

        //если включено "запомнить пароль", войти автоматически
        if (rememberme) {
            api_key = sharedPref.getString("api_key", "");
            user_pwd = sharedPref.getString("user_pwd", "");
            user_login = sharedPref.getString("user_login", "");
            if (!api_key.equals("") && !user_pwd.equals("") && !user_login.equals("")) {
                userAuth(user_login, user_pwd);
            }

        }

        //если не активирован, показать сообщение
        if (sharedPref.getBoolean("not_activated_login", false)) {
            if (getIntent().getBooleanExtra("ec1010", false)) {
                showNotActivatedMsg(1010);
            } else {
                showNotActivatedMsg(-1);
            }
        }



        getSupportActionBar().setTitle(getString(R.string.title_login));


        //листенер на поле пароля, чтоб действие "готово" срабатывало аналогично логину
        EditText ePwd = findViewById(R.id.eUserPass);

        // The IME "done" action on the password field runs the same login as the button.
        // loginCheck ignores its view argument, so null is passed.
        ePwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginCheck(null);
                    handled = true;
                }
                return handled;
            }
        });



    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Re-reads the server on every resume, so a changed preference applies to the next
        // request.
        server = sharedPref.getString("server", getString(R.string.newhost));
    }



    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception{
        // Load CAs from an InputStream
        //харцод хендлер для https с использованием серта
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(context.getResources().openRawResource(R.raw.testcontrol), "".toCharArray());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);


        return sslContext.getSocketFactory();
    }

    @Override
    public void onDestroy() {
        // Dismisses the shared progress dialog so its window does not outlive the activity if it
        // is destroyed mid-request.
        if (waitd != null) {
            waitd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_newmain_settings) {
            // Settings opens with source=false and map_cluster_toggle=true. This activity then
            // finishes, so the login screen has to be started again afterwards.
            Intent settingsAction = new Intent(context, SettingsActivity.class);

            settingsAction.putExtra("source",false);
            settingsAction.putExtra("map_cluster_toggle",true);
            startActivity(settingsAction);
            finish();
        }





        return super.onOptionsItemSelected(item);
    }

    /**
     * Expects "address?body" and posts the body to the address. It returns the API key,
     * "not_activated", "not_enabled", "wrong_pwd", "upd_warningA"/"upd_warningB", an empty string,
     * or "error.invalid url".
     */
    private String inetRequest(String userLoginDt) throws IOException {
        InputStream is = null;

        try {
            // Login and password are URL-encoded by userAuth, so they cannot add a "?" here. If
            // the input has nothing after "?", String.split drops the trailing empty part, index 1
            // throws, and the catch below returns "error.invalid url".
            String[] arrLoginDt = userLoginDt.split("\\?");


            URL url = new URL(arrLoginDt[0]);
            String urlParameters = arrLoginDt[1];

                // Both branches are identical apart from the connection class; the choice rests
                // only on whether the address text contains "https".
                if (url.toString().contains("https")) {
                    Log.d(TAGd,"before open connection");
                //нужно открывать другое соединение
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    // Gives up after 15 s without a connection or 10 s without data; the resulting
                    // IOException is caught below.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                // writeBytes sends one byte per char, which fits the URL-encoded form body built
                // by userAuth.
                DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
                  wr.writeBytes(urlParameters);
                 wr.flush();
                    Log.d(TAGd,"after flush");
              wr.close();
                    Log.d(TAGd,"after close");

                // Any status other than 200 returns the error token without reading the body.
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    return "error.invalid url";
                }

                // Starts the query
                is = connection.getInputStream();

                } else {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
                  DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
                  wr.writeBytes(urlParameters);
                  wr.flush();

                  wr.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error.invalid url";
            }

            // Starts the query
            is = connection.getInputStream();
        }
            Log.d(TAGd,"after response");
                Reader reader = null;
                reader = new InputStreamReader(is, "UTF-8");

                JsonReader jsonReader = new JsonReader(reader);
                jsonReader.beginObject();

                String itog = "";

                // Fields may arrive in any order, and unknown ones are skipped so the reader stays
                // aligned. Order still matters between "code" and "api_key". With
                // {"code":"1002","api_key":"K"} the result becomes "upd_warningA" and then "K",
                // and upd_warningA stays true. With {"api_key":"K","code":"2116"} the result
                // becomes "not_enabled".
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        String codeValue = jsonReader.nextString();

                        // Codes "1001", "2115", "2116" and an empty code share this branch. "1001"
                        // leaves the result untouched (empty until a key arrives); "2115" and
                        // empty map to "not_activated", "2116" to "not_enabled". Any code not
                        // listed becomes "wrong_pwd".
                        if ((codeValue.equals("1001")) || (codeValue.equals("2115")) || (codeValue.equals("")) || (codeValue.equals("2116"))) {
                            if ((codeValue.equals("2115")) || (codeValue.equals("")))
                                itog = "not_activated";
                            if (codeValue.equals("2116"))
                                itog = "not_enabled";

                        } else if (codeValue.equals("1002")){
                            upd_warningA = true;
                            itog="upd_warningA";
                        } else if (codeValue.equals("1003")){
                            upd_warningB = true;
                            itog="upd_warningB";
                            }else {
                            itog = "wrong_pwd";
                        }

                    } else if (name.equals("api_key")) {
                        // Once a failure token is set, a later key is skipped, so
                        // {"code":"9999","api_key":"K"} yields "wrong_pwd".
                        if (!(itog.equals("wrong_pwd")) && !(itog.equals("not_activated")) && !(itog.equals("not_enabled")))
                            itog = jsonReader.nextString();
                        else
                            jsonReader.skipValue();

                    } else if (name.equals("notification")) {
                        // Only an object is read; a null or other value is skipped, and newNoteId
                        // and noteText keep their previous values.
                        if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                String nt = jsonReader.nextName();
                                if (nt.equals("id"))
                                    newNoteId = jsonReader.nextLong();
                                else if (nt.equals("text"))
                                    noteText = jsonReader.nextString();
                                else
                                    jsonReader.skipValue();
                            }
                            jsonReader.endObject();
                        } else {
                            jsonReader.skipValue();
                        }
                    } else  //дополнительно передаем таймзону пользователя
                    if (name.equals("tz")) {
                        tz = jsonReader.nextString();

                    } else if (name.equals("lang")) {
                        langresult = jsonReader.nextString();
                    } else if (name.equals("profile_filled")) {
                        // 0 clears the stored phone and email markers, and any other number stores
                        // "filled". Each put is applied immediately, from the background thread.
                        int proffilled = jsonReader.nextInt();
                        SharedPreferences sharedPref = getSharedPreferences(
                                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        if (proffilled == 0) {
                            editor.putString("user_profile_phone", "").apply();
                            editor.putString("user_profile_email", "").apply();
                        } else {
                            editor.putString("user_profile_phone", "filled").apply();
                            editor.putString("user_profile_email", "filled").apply();
                        }
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();

                return itog;

    } catch (Exception e) {
            Log.d(TAGd, e.toString());

        } finally {
            // An IOException from close propagates to the caller, and userAuthTask turns it into
            // "error.invalid url".
            if (is != null) {
                is.close();
            }
        }

        return "error.invalid url";
    }


    /**
     * Stores the key together with the login and password read from the edit fields at call time,
     * not from userAuth's arguments. Then updates the timezone, the activation flag and the
     * remember-me flags, and names the Sentry user.
     */
    public void saveAkey(String akey) {

        EditText eLogin = findViewById(R.id.eUserLogin);
        EditText ePwd = findViewById(R.id.eUserPass);
        String uLogin = eLogin.getText().toString();
        String uPwd = ePwd.getText().toString();
        SharedPreferences sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        //запоминаем старую таймзону, чтобы в случае ее изменения поставить флаг
        String oldTZ = sharedPref.getString("user_tz","+03:00");

        // Each commit writes synchronously on the calling UI thread.
        editor.putString("api_key", akey);
        editor.commit();
        editor.putString("user_pwd", uPwd);
        editor.commit();
        editor.putString("user_login", uLogin);
        editor.commit();
        //если ключ был получен, сбрасываем onetimeupgradewarning
        editor.putBoolean("onetimeupgradewarning", false);

        //взять таймзону пользователя из присланных данных
        if (!tz.equals("")) {
            Log.d(TAGd,"new tz:"+tz + " old tz:"+oldTZ);
            editor.putString("user_tz",tz);
            if (!oldTZ.equals(tz)) {editor.putBoolean("user_tz_changed",true);}
            editor.commit();
           }

        //сбрасываем not_activated_login
        editor.putBoolean("not_activated_login", false);

        CheckBox ckmem = findViewById(R.id.ck_login_passmem);

        // The checkbox turns auto-login and field prefill on or off as a pair.
        if (ckmem.isChecked()) {
            editor.putBoolean("rememberme_key", true);
            editor.putBoolean("filleditors", true);
            editor.commit();
        } else {
            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors", false);
            editor.commit();
        }

        editor.commit();


        //передадим данные о пользователе в рамках сеанса
        //set sentry user info
        User sentryuser = new io.sentry.protocol.User();
        sentryuser.setId(appId);
        sentryuser.setUsername(uLogin);
        Sentry.setUser(sentryuser);
    }

    /**
     * Shows the server notification in a dialog that cannot be cancelled. Its id and a shown-once
     * flag are stored before the user answers. OK with "hide" ticked goes through noNotification;
     * otherwise the key is saved and the main screen opens.
     */
    public void ShowNotification(String api_key) {


        notificationDialog = new AlertDialog.Builder(context);
        notificationDialog.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.login_notification, null);
        TextView textNote = dialogLayout.findViewById(R.id.login_noteText);
        // Two trailing newlines keep space between the text and the checkbox in the dialog layout.
        textNote.setText(noteText + "\n\n");

        CheckBox mycheckBox = dialogLayout.findViewById(R.id.login_noteHide);
        mycheckBox.setChecked(false);

        SharedPreferences sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("notificationId", newNoteId);
        editor.putBoolean("notificationOnce", true);
        editor.commit();

        notificationDialog.setView(dialogLayout);

        notificationDialog.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        CheckBox mycheckBox = dialogLayout.findViewById(R.id.login_noteHide);
                        if (mycheckBox.isChecked()) {
                            noNotification(api_key);
                        } else {
                            saveAkey(inetotvet);
                            gotoMainActivity(context);
                        }


                        dialog.dismiss();
                    }
                });
        notificationDialog.show();
    }

    /**
     * The parameter is the key from the login reply, while this.api_key is the stored key from
     * auto-login. Offline, the key is saved only when there was no stored one, and the main screen
     * opens without contacting the server.
     */
    public void noNotification(String api_key) {


        // gets the reference of ConnectivityManager to check state of network
        ConnectivityManager connectivityManager;
        NetworkInfo activeNetwork;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = connectivityManager.getActiveNetworkInfo();


        if (activeNetwork != null && activeNetwork.isConnected()) {

            String urlString = server + "user/notify_noshow?";

            EditText ePwd = findViewById(R.id.eUserPass);
            String thisPwd = ePwd.getText().toString();

            try {
                // Only the password is URL-encoded. If encoding throws, the address goes on
                // without api_key and pwd but still gets the id.
                urlString = urlString + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(thisPwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }

            urlString = urlString + "&id=" + String.valueOf(newNoteId);


            Log.d(TAGd, server + "user/notify_noshow");
            new noNotifyTask().execute(urlString);
        } else {

            // на всякий случай сохраняем то, что есть
            if (this.api_key.equals("")) {
                saveAkey(api_key);
            }
            gotoMainActivity(context);
        }

    }


    /**
     * Sends a GET and returns "ok" on status 200 without reading the body, the error token on
     * another status, or "exception" on any thrown error. noNotifyTask continues to the main
     * screen whatever the value.
     */
    private String noNotifyRequest(String urlLogin) throws IOException {
        InputStream is = null;

        try {

            URL url = new URL(urlLogin);
            HttpURLConnection connection;
            // Opens an HTTPS connection when the address text contains "https"; both are used
            // through the HttpURLConnection type.
            if (url.toString().contains("https"))
                connection = (HttpsURLConnection) url.openConnection();
            else
                connection = (HttpURLConnection) url.openConnection();


            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return "error.invalid url";
            }

            is = connection.getInputStream();

            return "ok";

        } catch (Exception e) {
            Log.d(TAGd, e.toString());

        } finally {
            if (is != null) {
                is.close();
            }
        }
        return "exception";
    }


    /**
     * Builds "server + user/login?" followed by the form fields, which inetRequest splits at "?"
     * into address and body. If getPackageInfo throws, the assignment is skipped and the string
     * stays "...user/login?". inetRequest then finds no body and returns "error.invalid url".
     */
    public void userAuth(String ulogin, String upass) {

        // gets the reference of ConnectivityManager to check state of network
        ConnectivityManager connectivityManager;
        NetworkInfo activeNetwork;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = connectivityManager.getActiveNetworkInfo();

        //если не подключены к сети, выдать сообщение "нет сети"
        if (activeNetwork != null && activeNetwork.isConnected()) {

            String urlString = server + "user/login?";

            try {
                // Login and password are URL-encoded; version name and instance id are appended as
                // they are.
                urlString = urlString + "login=" + URLEncoder.encode(ulogin, "UTF-8") + "&pwd=" + URLEncoder.encode(upass, "UTF-8") + "&os=Android&ver=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "&instance_id=" + appId;
                Log.d(TAGd, server + "user/login");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            } catch (Exception e) {
                Log.d(TAGd, e.toString());
            }

            new userAuthTask().execute(urlString);

        }
        else {
            // Without an active connected network, no task starts and only a toast is shown.
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the current field values and starts the login; the view argument is not used, so null
     * is accepted.
     */
    public void loginCheck(View v) {

        EditText eLogin = findViewById(R.id.eUserLogin);
        EditText ePwd = findViewById(R.id.eUserPass);
        String login = eLogin.getText().toString();
        String pwd = ePwd.getText().toString();

        userAuth(login, pwd);
    }

    /**
     * Sets two flags, then reconciles the app language with the server's "lang" before opening
     * NewSolteTixActivity. While "lang_not_set" is true (default) and the languages differ, a
     * dialog decides and the method returns early. The dialog's buttons then finish the
     * navigation.
     */
    public void gotoMainActivity(Context context) {

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("one_device_enable", true);
        editor.putBoolean("need_to_check_profile", true);
        editor.commit();

        // langresult is "ru" unless the reply sent another value, so it is empty only when the
        // server sent an empty "lang".
        if (!langresult.equals("")) {

            if (sharedPref.getBoolean("lang_not_set", true)) {
                String[] languageArray = getResources().getStringArray(R.array.locale_list);
                int selectedlanguage = sharedPref.getInt("language", new LanguageSelector(context).matchLangLocale(getResources().getConfiguration().locale.getLanguage()));


                // Compares language codes. For example, a saved index that points to "ru" with a
                // server "en" opens the dialog, while equal codes only mark the language as set.
                if (!langresult.equals(languageArray[selectedlanguage])) {
                    //предложить поменять язык профайла или оставить прежний
                    AlertDialog.Builder langAlert = new AlertDialog.Builder(context);
                    langAlert.setCancelable(false);
                    langAlert.setTitle(getString(R.string.changelang_title));

                    Locale locale = new Locale(langresult);
                    Locale currentdlocale = new Locale(languageArray[selectedlanguage]);

                    // Each language name is shown in its own language, for example "English" for
                    // "en".
                    String mesText = String.format(getString(R.string.changelang_message), locale.getDisplayLanguage(locale), currentdlocale.getDisplayLanguage(currentdlocale));
                    String yesbtn = getString(android.R.string.yes);
                    String nobtn = getString(android.R.string.no);

                    // When the interface is not in English, an English copy of the message is
                    // appended and "/Yes" and "/No" are added to the button labels.
                    if (!getResources().getConfiguration().locale.getLanguage().contains("en")) {
                        mesText = mesText + "\n\n" + String.format(getString(R.string.changelang_message_en), locale.getDisplayLanguage(locale), currentdlocale.getDisplayLanguage(currentdlocale));
                        yesbtn = yesbtn + "/Yes";
                        nobtn = nobtn + "/No";
                    }
                    langAlert.setMessage(mesText);

                    langAlert.setNegativeButton(nobtn, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            SharedPreferences sharedPref = context.getSharedPreferences(
                                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // язык берем из ответа сервера
                            editor.putInt("language", new LanguageSelector(context).matchLangLocale(langresult));
                            editor.putBoolean("lang_not_set", false);
                            editor.commit();
                            Intent intent = new Intent(context, NewSolteTixActivity.class);
                            startActivity(intent);
                            ((Activity) context).finish();

                        }
                    });

                    langAlert.setPositiveButton(yesbtn, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            SharedPreferences sharedPref = context.getSharedPreferences(
                                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // "Yes" keeps the language currently applied to the resources.
                            // ChangeProfileTask then sends it to the server and opens the main
                            // screen when done.
                            editor.putInt("language", new LanguageSelector(context).matchLangLocale(context.getResources().getConfiguration().locale.getLanguage()));
                            editor.putBoolean("lang_not_set", false);
                            editor.commit();
                            new ChangeProfileTask().execute(context.getResources().getConfiguration().locale.getLanguage());
                        }
                    });

                    langAlert.show();
                    // Returns before the navigation below; the dialog's buttons carry on from
                    // here.
                    return;

                } else {
                    editor.putBoolean("lang_not_set", false);
                }

            } else {
                // язык уже был установлен в предыдущий раз, сохраняем язык из ответа сервера
                editor.putInt("language", new LanguageSelector(context).matchLangLocale(langresult));

            }
        }

        // Writes the pending "lang_not_set" or "language" put from the branches above.
        editor.commit();

        Intent intent = new Intent(context, NewSolteTixActivity.class);
        startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Sends the "don't show this notification again" request behind a progress dialog, then saves
     * the key if needed and opens the main screen.
     */
    public class noNotifyTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            //create ProgressBar and display
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... params) { //метод, в котором происходит загрузка данных

            //отправить запрос на отключение показа уведомления

            String output = "";

            try {
                // The URL built by noNotification arrives as params[0].
                output = noNotifyRequest(params[0]);
            } catch (IOException e) {
                waitd.dismiss();
                return "error.invalid url";
            }

            return output;

        }

        @Override
        //после завершения метода ProgressDialog убирается с экрана
        protected void onPostExecute(String result) {

            // If the activity is already finishing, nothing more is done; onDestroy dismisses the
            // dialog.
            if (isFinishing())
                return;

            if (waitd != null)
                waitd.dismiss();

            // A key from auto-login is already stored, so saveAkey runs only when this.api_key is
            // empty.
            if (api_key.equals("")) {
                saveAkey(inetotvet);
            }
            gotoMainActivity(context);


        }


    }


    /**
     * Puts the demo credentials from resources into the fields before logging in, so saveAkey
     * later reads the same values.
     */
    public void gotoDemo(View v) {

        EditText eLogin = findViewById(R.id.eUserLogin);
        EditText ePwd = findViewById(R.id.eUserPass);

        eLogin.setText(getString(R.string.login_demo_login));
        ePwd.setText(getString(R.string.login_demo_pwd));
        userAuth(getString(R.string.login_demo_login), getString(R.string.login_demo_pwd));
    }



    /**
     * Shown for "wrong_pwd" and for an empty result, such as code "1001" with no key.
     */
    public void gotoWrongDialog(Context context) {
        Toast.makeText(this, getString(R.string.login_error_mes), Toast.LENGTH_SHORT).show();
    }

    public void gotoNotActivatedDialog(Context context) {
        // Built on the static context, which holds this instance.
        final AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity.context);
        builder.setTitle(getString(R.string.login_error));
        builder.setMessage(getString(R.string.e2115));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void gotoNotEnabledDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity.context);
        builder.setTitle(getString(R.string.login_error));
        builder.setMessage(getString(R.string.e2116));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * A positive code sets a message only for 1010, so any other positive code shows just the
     * title. Zero or negative, such as -1 from onCreate, shows the post-registration hint.
     */
    public void showNotActivatedMsg(int errorcode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(android.R.string.dialog_alert_title));

        if (errorcode > 0) {
            if (errorcode == 1010) {
                builder.setMessage(getString(R.string.ec1010));
            }
        } else
            builder.setMessage(getString(R.string.login_after_reg_hint));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void gotoOldMainActivity(View v) {
    }


    //показываем страничку с инструкцией
    public void gotoInstruction(View v) {

        Intent aboutIntent = new Intent(this, loginAboutActivity.class);
        startActivity(aboutIntent);
    }


    /**
     * The local variable shadows nothing from the enclosing method; it reads the static field.
     */
    public void showOfflineHint(View v) {

        Context context = loginActivity.context;
        Toast.makeText(context, getString(R.string.login_hint_offline), Toast.LENGTH_LONG).show();
    }

    public void gotoAbout(View v) {
        Intent aActivity = new Intent(this, newAboutActivity.class);
        startActivity(aActivity);
    }

    public void gotoUserAgree(View v) {
        Intent aActivity = new Intent(this, newUserAgreementActivity.class);
        startActivity(aActivity);
    }

    public void gotoPwdRe(View v) {
        Intent aActivity = new Intent(this, newPassRecoveryActivity.class);
        startActivity(aActivity);
    }

    public void gotoConnectUs(View v) {
        Intent aActivity = new Intent(this, ConnectUsActivity.class);
        startActivity(aActivity);
    }

    @Override
    public void onBackPressed() {
        // Back does not close this screen; it launches the home screen and leaves this activity in
        // place.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs inetRequest off the UI thread and, on the UI thread, routes the result to an error
     * message, the upgrade prompt, the notification dialog, or saving the key and navigating.
     */
    public class userAuthTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            //create ProgressBar and display
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.login_wait));
            waitd.setCancelable(false);
            waitd.show();

            // Clears the flags before the background request, so a previous attempt's upgrade code
            // cannot affect this one.
            upd_warningA = false;
            upd_warningB = false;
        }

        @Override
        protected String doInBackground(String... params) { //метод, в котором происходит загрузка данных

            //отправить запрос на проверку пользователя

            String output = "";

            try {
                // The "address?body" string from userAuth arrives as params[0].
                output = inetRequest(params[0]);
            } catch (IOException e) {
                waitd.dismiss();
                return "error.invalid url";
            }

            return output;
        }

        @Override
        //после завершения метода ProgressDialog убирается с экрана
        protected void onPostExecute(String result) {

            if (isFinishing())
               return;

            if (waitd != null)
                waitd.dismiss();

            // Kept in a field because the dialog callbacks below and in ShowNotification pass it
            // to saveAkey later.
            inetotvet = result;

            // Checks run in this order: connection error, wrong password or empty result, not
            // activated, not enabled, then upgrade flags; anything else is treated as a key.
            if (inetotvet.equals("error.invalid url")) {
                Toast.makeText(context, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();

            } else if (inetotvet.equals("wrong_pwd") || inetotvet.equals("")) {
                gotoWrongDialog(context);
            } else if (inetotvet.equals("not_activated")) {
                gotoNotActivatedDialog(context);
            } else if (inetotvet.equals("not_enabled")) {
                gotoNotEnabledDialog(context);
            } else if (upd_warningA || upd_warningB) {
                final String appPackageName = getPackageName();
                AlertDialog.Builder upgradeAlert = new AlertDialog.Builder(loginActivity.context);
                upgradeAlert.setCancelable(false);
                upgradeAlert.setTitle(R.string.login_upd_warning_title);

                if (upd_warningA)
                    upgradeAlert.setMessage(R.string.login_upd_warning_a);

                if (upd_warningB) {
                    upgradeAlert.setMessage(R.string.login_upd_warning_b);
                    upgradeAlert.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            // Same notification-or-continue choice as the success branch below,
                            // reached after cancelling the optional upgrade.
                            if (newNoteId != 0) {
                                if (!noteText.equals(""))
                                    ShowNotification(inetotvet);
                                else {
                                    saveAkey(inetotvet);
                                    gotoMainActivity(context);
                                }
                            } else {
                                saveAkey(inetotvet);
                                gotoMainActivity(context);
                            }
                        }
                    });

                }

                upgradeAlert
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                try {
                                    // Tries the store app first. If no activity handles the market
                                    // scheme, it falls back to the store web page, then finishes
                                    // the login screen.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                finish();

                            }
                        });
                // The dialog callbacks no longer read the flags, so they are cleared before the
                // dialog shows.
                upd_warningA = false;
                upd_warningB = false;
                upgradeAlert.show();

            } else {
                // The notification dialog appears only when the reply had a nonzero id and
                // non-empty text; otherwise the key is saved at once.
                if (newNoteId != 0) {
                    if (!noteText.equals(""))
                        ShowNotification(inetotvet);
                    else {
                        saveAkey(inetotvet);
                        gotoMainActivity(context);
                    }
                } else {
                    saveAkey(inetotvet);
                    gotoMainActivity(context);
                }
            }

        }


    }

    /**
     * Posts the chosen language with the stored key and password to user/edit_lang, then opens the
     * main screen whatever the reply.
     */
    public class ChangeProfileTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            //create ProgressBar and display
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.login_wait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... params) { //метод, в котором происходит загрузка данных


            InputStream is = null;

            String output = "";
            try {
                URL url = new URL(server + "user/edit_lang");

                SharedPreferences sharedPref = context.getSharedPreferences(
                        getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Reads the key and password from preferences, where saveAkey or an earlier login
                // stored them before gotoMainActivity ran.
                String api_key = sharedPref.getString("api_key", "");
                String userPwd = sharedPref.getString("user_pwd", "");


                // Same request in both branches; the class depends only on whether the address
                // text contains "https".
                if (url.toString().contains("https")) {
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    String connectionDetails = "lang=" + params[0]
                            + "&api_key=" + api_key
                            + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");

                    wr.writeBytes(connectionDetails);
                    wr.flush();

                    wr.close();


                    // A status other than 200 returns the error token; the finally block still
                    // runs.
                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        return "error.invalid url";
                    }

                    // Starts the query
                    is = connection.getInputStream();
                } else {

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    String connectionDetails = "lang=" + params[0]
                            + "&api_key=" + api_key
                            + "&pwd=" + URLEncoder.encode(userPwd, "UTF-8");

                    wr.writeBytes(connectionDetails);
                    wr.flush();

                    wr.close();


                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "error.invalid url";
                    }

                    // Starts the query
                    is = connection.getInputStream();
                }

                Reader reader = null;
                reader = new InputStreamReader(is, "UTF-8");

                JsonReader jsonReader = new JsonReader(reader);
                jsonReader.beginObject();
                // Only the "code" field is kept; a reply without it leaves the result empty.
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        output = jsonReader.nextString();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();

            } catch (Exception e) {
                Log.d(TAGd, e.toString());
                // Any error in building, sending or parsing yields the error token that
                // onPostExecute shows.
                output = "error.invalid url";

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        waitd.dismiss();
                        return "error.invalid url";
                    }
                }
            }

            return output;
        }

        @Override
        //после завершения метода ProgressDialog убирается с экрана
        protected void onPostExecute(String result) {
            if (isFinishing())
                return;

            if (waitd != null)
                waitd.dismiss();

            // Every result except "1001", including the empty and error values, shows a toast with
            // the code. The main screen opens in either case.
            if (!result.equals("1001")) {
                Log.d(TAGd, getString(R.string.changelang_error) + ":" + result);
                Toast.makeText(context, getString(R.string.changelang_error) + ":" + result, Toast.LENGTH_SHORT).show();
            }


            Intent intent = new Intent(context, NewSolteTixActivity.class);
            startActivity(intent);
            ((Activity) context).finish();

        }


    }


}
