/*
 * Shows one tracked device's current state on a home-screen widget, refreshing it from a server on
 * a repeating alarm, on system update broadcasts and when the user taps the widget. onEnabled
 * schedules an alarm that broadcasts "updateAll" back to this provider; onReceive and onUpdate
 * then call updateWidget for each instance. updateWidget reads the per-widget device id and the
 * account settings from SharedPreferences, and getDevStatsS turns them into a request URL for
 * today's date range. getDevsStatsTask shows a loading panel, runs devStatRequest off the main
 * thread to POST the request and stream-parse the JSON into a NewDeviceStatus, then fills the
 * layout and its tap actions. onDeleted removes the per-widget keys from the same preferences
 * file.
 */
package ru.soltetix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.NewDeviceStatus;

/**
 * App widget provider, so every instance of this widget on the home screen gets its broadcasts
 * here; each instance is tied to a device through the "widget<appWidgetId>" preference key.
 */
public class SoltetixWidget extends AppWidgetProvider {
//update widget using alarmManager
    @Override
    public void onEnabled(Context context){
        // Runs when the first instance is placed. It schedules one repeating alarm shared by all
        // instances rather than one per widget, because the "updateAll" handler in onReceive
        // refreshes every instance at once.
        super.onEnabled(context);
        AlarmManager alarmManager;
        PendingIntent pendingIntent;

        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Period in milliseconds, defaulting to 1000*60*30 = 1,800,000 ms (30 minutes). This
        // method reads it only at scheduling time, so the interval in force is the one stored when
        // onEnabled last ran.
        int alarm_time = sPref.getInt("widget_period",1000*60*30); //30min

        Intent intent = new Intent(context, SoltetixWidget.class);
        intent.setAction("updateAll");
        // From Android 12 (API level S) a PendingIntent must declare whether it is mutable, so
        // FLAG_IMMUTABLE is passed there and no flags on older versions. Request code 0 and the
        // "updateAll" action identify this alarm.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        else pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device for each delivery; the first broadcast comes about 1000 ms
        // after now and then every alarm_time ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+1000,alarm_time,pendingIntent);
   }

    /**
     * Runs when the last instance is removed. The intent is rebuilt with the same component,
     * action and request code as in onEnabled, because AlarmManager.cancel only matches a
     * PendingIntent whose intent compares equal by action and component; a different action here
     * would leave the alarm running.
     */
    @Override
    public void onDisabled(Context context) {
        AlarmManager alarmManager;
        PendingIntent pendingIntent;
        Intent i = new Intent(context, SoltetixWidget.class);
        i.setAction("updateAll");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        else  pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        super.onDisabled(context);
    }

    /**
     * Called for system update broadcasts and for the tap-to-refresh broadcast built in
     * onPostExecute, which carries a single id, so a tap refreshes just that instance.
     */
    @Override
     public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
       super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId);
   }

    /**
     * Every broadcast to this provider, including the ones super.onReceive routes to onUpdate,
     * onEnabled, onDisabled and onDeleted, runs while a partial wake lock keeps the CPU on. The
     * lock is released when this method returns; the network work itself continues in
     * getDevsStatsTask after that.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"soltetix:soltetix_widget");
        wakeLock.acquire();
        super.onReceive(context, intent);
        Log.d("soltetix_widget","receive");
        //если это повторяющееся событие
        if (intent.getAction().equalsIgnoreCase("updateAll")) {
            Log.d("soltetix_widget","updateAll");
            // The "updateAll" alarm broadcast carries no widget ids, so the ids of all placed
            // instances are looked up through this provider's ComponentName.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetId : appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId);
        }
        wakeLock.release();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        super.onDeleted(context, appWidgetIds);
        // Removes the "widget<id>" key of each deleted instance so a later widget that reuses the
        // id starts unconfigured. commit writes synchronously before the method returns.
        if (appWidgetIds.length!=0){

        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        for (int appWidgetId : appWidgetIds) editor.remove("widget" + String.valueOf(appWidgetId));
        editor.commit();
        }
    }


    /**
     * Gathers the settings for one instance and hands them to getDevStatsS. An empty widget_sid
     * means the instance was never bound to a device, and getDevStatsS then returns without
     * touching the widget.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String widget_sid = sPref.getString("widget"+String.valueOf(appWidgetId), "");
        String api_key = sPref.getString("api_key", "");
        String pwd = sPref.getString("user_pwd","");
        String server = sPref.getString("server", context.getString(R.string.newhost));
        String tz = sPref.getString("user_tz", "+03:00");
        // Rewrites the API version segment, e.g. ".../v1/" becomes ".../v1.3/"; a server string
        // without "/v1/" passes through unchanged.
        server = server.replace("/v1/", "/v1.3/");
        Log.d("soltetix_widget","update");
        getDevStatsS(context,appWidgetManager,appWidgetId,widget_sid,server,api_key,pwd,tz);
    }

    /**
     * One task per widget refresh. onPreExecute and onPostExecute run on the main thread and
     * update the widget, while doInBackground runs devStatRequest on a worker thread. The task
     * keeps the Context, manager and id it needs to redraw its instance.
     */
    public static class getDevsStatsTask extends AsyncTask<String, Void, NewDeviceStatus> {
        Context context;
        AppWidgetManager appWidgetManager;
        int appWidgetId;

        public getDevsStatsTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
        }

        /**
         * Replaces the widget with the loading state: name and bottom rows become INVISIBLE, which
         * keeps their space, the on and off panels are GONE, and the update panel shows the hint
         * text.
         */
        @Override
        protected void onPreExecute() {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setViewVisibility(R.id.w_name_lay, View.INVISIBLE);
            views.setViewVisibility(R.id.w_on_lay, View.GONE);
            views.setViewVisibility(R.id.w_off_lay, View.GONE);
            views.setViewVisibility(R.id.w_niz_lay, View.INVISIBLE);
            views.setViewVisibility(R.id.w_upd_lay, View.VISIBLE);
            views.setTextViewText(R.id.w_upd_text, context.getString(R.string.widget_upd_hint));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        /**
         * urls[0] is the full request URL from getDevStatsS. An IOException is swallowed and
         * yields null, as do the null returns inside devStatRequest; onPostExecute treats null as
         * "no data".
         */
        @Override
        protected NewDeviceStatus doInBackground(String... urls) {
            NewDeviceStatus rdev = null;
            try {
                rdev = devStatRequest(context,urls[0]);
            } catch (IOException e) { }

            return rdev;
        }

        @Override
        protected void onPostExecute(NewDeviceStatus result) {
            // Reads everything from the parsed status and builds one complete RemoteViews, which
            // updateAppWidget then applies in place of the loading state.
            if(result!=null) {
                String on = result.on, off_30days = result.off_30days, name = result.name, v = result.v, movetime = result.movetime;
                int type = result.type;
                String place = context.getString(R.string.nodata), gsm, sat, temp, maxspeed, power, path;

                // Place defaults to the "no data" text. A non-empty address is trimmed and loses
                // one trailing comma, e.g. "Main St 5, " becomes "Main St 5," and then "Main St
                // 5".
                if (result.place != null && !result.place.isEmpty()) {
                    place = result.place.trim();
                    if (place.endsWith(",")) place = place.substring(0, place.length() - 1);
                }
                temp = result.tmp + " " + context.getString(R.string.cels);
                path = result.mileage + " " + context.getString(R.string.km);
                gsm = result.gsm;
                sat = result.sat;
                maxspeed = result.maxspeed + " " + context.getString(R.string.kmph);
                power = "";
                String timeoff = result.timeoff;

                // Power text: ipwr "0" shows the "absent" text. Otherwise, a batmah other than "0"
                // gives voltage and capacity, e.g. ipwr "4.1" and batmah "1200" give "4.1 <volt> /
                // 1200 <mah>", and batmah "0" gives voltage alone. A null or empty ipwr leaves the
                // text empty.
                if (result.ipwr != null && !result.ipwr.isEmpty()) {
                    if (result.ipwr.equals("0")) power = context.getString(R.string.absent);
                    else if (!result.batmah.equals("0"))
                        power = result.ipwr + " " + context.getString(R.string.volt) + " / " + result.batmah + " " + context.getString(R.string.mah);
                    else power = result.ipwr + " " + context.getString(R.string.volt);
                }


                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                views.setViewVisibility(R.id.w_upd_lay, View.GONE);
                views.setViewVisibility(R.id.w_name_lay, View.VISIBLE);
                views.setViewVisibility(R.id.w_niz_lay, View.VISIBLE);
                views.setTextViewText(R.id.w_name, name);
                views.setTextViewText(R.id.w_ontext, timeoff);

                try {
                    // Shows the speed up to the first comma, e.g. "45,7" becomes "45". A comma at
                    // index 0 is not > 0, so the whole string is kept. If substring throws, the
                    // raw value is set instead.
                    views.setTextViewText(R.id.w_speed, v.substring(0, v.indexOf(",") > 0 ? v.indexOf(",") : v.length()));
                } catch (Exception e) {
                    views.setTextViewText(R.id.w_speed, v);
                }
                views.setTextViewText(R.id.w_place, place);
                views.setTextViewText(R.id.w_temp, temp);
                views.setTextViewText(R.id.w_temp2, temp);
                views.setTextViewText(R.id.w_path, path);
                views.setTextViewText(R.id.w_power, power);
                views.setTextViewText(R.id.w_gsm, gsm);
                views.setTextViewText(R.id.w_sat, sat);
                views.setTextViewText(R.id.w_maxspeed, maxspeed);
                try {
                    // movetime is parsed as seconds and split into hours and minutes: 5430 gives
                    // 5430/3600 = 1 hour and 5430%3600/60 = 1830/60 = 30 minutes. Zero or negative
                    // shows "0 <hours>". A null or non-numeric value throws NumberFormatException
                    // and shows "no data".
                    long ttime = Long.parseLong(movetime);
                    if (ttime > 0) {
                        movetime = "" + (ttime / 3600) + " " + context.getString(R.string.hours) + " " + (ttime % 3600 / 60) + " " + context.getString(R.string.mins);
                    } else movetime = "0 " + context.getString(R.string.hours);
                    views.setTextViewText(R.id.w_roadtime, movetime);
                } catch (NumberFormatException ex) {
                    Log.d("soltetix_widget", "movetime is null for device name:" + name);
                    views.setTextViewText(R.id.w_roadtime, context.getString(R.string.nodata));
                }

                // v_state above 1 shows the speed icon and value and hides the parking icon; 0, 1
                // or any lower value does the opposite.
                if (result.v_state > 1) {
                    views.setViewVisibility(R.id.w_park, View.GONE);
                    views.setViewVisibility(R.id.w_speed_icon, View.VISIBLE);
                    views.setViewVisibility(R.id.w_speed, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.w_park, View.VISIBLE);
                    views.setViewVisibility(R.id.w_speed_icon, View.GONE);
                    views.setViewVisibility(R.id.w_speed, View.GONE);
                }

                // Picks the model icon for types 1, 2 and 9 to 26. Any other type keeps whatever
                // image the layout itself declares.
                switch (type) {
                    case 9:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_9);
                        break;
                    case 10:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_10);
                        break;
                    case 11:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_11);
                        break;
                    case 12:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_12);
                        break;
                    case 13:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_13);
                        break;
                    case 14:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_14);
                        break;
                    case 15:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_15);
                        break;
                    case 16:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_16);
                        break;
                    case 17:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_17);
                        break;
                    case 18:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_18);
                        break;
                    case 19:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_19);
                        break;
                    case 20:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_20);
                        break;
                    case 21:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_21);
                        break;
                    case 22:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_22);
                        break;
                    case 23:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_23);
                        break;
                    case 24:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_24);
                        break;
                    case 25:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_25);
                        break;
                    case 26:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_26);
                        break;
                    case 2:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_2);
                        break;
                    case 1:
                        views.setImageViewResource(R.id.w_type, R.drawable.ic_model_1);
                        break;
                    default:
                        break;
                }
                // State icon: on "1" selects widget_green32. On "0" selects widget_red32 when
                // off_30days is "1" and widget_yellow32 otherwise. Any other value selects
                // widget_white32, as does an exception such as a null on or off_30days.
                try {
                    if (on.equals("1")) views.setImageViewResource(R.id.w_state, R.drawable.widget_green32);
                    else if (on.equals("0")) {
                        if(off_30days.equals("1")) views.setImageViewResource(R.id.w_state, R.drawable.widget_red32);
                        else views.setImageViewResource(R.id.w_state, R.drawable.widget_yellow32);
                    }
                    else views.setImageViewResource(R.id.w_state, R.drawable.widget_white32);
                } catch (Exception exception) {
                    views.setImageViewResource(R.id.w_state, R.drawable.widget_white32);
                }

                // Exactly one of the two panels is made visible here, chosen by whether alwaysond
                // is "1".
                if (result.alwaysond.equals("1")) views.setViewVisibility(R.id.w_on_lay, View.VISIBLE);
                else views.setViewVisibility(R.id.w_off_lay, View.VISIBLE);

                //intent to open device activity
                Intent intent;
                SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String map_source = sPref.getString("map_source",context.getString(R.string.default_map_source));
                // With no usable position, i.e. either coordinate is "0" or the "no data" text, a
                // tap opens NewDeviceStatesActivity with the device id passed as a String extra.
                // Otherwise it opens a map activity at lat and lng.
                if (result.lat.equals("0") || result.lat.equals(context.getString(R.string.nodata)) || result.lng.equals("0") || result.lng.equals(context.getString(R.string.nodata))) {
                    intent = new Intent(context, NewDeviceStatesActivity.class);
                    intent.putExtra("id", String.valueOf(result.id));
                } else {
                    // A map_source equal to the one literal checked here opens NewYMactivity;
                    // every other value, including the default from resources, opens
                    // OSMMapActivity.
                    if(map_source.equals("yandex")) intent = new Intent(context, NewYMactivity.class);
                    else intent = new Intent(context, OSMMapActivity.class);
                    intent.putExtra("sid", result.sid);
                    intent.putExtra("name", result.name);
                    intent.putExtra("lat", result.lat);
                    intent.putExtra("lng", result.lng);
                }
                PendingIntent pendingIntent;
                // appWidgetId is the request code, so each instance gets its own PendingIntent.
                // Extras are not part of intent matching, so with one shared request code all
                // instances would resolve to the same PendingIntent.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,PendingIntent.FLAG_IMMUTABLE);
                else pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,0);
                views.setOnClickPendingIntent(R.id.w_base_lay,pendingIntent);

                //update intent
                Intent intent2 = new Intent(context, SoltetixWidget.class);
                // Tapping the type icon or the name sends a standard update broadcast carrying
                // only this id. super.onReceive routes it to onUpdate, which refreshes just this
                // instance.
                intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
                PendingIntent pendingIntent2;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_IMMUTABLE);
                else pendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId, intent2, 0);

                views.setOnClickPendingIntent(R.id.w_type, pendingIntent2);
                views.setOnClickPendingIntent(R.id.w_name, pendingIntent2);
                appWidgetManager.updateAppWidget(appWidgetId, views);

            } else {
                // On failure only the text of the update panel changes, to "no data". The partial
                // update leaves the loading layout from onPreExecute in place, so the widget keeps
                // showing that panel until a later refresh succeeds.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                views.setTextViewText(R.id.w_upd_text, context.getString(R.string.nodata));
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            }
        }
    }


    /**
     * Builds the state request for one device and starts a getDevsStatsTask for it. Returns at
     * once for an unbound instance, i.e. an empty serverDevId. When there is no connected network
     * it only logs, and the widget keeps its previous content because the loading panel is never
     * shown.
     */
    public static void getDevStatsS(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String serverDevId, String server,String api_key, String pwd, String tz){
        if(serverDevId.equals("")) return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani = cm.getActiveNetworkInfo();
        if(ani!=null && ani.isConnected()) {
            // Expects tz in the form "±HH:MM": "+03:00" gives "+03" plus "00" = "+0300", so the
            // zone is "GMT+0300". A shorter string throws StringIndexOutOfBoundsException here.
            String tzshort = tz.substring(0,3)+tz.substring(4,6);
            TimeZone tzs = TimeZone.getTimeZone("GMT"+tzshort);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'");
            sdf.setTimeZone(tzs);
            // The date part is formatted in the user's zone rather than the device zone, so the
            // range covers the user's current calendar day: "<day>T00:00:00+03:00" to
            // "<day>T23:59:59+03:00".
            String mydatefrom = sdf.format(new Date())+ "00:00:00"+tz;
            String mydateto = sdf.format(new Date())+ "23:59:59"+tz;

            String request = server + "monitoring/state?";
            try {
                // pwd and both dates are form-encoded; without this the "+" of the offset would be
                // read as a space by the server. api_key and serverDevId are appended as they are.
                // If encoding throws, the request keeps only the parts appended before the
                // failure.
                request += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")+"&server_device_id="+serverDevId+
                        "&date_from="+ URLEncoder.encode(mydatefrom, "UTF-8")+"&date_to="+URLEncoder.encode(mydateto, "UTF-8");
                request += "&address=1";
            } catch (UnsupportedEncodingException e) {Log.d("soltetix widget", e.toString());}
            // Logs only the endpoint, so the query string with the key and password stays out of
            // the log.
            Log.d("soltetix widget", "devstatrequest:"+server + "monitoring/state");
            new getDevsStatsTask(context, appWidgetManager, appWidgetId).execute(request); //запрос состояния устройства
        }
        else
            Log.d("soltetix widget", context.getString(R.string.error_network_offline));
    }

    /**
     * Builds a TLS socket factory from a keystore bundled as a raw resource, loaded with the
     * platform's default keystore type. Connections using it accept only server certificates that
     * chain to entries in that keystore. The resource stream is closed in finally even when load
     * fails.
     */
    public static SSLSocketFactory soltetixHttpsSocketFactory(Context context) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream ksIn = context.getResources().openRawResource(R.raw.testcontrol);
        try {
            trustStore.load(ksIn,"".toCharArray());
        } finally {
            ksIn.close();
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext sSLContext = SSLContext.getInstance("TLS");
        sSLContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sSLContext.getSocketFactory();
    }
    //////////запрос состояния устройства, при ошибке возврат null
    private static NewDeviceStatus devStatRequest(Context context, String request) throws IOException {
        // Sends the request and parses the reply into a single NewDeviceStatus, returning null for
        // a non-200 status, error codes 2001 or 3001, a non-object "devices" value or any
        // exception. All parameters travel in the query string; POST is used with no body.
        InputStream in = null;
        try {

            URLEncoder.encode(request, "UTF-8");
            URL url = new URL(request);

            HttpsURLConnection conhttps = null;
            HttpURLConnection con = null;
            // The branch is chosen by whether the URL text contains "https", and the two branches
            // differ only in the connection type they use.
            if (url.toString().contains("https")) {
                conhttps = (HttpsURLConnection) url.openConnection();
                conhttps.setRequestMethod("POST");
            } else {
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
            }
            // Read timeout 20,000 ms and connect timeout 25,000 ms. A timeout throws, which the
            // outer catch turns into a null result.
            int readTimeoutMillis = 20000, interTimeoutMillis = 25000;
            if (conhttps != null) {
                conhttps.setReadTimeout(readTimeoutMillis);
                conhttps.setConnectTimeout(interTimeoutMillis);
                conhttps.setDoInput(true);
                Log.d("soltetix widget", "send stats request");
                conhttps.connect();
                if(conhttps.getResponseCode()!=HttpsURLConnection.HTTP_OK) return null;
                in = conhttps.getInputStream();
            } else {
                con.setReadTimeout(readTimeoutMillis);
                con.setConnectTimeout(interTimeoutMillis);
                con.setDoInput(true);
                Log.d("soltetix widget", "send stats request");
                con.connect();
                if(con.getResponseCode()!=HttpURLConnection.HTTP_OK) return null;
                in = con.getInputStream();
            }
            Log.d("soltetix widget", "got response on stats");
            Reader reader = new InputStreamReader(in, "UTF-8");
            JsonReader jsonReader = new JsonReader(reader);
            // Streams the top-level object key by key. Order matters: "devices" is parsed only
            // once result is already "OK", from a "result" key or from code "1003", which forces
            // it. If devices comes first, it falls to the final skipValue and curdev is returned
            // with only the daily_stat fields filled.
            jsonReader.beginObject();
            String result = "", code = "";
            // One status object collects fields from daily_stat and from every device entry, so
            // later values overwrite earlier ones.
            NewDeviceStatus curdev = new NewDeviceStatus(context);
            while (jsonReader.hasNext()) {
                String s1 = jsonReader.nextName();
                if (s1.equals("result")) result = jsonReader.nextString();
                else if(s1.equals("code")){
                    code = jsonReader.nextString();
                    // Codes 2001 and 3001 end parsing with null right away; the finally block
                    // still closes the stream.
                    if (code.equals("2001")) return null;
                    else if (code.equals("3001")) return null;
                    else if(code.equals("1003")) result="OK";
                }
                else if (s1.equals("daily_stat")) {
                    // daily_stat values are read as strings into the status fields (mileage,
                    // avgSpeed, maxSpeed, moveDuration, fuel, stopDuration); any other key inside
                    // is skipped.
                    if(jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String q = jsonReader.nextName();
                            if (q.equals("mileage")) curdev.mileage = jsonReader.nextString();
                            else if (q.equals("avgSpeed")) curdev.avgspeed = jsonReader.nextString();
                            else if (q.equals("maxSpeed")) curdev.maxspeed = jsonReader.nextString();
                            else if (q.equals("moveDuration")) curdev.movetime = jsonReader.nextString();
                            else if (q.equals("fuel")) curdev.fuelcalk = jsonReader.nextString();
                            else if (q.equals("stopDuration")) curdev.stoptime = jsonReader.nextString();
                            else jsonReader.skipValue();
                        }
                        jsonReader.endObject();
                    }
                }
                else if (s1.equals("devices") && result.equals("OK")) {
                    // devices is expected to be an object whose values are device objects. Every
                    // entry writes into the same curdev, so with several entries each field keeps
                    // the last value seen. Entries that are not objects are skipped.
                    if(jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            if(jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    String q = jsonReader.nextName();
                                    // These device-level reads are outside any inner try, so a
                                    // JSON null or a wrong type for one of them throws to the
                                    // outer catch, and the whole call returns null.
                                    if (q.equals("device_id")) curdev.id = jsonReader.nextInt();
                                    else if (q.equals("device_member_id"))
                                        curdev.m_id = jsonReader.nextInt();
                                    else if (q.equals("device_registered"))
                                        curdev.reg_ts = jsonReader.nextLong();
                                    else if (q.equals("device_imei"))
                                        curdev.imei = jsonReader.nextString();
                                    else if (q.equals("device_descr"))
                                        curdev.name = jsonReader.nextString();
                                    else if (q.equals("device_type"))
                                        curdev.type = jsonReader.nextInt();
                                    else if (q.equals("device_phone"))
                                        curdev.phone = jsonReader.nextString();
                                    else if (q.equals("device_owner"))
                                        curdev.owner = jsonReader.nextInt();
                                    else if (q.equals("delegate_count"))
                                        curdev.delegate_count = jsonReader.nextInt();
                                    else if (q.equals("device_delegate_limited"))
                                        curdev.device_delegate_limited = jsonReader.nextInt();
                                    else if (q.equals("device_limit_edit"))
                                        curdev.dev_limit_edit = jsonReader.nextString();
                                    else if (q.equals("server_device_id")) curdev.sid = jsonReader.nextInt();
                                    else if (q.equals("state")) {
                                        // state is an object of upper-case keys. Each known key is
                                        // copied into a status field, mostly as strings; V_STATE
                                        // is read as an int and TS_TZ as a long. Unknown keys are
                                        // skipped, and a non-object state value is skipped whole.
                                        if (jsonReader.hasNext()) {
                                            if(jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                                                jsonReader.beginObject();
                                                while (jsonReader.hasNext()) {
                                                    // Per-value guard: if a read fails, e.g. nextString
                                                    // on a JSON null or nextInt on a non-numeric
                                                    // V_STATE, the failing value has not been consumed.
                                                    // The catch then skips it, so parsing continues and
                                                    // that field keeps its previous value.
                                                    try {
                                                        String v2 = jsonReader.nextName();
                                                        if (v2.equals("LBS_RADIUS"))
                                                            curdev.lbs_radius = jsonReader.nextString();
                                                        else if (v2.equals("LAT"))
                                                            curdev.lat = jsonReader.nextString();
                                                        else if (v2.equals("LNG"))
                                                            curdev.lng = jsonReader.nextString();
                                                        else if (v2.equals("LBS_GPS"))
                                                            curdev.gps = jsonReader.nextString();
                                                        else if (v2.equals("GSM"))
                                                            curdev.gsm = jsonReader.nextString();
                                                        else if (v2.equals("ON"))
                                                            curdev.on = jsonReader.nextString();
                                                        else if (v2.equals("OFF_30DAYS"))
                                                            curdev.off_30days = jsonReader.nextString();
                                                        else if (v2.equals("ON_TEXT"))
                                                            curdev.ontext = jsonReader.nextString();
                                                        else if (v2.equals("IGN"))
                                                            curdev.ign = jsonReader.nextString();
                                                        else if (v2.equals("SAT"))
                                                            curdev.sat = jsonReader.nextString();
                                                        else if (v2.equals("TMP"))
                                                            curdev.tmp = jsonReader.nextString();
                                                        else if (v2.equals("V"))
                                                            curdev.v = jsonReader.nextString();
                                                        else if (v2.equals("V_STATE"))
                                                            curdev.v_state = jsonReader.nextInt();
                                                        else if (v2.equals("EPWR"))
                                                            curdev.epwr = jsonReader.nextString();
                                                        else if (v2.equals("IPWR"))
                                                            curdev.ipwr = jsonReader.nextString();
                                                        else if (v2.equals("BAT_MAH"))
                                                            curdev.batmah = jsonReader.nextString();
                                                        else if (v2.equals("TS"))
                                                            curdev.ts = jsonReader.nextString();
                                                        else if (v2.equals("TSCRD"))
                                                            curdev.tscrd = jsonReader.nextString();
                                                        else if (v2.equals("TS_TZ"))
                                                            curdev.ts_tz = jsonReader.nextLong();
                                                        else if (v2.equals("PANIC"))
                                                            curdev.panic = jsonReader.nextString();
                                                        else if (v2.equals("ALARM"))
                                                            curdev.alarm = jsonReader.nextString();
                                                        else if (v2.equals("TEXTINFO"))
                                                            curdev.textinfo = jsonReader.nextString();
                                                        else if (v2.equals("TEXTINFOPAK"))
                                                            curdev.textinfopak = jsonReader.nextString();
                                                        else if (v2.equals("TEXTINFOTS"))
                                                            curdev.textinfots = jsonReader.nextString();
                                                        else if (v2.equals("ALWAYS_ON_TEXT"))
                                                            curdev.alwayson = jsonReader.nextString();
                                                        else if (v2.equals("ALWAYS_ON"))
                                                            curdev.alwaysond = jsonReader.nextString();
                                                        else if (v2.equals("ENGLISH_MODE"))
                                                            curdev.englishmode = jsonReader.nextString();
                                                        else if (v2.equals("TIMEOFF"))
                                                            curdev.timeoff = jsonReader.nextString();
                                                        else if (v2.equals("AGPS_ENABLED"))
                                                            curdev.agpsenabled = jsonReader.nextString();
                                                        else if (v2.equals("BLACKBOXENABLED"))
                                                            curdev.blackboxenabled = jsonReader.nextString();
                                                        else if (v2.equals("SMSWAITTIMEGSMREGISTRATION"))
                                                            curdev.smswaittimegsmregistration = jsonReader.nextString();
                                                        else if (v2.equals("SMSWAITTIMEBEFORESLEEP"))
                                                            curdev.smswaittimebeforesleep = jsonReader.nextString();
                                                        else if (v2.equals("AUDIOCHECKMAXTIME"))
                                                            curdev.audiocheckmaxtime = jsonReader.nextString();
                                                        else if (v2.equals("SATELLITESEARCHMAXTIME"))
                                                            curdev.sattelitesearchmaxtime = jsonReader.nextString();
                                                        else if (v2.equals("SMSMODE"))
                                                            curdev.smsmode = jsonReader.nextString();
                                                        else if (v2.equals("BATTERYNOTIFY"))
                                                            curdev.batterynotify = jsonReader.nextString();
                                                        else if (v2.equals("HIJACKNOTIFY"))
                                                            curdev.hijacknotify = jsonReader.nextString();
                                                        else if (v2.equals("EXTERNALPOWERWORKINGMODE"))
                                                            curdev.externalpowerworkingmode = jsonReader.nextString();
                                                        else if (v2.equals("EXTERNALINPUTWORKINGMODE"))
                                                            curdev.externalinputworkingmode = jsonReader.nextString();
                                                        else if (v2.equals("BUTTONWORKINGMODE"))
                                                            curdev.buttonworkingmode = jsonReader.nextString();
                                                        else if (v2.equals("ACCWORKINGMODE"))
                                                            curdev.accworkingmode = jsonReader.nextString();
                                                        else if (v2.equals("ACCNOTIFYMODE"))
                                                            curdev.accnotifymode = jsonReader.nextString();
                                                        else if (v2.equals("ACCSENSIVITY"))
                                                            curdev.accsensivity = jsonReader.nextString();
                                                        else if (v2.equals("ACCIDLETIME"))
                                                            curdev.accidletime = jsonReader.nextString();
                                                        else if (v2.equals("ALARMDATE_11"))
                                                            curdev.alarmdate_11 = jsonReader.nextString();
                                                        else if (v2.equals("ALARMDATE_12"))
                                                            curdev.alarmdate_12 = jsonReader.nextString();
                                                        else if (v2.equals("INTERVAL_1"))
                                                            curdev.interval_1 = jsonReader.nextString();
                                                        else if (v2.equals("WORKINGMODE_1"))
                                                            curdev.workingmode_1 = jsonReader.nextString();
                                                        else if (v2.equals("WORKINGDESC_1"))
                                                            curdev.workingdesc_1 = jsonReader.nextString();
                                                        else if (v2.equals("ALARMDATE_21"))
                                                            curdev.alarmdate_21 = jsonReader.nextString();
                                                        else if (v2.equals("ALARMDATE_22"))
                                                            curdev.alarmdate_22 = jsonReader.nextString();
                                                        else if (v2.equals("INTERVAL_2"))
                                                            curdev.interval_2 = jsonReader.nextString();
                                                        else if (v2.equals("WORKINGMODE_2"))
                                                            curdev.workingmode_2 = jsonReader.nextString();
                                                        else if (v2.equals("WORKINGDESC_2"))
                                                            curdev.workingdesc_2 = jsonReader.nextString();
                                                        else if (v2.equals("ADDRESS"))
                                                            curdev.place = jsonReader.nextString();
                                                        else jsonReader.skipValue();
                                                    }
                                                    catch (Exception ex){
                                                        jsonReader.skipValue();
                                                    }
                                                } //while 
                                                jsonReader.endObject();

                                            } // if jsonBeginObject
                                            else jsonReader.skipValue();
                                        } // while has next
                                    } // if equals state
                                    else jsonReader.skipValue();
                                }//while has next Json
                                jsonReader.endObject();
                            }//if device HasNext
                            else jsonReader.skipValue();
                        } //while hasnext
                        jsonReader.endObject();
                    }//if jsonBeginObject
                    else {
                        // A devices value that is not an object means no device state; the reader
                        // is closed and the widget gets the "no data" path.
                        jsonReader.close();
                        Log.d("soltetix widget", "got stats list - no devices");
                        return null;
                    }
                } //else if devices
                else {
                    jsonReader.skipValue();
                }
            } //while hasNext
            // Reaching the end of the top-level object returns curdev. Fields the server did not
            // send are left as the NewDeviceStatus constructor set them.
            jsonReader.endObject();
            jsonReader.close();
            Log.d("soltetix widget", "got stats list");
            return curdev;
        } catch (Exception e) {
            // Any parse or network exception, such as malformed JSON, a timeout or a failed cast,
            // is only logged, and control falls through to the null return below.
            Log.d("soltetix widget", e.toString());
        } finally {
            // Closes the response stream on every path, including early returns; an IOException
            // from close propagates to doInBackground, which turns it into null.
            if (in != null) {
                in.close();
            }
        }
        return null; //failed
    }




}
