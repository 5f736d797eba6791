package ru.soltetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.com_param;
import ru.soltetix.DB.command;

public class NewCommandsActivity extends AppCompatActivity {
    /**
     * Static, so it has to be set before unlogin or soltetixHttpsSocketFactory run; unlogin casts
     * it to Activity and finishes it, so it must hold an Activity.
     */
    public static Context context;
    /**
     * Replaced with a new list on every command-list request; if a request fails partway, it keeps
     * the commands parsed up to that point.
     */
    public ArrayList<command> commands;
    /**
     * Holds the last "message" value from the server and is not cleared between requests.
     */
    public String requestmes = "";

    /**
     * api_key is used as the full request URL. This sends a POST with no body. It returns "OK" for
     * code 1001, the raw code string for any other code, "" if no code came, "no_commands", or
     * "error.invalid url" both for a non-200 status and for any exception.
     */
    private String comListRequestV1_1(String api_key) throws IOException {
        writelog("dev devstatrequest v1.1 begin");
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        String retcode = "";

        try {

            // A malformed string throws here, and the catch below turns that into "error.invalid
            // url".
            URL url = new URL(api_key);
            if (url.toString().contains("https")) {
                urlConnection = (HttpsURLConnection) url
                        .openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");

            } else {
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }
            ((HttpURLConnection) urlConnection).setReadTimeout(20000);
            ((HttpURLConnection) urlConnection).setConnectTimeout(25000);

            ((HttpURLConnection) urlConnection)
                    .setDoInput(true);
            Log.d("comandsact", "send comlist request");
            ((HttpURLConnection) urlConnection).connect();
            // Any status other than 200 is reported the same way as an exception, so callers
            // cannot tell them apart.
            if (((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = urlConnection.getInputStream();
                Log.d("comandsact", "got response on commands");
                InputStreamReader streamReader = new InputStreamReader(
                        inStream, "UTF-8");
                JsonReader jsonReader = new JsonReader(streamReader);

                jsonReader.beginObject(); //первая скобка {

                retcode = "";
                // Reset before reading, so a "no_commands" result leaves an empty list rather than
                // the previous one.
                commands = new ArrayList<>();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")) {
                        retcode = jsonReader.nextString();
                        // 1001 is the only code mapped to "OK", and only "OK" lets the commands
                        // below be read.
                        if (retcode.equals("1001")) retcode = "OK";

                    } else if (name.equals("message")) {
                        requestmes = jsonReader.nextString();

                    } else if (name.equals("commands") && retcode.equals("OK")) {
                        JsonToken nextToken = jsonReader.peek();

                        // Commands come as an object whose member values are command objects. Any
                        // other shape, such as an array or null, ends the request with
                        // "no_commands".
                        if (nextToken == JsonToken.BEGIN_OBJECT) {
                            jsonReader.beginObject();

                            while (jsonReader.hasNext()) {
                                JsonToken nextToken2 = jsonReader.peek();
                                // Inside an object, the first peek on each member sees its name,
                                // not a BEGIN_OBJECT. The else branch skips that name, and the
                                // next pass reads the command object. Member names are therefore
                                // ignored, and values that are not objects are skipped.
                                if (nextToken2 == JsonToken.BEGIN_OBJECT) {

                                    jsonReader.beginObject();
                                    command newcom = new command();
                                    // Set when any param value fails to read; the whole command is
                                    // then left out of the list.
                                    boolean faulterror = false;
                                    while (jsonReader.hasNext()) {//читаем construct команды

                                        String nextName = jsonReader.nextName();
                                        if (nextName.equals("id"))
                                            newcom.id = jsonReader.nextInt();
                                        else if (nextName.equals("name"))
                                            newcom.name = jsonReader.nextString();
                                        else if (nextName.equals("description"))
                                            newcom.desc = jsonReader.nextString();
                                        else if (nextName.equals("custom"))
                                            newcom.custom=jsonReader.nextInt();
                                        else if (nextName.equals("params")) {
                                            JsonToken nextToken3 = jsonReader.peek();

                                            // Params use the same keyed-object layout as commands:
                                            // names are skipped and only object values become
                                            // com_param entries.
                                            if (nextToken3 == JsonToken.BEGIN_OBJECT) {
                                                jsonReader.beginObject();
                                                newcom.params = new ArrayList<>();
                                                while (jsonReader.hasNext()) {
                                                    JsonToken nextToken4 = jsonReader.peek();
                                                    if (nextToken4 == JsonToken.BEGIN_OBJECT) {
                                                        jsonReader.beginObject();
                                                        com_param newcom_param = new com_param();
                                                        while (jsonReader.hasNext()) {//читаем параметры команды

                                                            String nextName2 = jsonReader.nextName();
                                                            // Catching per field lets reading continue with the
                                                            // next name after one bad value, for example a
                                                            // string where min expects a number.
                                                            try {
                                                                if (nextName2.equals("type"))
                                                                    newcom_param.type = jsonReader.nextString();
                                                                else if (nextName2.equals("name"))
                                                                    newcom_param.name = jsonReader.nextString();
                                                                else if (nextName2.equals("hint"))
                                                                    newcom_param.hint = jsonReader.nextString();
                                                                else if (nextName2.equals("min"))
                                                                    newcom_param.min = jsonReader.nextInt();
                                                                else if (nextName2.equals("max"))
                                                                    newcom_param.max = jsonReader.nextInt();
                                                                else if (nextName2.equals("width"))
                                                                    newcom_param.width = jsonReader.nextInt();
                                                                else if (nextName2.equals("default"))
                                                                    newcom_param.dfault = jsonReader.nextInt();
                                                                else if (nextName2.equals("format"))
                                                                    newcom_param.format = jsonReader.nextString();
                                                                else
                                                                    jsonReader.skipValue();
                                                            } catch (Exception e){
                                                                // Skips the value that failed so the next nextName
                                                                // call finds a name.
                                                                jsonReader.skipValue();
                                                                Log.d("comandsact",e.toString());
                                                                faulterror= true;
                                                            }
                                                        }
                                                        // The param is added even if some of its fields
                                                        // failed; the command holding it is dropped later
                                                        // through faulterror.
                                                        newcom.params.add(newcom_param);
                                                        jsonReader.endObject();
                                                    } else
                                                        jsonReader.skipValue();
                                                }
                                                jsonReader.endObject();
                                            } else
                                                jsonReader.skipValue();
                                        }
                                        else if (nextName.equals("subcmd")) {
                                            // Recursive. A failed subcommand is dropped only from
                                            // its own list and does not set faulterror here.
                                            newcom.subcom = getSubCom(jsonReader);
                                        }

                                        else
                                            jsonReader.skipValue();
                                    }
                                    // endObject must still run for a dropped command, or the
                                    // reader would be left inside its object.
                                    if (!faulterror) {
                                        commands.add(newcom);
                                        Log.d("comandsact", "com comlistrequest add item:" + String.valueOf(newcom.id) + " " + newcom.name);
                                    }

                                    jsonReader.endObject();
                                } else
                                    jsonReader.skipValue();
                            }
                            jsonReader.endObject();
                        } else {
                            // The stream itself is also closed in finally.
                            jsonReader.close();
                            Log.d("comandsact", "got commands list - no commands");
                            return "no_commands";
                        }
                    } else
                        jsonReader.skipValue();
                }
                jsonReader.endObject();
                jsonReader.close();
                Log.d("comandsact", "com commands list");

                writelog("com commandsreq exit");
                // May be "" if the response had no "code" field.
                return retcode;


            } else {
                writelog("com comlistrequest error");
                return "error.invalid url";
            }


        } catch (Exception e) {
            Log.d("comandsact", e.toString());
            writelog("com commandsrequest exception " + e.toString());
            return "error.invalid url";
        } finally {
            if (inStream != null) {
                inStream.close();
            }

        }
    }

    /**
     * Reads a "subcmd" value with the same rules as the top-level commands and recurses for nested
     * subcmd. It returns null when the value is not an object, and an empty list for {} or when
     * every entry was dropped.
     */
    public ArrayList<command> getSubCom(JsonReader jsonReader) throws IOException {
        ArrayList<command> subcom = new ArrayList<>();
        // Callers get null, not an empty list, for a missing-shape subcmd, so readers of
        // command.subcom must handle both.
        JsonToken nextToken2 = jsonReader.peek();
        if (nextToken2 == JsonToken.BEGIN_OBJECT) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                JsonToken nextToken = jsonReader.peek();
                if (nextToken == JsonToken.BEGIN_OBJECT) {

                    jsonReader.beginObject();
                    command newcom = new command();
                    boolean faulterror = false;
                    while (jsonReader.hasNext()) {//читаем construct команды

                        String nextName = jsonReader.nextName();
                        if (nextName.equals("id"))
                            newcom.id = jsonReader.nextInt();
                        else if (nextName.equals("name"))
                            newcom.name = jsonReader.nextString();
                        else if (nextName.equals("description"))
                            newcom.desc = jsonReader.nextString();
                        else if (nextName.equals("custom"))
                            newcom.custom=jsonReader.nextInt();
                        else if (nextName.equals("params")) {
                            JsonToken nextToken3 = jsonReader.peek();
                            if (nextToken3 == JsonToken.BEGIN_OBJECT) {
                                jsonReader.beginObject();
                                newcom.params = new ArrayList<>();
                                while (jsonReader.hasNext()) {
                                    JsonToken nextToken4 = jsonReader.peek();
                                    if (nextToken4 == JsonToken.BEGIN_OBJECT) {
                                        jsonReader.beginObject();
                                        com_param newcom_param = new com_param();
                                        while (jsonReader.hasNext()) {//читаем параметры команды

                                            String nextName2 = jsonReader.nextName();
                                            try {
                                                if (nextName2.equals("type"))
                                                    newcom_param.type = jsonReader.nextString();
                                                else if (nextName2.equals("name"))
                                                    newcom_param.name = jsonReader.nextString();
                                                else if (nextName2.equals("hint"))
                                                    newcom_param.hint = jsonReader.nextString();
                                                else if (nextName2.equals("min"))
                                                    newcom_param.min = jsonReader.nextInt();
                                                else if (nextName2.equals("max"))
                                                    newcom_param.max = jsonReader.nextInt();
                                                else if (nextName2.equals("width"))
                                                    newcom_param.width = jsonReader.nextInt();
                                                else if (nextName2.equals("default"))
                                                    newcom_param.dfault = jsonReader.nextInt();
                                                else if (nextName2.equals("format"))
                                                    newcom_param.format = jsonReader.nextString();
                                                else
                                                    jsonReader.skipValue();
                                            } catch (Exception e){
                                                jsonReader.skipValue();
                                                Log.d("comandsact",e.toString());
                                                faulterror= true;
                                            }
                                        }
                                        newcom.params.add(newcom_param);
                                        jsonReader.endObject();
                                    } else
                                        jsonReader.skipValue();
                                }
                                jsonReader.endObject();
                            } else
                                jsonReader.skipValue();
                        }
                        else if (nextName.equals("subcmd")) {
                            newcom.subcom = getSubCom(jsonReader);
                        }
                        else
                            jsonReader.skipValue();
                    }
                    if (!faulterror) {
                        subcom.add(newcom);
                        Log.d("comandsact", "com comlistrequest add subitem:" + String.valueOf(newcom.id) + " " + newcom.name);
                    }

                    jsonReader.endObject();
                } else
                    jsonReader.skipValue();
            }
            jsonReader.endObject();
        } else {
            Log.d("comandsact", "empty subcmd");
            // Returning here leaves the non-object value unread. That is only safe because the
            // callers have already consumed the name.
            return null;
        }
        return subcom;
    }
    /**
     * Builds a TLS socket factory that trusts only the certificates in the raw keystore resource,
     * not the system trust store. Null key managers mean no client certificate is sent.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception{

        // получаем keystore с сертификатом -

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Uses the static context, so it must be set before this is called.
        keyStore.load(NewCommandsActivity.context.getResources().openRawResource(R.raw.testcontrol),"".toCharArray()); //raw открываем- password "".toCharArray())

        // создаем TrustManager, переводим на него наш keystore

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        //создаем sslContext, переводим на него наш trustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null random source lets the platform choose its default.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        //получаем наш сокетФабрик
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();

        return socketFactory;
    }

    /**
     * Same flow as comListRequestV1_1, but it reads only id, name and params (no format). There is
     * no per-field catch, so one malformed param value ends the whole request with "error.invalid
     * url".
     */
    private String comListRequest(String api_key) throws IOException
    {
        writelog("dev devstatrequest begin");
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        String retcode = "";

        try {

            URL url =  new URL(api_key);
            if (url.toString().contains("https")) {
                urlConnection = (HttpsURLConnection) url
                        .openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");

            }
            else {
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }
            ((HttpURLConnection) urlConnection).setReadTimeout(20000);
            ((HttpURLConnection) urlConnection).setConnectTimeout(25000);

            ((HttpURLConnection) urlConnection)
                    .setDoInput(true);
            Log.d("comandsact","send comlist request");
            ((HttpURLConnection) urlConnection).connect();
            if (((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = urlConnection.getInputStream();
                Log.d("comandsact","got response on commands");
                InputStreamReader streamReader = new InputStreamReader(
                        inStream, "UTF-8");
                JsonReader jsonReader = new JsonReader(streamReader);

                jsonReader.beginObject(); //первая скобка {

                retcode = "";
                commands = new ArrayList<>();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("code")){
                        retcode = jsonReader.nextString();
                        if (retcode.equals("1001")) retcode ="OK";

                    }
                    else if (name.equals("message")){
                        requestmes = jsonReader.nextString();

                    }
                    else if (name.equals("commands") && retcode.equals("OK")){
                        JsonToken nextToken = jsonReader.peek();

                        if (nextToken == JsonToken.BEGIN_OBJECT) {
                            jsonReader.beginObject();

                            while (jsonReader.hasNext()) {
                                JsonToken nextToken2 = jsonReader.peek();
                                if (nextToken2 == JsonToken.BEGIN_OBJECT) {

                                    jsonReader.beginObject();
                                    command newcom = new command();

                                    while (jsonReader.hasNext()) {//читаем construct команды

                                        String nextName = jsonReader.nextName();
                                        if (nextName.equals("id"))
                                            newcom.id = jsonReader.nextInt();
                                        else if (nextName.equals("name"))
                                            newcom.name = jsonReader.nextString();
                                        else if (nextName.equals("params")) {
                                            JsonToken nextToken3 = jsonReader.peek();

                                            if (nextToken3 == JsonToken.BEGIN_OBJECT) {
                                                jsonReader.beginObject();
                                                newcom.params = new ArrayList<>();
                                                while (jsonReader.hasNext()) {
                                                    JsonToken nextToken4 = jsonReader.peek();
                                                    if (nextToken4 == JsonToken.BEGIN_OBJECT) {
                                                        jsonReader.beginObject();
                                                        com_param newcom_param = new com_param();
                                                        while (jsonReader.hasNext()) {//читаем параметры команды

                                                            String nextName2 = jsonReader.nextName();
                                                            // Without a try here, a type mismatch throws out to
                                                            // the outer catch and loses the whole list.
                                                            if (nextName2.equals("type"))
                                                                newcom_param.type = jsonReader.nextString();
                                                            else if (nextName2.equals("name"))
                                                                newcom_param.name = jsonReader.nextString();
                                                            else if (nextName2.equals("hint"))
                                                                newcom_param.hint = jsonReader.nextString();
                                                            else if (nextName2.equals("min"))
                                                                newcom_param.min = jsonReader.nextInt();
                                                            else if (nextName2.equals("max"))
                                                                newcom_param.max = jsonReader.nextInt();
                                                            else if (nextName2.equals("width"))
                                                                newcom_param.width = jsonReader.nextInt();
                                                            else if (nextName2.equals("default"))
                                                                newcom_param.dfault = jsonReader.nextInt();
                                                            else
                                                                jsonReader.skipValue();
                                                        }
                                                        newcom.params.add(newcom_param);
                                                        jsonReader.endObject();
                                                    } else
                                                        jsonReader.skipValue();
                                                }
                                                jsonReader.endObject();
                                            } else
                                                jsonReader.skipValue();
                                        }
                                        else
                                            jsonReader.skipValue();
                                    }
                                    // Every object entry is added, even with only some fields
                                    // filled.
                                    commands.add(newcom);
                                    Log.d("comandsact","com comlistrequest add item:"+String.valueOf(newcom.id)+" "+newcom.name);
                                    jsonReader.endObject();
                                } else
                                    jsonReader.skipValue();
                            }
                            jsonReader.endObject();
                        }
                        else {
                            jsonReader.close();
                            Log.d("comandsact","got commands list - no commands");
                            return "no_commands";
                        }
                    }
                    else
                        jsonReader.skipValue();
                }
                jsonReader.endObject();
                jsonReader.close();
                Log.d("comandsact","com commands list");

                writelog("com commandsreq exit");
                return retcode;


            } else {
                writelog("com comlistrequest error");
                return "error.invalid url";
            }



        } catch (Exception e) {
            Log.d("comandsact",e.toString());
            writelog("com commandsrequest exception "+e.toString());
            return "error.invalid url";
        }
        finally {
            if (inStream!=null) {
                inStream.close();
            }

        }
    }


    /**
     * Logs the user out: it resets preference flags, clears the newdevstats table, and replaces
     * the current screen with loginActivity. getString resolves through this activity, while the
     * preferences come from the static context.
     */
    public void unlogin(){
        Log.d("comandsact","enter unlogin");
        SharedPreferences sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
        // Read before the editor changes it, since both branches below set it to false.
        boolean remember = sharedPref.getBoolean("rememberme_key",false);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean( "notificationOnce", false); // сброс флага отображения диалогового окна уведомлений
        editor.putBoolean( "one_device_enable", false); // сброс флага однодевайс
        editor.putBoolean("onetimeupgradewarning",false);// сброс флага отображения диалогового окна уведомлений об обновлении
        editor.putString( "user_profile_phone", ""); // сброс телефона профиля
        editor.putString( "user_profile_email", ""); // сброс@мыла профиля
        editor.putInt("last_vis_pos", 0);
        editor.putBoolean("service_loop_stop", false); //сброс остановки сервиса
        editor.remove("map_cluster_toggle"); // очищаем состояние кластеризации на карте
        // With remember set, login and password stay stored and filleditors is true, presumably so
        // the login form can be filled in. Otherwise credentials, filter and the language choice
        // are cleared as well.
        if (remember) {

            editor.putBoolean("rememberme_key", false);
            editor.putBoolean("filleditors",true);
            editor.putString("api_key","");// СБРАСЫВАЕМ АПИ КЕЙ
            editor.commit();
        }
        else {

            editor.putBoolean("rememberme_key",false);
            editor.putBoolean("filleditors",false);
            editor.putString("api_key","");
            editor.putString("user_pwd","");
            editor.putString("user_login","");
            editor.putString("filter","");
            editor.putBoolean("lang_not_set",true); // сброс выбора варианта языка интерфейса
            editor.commit();

        }
        Log.d("comandsact","keys purge");
        // Deletes every row of newdevstats, since null selection arguments mean no filter.
        SolteTixDB db = new SolteTixDB(context);
        db.db.delete("newdevstats",null,null);
        db.close();
        // The editor is reused after commit; this second commit writes only ftload_fl.
        editor.putBoolean("ftload_fl",true);
        editor.commit();
        // Starts login and finishes the activity held in context, not necessarily this one.
        Intent i = new Intent(context,loginActivity.class);
        context.startActivity(i);
        ((Activity)context).finish();


    }
}
