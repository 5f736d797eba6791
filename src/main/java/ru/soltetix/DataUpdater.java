/*
 * Polls a monitoring server by HTTP POST, reads its JSON reply as a stream, and stores device
 * states, the group tree and per-type device settings in local SQLite tables. Outcomes go to a
 * listener as Intents posted on the main thread. A single instance is shared through getsInstance.
 * startUpdate runs a looping worker thread, while onceUpdate and onceSidUpdate run one-shot
 * requests for the full list or for one device. The volatile interruptFlag ties them together:
 * stopUpdate clears it, and doRequest and the workers check it between steps to drop parsing,
 * saving and result delivery. Credentials, notification state and warning flags are instance
 * fields that every worker shares.
 */
package ru.soltetix;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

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
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDeviceMicroStatus;
import ru.soltetix.DB.NewDeviceStatus;
import ru.soltetix.DB.NewDeviceV7Status;
import ru.soltetix.DB.StructNode;
import ru.soltetix.utils.JsonHelper;

public class DataUpdater {

    /**
     * Monitor taken while the singleton is first built inside getsInstance.
     */
    private static final Object LOCK = new Object();
    /**
     * The one shared instance; it is created on the first getsInstance call and never reset here.
     */
    private static DataUpdater sInstance;
    /**
     * Static, so it is shared by every instance and can also be replaced through
     * setApplicationContext. Preferences, resources, connectivity and every SolteTixDB opened here
     * all go through it.
     */
    private static Context mAppContext;
    /**
     * mainThread() delivers results to the listener and networkIO() is used only to start the
     * worker threads.
     */
    private final AppExecutors mExecutors;
    /**
     * Receives every result Intent. It is replaced on each later getsInstance call, so only the
     * most recent caller gets results.
     */
    private DataUpdaterInterface  mListener;
    public static String TAGd = "DataUpdater";
    /**
     * Static flag that is true while a polling loop thread runs. startUpdate checks it together
     * with interruptFlag so that it does not start a second loop.
     */
    public static boolean maincyclIsAlive = false;

    /**
     * Returns the shared instance and creates it on the first call. On later calls only the
     * listener is replaced. The executors and context passed then are ignored, so the instance
     * keeps the ones it got first.
     */
    public static synchronized DataUpdater getsInstance(AppExecutors _mExecutors, Context _mAppContext, DataUpdaterInterface listener){
        Log.d(TAGd, "Getting the DataUpdater");
        if (sInstance == null) {
            synchronized (LOCK){
                    sInstance = new DataUpdater(_mExecutors, _mAppContext, listener);
                    Log.d(TAGd, "Made new DataUpdater");
                }
        } else {
            sInstance.mListener = listener;
        }
        return sInstance;
    }

    private DataUpdater(AppExecutors executors, Context context, DataUpdaterInterface listener) {
        mExecutors = executors;
        mAppContext = context;
        mListener = listener;
    }

    /**
     * Result callback. dataUpdaterResult is only called from runnables posted to the main-thread
     * executor, with an Intent whose result extra tells the outcome.
     */
    public interface DataUpdaterInterface {
        void dataUpdaterResult(Intent s);
    }

    /**
     * Polling loop. It loads the credentials once, then repeats request, result delivery and a
     * wait of upd_interval seconds for as long as interruptFlag stays true.
     */
    public class GetDevStatsThread extends Thread {

        @Override
        public void run() {
            try {
                // Set before anything else, so a startUpdate call made while this thread is
                // starting sees a running loop.
                maincyclIsAlive = true;
                SharedPreferences sharedPref = mAppContext.getSharedPreferences(mAppContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                // Credentials and server are read once per thread start. A later preference change
                // reaches the loop only when a new loop starts or a one-shot worker rewrites these
                // shared fields, because the URL below is rebuilt from the fields on every cycle.
                api_key = sharedPref.getString("api_key", "");
                user_pwd = sharedPref.getString("user_pwd", "");
                server = sharedPref.getString("server", mAppContext.getString(R.string.newhost));
                // Switches the API version in the path: a base ending in /v1/ becomes one ending
                // in /v1.3/. A base without /v1/ is used unchanged.
                serverV13 = server.replace("/v1/", "/v1.3/");

                // interruptFlag is volatile, so a stopUpdate call from another thread is seen at
                // the next check.
                while (interruptFlag) {
                    Log.d(TAGd, "main thread cycl start " + getName());
                    ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Without an active network the request is skipped for this cycle, but the
                    // wait below still runs, so the loop retries after the usual interval.
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                    if (isConnected) {
                        // The full query is built as one URL string only so that doRequest can
                        // split it again at the question mark and send the part after it as the
                        // POST body.
                        String httpsURL = serverV13 + "monitoring/state?";

                        // Формируем запрос
                        try {
                            // Only the password is URL-encoded. UTF-8 is a charset every Java
                            // platform must support, so this catch only logs.
                            httpsURL += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Log.d(TAGd, e.toString());
                        } //catch
                        // doRequest is synchronized on this instance, so this call waits while a
                        // one-shot full-list request runs on another thread, and the reverse.
                        String resp = doRequest(httpsURL);
                        // A result is delivered only while updates are still wanted. A request
                        // that finishes after stopUpdate is dropped without notice to the
                        // listener.
                        if (interruptFlag) {
                            doResult(resp);
                        }
                    }
                    //конец обращения к серверу
                    int upd_interval = sharedPref.getInt("upd_interval", Integer.valueOf(mAppContext.getString(R.string.default_upd_interval)));
                    //ждем перед обновлением
                    int i = 0;
                    // Waiting in one-second steps lets the loop notice a cleared flag within about
                    // a second. For example, with upd_interval 30 and the flag cleared 10 s into
                    // the wait, the loop leaves after the eleventh check. Thread.interrupt during
                    // sleep instead throws InterruptedException, which lands in the catch below.
                    while ((i < upd_interval) && (interruptFlag)) {
                        sleep(1000);
                        i++;
                    }
                    Log.d(TAGd, "main thread cycl end " + getName());
                } //loop
                // Only the thread still registered as the current loop clears the shared flag. An
                // old loop that ends after startUpdate replaced it therefore cannot mark the new
                // loop as stopped.
                if (getDevStatsThread == this) maincyclIsAlive = false;
                Log.d(TAGd, "main thread cycl interrupted " + getName());
                // Reached when the loop ends through the flag check and not through an exception.
                // The listener then receives result "interrupted".
                doResult("interrupted");
            } catch (Exception e) {
                // Any exception ends the loop without posting a result. That includes the
                // InterruptedException from sleep after stopUpdate. The alive flag is cleared
                // under the same current-thread rule.
                if (getDevStatsThread == this) maincyclIsAlive = false;
                Log.d(TAGd, "main thread ex: " + e.toString());
            }
        }
    } //cl thread

    /**
     * Performs one full-list request on its own thread. It reloads the credentials into the shared
     * fields, so a running loop also uses them from its next request.
     */
    public class GetDevStatsThreadOnce extends Thread {
        @Override
        public void run() {
            try {
                SharedPreferences sharedPref = mAppContext.getSharedPreferences(mAppContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                api_key = sharedPref.getString("api_key", "");
                user_pwd = sharedPref.getString("user_pwd", "");
                server = sharedPref.getString("server", mAppContext.getString(R.string.newhost));
                serverV13 = server.replace("/v1/", "/v1.3/");

                Log.d(TAGd, "thread once start " + getName());

                ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                // The connectivity check mirrors the loop's. Without a network this worker ends
                // without posting anything.
                if (isConnected) {

                    String httpsURL = serverV13 + "monitoring/state?";
                    try {
                        httpsURL += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.d(TAGd, e.toString());
                    } //catch

                    String resp = doRequest(httpsURL);
                    // doRequest returns "interrupt" without storing groups or devices when
                    // interruptFlag is false, and the result is posted only when the flag is true.
                    // A one-shot update therefore has effect only while polling has been started
                    // and not stopped.
                    if (interruptFlag) {
                        doResult(resp);
                    }
                }

                Log.d(TAGd, "thread once end " + getName());
            } catch (Exception e) {
                Log.d(TAGd, "thread ex: " + e.toString());
            }
        }
    }

    /**
     * One-shot request for a single device identified by its server id; the tablet form also
     * passes a date range. Unlike the other workers, it posts its result whatever interruptFlag
     * holds.
     */
    public class GetDevSidStateThreadOnce extends Thread {
        /**
         * date_from and date_to are used only in the tablet form of the request, where both are
         * URL-encoded.
         */
        String date_from = null;
        String date_to = null;
        long sid;
        boolean isTablet = false;

        public GetDevSidStateThreadOnce(String _date_from, String _date_to, long _sid, boolean _isTablet) {
            this.date_from = _date_from;
            this.date_to = _date_to;
            this.sid = _sid;
            this.isTablet = _isTablet;
        }

        @Override
        public void run() {
            try {
                SharedPreferences sharedPref = mAppContext.getSharedPreferences(mAppContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                api_key = sharedPref.getString("api_key", "");
                user_pwd = sharedPref.getString("user_pwd", "");
                server = sharedPref.getString("server", mAppContext.getString(R.string.newhost));
                serverV13 = server.replace("/v1/", "/v1.3/");

                Log.d(TAGd, "thread sid start " + getName());

                ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                // With no active network nothing is posted, so the listener gets no reply for this
                // request.
                if (isConnected) {

                    String httpsURL = serverV13 + "monitoring/state?";
                    try {
                        if (isTablet) {
                            // Both forms send server_device_id and address=1. The tablet form adds
                            // the URL-encoded date range in between.
                            httpsURL += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + sid + "&date_from=" + URLEncoder.encode(date_from, "UTF-8") + "&date_to=" + URLEncoder.encode(date_to, "UTF-8") + "&address=1";
                        } else {
                            httpsURL += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + sid + "&address=1";
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.d(TAGd, e.toString());
                    } //catch

                    // doSidRequest is not synchronized, so it can run at the same time as a
                    // doRequest on another thread.
                    String resp = doSidRequest(httpsURL);
                    doResult(resp);
                }

                Log.d(TAGd, "thread sid end " + getName());
            } catch (Exception e) {
                Log.d(TAGd, "thread ex: " + e.toString());
            }
        }
    }


    /**
     * The most recently started loop thread. stopUpdate interrupts it, and the loop compares
     * itself with it before clearing maincyclIsAlive.
     */
    GetDevStatsThread getDevStatsThread;


    /**
     * Set from server codes 1002 and 1003 and copied into every result Intent. doRequest resets
     * both before each request, while doSidRequest only ever sets them.
     */
    boolean upd_warningA = false;
    boolean upd_warningB = false;
    /**
     * Id of the last server notification seen. A different id arriving clears notificationOnce.
     */
    public long notificationId;
    /**
     * This class only clears it, when a new notification id arrives. Its current value goes out
     * with each OK result.
     */
    public boolean notificationOnce;
    /**
     * Reflects the last notification text. An empty text sets notificationEmpty and keeps the
     * previous notificationNew, while a non-empty text replaces notificationNew.
     */
    public boolean notificationEmpty = true;
    public String notificationNew = "";
    /**
     * Volatile so the worker threads see writes from startUpdate and stopUpdate. True means
     * updates are wanted. It gates the polling loop, result delivery, and the group and device
     * writes in doRequest.
     */
    public volatile boolean interruptFlag = false;

    /**
     * Posts the query part of the URL to its path, parses the single-device reply and updates that
     * device's rows. Returns the server status, "auth error", "monitoring error", "no_devices", or
     * "error.invalid url" after a non-200 reply or any caught exception. Daily statistics are held
     * in temporaries and merged into the device record only after the whole reply has been read.
     */
    private String doSidRequest(String httpsURL) throws IOException {
        InputStream inputStream = null;
        SolteTixDB db = new SolteTixDB(mAppContext);

        try {

            // The limit of 2 keeps any further question marks inside the body. Without any
            // question mark the body is sent empty.
            String[] urls = httpsURL.split("\\?", 2);
            URL url = new URL(urls[0]);
            HttpURLConnection urlConnection;
            // The connection class is chosen by whether the URL text contains "https". Both
            // branches use POST and carry the query in the body.
            if (url.toString().contains("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)urlConnection).setRequestMethod("POST");
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection)urlConnection).setRequestMethod("POST");
            }


            // Read timeout 30 s and connect timeout 35 s, shorter than the 80 s and 85 s used for
            // the full list in doRequest.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(35000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            Log.d(TAGd, "send sid stats request");
            writelog("send sid stats request");

            urlConnection.connect();
            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            os.writeBytes(urls.length > 1 ? urls[1] : "");
            os.flush();
            os.close();
            // Читаем ответ

            if (((HttpURLConnection)urlConnection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                Log.d(TAGd, "got response on sid stats");
                writelog ("got response on sid stats");


                // The reply is decoded as UTF-8 and parsed token by token, so members are handled
                // in server order. A member sees only the state set by those read before it.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                JsonReader reader = new JsonReader(inputStreamReader);

                reader.beginObject();
                String status = "";

                // Placeholders that readDeviceState results replace. With no device in the reply
                // these fresh objects reach the sid check after parsing.
                NewDeviceStatus itemstat = new NewDeviceStatus(mAppContext);
                NewDeviceMicroStatus itemMicrostat = new NewDeviceMicroStatus(mAppContext);
                NewDeviceV7Status itemV7stat = new NewDeviceV7Status(mAppContext);

                // Daily values wait here because daily_stat may come before or after devices, and
                // the device record exists only once devices has been parsed.
                String tmpMileage = "";
                String tmpAvgSpeed = "";
                String tmpMaxSpeed = "";
                String tmpMoveDuration = "";
                String tmpFuelCalk = "";
                String tmpStopDuration = "";
                // Top-level members are read by name; unknown names are skipped together with
                // their values.
                while (reader.hasNext()) {
                    String item = reader.nextName();
                    writelog("json - " + item);
                    if (item.equals("result")) {
                        status = reader.nextString();
                    } else if (item.equals("code")) {
                        item = reader.nextString();
                        // Codes 2001, 2115 and 2116 end the request at once as an authentication
                        // failure, and 3001 as a monitoring failure. The finally block still
                        // closes the stream and the database.
                        if (item.equals("2001") || item.equals("2115") || item.equals("2116")) {
                            return "auth error";
                        } else if (item.equals("3001")){
                            return "monitoring error";
                        } else if (item.equals("1002")) {
                            // Here 1002 replaces the status, so a devices member read after it is
                            // skipped because the status is no longer OK. 1003 forces OK. A later
                            // result member overwrites either one.
                            status = "upd_warningA";
                            upd_warningA = true;
                        } else if (item.equals("1003")) {
                            status = "OK";
                            upd_warningB = true;
                        }
                    } else if (item.equals("notification")) {
                        // Only an object value is read as a notification; any other value is
                        // skipped.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                        } else {
                            reader.skipValue();
                            continue;
                        }



                        while (reader.hasNext()) {
                            item = reader.nextName();
                            writelog("json - " + item);
                            if (item.equals("id")) {
                                long tsid = reader.nextLong();
                                // A changed id marks the notification as not yet shown. Repeating
                                // the same id leaves notificationOnce as it was.
                                if (tsid != notificationId) {
                                    notificationOnce = false;
                                    notificationId = tsid;
                                }
                            } else if (item.equals("text")) {
                                String tst;
                                // An empty text only sets notificationEmpty and keeps the previous
                                // notificationNew.
                                if (!(tst = reader.nextString()).equals("")) {
                                    notificationEmpty = false;
                                    notificationNew = tst;
                                } else {
                                    notificationEmpty = true;
                                }

                            } else {
                                reader.skipValue();
                            }
                        }

                        reader.endObject();


                    } else if (item.equals("daily_stat")) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                        } else {
                            reader.skipValue();
                            continue;
                        }

                        // Reset on each daily_stat object, so values from an earlier one do not
                        // leak into a later one that lacks them.
                        tmpMileage = "";
                        tmpAvgSpeed = "";
                        tmpMaxSpeed = "";
                        tmpMoveDuration = "";
                        tmpFuelCalk = "";
                        tmpStopDuration = "";

                        while (reader.hasNext()) {
                            // Any token that is not a member name is skipped rather than read.
                            if (reader.peek() == JsonToken.NAME) {
                                item = reader.nextName();
                                writelog("json - " + item);
                                if (item.equals("mileage")) {
                                    tmpMileage = reader.nextString();
                                } else if (item.equals("avgSpeed")) {
                                    tmpAvgSpeed = reader.nextString();
                                } else if (item.equals("maxSpeed")) {
                                    tmpMaxSpeed = reader.nextString();
                                } else if (item.equals("moveDuration")) {
                                    tmpMoveDuration = reader.nextString();
                                } else if (item.equals("fuel")) {
                                    tmpFuelCalk = reader.nextString();
                                } else if (item.equals("stopDuration")) {
                                    tmpStopDuration = reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            } else {
                                reader.skipValue();
                            }
                        }

                        reader.endObject();

                    } else if (item.equals("devices") && status.equals("OK")) {

                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                        } else {
                            // A devices value that is not an object ends the request with
                            // "no_devices".
                            reader.close();
                            Log.d(TAGd, "got sid stats - no devices");
                            return "no_devices";
                        }

                        //здесь разбираем присланный json
                        while (reader.hasNext()) {
                            // Tokens other than an object start are skipped one skipValue at a
                            // time, and only object values are parsed as devices.
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                            } else {
                                reader.skipValue();
                                continue;
                            }

                            // With several device objects only the last survives, because each
                            // result replaces the previous records.
                            JsonProcessResult result = readDeviceState(reader);

                            //получили содержимое state в itemstat
                            itemstat = result._itemstat;
                            itemV7stat = result._itemV7stat;
                            itemMicrostat = result._itemMicrostat;
                            reader.endObject();
                        }


                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }

                } //for1
                reader.endObject();
                reader.close();

                // A positive sid shows that a device was parsed. The daily statistics are copied
                // in and the row is updated by its _id, which leaves the tree columns written by
                // SaveDevice2DB as they were.
                if (itemstat.sid > 0L) {
                    itemstat.mileage = tmpMileage;
                    itemstat.avgspeed = tmpAvgSpeed;
                    itemstat.maxspeed = tmpMaxSpeed;
                    itemstat.movetime = tmpMoveDuration;
                    itemstat.fuelcalk = tmpFuelCalk;
                    itemstat.stoptime = tmpStopDuration;
                    updateDevice2DB(itemstat, db);
                    // The type selects the extra table. Types 12 and above, except 13 and 20, go
                    // to the V7 table; 13 and 20 go to the micro table; lower types go to neither.
                    // For example, type 15 writes V7 settings and type 11 writes none. The extra
                    // row copies _id and sid from the main record.
                    if ((itemstat.type >= 12) && (itemstat.type != 13) && (itemstat.type != 20)) {
                        itemV7stat._id = itemstat.id;
                        itemV7stat.sid = itemstat.sid;
                        SaveV7Status2DB(itemV7stat, db);
                    }
                    if ((itemstat.type == 13 || itemstat.type == 20)) {
                        itemMicrostat._id = itemstat.id;
                        itemMicrostat.sid = itemstat.sid;
                        SaveMicroStatus2DB(itemMicrostat, db);
                    }

                }

                Log.d(TAGd, "got sid stats");
                writelog("got sid stats");

                // Normally OK or the server's result text. A 1002 code read after the result
                // member leaves "upd_warningA" here.
                return status;
            } //HTTP_OK
        } catch (Exception e) {
            Log.d(TAGd, e.toString());
            writelog("request with " + e.toString());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            // Runs on every exit path, the early returns included, so the database helper is
            // closed in each case.
            if (db.db.inTransaction()) {
                db.db.endTransaction();
            }
            db.close();
        } //finally


        // Reached after a non-200 response or any caught exception; both cases share this text.
        return "error.invalid url";
    }

    /**
     * Fetches and stores the full monitoring state: the group tree from objects, the notification,
     * and every device in devices. It is synchronized on the instance, so loop and one-shot
     * requests never parse and write at the same time. Returns the status text, "auth error",
     * "monitoring error", "no_devices", "interrupt" or "error.invalid url".
     */
    private synchronized String doRequest(String httpsURL) throws IOException {

        // Cleared first so each result reports only the warnings of this reply.
        upd_warningA = false;
        upd_warningB = false;
        writelog("dev devstatrequest begin");

        InputStream inputStream = null;
        SolteTixDB db = new SolteTixDB(mAppContext);

        try {
            //https loading
            String[] urls = httpsURL.split("\\?");
            URL url1 = new URL(urls[0]);
            HttpURLConnection urlConnection;
            if (url1.toString().contains("https")) {
                Log.d(TAGd, "before url connection");
                urlConnection = (HttpsURLConnection) url1.openConnection();
                ((HttpsURLConnection)urlConnection).setRequestMethod("POST");
            } else {
                urlConnection = (HttpURLConnection) url1.openConnection();
                ((HttpURLConnection)urlConnection).setRequestMethod("POST");
            }


            // 80 s read and 85 s connect timeouts leave room for a long reply that covers every
            // device.
            urlConnection.setReadTimeout(80000);
            urlConnection.setConnectTimeout(85000);
            urlConnection.setDoInput(true);
            Log.d(TAGd, "send stats request");
            urlConnection.setDoOutput(true);


            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            os.writeBytes(urls[1]);

            os.flush();
            os.close();
            Log.d(TAGd, "after flush request");

            //end https loading


            // Читаем ответ
            if (((HttpURLConnection)urlConnection).getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                JsonReader reader = new JsonReader(inputStreamReader);

                reader.beginObject();
                String status = "";

                mAppContext.getSharedPreferences(mAppContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                // dacounter counts devices saved from this reply and decides the no_devices
                // result. batch counts rows written since the last commit.
                int dacounter = 0; //числ. устр-в, считанных парсером
                int batch = 0;
                // Members are handled in stream order, so objects must come before devices for the
                // devices to get tree positions from this same reply.
                while (reader.hasNext()) {
                    String item = reader.nextName();
                    if (item.equals("result")) {
                        status = reader.nextString();
                    } else if (item.equals("code")) {
                        item = reader.nextString();
                        if (item.equals("2001") || item.equals("2115") || item.equals("2116")) {
                            return "auth error";
                        } else if (item.equals("3001")){
                            return "monitoring error";
                        } else if (item.equals("1002")) {
                            upd_warningA = true;
                        } else if (item.equals("1003")) {
                            upd_warningB = true;
                        }
                    } else if (item.equals("objects")) {
                        // objects must be an array of node objects. Anything else is skipped and
                        // leaves the previous tree in structura_tmp.
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            ;
                        } else {
                            reader.skipValue();
                            continue;
                        }

                        // The tree and the pos counter are rebuilt for every objects member, so
                        // pos numbering starts at 0 in each reply.
                        structura_tmp = null;
                        structura_tmp = new ArrayList<>();
                        pos = 0;

                        reader.beginArray();

                        Log.d(TAGd, "json struktura start");


                        // Array elements that are not objects are skipped, and each object is one
                        // top-level node.
                        while (reader.hasNext()) {
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                ;
                            } else {
                                reader.skipValue();
                                continue;
                            }

                            StructNode localNode = new StructNode();

                            reader.beginObject();
                            // getNextStructNode reads the node's members and adds its descendants
                            // to structura_tmp itself. The node is appended only after them, and a
                            // null returned after a parse error is dropped.
                            localNode = getNextStructNode(reader);
                            reader.endObject();

                            if (localNode != null) {
                                structura_tmp.add(localNode);
                            }

                        } //localtree


                        reader.endArray();

                        Log.d(TAGd, "json struktura ends");

                        // If updates were stopped during the tree parse, nothing is written and
                        // the request ends with "interrupt". Otherwise the group rows are
                        // rewritten and device rows whose sid no longer appears in the tree are
                        // deleted.
                        if (interruptFlag) {
                            SaveGroups2DB(structura_tmp, db);
                            deleteTrashDevs(structura_tmp, db);
                            Log.d(TAGd, "json groups saved");
                        } else {
                            return "interrupt";
                        }


                    } else if (item.equals("notification")) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                        } else {
                            reader.skipValue();
                            continue;
                        }


                        // Handled exactly as in doSidRequest: a new id clears notificationOnce,
                        // and a non-empty text replaces notificationNew.
                        while (reader.hasNext()) {
                            item = reader.nextName();
                            if (item.equals("id")) {
                                long tsid = reader.nextLong();
                                if (tsid != notificationId) {
                                    notificationOnce = false;
                                    notificationId = tsid;
                                }
                            } else if (item.equals("text")) {
                                String tst;
                                if (!(tst = reader.nextString()).equals("")) {
                                    notificationEmpty = false;
                                    notificationNew = tst;
                                } else {
                                    notificationEmpty = true;
                                }

                            } else {
                                reader.skipValue();
                            }
                        }

                        reader.endObject();
                    } else if (item.equals("devices") && status.equals("OK")) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                        } else {
                            reader.close();
                            Log.d(TAGd, "got stats list - no devices");
                            return "no_devices";
                        }


                        //здесь разбираем присланный json
                        db.db.beginTransaction();
                        // One transaction spans up to 500 devices. Each batch is committed on its
                        // own so that the listener can show partial data while the rest is still
                        // arriving.
                        while (reader.hasNext()) {
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                ;
                            } else {
                                reader.skipValue();
                                continue;
                            }


                            reader.beginObject();


                            NewDeviceStatus itemstat = new NewDeviceStatus(mAppContext);
                            NewDeviceV7Status itemV7stat = new NewDeviceV7Status(mAppContext);
                            NewDeviceMicroStatus itemMicrostat = new NewDeviceMicroStatus(mAppContext);

                            JsonProcessResult result = readDeviceState(reader);

                            //получили содержимое state в itemstat
                            itemstat = result._itemstat;
                            itemV7stat = result._itemV7stat;
                            itemMicrostat = result._itemMicrostat;

                            // A stop during device parsing returns "interrupt". The finally block
                            // then ends the open transaction without marking it successful, so the
                            // devices saved since the last commit are rolled back.
                            if (interruptFlag) {
                                SaveDevice2DB(itemstat, structura_tmp, db);
                                dacounter++;
                                batch++;
                                if ((itemstat.type >= 12) && (itemstat.type != 13) && (itemstat.type != 20)) {
                                    itemV7stat._id = itemstat.id;
                                    itemV7stat.sid = itemstat.sid;
                                    SaveV7Status2DB(itemV7stat, db);
                                }
                                if ((itemstat.type == 13 || itemstat.type == 20)) {
                                    itemMicrostat._id = itemstat.id;
                                    itemMicrostat.sid = itemstat.sid;
                                    SaveMicroStatus2DB(itemMicrostat, db);
                                }
                            } else {
                                return "interrupt";
                            }

                            // Every 500 devices the batch is committed and a requery is posted.
                            // For example, 1200 devices give commits after 500 and 1000 and two
                            // requery posts. The last 200 are committed when the finally block
                            // ends the transaction marked successful after the loop.
                            if (batch >= 500) {
                                db.db.setTransactionSuccessful();
                                db.db.endTransaction();
                                if (interruptFlag) {
                                    doRequery();
                                } else {
                                    return "interrupt";
                                }
                                db.db.beginTransaction();
                                batch = 0;
                            }


                            // Closes the device object that readDeviceState read up to its last
                            // member.
                            reader.endObject();
                        } //for2

                        reader.endObject();
                        // the open transaction is ended in the finally block
                        db.db.setTransactionSuccessful();
                    } else {
                        reader.skipValue();
                    }

                } //for1

                // Zero saved devices gives "no_devices" even when the status was not OK or devices
                // was missing. In that case the reader is closed without reading the closing
                // brace.
                if (dacounter == 0) {
                    reader.close();
                    Log.d(TAGd, "got stats list - no devices");
                    return "no_devices";
                } else {
                    reader.endObject();
                    reader.close();
                    Log.d(TAGd, "got stats list");
                    writelog("dev getdevstatsreq exit");
                }

                // The status is the server's result text. doResult treats it as success only when
                // it is exactly OK.
                return status;

            } //HTTP_OK
            // A non-200 response falls through to the shared error result below.
            writelog("dev devstatrequest error");

        } catch (Exception e) {
            Log.d(TAGd, e.toString());
            writelog("dev getdevstatsrequest exception " + e.toString());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            // An open transaction is ended here on every exit. It commits only if
            // setTransactionSuccessful was called after the last beginTransaction, which happens
            // only after all devices were read.
            if (db.db.inTransaction()) {
                db.db.endTransaction();
            }
            db.close();
        } //finally

       return "error.invalid url";
    }

    /**
     * Reads the members of one device object, from after its opening brace to before its closing
     * one, which the caller consumes. Device fields go to a status record. The nested state,
     * V7SETUP, V7TASK and MICROMAYAKSETUP objects fill the status, V7 and micro records. Errors
     * are caught per member where possible, so a bad value costs only that member.
     */
    private JsonProcessResult readDeviceState(JsonReader reader) {
        // Country codes are kept apart and joined to the network codes only after all members are
        // read, since MCC and MNC can arrive in either order.
        String mcc = "";
        String sim1_mcc = "";
        String sim2_mcc = "";
        String cur_mcc = "";

        NewDeviceStatus itemstat = new NewDeviceStatus(mAppContext);
        NewDeviceV7Status itemV7stat = new NewDeviceV7Status(mAppContext);
        NewDeviceMicroStatus itemMicrostat = new NewDeviceMicroStatus(mAppContext);

        try {
            // Three catch levels: per state member, per device member, and for the whole object.
            // The outermost one stops reading but still returns the records filled so far.
            while (reader.hasNext()) {
                try {
                    String item = reader.nextName();
                    if (item.equals("device_id")) {
                        // device_id becomes the row _id and server_device_id becomes the sid; the
                        // two are kept as separate numbers.
                        itemstat.id = reader.nextInt();
                    } else if (item.equals("device_member_id")) {
                        itemstat.m_id = reader.nextInt();
                    } else if (item.equals("device_registered")) {
                        itemstat.reg_ts = reader.nextLong();
                    } else if (item.equals("device_imei")) {
                        itemstat.imei = reader.nextString();
                    } else if (item.equals("device_descr")) {
                        itemstat.name = reader.nextString();
                    } else if (item.equals("device_type")) {
                        itemstat.type = reader.nextInt();
                    } else if (item.equals("device_phone")) {
                        itemstat.phone = reader.nextString();
                    } else if (item.equals("device_phone_2")) {
                        itemstat.phone2 = reader.nextString();
                    } else if (item.equals("device_phone_n")) {
                        itemstat.phone_n = reader.nextString();
                    } else if (item.equals("device_phone_2_n")) {
                        itemstat.phone2_n = reader.nextString();
                    } else if (item.equals("device_owner")) {
                        itemstat.owner = reader.nextInt();
                    } else if (item.equals("delegate_count")) {
                        itemstat.delegate_count = reader.nextInt();
                    } else if (item.equals("device_delegate_limited")) {
                        itemstat.device_delegate_limited = reader.nextInt();
                    } else if (item.equals("device_limit_edit")) {
                        itemstat.dev_limit_edit = reader.nextString();
                    } else if (item.equals("server_device_id")) {
                        itemstat.sid = reader.nextInt();
                    } else if (item.equals("device_icon_type")) {
                        itemstat.icon_type = reader.nextInt();
                        // Icon types above 25 fall back to 0, so 30 becomes 0 while 25 is kept.
                        if (itemstat.icon_type > 25) {
                            itemstat.icon_type = 0;
                        }
                    } else if (item.equals("device_icon_color")) {
                        itemstat.icon_color = reader.nextInt();
                        // A color index at or beyond the length of the marker_colors array falls
                        // back to 0. With eight colors, index 8 becomes 0 and index 7 is kept.
                        String[] iconcolor_t = mAppContext.getResources().getStringArray(R.array.marker_colors);

                        if (itemstat.icon_color >= iconcolor_t.length) {
                            itemstat.icon_color = 0;
                        }
                    } else if (item.equals("state")) {

                        // endState makes this loop take exactly one value of state. An object is
                        // parsed, anything else is skipped, and the next pass breaks out, because
                        // hasNext here refers to the device object.
                        boolean endState = false;
                        while (reader.hasNext()) {
                            if (endState) {
                                break;
                            }
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                ;
                            } else {
                                reader.skipValue();
                                endState = true;
                                continue;
                            }

                            reader.beginObject();


                            while (reader.hasNext()) {
                                item = reader.nextName();

                                // A failure on one state member is logged, skipValue is called,
                                // and reading goes on with the next member.
                                try {
                                if (item.equals("LBS_RADIUS")) {
                                    itemstat.lbs_radius = reader.nextString();
                                } else if (item.equals("LAT")) {
                                    itemstat.lat = reader.nextString();
                                    if (!(itemstat.lat == null)) {
                                        if (!itemstat.lat.equals("0") && itemstat.lat.matches(".*\\d+.*")) {
                                            Double tmp = Double.valueOf(itemstat.lat);
                                            Double tmp1 = tmp.doubleValue();
                                        }
                                    }
                                } else if (item.equals("LNG")) {
                                    itemstat.lng = reader.nextString();
                                    if (!(itemstat.lng == null)) {
                                        if (!itemstat.lng.equals("0") && itemstat.lng.matches(".*\\d+.*")) {
                                            Double tmp = Double.valueOf(itemstat.lng);
                                            tmp = tmp.doubleValue();
                                        }
                                    }
                                } else if (item.equals("LBS_GPS")) {
                                    itemstat.gps = reader.nextString();
                                } else if (item.equals("GSM")) {
                                    itemstat.gsm = reader.nextString();
                                } else if (item.equals("ON")) {
                                    itemstat.on = reader.nextString();
                                } else if (item.equals("OFF_30DAYS")) {
                                    itemstat.off_30days = reader.nextString();
                                } else if (item.equals("ON_TEXT")) {
                                    itemstat.ontext = reader.nextString();
                                } else if (item.equals("IGN")) {
                                    itemstat.ign = reader.nextString();
                                } else if (item.equals("SAT")) {
                                    itemstat.sat = reader.nextString();
                                } else if (item.equals("TMP")) {
                                    itemstat.tmp = reader.nextString();
                                } else if (item.equals("V")) {
                                    itemstat.v = reader.nextString();
                                } else if (item.equals("EPWR")) {
                                    itemstat.epwr = reader.nextString();
                                } else if (item.equals("EPWR_N")) {
                                    itemstat.epwr_n = reader.nextInt();
                                } else if (item.equals("IPWR")) {
                                    itemstat.ipwr = reader.nextString();
                                } else if (item.equals("BAT_MAH")) {
                                    itemstat.batmah = reader.nextString();
                                } else if (item.equals("TS")) {
                                    itemstat.ts = reader.nextString();
                                } else if (item.equals("TSCRD")) {
                                    itemstat.tscrd = reader.nextString();
                                } else if (item.equals("TS_TZ")) {
                                    itemstat.ts_tz = reader.nextLong();
                                } else if (item.equals("PANIC")) {
                                    itemstat.panic = reader.nextString();
                                } else if (item.equals("PANIC_N")) {
                                    itemstat.panic_n = reader.nextInt();
                                } else if (item.equals("ALARM")) {
                                    itemstat.alarm = reader.nextString();
                                } else if (item.equals("ALARM_N")) {
                                    itemstat.alarm_n = reader.nextInt();
                                } else if (item.equals("TEXTINFO")) {
                                    itemstat.textinfo = reader.nextString();
                                } else if (item.equals("TEXTINFOPAK")) {
                                    itemstat.textinfopak = reader.nextString();
                                } else if (item.equals("TEXTINFOTS")) {
                                    itemstat.textinfots = reader.nextString();
                                } else if (item.equals("ALWAYS_ON_TEXT")) {
                                    itemstat.alwayson = reader.nextString();
                                } else if (item.equals("ALWAYS_ON")) {
                                    itemstat.alwaysond = reader.nextString();
                                } else if (item.equals("ENGLISH_MODE")) {
                                    itemstat.englishmode = reader.nextString();
                                } else if (item.equals("TIMEOFF")) {
                                    // A TIMEOFF that is not a string, such as null or a number, is
                                    // skipped and leaves the field unchanged.
                                    if (reader.peek() != JsonToken.STRING) {
                                        reader.skipValue();
                                        continue;
                                    }


                                    itemstat.timeoff = reader.nextString();
                                } else if (item.equals("AGPS_ENABLED")) {
                                    itemstat.agpsenabled = reader.nextString();
                                } else if (item.equals("BLACKBOXENABLED")) {
                                    itemstat.blackboxenabled = reader.nextString();
                                } else if (item.equals("SMSWAITTIMEGSMREGISTRATION")) {
                                    itemstat.smswaittimegsmregistration = reader.nextString();
                                } else if (item.equals("SMSWAITTIMEBEFORESLEEP")) {
                                    itemstat.smswaittimebeforesleep = reader.nextString();
                                } else if (item.equals("AUDIOCHECKMAXTIME")) {
                                    itemstat.audiocheckmaxtime = reader.nextString();
                                } else if (item.equals("SATELLITESEARCHMAXTIME")) {
                                    itemstat.sattelitesearchmaxtime = reader.nextString();
                                } else if (item.equals("SMSMODE")) {
                                    itemstat.smsmode = reader.nextString();
                                } else if (item.equals("BATTERYNOTIFY")) {
                                    itemstat.batterynotify = reader.nextString();
                                } else if (item.equals("HIJACKNOTIFY")) {
                                    itemstat.hijacknotify = reader.nextString();
                                } else if (item.equals("EXTERNALPOWERWORKINGMODE")) {
                                    itemstat.externalpowerworkingmode = reader.nextString();
                                } else if (item.equals("EXTERNALINPUTWORKINGMODE")) {
                                    itemstat.externalinputworkingmode = reader.nextString();
                                } else if (item.equals("BUTTONWORKINGMODE")) {
                                    itemstat.buttonworkingmode = reader.nextString();
                                } else if (item.equals("ACCWORKINGMODE")) {
                                    itemstat.accworkingmode = reader.nextString();
                                } else if (item.equals("ACCNOTIFYMODE")) {
                                    itemstat.accnotifymode = reader.nextString();
                                } else if (item.equals("ACCSENSIVITY")) {
                                    itemstat.accsensivity = reader.nextString();
                                } else if (item.equals("ACCIDLETIME")) {
                                    itemstat.accidletime = reader.nextString();
                                } else if (item.equals("ALARMDATE_11")) {
                                    itemstat.alarmdate_11 = reader.nextString();
                                } else if (item.equals("ALARMDATE_12")) {
                                    itemstat.alarmdate_12 = reader.nextString();
                                } else if (item.equals("INTERVAL_1")) {
                                    itemstat.interval_1 = reader.nextString();
                                } else if (item.equals("WORKINGMODE_1")) {
                                    itemstat.workingmode_1 = reader.nextString();
                                } else if (item.equals("WORKINGDESC_1")) {
                                    itemstat.workingdesc_1 = reader.nextString();
                                } else if (item.equals("ALARMDATE_21")) {
                                    itemstat.alarmdate_21 = reader.nextString();
                                } else if (item.equals("ALARMDATE_22")) {
                                    itemstat.alarmdate_22 = reader.nextString();
                                } else if (item.equals("INTERVAL_2")) {
                                    itemstat.interval_2 = reader.nextString();
                                } else if (item.equals("WORKINGMODE_2")) {
                                    itemstat.workingmode_2 = reader.nextString();
                                } else if (item.equals("WORKINGDESC_2")) {
                                    itemstat.workingdesc_2 = reader.nextString();
                                } else if (item.equals("AZIMUTH")) {
                                    itemstat.azimuth = reader.nextInt();
                                } else if (item.equals("V_STATE")) {
                                    itemstat.v_state = reader.nextInt();
                                } else if (item.equals("ADDRESS")) {
                                    itemstat.place = reader.nextString();
                                } else if (item.equals("CHARGER")) {
                                    itemstat.charger = reader.nextString();
                                } else if (item.equals("CHARGER_ON")) {
                                    itemstat.charger_on = reader.nextInt();
                                } else if (item.equals("HEATER")) {
                                    itemstat.heater = reader.nextString();
                                } else if (item.equals("HEATER_ON")) {
                                    itemstat.heater_on = reader.nextInt();
                                } else if (item.equals("HAS_HEATER")) {
                                    itemstat.has_heater = reader.nextInt();
                                } else if (item.equals("HEATER_raw")) {
                                    itemstat.heater_raw = reader.nextInt();
                                } else if (item.equals("LBS")) {
                                    itemstat.lbs = reader.nextString();
                                } else if (item.equals("GSM_TS")) {
                                    itemstat.gsm_ts = reader.nextString();
                                } else if (item.equals("HEIGHT")) {
                                    itemstat.height = reader.nextInt();
                                } else if (item.equals("ALARMDATE_11_raw")) {
                                    itemstat.alarmdate_11_raw = reader.nextInt(); //alarmdate_11 в raw формате
                                } else if (item.equals("ALARMDATE_21_raw")) {
                                    itemstat.alarmdate_21_raw = reader.nextInt(); //alarmdate_21 в raw формате
                                } else if (item.equals("INTERVAL_1_raw")) {
                                    itemstat.interval_1_raw = reader.nextInt(); //interval_1 в raw формате
                                } else if (item.equals("INTERVAL_2_raw")) {
                                    itemstat.interval_2_raw = reader.nextInt(); //interval_2 в raw формате
                                } else if (item.equals("MNC")) {
                                    itemstat.mnc = reader.nextString();
                                    // A one-digit network code is padded to two digits, so "1"
                                    // becomes "01". The SIM and current codes below are padded the
                                    // same way.
                                    if (itemstat.mnc.length() == 1) {
                                        itemstat.mnc = "0" + itemstat.mnc;
                                    }
                                } else if (item.equals("MCC")) {
                                    mcc = reader.nextString();
                                } else if (item.equals("SIM1_MCC")) {
                                    sim1_mcc = reader.nextString();
                                } else if (item.equals("SIM2_MCC")) {
                                    sim2_mcc = reader.nextString();
                                } else if (item.equals("CURRENT_MCC")) {
                                    cur_mcc = reader.nextString();
                                } else if (item.equals("SIM1_MNC")) {
                                    itemstat.sim1_mnc = reader.nextString(); //sim1_mnc
                                    if (itemstat.sim1_mnc.length() == 1) {
                                        itemstat.sim1_mnc = "0" + itemstat.sim1_mnc;
                                    }
                                } else if (item.equals("SIM2_MNC")) {
                                    itemstat.sim2_mnc = reader.nextString(); //sim2_mnc
                                    if (itemstat.sim2_mnc.length() == 1) {
                                        itemstat.sim2_mnc = "0" + itemstat.sim2_mnc;
                                    }
                                } else if (item.equals("CURRENT_MNC")) {
                                    itemstat.cur_mnc = reader.nextString(); //текущий оператор в цифровом формате
                                    if (itemstat.cur_mnc.length() == 1) {
                                        itemstat.cur_mnc = "0" + itemstat.cur_mnc;
                                    }
                                } else if (item.equals("SIM1_BALANCE")) {
                                    itemstat.sim1_bal = reader.nextString(); //баланс sim1
                                } else if (item.equals("SIM2_BALANCE")) {
                                    itemstat.sim2_bal = reader.nextString(); //баланс sim2
                                } else if (item.equals("SIM_COUNT")) {
                                    itemstat.sim_cnt = reader.nextInt(); //кол-во сим
                                } else if (item.equals("USED_SIM")) {
                                    itemstat.used_sim = reader.nextInt(); //используемая sim
                                } else if (item.equals("HAS_EXTERNAL_POWER_INFO")) {
                                    itemstat.has_ext_pwr_info = reader.nextInt(); //опрашивается
                                } else if (item.equals("HAS_USB_POWER_INFO")) {
                                    itemstat.has_usb_pwr_info = reader.nextInt(); //опрашивается
                                } else if (item.equals("EXTERNAL_POWER")) {
                                    itemstat.ext_pwr = reader.nextInt(); //питание есть
                                } else if (item.equals("USB_POWER")) {
                                    itemstat.usb_pwr = reader.nextInt(); //питание есть
                                } else if (item.equals("VERSION")) {
                                    itemstat.version = reader.nextString(); //версия прошивки
                                } else if (item.equals("V7SETUP")) {

                                    // endobj lets the loop parse one object value and break on the
                                    // next pass, since hasNext here refers to the enclosing state
                                    // object.
                                    boolean endobj = false;
                                    for5:
                                    while (reader.hasNext()) {
                                        if (!endobj) {
                                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                                ;
                                            } else {
                                                reader.skipValue();
                                                continue;
                                            }

                                            reader.beginObject();


                                            while (reader.hasNext()) {
                                                item = reader.nextName();

                                                // Every V7 setting is kept as a string, and keys not
                                                // listed are skipped.
                                                if (item.equals("WorkingMode")) {
                                                    itemV7stat.V7WorkingMode = reader.nextString();
                                                } else if (item.equals("WorkingModeText")) {
                                                    itemV7stat.V7WorkingModeText = reader.nextString();
                                                } else if (item.equals("MonitoringMode")) {
                                                    itemV7stat.V7MonitoringMode = reader.nextString();
                                                } else if (item.equals("GprsInterval")) {
                                                    itemV7stat.V7GprsInterval = reader.nextString();
                                                } else if (item.equals("TimeZone")) {
                                                    itemV7stat.V7TimeZone = reader.nextString();
                                                } else if (item.equals("OperatorRtcCorrectMode")) {
                                                    itemV7stat.V7OperatorRtcCorrectMode = reader.nextString();
                                                } else if (item.equals("RtcCorrectMode")) {
                                                    itemV7stat.V7RtcCorrectMode = reader.nextString();
                                                } else if (item.equals("OperatorRtcCorrectInterval")) {
                                                    itemV7stat.V7OperatorRtcCorrectInterval = reader.nextString();
                                                } else if (item.equals("NaviRtcCorrectInterval")) {
                                                    itemV7stat.V7NaviRtcCorrectInterval = reader.nextString();
                                                } else if (item.equals("MinTimeDiffToCorrect")) {
                                                    itemV7stat.V7MinTimeDiffToCorrect = reader.nextString();
                                                } else if (item.equals("GsmForcedRestartIdleTime")) {
                                                    itemV7stat.V7GsmForcedRestartIdleTime = reader.nextString();
                                                } else if (item.equals("MaxCallAttempts")) {
                                                    itemV7stat.V7MaxCallAttempts = reader.nextString();
                                                } else if (item.equals("DtmfOutgoingCallUsage")) {
                                                    itemV7stat.V7DtmfOutgoingCallUsage = reader.nextString();
                                                } else if (item.equals("MaxSmsAttepmts")) {
                                                    itemV7stat.V7MaxSmsAttepmts = reader.nextString();
                                                } else if (item.equals("MaxTimeToSendSms")) {
                                                    itemV7stat.V7MaxTimeToSendSms = reader.nextString();
                                                } else if (item.equals("ForwardUnknownIncomingSmsMode")) {
                                                    itemV7stat.V7ForwardUnknownIncomingSmsMode = reader.nextString();
                                                } else if (item.equals("NotifyPhoneDeleted")) {
                                                    itemV7stat.V7NotifyPhoneDeleted = reader.nextString();
                                                } else if (item.equals("NotifyLowBattery")) {
                                                    itemV7stat.V7NotifyLowBattery = reader.nextString();
                                                } else if (item.equals("MaxNaviSearchTimeForSms")) {
                                                    itemV7stat.V7MaxNaviSearchTimeForSms = reader.nextString();
                                                } else if (item.equals("MaxNaviSearchTimeForOneTimeGprs")) {
                                                    itemV7stat.V7MaxNaviSearchTimeForOneTimeGprs = reader.nextString();
                                                } else if (item.equals("HasBackupPowerSupplyInSleep")) {
                                                    itemV7stat.V7HasBackupPowerSupplyInSleep = reader.nextString();
                                                } else if (item.equals("UseAdditionalNaviCurvePoints")) {
                                                    itemV7stat.V7UseAdditionalNaviCurvePoints = reader.nextString();
                                                } else if (item.equals("PanicButtonTimeout")) {
                                                    itemV7stat.V7PanicButtonTimeout = reader.nextString();
                                                } else if (item.equals("PanicButtonPhone1Mode")) {
                                                    itemV7stat.V7PanicButtonPhone1Mode = reader.nextString();
                                                } else if (item.equals("PanicButtonPhone2Mode")) {
                                                    itemV7stat.V7PanicButtonPhone2Mode = reader.nextString();
                                                } else if (item.equals("PanicButtonGprsMode")) {
                                                    itemV7stat.V7PanicButtonGprsMode = reader.nextString();
                                                } else if (item.equals("SmsNotifyForGprsFailMode")) {
                                                    itemV7stat.V7SmsNotifyForGprsFailMode = reader.nextString();
                                                } else if (item.equals("NotifyBalance")) {
                                                    itemV7stat.V7NotifyBalance = reader.nextString();
                                                } else if (item.equals("SmsLimitPerDay")) {
                                                    itemV7stat.V7SmsLimitPerDay = reader.nextString();
                                                } else if (item.equals("PanicButtonServiceMode")) {
                                                    itemV7stat.V7PanicButtonServiceMode = reader.nextString();
                                                } else if (item.equals("ChangeSettingsNotifyMode")) {
                                                    itemV7stat.V7ChangeSettingsNotifyMode = reader.nextString();
                                                } else if (item.equals("SmsFormat")) {
                                                    itemV7stat.V7SmsFormat = reader.nextString();
                                                } else {
                                                    reader.skipValue();
                                                }

                                            } //for5
                                            reader.endObject();
                                            endobj = true;
                                        } else {
                                            break for5;
                                        }
                                    }

                                } else if (item.equals("V7TASK")) {
                                    // Same one-object pattern as V7SETUP, with endObject tested at
                                    // the top of each pass instead.
                                    boolean endObject = false;
                                    for6:
                                    while (reader.hasNext()) {
                                        if (endObject) {
                                            break for6;
                                        }

                                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                            ;
                                        } else {
                                            reader.skipValue();
                                            continue;
                                        }

                                        reader.beginObject();


                                        while (reader.hasNext()) {
                                            item = reader.nextName();

                                            if (item.equals("TaskInfoOnline")) {
                                                itemV7stat.V7TaskInfoOnline = reader.nextString();
                                            } else if (item.equals("TaskInfoPhone")) {
                                                itemV7stat.V7TaskInfoPhone = reader.nextString();
                                            } else if (item.equals("TaskInfoSms")) {
                                                itemV7stat.V7TaskInfoSms = reader.nextString();
                                            } else if (item.equals("TaskInfoGprs")) {
                                                itemV7stat.V7TaskInfoGprs = reader.nextString();
                                            } else {
                                                reader.skipValue();
                                            }

                                        } // for6
                                        reader.endObject();
                                        endObject = true;
                                    } // for6


                                } else if (item.equals("MICROMAYAKSETUP")) {

                                    // Same pattern for the micro settings object. Line1Active and
                                    // Line2Active are read as JSON booleans, the _raw members as
                                    // ints and the rest as strings.
                                    boolean endobj = false;
                                    for7:
                                    while (reader.hasNext()) {
                                        if (!endobj) {
                                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                                ;
                                            } else {
                                                reader.skipValue();
                                                continue;
                                            }

                                            reader.beginObject();


                                            while (reader.hasNext()) {
                                                item = reader.nextName();

                                                if (item.equals("TimeZone")) {
                                                    itemMicrostat.Mtimezone = reader.nextString();
                                                } else if (item.equals("Line2TimeText")) {
                                                    itemMicrostat.Mline2timetext = reader.nextString();
                                                } else if (item.equals("UserSmsPwd")) {
                                                    itemMicrostat.Musersmspwd = reader.nextString();
                                                } else if (item.equals("PhoneNum1")) {
                                                    itemMicrostat.Mphonenum1 = reader.nextString();
                                                } else if (item.equals("PhoneNum2")) {
                                                    itemMicrostat.Mphonenum2 = reader.nextString();
                                                } else if (item.equals("CallTime")) {
                                                    itemMicrostat.Mcalltime = reader.nextString();
                                                } else if (item.equals("ToutStartTime")) {
                                                    itemMicrostat.Mtoutstarttime = reader.nextString();
                                                } else if (item.equals("ToutStopTime")) {
                                                    itemMicrostat.Mtoutstoptime = reader.nextString();
                                                } else if (item.equals("APN")) {
                                                    itemMicrostat.Mapn = reader.nextString();
                                                } else if (item.equals("APNUsername")) {
                                                    itemMicrostat.Mapnusername = reader.nextString();
                                                } else if (item.equals("APNPassword")) {
                                                    itemMicrostat.Mapnpassword = reader.nextString();
                                                } else if (item.equals("DNS")) {
                                                    itemMicrostat.Mdns = reader.nextString();
                                                } else if (item.equals("ServerAddrPrimary")) {
                                                    itemMicrostat.Mserveraddrprimary = reader.nextString();
                                                } else if (item.equals("ServerPort")) {
                                                    itemMicrostat.Mserverport = reader.nextString();
                                                } else if (item.equals("ServerAddrAux")) {
                                                    itemMicrostat.Mserveraddraux = reader.nextString();
                                                } else if (item.equals("ServerPortAux")) {
                                                    itemMicrostat.Mserverportaux = reader.nextString();
                                                } else if (item.equals("PeriodGprsTime")) {
                                                    itemMicrostat.Mperiodgprstime = reader.nextString();
                                                } else if (item.equals("ExtPwOn")) {
                                                    itemMicrostat.Mextpwon = reader.nextString();
                                                } else if (item.equals("ExtPwOff")) {
                                                    itemMicrostat.Mextpwoff = reader.nextString();
                                                } else if (item.equals("StartMove")) {
                                                    itemMicrostat.Mstartmove = reader.nextString();
                                                } else if (item.equals("StopMove")) {
                                                    itemMicrostat.Mstopmove = reader.nextString();
                                                } else if (item.equals("Evacuation")) {
                                                    itemMicrostat.Mevacuation = reader.nextString();
                                                } else if (item.equals("Line1Mode")) {
                                                    itemMicrostat.Mline1mode = reader.nextString();
                                                } else if (item.equals("ExtPwOn_raw")) {
                                                    itemMicrostat.Mextpwon_raw = reader.nextInt();
                                                } else if (item.equals("ExtPwOff_raw")) {
                                                    itemMicrostat.Mextpwoff_raw = reader.nextInt();
                                                } else if (item.equals("StartMove_raw")) {
                                                    itemMicrostat.Mstartmove_raw = reader.nextInt();
                                                } else if (item.equals("StopMove_raw")) {
                                                    itemMicrostat.Mstopmove_raw = reader.nextInt();
                                                } else if (item.equals("Evacuation_raw")) {
                                                    itemMicrostat.Mevac_raw = reader.nextInt();
                                                } else if (item.equals("Line1Mode_raw")) {
                                                    itemMicrostat.Mline1mode_raw = reader.nextInt();
                                                } else if (item.equals("Line2Mode_raw")) {
                                                    itemMicrostat.Mline2mode_raw = reader.nextInt();
                                                } else if (item.equals("Line2Mode")) {
                                                    itemMicrostat.Mline2mode = reader.nextString();
                                                } else if (item.equals("LineTime1")) {
                                                    itemMicrostat.Mlinetime1 = reader.nextString();
                                                } else if (item.equals("LineTime2")) {
                                                    itemMicrostat.Mlinetime2 = reader.nextString();
                                                } else if (item.equals("Line1Active")) {
                                                    itemMicrostat.MLine1Active = reader.nextBoolean();
                                                } else if (item.equals("Line2Active")) {
                                                    itemMicrostat.MLine2Active = reader.nextBoolean();
                                                } else {
                                                    reader.skipValue();
                                                }

                                            } //for7
                                            reader.endObject();
                                            endobj = true;
                                        } else {
                                            break for7;
                                        }
                                    }
                                } else {
                                    reader.skipValue();
                                }
                                } catch (Exception ex) {
                                    Log.d(TAGd, "read state json with exc.: " + ex.toString());
                                    reader.skipValue();
                                }

                            }
                            // Once the state object is closed, endState ends the surrounding loop
                            // on its next pass.
                            reader.endObject();
                            endState = true;
                        }

                    } else {
                        reader.skipValue();
                    }
                } catch (Exception e) {
                    Log.d(TAGd, "read devices json with exc.: " + e.toString());
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            Log.d(TAGd, "read devices json with exc.: " + e.toString());
        }

        // Joins each country code and network code with a space. MCC "250" and MNC "1" give "250
        // 01", and a missing MCC leaves a leading space, as in " 01".
        itemstat.mnc = mcc + " " + itemstat.mnc;
        itemstat.sim1_mnc = sim1_mcc + " " + itemstat.sim1_mnc;
        itemstat.sim2_mnc = sim2_mcc + " " + itemstat.sim2_mnc;
        itemstat.cur_mnc = cur_mcc + " " + itemstat.cur_mnc;

        return new JsonProcessResult(itemstat, itemV7stat, itemMicrostat);
    }

    /**
     * Holder that lets readDeviceState return its three records at once. Both callers take the
     * fields apart right away.
     */
    private class JsonProcessResult {
        public NewDeviceStatus _itemstat;
        public NewDeviceMicroStatus _itemMicrostat;
        public NewDeviceV7Status _itemV7stat;

        public JsonProcessResult(Context context) {
            _itemstat = new NewDeviceStatus(context);
            _itemV7stat = new NewDeviceV7Status(context);
            _itemMicrostat = new NewDeviceMicroStatus(context);
        }

        public JsonProcessResult(NewDeviceStatus itemstat, NewDeviceV7Status itemV7stat, NewDeviceMicroStatus itemMicrostat) {
            _itemstat = itemstat;
            _itemV7stat = itemV7stat;
            _itemMicrostat = itemMicrostat;
        }
    }


    /**
     * Posts to the main thread an Intent carrying both warning flags. An exact "OK" becomes result
     * "ok" plus the four notification fields. Any other text, "no_devices" included, is passed on
     * unchanged as the result. The flags and notification fields are read when the runnable runs,
     * not when doResult is called.
     */
    public void doResult(final String _r) {
        mExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {

                // Results and requery notices share this action and differ only in the result
                // extra.
                Intent intent = new Intent("ru.soltetix.dorequery");
                intent.putExtra("updwarning_a", upd_warningA);
                intent.putExtra("updwarning_b", upd_warningB);

                if (_r.equals("OK")) {
                    Log.d(TAGd, _r);
                    intent.putExtra("result", "ok");
                    intent.putExtra("notification_once", notificationOnce);
                    intent.putExtra("notification_id", notificationId);
                    intent.putExtra("notification_empty", notificationEmpty);
                    intent.putExtra("notification_new", notificationNew);
                } else if (_r.equals("no_devices")) {
                    Log.d(TAGd, _r);
                    intent.putExtra("result", "no_devices");
                } else {
                    intent.putExtra("result", _r);
                }
                // mListener is read on the main thread at run time, so a listener swapped in by
                // getsInstance in the meantime receives this result.
                mListener.dataUpdaterResult(intent);
            }
        });
    }

    /**
     * Tells the listener on the main thread that a batch was committed. It sends result "requery"
     * and no warning flags.
     */
    public void doRequery() {

        mExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                Intent restartgetdevListintent = new Intent("ru.soltetix.dorequery");
                restartgetdevListintent.putExtra("result", "requery");
                mListener.dataUpdaterResult(restartgetdevListintent);
            }
        });
    }


    //вставка записи об объекте в БД
    private void SaveDevice2DB(NewDeviceStatus itemstat, ArrayList<StructNode> localTree, SolteTixDB mDBHelper) {


        // Collects every column of a device row. The daily statistic columns carry whatever the
        // record holds, since readDeviceState does not fill them.
        ContentValues cv = new ContentValues();
        //запишем в базу
        cv.put("_id", itemstat.id);
        cv.put("mid", itemstat.m_id);
        cv.put("sid", itemstat.sid);
        cv.put("type", itemstat.type);
        cv.put("name", itemstat.name);
        // name_lc holds the name lower-cased with the default locale, next to the original.
        cv.put("name_lc", itemstat.name.toLowerCase());
        cv.put("imei", itemstat.imei);
        cv.put("phone", itemstat.phone);
        cv.put("phone2", itemstat.phone2);
        cv.put("owner", itemstat.owner);
        cv.put("ts", itemstat.ts);
        cv.put("lat", itemstat.lat);
        cv.put("lng", itemstat.lng);
        cv.put("v", itemstat.v);
        cv.put("tscrd", itemstat.tscrd);
        cv.put("_on", itemstat.on);
        cv.put("ontext", itemstat.ontext);
        cv.put("gps", itemstat.gps);
        cv.put("gsm", itemstat.gsm);
        cv.put("ign", itemstat.ign);
        cv.put("epwr", itemstat.epwr);
        cv.put("epwr_n", itemstat.epwr_n);
        cv.put("ipwr", itemstat.ipwr);
        cv.put("batmah", itemstat.batmah);
        cv.put("tmp", itemstat.tmp);
        cv.put("sat", itemstat.sat);
        cv.put("alarm", itemstat.alarm);
        cv.put("panic", itemstat.panic);
        cv.put("alarm_n", itemstat.alarm_n);
        cv.put("panic_n", itemstat.panic_n);
        cv.put("avgspeed", itemstat.avgspeed);
        cv.put("maxspeed", itemstat.maxspeed);
        cv.put("movetime", itemstat.movetime);
        cv.put("fuelcalk", itemstat.fuelcalk);
        cv.put("mileage", itemstat.mileage);
        cv.put("alarmdate_11", itemstat.alarmdate_11);
        cv.put("alarmdate_12", itemstat.alarmdate_12);
        cv.put("interval_1", itemstat.interval_1);
        cv.put("workingmode_1", itemstat.workingmode_1);
        cv.put("workingdesc_1", itemstat.workingdesc_1);
        cv.put("alarmdate_21", itemstat.alarmdate_21);
        cv.put("alarmdate_22", itemstat.alarmdate_22);
        cv.put("interval_2", itemstat.interval_2);
        cv.put("workingmode_2", itemstat.workingmode_2);
        cv.put("workingdesc_2", itemstat.workingdesc_2);
        cv.put("alwayson", itemstat.alwayson);
        cv.put("englishmode", itemstat.englishmode);
        cv.put("agpsenables", itemstat.agpsenabled);
        cv.put("blackboxenabled", itemstat.blackboxenabled);
        cv.put("timeoff", itemstat.timeoff);
        cv.put("smswaittimegsmregistration", itemstat.smswaittimegsmregistration);
        cv.put("smswaittimebeforesleep", itemstat.smswaittimebeforesleep);
        cv.put("audiocheckmaxtime", itemstat.audiocheckmaxtime);
        cv.put("sattelitesearchmaxtime", itemstat.sattelitesearchmaxtime);
        cv.put("smsmode", itemstat.smsmode);
        cv.put("batterynotify", itemstat.batterynotify);
        cv.put("hijacknotify", itemstat.hijacknotify);
        cv.put("externalpowerworkingmode", itemstat.externalpowerworkingmode);
        cv.put("externalinputworkingmode", itemstat.externalinputworkingmode);
        cv.put("buttonworkingmode", itemstat.buttonworkingmode);
        cv.put("accworkingmode", itemstat.accworkingmode);
        cv.put("accnotifymode", itemstat.accnotifymode);
        cv.put("accsensivity", itemstat.accsensivity);
        cv.put("accidletime", itemstat.accidletime);
        cv.put("alwayson_d", itemstat.alwaysond);
        cv.put("place", itemstat.place);
        cv.put("device_limit_edit", itemstat.dev_limit_edit);
        cv.put("lbs_radius", itemstat.lbs_radius);
        cv.put("textinfo", itemstat.textinfo);
        cv.put("textinfots", itemstat.textinfots);
        cv.put("delegatecount", itemstat.delegate_count);
        cv.put("textinfopak", itemstat.textinfopak);
        cv.put("off_30days", itemstat.off_30days);
        cv.put("icon_type", itemstat.icon_type);
        cv.put("icon_color", itemstat.icon_color);
        cv.put("azimuth", itemstat.azimuth);
        cv.put("v_state", itemstat.v_state);
        cv.put("placechanged", itemstat.placechanged);
        cv.put("device_delegate_limited", itemstat.device_delegate_limited);
        cv.put("ts_tz", itemstat.ts_tz);
        cv.put("charger", itemstat.charger);
        cv.put("charger_on", itemstat.charger_on);
        cv.put("heater", itemstat.heater);
        cv.put("heater_on", itemstat.heater_on);
        cv.put("lbs", itemstat.lbs);
        cv.put("gsm_ts", itemstat.gsm_ts);
        cv.put("height", itemstat.height);
        cv.put("alarmdate_11_raw", itemstat.alarmdate_11_raw); //alarmdate_11 в raw формате
        cv.put("alarmdate_21_raw", itemstat.alarmdate_21_raw); //alarmdate_21 в raw формате
        cv.put("interval_1_raw", itemstat.interval_1_raw); //interval_1 в raw формате
        cv.put("interval_2_raw", itemstat.interval_2_raw); //interval_2 в raw формате
        cv.put("mnc", itemstat.mnc);
        cv.put("cur_mnc", itemstat.cur_mnc);
        cv.put("sim1_mnc", itemstat.sim1_mnc);
        cv.put("sim1_bal", itemstat.sim1_bal);
        cv.put("sim2_mnc", itemstat.sim2_mnc);
        cv.put("sim2_bal", itemstat.sim2_bal);
        cv.put("sim_cnt", itemstat.sim_cnt);
        cv.put("used_sim", itemstat.used_sim);
        cv.put("phone_n", itemstat.phone_n);
        cv.put("phone2_n", itemstat.phone2_n);

        cv.put("has_ext_pwr_info", itemstat.has_ext_pwr_info);
        cv.put("has_usb_pwr_info", itemstat.has_usb_pwr_info);
        cv.put("ext_pwr", itemstat.ext_pwr);
        cv.put("usb_pwr", itemstat.usb_pwr);
        cv.put("has_heater", itemstat.has_heater);
        cv.put("heater_raw", itemstat.heater_raw);
        cv.put("version", itemstat.version);

        //берем положение в дереве из узла структуры с тем же sid

        for (int j = 0; j < localTree.size(); j++) {
            // The tree node with the same sid supplies parent, level, group type, child count and
            // position. Setting j to the size ends the search at the first match. If no node
            // matches, those columns are left out of the row.
            if (itemstat.sid == localTree.get(j).server_id) {
                cv.put("parent_id", localTree.get(j).parent_id);
                cv.put("group_level", localTree.get(j).level);
                cv.put("group_type", localTree.get(j).type);
                cv.put("obj_count", localTree.get(j).subcount);
                cv.put("pos", localTree.get(j).pos);

                // A device whose node has a type above 0 first has all rows with its sid deleted,
                // so the replace below leaves one row for it.
                if (localTree.get(j).type > 0) {
                    //удаление существующего объекта из группы
                    mDBHelper.db.delete("newdevstats", "sid=" + String.valueOf(itemstat.sid), null);
                }
                j = localTree.size();
            }//if j id
        } //for j

        // replace overwrites an existing row with the same key. When another thread holds the
        // database lock, this device is not written in this round.
        if (!mDBHelper.db.isDbLockedByOtherThreads()) mDBHelper.db.replace("newdevstats", null, cv);
    }


    /**
     * Writes the same columns as SaveDevice2DB, but as an update of the existing row matched by
     * _id. Tree columns therefore stay as they were, and a device without a row yet is not added.
     */
    private void updateDevice2DB(NewDeviceStatus itemstat, SolteTixDB mDBHelper) {


        ContentValues cv = new ContentValues();
        //запишем в базу
        cv.put("_id", itemstat.id);
        cv.put("mid", itemstat.m_id);
        cv.put("sid", itemstat.sid);
        cv.put("type", itemstat.type);
        cv.put("name", itemstat.name);
        cv.put("name_lc", itemstat.name.toLowerCase());
        cv.put("imei", itemstat.imei);
        cv.put("phone", itemstat.phone);
        cv.put("phone2", itemstat.phone2);
        cv.put("owner", itemstat.owner);
        cv.put("ts", itemstat.ts);
        cv.put("lat", itemstat.lat);
        cv.put("lng", itemstat.lng);
        cv.put("v", itemstat.v);
        cv.put("tscrd", itemstat.tscrd);
        cv.put("_on", itemstat.on);
        cv.put("ontext", itemstat.ontext);
        cv.put("gps", itemstat.gps);
        cv.put("gsm", itemstat.gsm);
        cv.put("ign", itemstat.ign);
        cv.put("epwr", itemstat.epwr);
        cv.put("epwr_n", itemstat.epwr_n);
        cv.put("ipwr", itemstat.ipwr);
        cv.put("batmah", itemstat.batmah);
        cv.put("tmp", itemstat.tmp);
        cv.put("sat", itemstat.sat);
        cv.put("alarm", itemstat.alarm);
        cv.put("panic", itemstat.panic);
        cv.put("alarm_n", itemstat.alarm_n);
        cv.put("panic_n", itemstat.panic_n);
        cv.put("avgspeed", itemstat.avgspeed);
        cv.put("maxspeed", itemstat.maxspeed);
        cv.put("movetime", itemstat.movetime);
        cv.put("fuelcalk", itemstat.fuelcalk);
        cv.put("mileage", itemstat.mileage);
        cv.put("alarmdate_11", itemstat.alarmdate_11);
        cv.put("alarmdate_12", itemstat.alarmdate_12);
        cv.put("interval_1", itemstat.interval_1);
        cv.put("workingmode_1", itemstat.workingmode_1);
        cv.put("workingdesc_1", itemstat.workingdesc_1);
        cv.put("alarmdate_21", itemstat.alarmdate_21);
        cv.put("alarmdate_22", itemstat.alarmdate_22);
        cv.put("interval_2", itemstat.interval_2);
        cv.put("workingmode_2", itemstat.workingmode_2);
        cv.put("workingdesc_2", itemstat.workingdesc_2);
        cv.put("alwayson", itemstat.alwayson);
        cv.put("englishmode", itemstat.englishmode);
        cv.put("agpsenables", itemstat.agpsenabled);
        cv.put("blackboxenabled", itemstat.blackboxenabled);
        cv.put("timeoff", itemstat.timeoff);
        cv.put("smswaittimegsmregistration", itemstat.smswaittimegsmregistration);
        cv.put("smswaittimebeforesleep", itemstat.smswaittimebeforesleep);
        cv.put("audiocheckmaxtime", itemstat.audiocheckmaxtime);
        cv.put("sattelitesearchmaxtime", itemstat.sattelitesearchmaxtime);
        cv.put("smsmode", itemstat.smsmode);
        cv.put("batterynotify", itemstat.batterynotify);
        cv.put("hijacknotify", itemstat.hijacknotify);
        cv.put("externalpowerworkingmode", itemstat.externalpowerworkingmode);
        cv.put("externalinputworkingmode", itemstat.externalinputworkingmode);
        cv.put("buttonworkingmode", itemstat.buttonworkingmode);
        cv.put("accworkingmode", itemstat.accworkingmode);
        cv.put("accnotifymode", itemstat.accnotifymode);
        cv.put("accsensivity", itemstat.accsensivity);
        cv.put("accidletime", itemstat.accidletime);
        cv.put("alwayson_d", itemstat.alwaysond);
        cv.put("place", itemstat.place);
        cv.put("device_limit_edit", itemstat.dev_limit_edit);
        cv.put("lbs_radius", itemstat.lbs_radius);
        cv.put("textinfo", itemstat.textinfo);
        cv.put("textinfots", itemstat.textinfots);
        cv.put("delegatecount", itemstat.delegate_count);
        cv.put("textinfopak", itemstat.textinfopak);
        cv.put("off_30days", itemstat.off_30days);
        cv.put("icon_type", itemstat.icon_type);
        cv.put("icon_color", itemstat.icon_color);
        cv.put("azimuth", itemstat.azimuth);
        cv.put("v_state", itemstat.v_state);
        cv.put("placechanged", itemstat.placechanged);
        cv.put("device_delegate_limited", itemstat.device_delegate_limited);
        cv.put("ts_tz", itemstat.ts_tz);
        cv.put("charger", itemstat.charger);
        cv.put("charger_on", itemstat.charger_on);
        cv.put("heater", itemstat.heater);
        cv.put("heater_on", itemstat.heater_on);
        cv.put("lbs", itemstat.lbs);
        cv.put("gsm_ts", itemstat.gsm_ts);
        cv.put("height", itemstat.height);
        cv.put("alarmdate_11_raw", itemstat.alarmdate_11_raw); //alarmdate_11 в raw формате
        cv.put("alarmdate_21_raw", itemstat.alarmdate_21_raw); //alarmdate_21 в raw формате
        cv.put("interval_1_raw", itemstat.interval_1_raw); //interval_1 в raw формате
        cv.put("interval_2_raw", itemstat.interval_2_raw); //interval_2 в raw формате
        cv.put("mnc", itemstat.mnc);
        cv.put("cur_mnc", itemstat.cur_mnc);
        cv.put("sim1_mnc", itemstat.sim1_mnc);
        cv.put("sim1_bal", itemstat.sim1_bal);
        cv.put("sim2_mnc", itemstat.sim2_mnc);
        cv.put("sim2_bal", itemstat.sim2_bal);
        cv.put("sim_cnt", itemstat.sim_cnt);
        cv.put("used_sim", itemstat.used_sim);
        cv.put("phone_n", itemstat.phone_n);
        cv.put("phone2_n", itemstat.phone2_n);

        cv.put("has_ext_pwr_info", itemstat.has_ext_pwr_info);
        cv.put("has_usb_pwr_info", itemstat.has_usb_pwr_info);
        cv.put("ext_pwr", itemstat.ext_pwr);
        cv.put("usb_pwr", itemstat.usb_pwr);
        cv.put("has_heater", itemstat.has_heater);
        cv.put("heater_raw", itemstat.heater_raw);
        cv.put("version", itemstat.version);

        // Skipped entirely when another thread holds the database lock.
        if (!mDBHelper.db.isDbLockedByOtherThreads()) {
            mDBHelper.db.update("newdevstats", cv, "_id=" + String.valueOf(itemstat.id), null);
            Log.d(TAGd, "+record: id:" + itemstat.id);
            writelog("+record: id:" + itemstat.id);
        }
    }

    //delete objs, missed in localtree, but existed in db
    private void deleteTrashDevs(ArrayList<StructNode> localTree, SolteTixDB mDBHelper) {

        // Only device rows with group_type 0 are checked, and each sid found nowhere among the
        // tree's server ids is deleted. For example, rows with sids 5, 7 and 9 and a tree holding
        // 5 and 9 lose the row for 7.
        String[] dataRetrieve = {"sid"};

        Cursor dbCursor2 = mDBHelper.db.query("newdevstats", dataRetrieve, "group_type=0", null, null, null, null);

        if (dbCursor2.moveToFirst()) {
            while (!dbCursor2.isAfterLast()) {

                boolean f = false;
                for (int i = 0; i < localTree.size(); i++) {
                    // Setting i to the size ends the search at the first match.
                    if (dbCursor2.getLong(dbCursor2.getColumnIndex("sid")) == localTree.get(i).server_id) {
                        i = localTree.size();
                        f = true;
                    }
                }

                if (!f) {
                    mDBHelper.db.delete("newdevstats", "sid=" + String.valueOf(dbCursor2.getLong(dbCursor2.getColumnIndex("sid"))), null);
                }

                dbCursor2.moveToNext();

            }
        }

        dbCursor2.close();


    }

    /**
     * Writes one settings row to the V7 table with replace, so a row with the same key is
     * overwritten. The _id and sid are copied from the device record by the caller just before.
     */
    private void SaveV7Status2DB(NewDeviceV7Status itemstat, SolteTixDB mDBHelper) {
        ContentValues cv = new ContentValues();
        //запишем в базу
        cv.put("_id", itemstat._id);
        cv.put("sid", itemstat.sid);
        cv.put("V7WorkingMode", itemstat.V7WorkingMode);
        cv.put("V7WorkingModeText", itemstat.V7WorkingModeText);
        cv.put("V7MonitoringMode", itemstat.V7MonitoringMode);
        cv.put("V7GprsInterval", itemstat.V7GprsInterval);
        cv.put("V7TimeZone", itemstat.V7TimeZone);
        cv.put("V7OperatorRtcCorrectMode", itemstat.V7OperatorRtcCorrectMode);
        cv.put("V7RtcCorrectMode", itemstat.V7RtcCorrectMode);
        cv.put("V7OperatorRtcCorrectInterval", itemstat.V7OperatorRtcCorrectInterval);
        cv.put("V7NaviRtcCorrectInterval", itemstat.V7NaviRtcCorrectInterval);
        cv.put("V7MinTimeDiffToCorrect", itemstat.V7MinTimeDiffToCorrect);
        cv.put("V7GsmForcedRestartIdleTime", itemstat.V7GsmForcedRestartIdleTime);
        cv.put("V7MaxCallAttempts", itemstat.V7MaxCallAttempts);
        cv.put("V7DtmfOutgoingCallUsage", itemstat.V7DtmfOutgoingCallUsage);
        cv.put("V7MaxSmsAttepmts", itemstat.V7MaxSmsAttepmts);
        cv.put("V7MaxTimeToSendSms", itemstat.V7MaxTimeToSendSms);
        cv.put("V7ForwardUnknownIncomingSmsMode", itemstat.V7ForwardUnknownIncomingSmsMode);
        cv.put("V7NotifyPhoneDeleted", itemstat.V7NotifyPhoneDeleted);
        cv.put("V7NotifyLowBattery", itemstat.V7NotifyLowBattery);
        cv.put("V7MaxNaviSearchTimeForSms", itemstat.V7MaxNaviSearchTimeForSms);
        cv.put("V7MaxNaviSearchTimeForOneTimeGprs", itemstat.V7MaxNaviSearchTimeForOneTimeGprs);
        cv.put("V7HasBackupPowerSupplyInSleep", itemstat.V7HasBackupPowerSupplyInSleep);
        cv.put("V7UseAdditionalNaviCurvePoints", itemstat.V7UseAdditionalNaviCurvePoints);
        cv.put("V7PanicButtonTimeout", itemstat.V7PanicButtonTimeout);
        cv.put("V7PanicButtonPhone1Mode", itemstat.V7PanicButtonPhone1Mode);
        cv.put("V7PanicButtonPhone2Mode", itemstat.V7PanicButtonPhone2Mode);
        cv.put("V7PanicButtonGprsMode", itemstat.V7PanicButtonGprsMode);
        cv.put("V7SmsNotifyForGprsFailMode", itemstat.V7SmsNotifyForGprsFailMode);
        cv.put("V7NotifyBalance", itemstat.V7NotifyBalance);
        cv.put("V7SmsLimitPerDay", itemstat.V7SmsLimitPerDay);
        cv.put("V7TaskInfoOnline", itemstat.V7TaskInfoOnline);
        cv.put("V7TaskInfoPhone", itemstat.V7TaskInfoPhone);
        cv.put("V7TaskInfoSms", itemstat.V7TaskInfoSms);
        cv.put("V7TaskInfoGprs", itemstat.V7TaskInfoGprs);
        cv.put("V7SmsFormat", itemstat.V7SmsFormat);
        cv.put("V7PanicButtonServiceMode", itemstat.V7PanicButtonServiceMode);
        cv.put("V7ChangeSettingsNotifyMode", itemstat.V7ChangeSettingsNotifyMode);
        mDBHelper.db.replace("newdevV7stats", null, cv);

    }

    /**
     * Same for the micro table, with the two boolean line flags stored as 1 or 0.
     */
    private void SaveMicroStatus2DB(NewDeviceMicroStatus itemstat, SolteTixDB mDBHelper) {
        ContentValues cv = new ContentValues();
        //запишем в базу
        cv.put("_id", itemstat._id);
        cv.put("sid", itemstat.sid);
        cv.put("Mtimezone", itemstat.Mtimezone);
        cv.put("Mline2timetext", itemstat.Mline2timetext);
        cv.put("Musersmspwd", itemstat.Musersmspwd);
        cv.put("Mphonenum1", itemstat.Mphonenum1);
        cv.put("Mphonenum2", itemstat.Mphonenum2);
        cv.put("Mcalltime", itemstat.Mcalltime);
        cv.put("Mtoutstarttime", itemstat.Mtoutstarttime);
        cv.put("Mtoutstoptime", itemstat.Mtoutstoptime);
        cv.put("Mapn", itemstat.Mapn);
        cv.put("Mapnusername", itemstat.Mapnusername);
        cv.put("Mapnpassword", itemstat.Mapnpassword);
        cv.put("Mdns", itemstat.Mdns);
        cv.put("Mserveraddrprimary", itemstat.Mserveraddrprimary);
        cv.put("Mserverport", itemstat.Mserverport);
        cv.put("Mserveraddraux", itemstat.Mserveraddraux);
        cv.put("Mserverportaux", itemstat.Mserverportaux);
        cv.put("Mperiodgprstime", itemstat.Mperiodgprstime);
        cv.put("Mversion", itemstat.Mversion);
        cv.put("Mextpwon", itemstat.Mextpwon);
        cv.put("Mextpwoff", itemstat.Mextpwoff);
        cv.put("Mstartmove", itemstat.Mstartmove);
        cv.put("Mstopmove", itemstat.Mstopmove);
        cv.put("Mevacuation", itemstat.Mevacuation);
        cv.put("Mline1mode", itemstat.Mline1mode);
        cv.put("Mline2mode", itemstat.Mline2mode);
        cv.put("Mlinetime1", itemstat.Mlinetime1);
        cv.put("Mlinetime2", itemstat.Mlinetime2);
        cv.put("Mextpwon_raw", itemstat.Mextpwon_raw);
        cv.put("Mextpwoff_raw", itemstat.Mextpwoff_raw);
        cv.put("Mstartmove_raw", itemstat.Mstartmove_raw);
        cv.put("Mstopmove_raw", itemstat.Mstopmove_raw);
        cv.put("Mevac_raw", itemstat.Mevac_raw);
        cv.put("Mline1mode_raw", itemstat.Mline1mode_raw);
        cv.put("Mline2mode_raw", itemstat.Mline2mode_raw);
        cv.put("MLine1Active", itemstat.MLine1Active ? 1 : 0);
        cv.put("MLine2Active", itemstat.MLine2Active ? 1 : 0);
        mDBHelper.db.replace("newdevMicrostats", null, cv);

    }

    /**
     * Next position number handed out by getNextStructNode, reset to 0 before each objects array.
     */
    public int pos = 0;

    //разбор узла структуры; вложенные узлы добавляются в structura_tmp
    private StructNode getNextStructNode(JsonReader reader) {

        // A node gets its pos before its children are read, so positions follow pre-order while
        // structura_tmp receives children before their parent. For a node A with children B and C,
        // A gets 0, B gets 1 and C gets 2, and the list order is B, C, A.
        StructNode localNode = new StructNode();

        localNode.pos = pos;
        pos++;

        try {
            while (reader.hasNext()) {
                String item = reader.nextName();
                if (item.equals("server_device_id")) {
                    localNode.server_id = reader.nextInt();
                } else if (item.equals("parent_id")) {
                    localNode.parent_id = reader.nextInt();
                } else if (item.equals("descr")) {
                    localNode.descr = reader.nextString();
                } else if (item.equals("type")) {
                    localNode.type = reader.nextInt();
                } else if (item.equals("level")) {
                    localNode.level = reader.nextInt();
                } else if (item.equals("objects_count")) {
                    localNode.subcount = reader.nextInt();
                } else if (item.equals("objects")) {

                    // An objects member that is not an array is skipped, and the node then has no
                    // children.
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        ;
                    } else {
                        reader.skipValue();
                        continue;
                    }

                    reader.beginArray();

                    // Deeper levels are appended by the recursive calls themselves, so every node
                    // ends up in the one flat list.
                    while (reader.hasNext()) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            ;
                        } else {
                            reader.skipValue();
                            continue;
                        }

                        StructNode childNode = new StructNode();

                        reader.beginObject();
                        childNode = getNextStructNode(reader);
                        reader.endObject();

                        if (childNode != null) {
                            structura_tmp.add(childNode);
                        }

                    }


                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } //while
        } catch (Exception ex) {
            Log.d(TAGd, "exception during structure reading:" + ex.toString());
            // On a parse error the rest of the node is skipped and it is returned as null, so the
            // caller drops it. pos has already been advanced for it.
            JsonHelper.skipRestOfObject(reader);
            return null;
        }


        return localNode;
    }

    //сохранение структуры дерева в бд
    private void SaveGroups2DB(ArrayList<StructNode> localTree, SolteTixDB mDBHelper) {
        // An empty tree leaves the stored groups untouched. Otherwise all rows with group_type
        // above 0 are deleted, and each node with a type above 0 is written again.
        if (!(localTree.isEmpty())) {
            //просто удалим группы и перепишем
            mDBHelper.db.delete("newdevstats", "group_type > 0", null);
            // One ContentValues is reused. Every pass puts the same eight keys, so no value
            // carries over from the previous group.
            ContentValues cv = new ContentValues();
            for (int i = 0; i < localTree.size(); i++) {
                if (localTree.get(i).type > 0) {
                    cv.put("sid", localTree.get(i).server_id);
                    cv.put("name", localTree.get(i).descr);
                    cv.put("name_lc", localTree.get(i).descr.toLowerCase());
                    cv.put("group_type", localTree.get(i).type);
                    cv.put("group_level", localTree.get(i).level);
                    cv.put("parent_id", localTree.get(i).parent_id);
                    cv.put("obj_count", localTree.get(i).subcount);
                    cv.put("pos", localTree.get(i).pos);

                    mDBHelper.db.replace("newdevstats", null, cv);
                }
            }
        }
    }

    /**
     * Flat list of the nodes from the last objects array, read by SaveDevice2DB and
     * deleteTrashDevs. It stays null until a reply with objects has been parsed.
     */
    ArrayList<StructNode> structura_tmp = null;
    /**
     * Credentials and server base, loaded from preferences by each worker before it builds a URL
     * and shared by all workers.
     */
    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    public String serverV13 ="";

    /**
     * Replaces the static context used by every instance and worker.
     */
    static void setApplicationContext(Context appContext){mAppContext=appContext;}

    /**
     * Starts the polling loop from the network executor unless one is already alive and wanted. If
     * the loop is alive but the flag is cleared, because stopUpdate came before the old thread
     * ended, a new thread starts and becomes the current one.
     */
    public void startUpdate(){
        mExecutors.networkIO().execute(new Runnable() {
            @Override
            public void run() {if (maincyclIsAlive&&interruptFlag) {

            } else {
                //сброс interrupt
                interruptFlag = true;

                getDevStatsThread = new GetDevStatsThread();
                getDevStatsThread.start();
                Log.d(TAGd, "start " + String.valueOf(getDevStatsThread.getId()));
            }
            }
        });
    }


    /**
     * Clears interruptFlag, which stops the loop and turns off result delivery and saving in
     * doRequest. It also interrupts the loop thread so a pending sleep ends at once. The flag
     * stays cleared until startUpdate, so one-shot full-list requests have no effect until then.
     */
    public void stopUpdate() {
        interruptFlag = false;
        if ((getDevStatsThread != null) && getDevStatsThread.isAlive()) {
            getDevStatsThread.interrupt();
            Log.d(TAGd, "stop " + String.valueOf(getDevStatsThread.getId()));
        }
    }

    public void writelog(String st2wr) {
    }

    /**
     * Starts a new GetDevStatsThreadOnce from the network executor on every call. Calls made
     * together wait for each other inside doRequest.
     */
    public void onceUpdate(){
        mExecutors.networkIO().execute(new Runnable() {
            @Override
            public void run() {GetDevStatsThreadOnce getDevStatsThreadOnce = new GetDevStatsThreadOnce();
                getDevStatsThreadOnce.start();}
        });
    }

    /**
     * Starts a GetDevSidStateThreadOnce for the given server device id. The dates are used only
     * when isTablet is true.
     */
    public void onceSidUpdate(final long sid, final String date_from, final String date_to, final boolean isTablet){
        mExecutors.networkIO().execute(new Runnable() {
            @Override
            public void run() {GetDevSidStateThreadOnce getDevSidStateThreadOnce = new GetDevSidStateThreadOnce(date_from, date_to, sid, isTablet);
                getDevSidStateThreadOnce.start();}
            });
    }
    }
