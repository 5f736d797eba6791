package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.stream.JsonReader;
import com.yandex.mapkit.places.panorama.PanoramaService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDevice;
import ru.soltetix.DB.NewDeviceType;

public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener   {

    public static boolean firsttimeload=true;
    public static Context context;
    public static boolean loadtimer_fl;

    public String api_key = "";
    public String user_pwd="";

    public String mapsource = "";
    public String server = "";
    public boolean notificationNow = false;
    AlertDialog.Builder notificationDialog =null;
    public boolean isTablet=false;
    boolean mapr;

    Thread yaThread;

    private LocationManager locationManager;

    ProgressDialog waitd;

    NoSlidingPaneLayout slidelay;

    List<NewDevice> devList;
    List<NewDeviceType> devTypeList;
    Cursor Mcursor;
    SolteTixDB releaseDB;

    public boolean justStarted;

    DataUpdater mDataUpdater;

    private NewDeviceAdapter newdeviceAdapter;


    public void unlogin(){
        Log.d("devlistact", "enter unlogin");
        writelog("dev unlogin begin");
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key),MODE_PRIVATE);
        boolean rememberme = sPref.getBoolean("rememberme_key",false);
        SharedPreferences.Editor ed2 = sPref.edit();
        ed2.putBoolean("notificationOnce",false);
        ed2.putBoolean("one_device_enable",false);
        ed2.putBoolean("onetimeupgradewarning", false);
        ed2.putString("user_profile_phone", "");
        ed2.putString("user_profile_email", "");
        ed2.putInt("last_vis_pos", 0);
        ed2.putBoolean("service_loop_stop", false);
        ed2.remove("map_cluster_toggle");
        ed2.remove("simbal_refresh_hint");
        if (rememberme)
        {
            ed2.putBoolean("rememberme_key", false);
            ed2.putBoolean("filleditors", true);
            ed2.putString("api_key", "");
            ed2.commit();
        }
        else {
            ed2.putBoolean("rememberme_key", false);
            ed2.putBoolean("filleditors", false);
            ed2.putString("api_key", "");
            ed2.putString("user_pwd", "");
            ed2.putString("user_login", "");
            ed2.putString("filter", "");
            ed2.putBoolean("lang_not_set", true);
            ed2.commit();
        }
        writelog("dev unlogin write sharedpref");
        Log.d("devlistact", "keys purge");

        loadtimer_fl=false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SolteTixDB db3 = new SolteTixDB(context);
                db3.db.delete("newdevstats", null, null);
                db3.close();
            }
        },500);

        newdeviceAdapter.getCursor().close();
        firsttimeload = true;
        ed2.putBoolean("ftload_fl",true);
        ed2.commit();
        writelog("dev unlogin db erase");
        Intent intent = new Intent(context, loginActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(context.getResources().openRawResource(R.raw.testcontrol), "".toCharArray());
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private String inetRequest(String urlString) throws IOException {
        writelog("dev inetrequest begin");
        String result="";
        InputStream is = null;
        try {
            String url=urlString.split("\\?")[0];
            String data=urlString.split("\\?")[1];
            URL u = new URL(url);
            HttpURLConnection conn;
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();
            int response = ((HttpURLConnection) conn).getResponseCode();
            if (response == 200) {
                is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(isr);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {
                        String n = reader.nextString();
                        if (n.equals("1001")) {
                            result="ok";
                        } else if (n.equals("2001") || n.equals("2115") || n.equals("2116")) {
                            result="auth error";
                        }
                        else if (n.equals("3001")) {
                            result="monitoring error";
                        }
                    }
                    else if (result.equals("ok") && name.equals("devices")) {
                        devList=new ArrayList<NewDevice>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if (!reader.nextName().equals("")) {
                                reader.beginObject();
                                String name2;
                                String deviceName="";
                                String simPhone="";
                                String simPhone2="";
                                int id=-1;
                                int sid=-1;
                                int type=-1;
                                int owner=-1;
                                String imei="";
                                while (reader.hasNext()) {
                                    name2 = reader.nextName();
                                    if (name2.equals("id")) {
                                        id = reader.nextInt();
                                    } else if (name2.equals("server_device_id")) {
                                        sid = reader.nextInt();
                                    } else if (name2.equals("type")) {
                                        type = reader.nextInt();
                                    } else if (name2.equals("imei")) {
                                        long imeiLong=reader.nextLong();
                                        imei=String.format(Locale.US,"%d",imeiLong);
                                        int imeilen=15-imei.length();
                                        if (imeilen>0) {
                                            for (int i=0;i<imeilen;i++) {
                                                imei="0"+imei;
                                            }
                                        }
                                        else if (imeilen<0) {
                                            imei=imei.substring(0,14);
                                        }
                                    } else if (name2.equals("phone")) {
                                        simPhone=reader.nextString();
                                    } else if (name2.equals("phone_2")) {
                                        simPhone2=reader.nextString();
                                    } else if (name2.equals("name")) {
                                        deviceName=reader.nextString();
                                    } else if (name2.equals("owner")) {
                                        owner=reader.nextInt();
                                    }
                                    else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                NewDevice newdev= new NewDevice(id,sid,type,imei,deviceName,simPhone,simPhone2,owner);
                                devList.add(newdev);
                            }
                        }
                        reader.endObject();
                    }
                    else if (result.equals("ok") && name.equals("device_type")) {
                        devTypeList=new ArrayList<NewDeviceType>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            if (!reader.nextName().equals("")) {
                                reader.beginObject();
                                String name2;
                                String dtName="";
                                int id=-1;
                                int code=-1;
                                while (reader.hasNext()) {
                                    name2 = reader.nextName();
                                    if (name2.equals("id")) {
                                        id=reader.nextInt();
                                    } else if (name2.equals("code")) {
                                        code=reader.nextInt();
                                    } else if (name2.equals("name")) {
                                        dtName=reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                NewDeviceType newdt= new NewDeviceType(id,code,dtName);
                                devTypeList.add(newdt);

                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            } else {
                writelog("dev inetrequest error");
                return "error.invalid url";
            }
            writelog("dev inetrequest exit");
            if (is != null)
                is.close();
            return result;

        } catch (Exception e) {
            if (is != null)
                is.close();
            return "error.invalid url";

        }
        finally {
            if (is != null)
                is.close();
        }
    }

    public void getDevTypes(boolean refreshOnly) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            String  url = server + "monitoring/device_type?";
            try {
                url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }
            writelog("dev start getdevtypestask");
            new getDevsTypesTask(refreshOnly).execute(url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("devlistact", "destroy dev");
        if (newdeviceAdapter != null)
            newdeviceAdapter.getCursor().close();
        if (releaseDB !=null)
        releaseDB.close();
        firsttimeload=false;

        loadtimer_fl =false;

        if (waitd!=null)
            waitd.dismiss();

        writelog("dev ondestroy");
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (isTablet) {
            Log.d("devlistact", "is open "+String.valueOf(slidelay.isOpen()));
            editor.putBoolean("open_main_pane", slidelay.isOpen());
            editor.commit();
            if (Mcursor!=null)
                if (!Mcursor.isClosed())
                    Mcursor.close();

            mapr=false;
            yaThread=null;
            if (locationListener!=null) {
                locationListener=null;
            }
            if (locationManager!=null) {
                locationManager = null;
            }
        }

        if (findViewById(R.id.newmain_download_notready_lay)!=null) {
            editor.putInt("loadingplatestate",findViewById(R.id.newmain_download_notready_lay).getVisibility()).apply();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadtimer_fl =true;

        SharedPreferences sPref;
        sPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        server = sPref.getString("server",getString(R.string.newhost));
        if (isTablet) {
            try {
                startRequestLocation();
            }
            catch (Exception e){
                Log.d("devlistact", "try start locations update with exc." + e.getMessage());
            }
            mapsource.equals("osm");
        }
        NewSolteTixActivity.this.justStarted=false;
        Log.d("devlistact", "resume dev");
        writelog("dev onresume");
        newdeviceAdapter.getCursor().requery();
    }


    public void ShowNotification(String message, long notificationId) {
        notificationDialog = new AlertDialog.Builder(NewSolteTixActivity.context);
        notificationDialog.setCancelable(false);

        final View view = getLayoutInflater().inflate(R.layout.login_notification,null);
        ((TextView)view.findViewById(R.id.login_noteText)).setText(message+"\n\n");
        ((CheckBox)view.findViewById(R.id.login_noteHide)).setChecked(false);
        notificationDialog.setView(view);
        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (((CheckBox)view.findViewById(R.id.login_noteHide)).isChecked())
                {
                    noNotification(notificationId);
                }
                NewSolteTixActivity.this.notificationNow=false;
                dialog.dismiss();
            }
        });

        notificationDialog.show();
    }

    public void noNotification(long notificationid) {
        //закрытие уведомления
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            String url=server+"user/notify_noshow?";
            try {
                url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }
            url+="&id="+String.valueOf(notificationid);
            Log.d("devlistact", "notify_noshow id=" + String.valueOf(notificationid));
            new noNotifyTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    private String noNotifyRequest(String urlString) throws IOException {
        InputStream is = null;
        try {
            URL u = new URL(urlString);
            HttpURLConnection conn;
            //проверяем, https или http соединение
            //выполняем запрос
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("GET");
            }
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            //разбираем ответ
            int response = ((HttpURLConnection) conn).getResponseCode();
            if (response == 200) {
                is = conn.getInputStream();

                if (is != null)
                    is.close();
                return "ok";

            } else {
                return "error.invalid url";
            }
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "exception";

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public void getDevStats(){
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            mDataUpdater.onceUpdate();
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String delDevRequest(String urlString) throws IOException {
        InputStream is = null;
        try {
            URL u = new URL(urlString);
            HttpURLConnection conn;
            // "OK" when the last code is 1001 or no code was sent, otherwise the last code
            String resultCode="OK";

            //проверяем, https или http соединение
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setReadTimeout(20 * 1000 /* milliseconds */);
            conn.setConnectTimeout(25 * 1000 /* milliseconds */);
            conn.setDoInput(true);

            //разбираем ответ
            Log.d("devlistact", "send deldev request " + u.getPath());
            conn.connect();
            int response = ((HttpURLConnection) conn).getResponseCode();

            if (response == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on deldev");

                InputStreamReader isr = new InputStreamReader(is,"UTF-8");
                JsonReader reader=new JsonReader(isr);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name=reader.nextName();
                    if (name.equals("code")) {
                        resultCode =reader.nextString();
                        if (resultCode.equals("1001")) {
                            resultCode = "OK";
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            }
            else  return String.valueOf(response);
            if (is != null)
                is.close();
            return resultCode;
        } catch (Exception e) {
            Log.d("devlistact", e.toString());
            return "error.invalid url";

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public void delDev(String devid){
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            String  url = server + "monitoring/device_remove?api_key="+api_key;
            try {
                url += "&pwd="+URLEncoder.encode(user_pwd,"UTF-8") + "&device_id="+devid;
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }

            new delDevTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String refuseDelegateRequest(String urlString) throws IOException {
        Log.d("devlistact", "delegate request begin");
        InputStream is = null;
        String result="";
        try {
            String urls=urlString.split("\\?")[0];
            String data=urlString.split("\\?")[1];

            URL u = new URL (urls);
            HttpURLConnection conn;
            //проверяем, https или http соединение
            if (u.toString().contains("https")) {
                conn = (HttpsURLConnection) u.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) u.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }

            conn.setReadTimeout(20 * 1000 /* milliseconds */);
            conn.setConnectTimeout(25 * 1000 /* milliseconds */);
            conn.setDoInput (true);
            conn.setDoOutput (true);
            DataOutputStream dos= new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(data);
            dos.flush();
            dos.close();
            int response = ((HttpURLConnection)conn).getResponseCode();
            //разбираем ответ

            if (response == 200) {
                is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is,"UTF-8");
                JsonReader reader=new JsonReader(isr);
                reader.beginObject();
                while (reader.hasNext()) {
                    String name=reader.nextName();
                    if (name.equals("code")) {
                        result=reader.nextString();

                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
                if (is != null)
                    is.close();
                return result;
            }
            else {
                Log.d("devlistact", "deleg request error");
                return "error.invalid url";
            }
            } catch (Exception e) {
                if (is != null)
                    is.close();
                return "error.invalid url";
            }
            finally {
                if (is != null)
                    is.close();

        }
    }


    public void delGroup(String gid){
        //удаляем группу, после чего обновляем список групп
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            String  url = server + "monitoring/group_remove?api_key="+api_key;
            try {
                url += "&pwd="+URLEncoder.encode(user_pwd,"UTF-8") + "&id="+gid;
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }

            new delGroupTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG)
                    .show();
        }
        SolteTixDB db0=new SolteTixDB(context);
        db0.deleteGroup(Long.valueOf(gid));
        db0.close();
        newdeviceAdapter.getCursor().requery();
    }

}
