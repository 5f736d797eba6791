package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;

public class NewYMactivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener {

    MapView mapView;

    // менеджер подключения к GPS
    private LocationManager locationManager;

    static Handler reloadHandlerM;

    static ProgressDialog waitd;

    Thread reloadTimerM;

    SolteTixDB releaseDB;
    SlidingPaneLayout slidelay;

    public String api_key = "", user_pwd = "", server = "";
    Cursor cursor = null;

    public static Context context;
    public static boolean loadtimer_flM = false;
    boolean mapr = false;
    long sid = 0;

    public boolean notificationOnce, notificationEmpty = true, notificationNow = false ;
    public String notificationNew = "";
    public long notificationId;
    AlertDialog.Builder notificationDialog = null;
    boolean isTablet = false;
    boolean upd_warningA = false, upd_warningB = false;

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        MapKitFactory.getInstance().onStart();

        // инициализируем карту после небольшой паузы
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

        // readDB
        String Where = "sid=" + String.format("%d", sid);
        try {
            cursor = releaseDB.db.query("newdevstats", null, Where, null, null, null, null);
        } catch (Exception ex) {
            Log.d("mapact", "read DB with " + ex.toString());
        }

        if ((cursor != null) && (cursor.moveToFirst())) {
            Log.d("mapact", "pre initmap");
            InitMap();
            Log.d("mapact", "post initmap");
        }
            }
        }, 200);
    }

    // Поток, который принудительно обновляет данные раз в upd_interval сек
    @Override
    public void onResume() {
        Log.d("mapact", "map resume");
        writelog("map resume");
        super.onResume();
        loadtimer_flM = true;
        if (!reloadTimerM.isAlive()) {
            reloadTimerM = new Thread(new Runnable() {
                public void run() {
                    SharedPreferences shprefs = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                    int i = 0;
                    int t = shprefs.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                    try {
                        while (loadtimer_flM) {
                            if (loadtimer_flM && i == t) {
                                Log.d("mapact", "inside timer:" +reloadTimerM.getName());
                                writelog("inside timer:" +reloadTimerM.getName());
                                reloadHandlerM.sendEmptyMessage(3);
                                i = 0;
                            }
                            TimeUnit.SECONDS.sleep(1);
                            i++;
                        }
                    } catch (InterruptedException ex) {
                        writelog("timer with" + ex.toString());
                    } catch (Exception ex) {
                        writelog("timer with"+ex.toString());
                    }
                    Log.d("mapact", "exit timer:" +reloadTimerM.getName());
                }
            });
            reloadTimerM.start();
        }
        reloadHandlerM.sendEmptyMessage(5);
        try {
            startRequestLocation();
        } catch (Exception ex) {
            Log.d("mapact",  "try start locations update with exc." + ex.getMessage());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            stopRequestLocation();
        } catch (Exception ex) {
            Log.d("mapact",  "try stop locations update with exc." + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        loadtimer_flM = false;
        Log.d("mapact", "map destroy");
        writelog("map destroy");
        if (waitd != null) waitd.dismiss();

        if (cursor != null && !cursor.isClosed()) cursor.close();
        if (releaseDB.db.isOpen()) releaseDB.close();

        mapr = false;

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        if (isTablet) {
            ed.putBoolean("open_state_pane", slidelay.isOpen());
            ed.commit();
        }

        if (locationListener!=null) locationListener = null;
        if (locationManager!=null) locationManager = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d("mapact", "stop map");
        writelog("map stop");
        loadtimer_flM = false;
        super.onStop();
        mapView.onStop();
        MapKitFactory.getInstance().onStop();

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(context, NewSolteTixActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        this.onBackPressed();
        return true;
    }

    public void bnCommandAction(@SuppressWarnings("unused") View v) {
        try {
            if (cursor != null && cursor.moveToFirst()) {

                Intent intent = new Intent(context, NewShortCommands.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoCommand with:" + ex.toString());
        }
    }

    public void bnTrackAction(@SuppressWarnings("unused") View v) {
        try {
            if (cursor != null && cursor.moveToFirst()) {

                Intent intent = new Intent(context, NewTrackActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoTrack with:" + ex.toString());
        }
    }

    public void bnHistoryAction(@SuppressWarnings("unused") View v) {
        try {
            if (cursor != null && cursor.moveToFirst()) {

                Intent intent = new Intent(context, HistoryActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoHistory with:" + ex.toString());
        }
    }

    public void bnStateAction(@SuppressWarnings("unused") View v) {
        Intent intent = new Intent(context, NewDeviceStatesActivity.class);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoCommand with:" + ex.toString());
        }
    }


    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception
    {
        // фабрика сокетов с доверенными сертификатами из raw-ресурса
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = context.getResources().openRawResource(R.raw.testcontrol);
        trustStore.load(in, "".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }


    public void ShowNotification(final String notification, final long ntid) {
        // Build an AlertDialog
        notificationDialog = new AlertDialog.Builder(context);
        notificationDialog.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.login_notification, null);
        TextView noteText = (TextView)view.findViewById(R.id.login_noteText);
        noteText.setText(notification+"\n\n");
        CheckBox hidenote = (CheckBox)view.findViewById(R.id.login_noteHide);
        hidenote.setChecked(false);
        notificationDialog.setView(view);

        // add a button
        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckBox hidenote = (CheckBox)view.findViewById(R.id.login_noteHide);
                if (hidenote.isChecked()) noNotification(ntid);
                notificationNow = false;
                dialog.dismiss();
            }
        });
        try {
            notificationDialog.show();
        } catch (Exception ex) {
            // что тут можно сделать? :-)
        }
    }

    public void noNotification(long ntid) {
        // отключить показ уведомления на сервере
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            String url = server+"user/notify_noshow?";
            try {
                url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd,"UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.d("mapact", ex.toString());
            }
            url +="&id="+String.valueOf(ntid);
            Log.d("mapact", server + "user/notify_noshow?id=" + String.valueOf(ntid));
            new noNotifyTask().execute(url);
        }
    }

    public class noNotifyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // ответ не используется, важно только, что запрос прошёл
            try {
                return noNotifyRequest(urls[0]);
            } catch (IOException ex) {
                waitd.dismiss();
                return "error.invalid url";
             }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;
            if (waitd != null) waitd.dismiss();
        }
    }

    private String noNotifyRequest(String address) throws IOException {
        InputStream is = null;
        HttpURLConnection conn;

        try {
            URL url = new URL(address);
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("GET");
            }
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                return "error.invalid url";
            }
            is = conn.getInputStream();
            if (is == null) return "ok";
        } catch (Exception ex) {
            Log.d("mapact", ex.toString());
            return "exception";
        } finally {
            if (is != null) is.close();
        }
        return "ok";
    }

    public void unlogin() {
        // выход: сброс настроек, очистка таблицы устройств и переход на экран входа
        Log.d("mapact", "enter unlogin");
        SharedPreferences shprefs = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        boolean rememberMe = shprefs.getBoolean("rememberme_key", false);
        SharedPreferences.Editor ed = shprefs.edit();
        ed.putBoolean("one_device_enable", false);
        ed.putBoolean("notificationOnce", false);
        ed.putBoolean("one_device_enable", false);
        ed.putBoolean("onetimeupgradewarning", false);
        ed.putString("user_profile_phone", "");
        ed.putString("user_profile_email", "");
        ed.putInt("last_vis_pos", 0);
        ed.putBoolean("service_loop_stop", false);
        ed.remove("map_cluster_toggle");
        if (rememberMe) {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", true);
            ed.putString("api_key", "");
            ed.commit();
        } else {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", false);
            ed.putString("api_key", "");
            ed.putString("user_pwd", "");
            ed.putString("user_login", "");
            ed.putString("filter", "");
            ed.putBoolean("lang_not_set", true);
            ed.commit();
        }
        Log.d("mapact", "keys purge");
        SolteTixDB db = new SolteTixDB(context);
        db.db.delete("newdevstats", null,null);
        db.close();
        ed.putBoolean("ftload_fl", true);
        ed.commit();
        Intent intent = new Intent(context, loginActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    @Override
    public void dataUpdaterResult(Intent intent) {
        if (waitd != null) waitd.dismiss();

        final SharedPreferences shprefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = shprefs.edit();

        String result = intent.getStringExtra("result");
        Log.d("mapact", "dataservice result: " + result);

        upd_warningA = intent.getBooleanExtra("updwarning_a",false);
        upd_warningB = intent.getBooleanExtra("updwarning_b",false);
        if ((upd_warningA||upd_warningB) && !shprefs.getBoolean("onetimeupgradewarning",false)) {
            ed.putBoolean("onetimeupgradewarning",true).apply();
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(R.string.login_upd_warning_title);
            if (upd_warningA) builder.setMessage(R.string.login_upd_warning_a);
            if (upd_warningB) {
                builder.setMessage(R.string.login_upd_warning_b);
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }
            });
            upd_warningA = false;
            upd_warningB = false;
            builder.show();
        }

        if (result.equals("ok")) {
            notificationOnce = intent.getBooleanExtra("notification_once",notificationOnce);
            notificationId = intent.getLongExtra("notification_id",notificationId);
            notificationNew = intent.getStringExtra("notification_new");
            notificationEmpty = intent.getBooleanExtra("notification_empty",notificationEmpty);
            if (!notificationOnce && !notificationEmpty && !notificationNow) {
                ed.putLong("notificationId",notificationId);
                notificationNow = true;
                notificationOnce = true;
                ed.putBoolean("notificationOnce",true);
                ShowNotification(notificationNew,notificationId);
                ed.commit();
            }
            try {
                if (!cursor.isClosed()) {
                    cursor.requery();
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        if (isTablet) fillStats(cursor);
                        PanTo(cursor.getString(cursor.getColumnIndex("lat")), cursor.getString(cursor.getColumnIndex("lng")));
                    } else {
                        Log.d("mapact", "no record, goto main");
                        Intent intent1 = new Intent(context, NewSolteTixActivity.class);
                        startActivity(intent1);
                        finish();
                    }
                }
            }  catch (Exception ex) {
                writelog("try panto after db write with "+ex.toString());
            }

        } else if (result.equals("no_devices")) {
            SolteTixDB db = new SolteTixDB(context);
            if (cursor.getCount() > 0) db.db.delete("newdevstats", null,null);
            db.close();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.newmain_nodevices));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else if (result.equals("requery")) {
        } else if (result.equals("error.invalid url")) {
            Log.d("mapact", getString(R.string.error_conn_error));
        } else if (result.equals("auth error")) {
            Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            unlogin();
        } else if (result.equals("monitoring error")) {
            Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
        }
    }

    public int getMarkerIcon(int style, int sub) {
        String s = "marker_"+String.valueOf(style)+"_"+String.valueOf(sub);
        return  this.getResources().getIdentifier( s, "drawable", this.getPackageName() );
    }
    public int getMarkerArrowIcon(int style) {
        String s = "marker_triangle_"+String.valueOf(style);
        return this.getResources().getIdentifier(s, "drawable", this.getPackageName());
    }
}
