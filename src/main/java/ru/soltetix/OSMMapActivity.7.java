package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;

public class OSMMapActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface {

    public static Context context;
    static Handler reloadHandlerM;
    static ProgressDialog waitd;
    public long notificationId;
    public boolean notificationOnce;
    public String api_key="";
    public String user_pwd="";
    public String server="";
    Cursor cursor=null;
    int sid=-1;
    public boolean notificationEmpty=true;
    public boolean notificationNow=false;
    public String notificationNew="";

    AlertDialog.Builder notificationDialog=null;

    boolean isTablet=false;
    boolean upd_warningA=false;
    boolean upd_warningB=false;
    public class noNotifyTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.show();

        }
        @Override
        protected String doInBackground(String... urls) {
            String result="fail";
            try {
                result=noNotifyRequest(urls[0]);

            } catch (IOException e) {
                waitd.dismiss();
                return "error.invalid url";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;

            if (waitd!=null)  waitd.dismiss();
        }
    }

    public void bnHistoryAction(View view)
    {

        Intent gothistory;
        try {
            if (cursor.moveToFirst()){
                gothistory=new Intent(context,HistoryActivity.class);
                gothistory.putExtra("name",cursor.getString(cursor.getColumnIndex("name")));
                gothistory.putExtra("sid",String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                gothistory.putExtra("id",String.valueOf(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))));
                gothistory.putExtra("lat",cursor.getString(cursor.getColumnIndex("lat")));
                gothistory.putExtra("lng",cursor.getString(cursor.getColumnIndex("lng")));
                gothistory.putExtra("imei",cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(gothistory);
                finish();
            }
        }
        catch (Exception e)
        {
            Log.d("osmmap", "map try gotoHistory with:" + e.toString());
        }
    }
    public void bnStateAction(View view)
    {

        Intent gostate;
        gostate=new Intent(context,NewDeviceStatesActivity.class);
        try {
            if (cursor.moveToFirst()){
                gostate.putExtra("id",String.valueOf(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))));
                startActivity(gostate);
                finish();
            }
        }
        catch (Exception e)
        {
            Log.d("osmmap", "map try gotoCommand with:" + e.toString());

        }
    }
    public SSLSocketFactory soltetixHttpsSocketFactory()
            throws Exception {

        KeyStore trustStore = null;
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream trustStoreStream = context.getResources()
                .openRawResource(R.raw.testcontrol);
        char[] password = "".toCharArray();

        trustStore.load(trustStoreStream, password);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagerFactory.getTrustManagers(), null);

        return context.getSocketFactory();
    }
    public void ShowNotification(String msgtext, final long ntid)
    {
        notificationDialog=new AlertDialog.Builder(context);
        notificationDialog.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.login_notification, null);
        TextView nt= (TextView) view.findViewById(R.id.login_noteText);
        CheckBox nc= (CheckBox) view.findViewById(R.id.login_noteHide);
        nt.setText(msgtext + "\n\n");
        nc.setChecked(false);
        notificationDialog.setView(view);
        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CheckBox nc = (CheckBox) view.findViewById(R.id.login_noteHide);
                if (nc.isChecked()) noNotification(ntid);

                notificationNow = false;

                dialog.dismiss();
            }
        });

        notificationDialog.show();


    }
    public void noNotification(long ntid)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            String reqs = server + "user/notify_noshow?";
            try
            {
                reqs+="api_key="+api_key+"&pwd="+ URLEncoder.encode(user_pwd,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {Log.d("osmmap",e.toString());}

            new noNotifyTask().execute(reqs+"&id="+String.valueOf(ntid));
        }
    }
    private String noNotifyRequest(String myurl)
            throws IOException
    {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn;

            // Starts the query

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

            if (((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error.invalid url";
            }
            is = conn.getInputStream();
            if (is==null) return "ok";
            return "ok";


        }
        catch (Exception e)
        {
            Log.d("osmmap",e.toString());
            return "exception";
        }
        finally {
            if (is != null) {
                is.close();
            }
        }
    }
    @Override
    public void dataUpdaterResult(Intent oincall)
    {
     if (waitd!=null)   waitd.dismiss();
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        String result=oincall.getStringExtra("result");

        Log.d("osmmap","dataservice result: "+result);

        upd_warningA=oincall.getBooleanExtra("updwarning_a",false);
        upd_warningB=oincall.getBooleanExtra("updwarning_b", false);

        if ((upd_warningA || upd_warningB) && !sPref.getBoolean("onetimeupgradewarning", false))
        {
            ed.putBoolean("onetimeupgradewarning", true).apply();
            final String appPackageName = getPackageName();// getPackageName() from Context or Activity object
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setCancelable(false);
            ad.setTitle(R.string.login_upd_warning_title);
            if (upd_warningA)  ad.setMessage(R.string.login_upd_warning_a);
            if (upd_warningB) {
                ad.setMessage(R.string.login_upd_warning_b);
                ad.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (
                            ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();

                }
            });
            upd_warningA = false;
            upd_warningB = false;
            ad.show();
        }
            if (result.equals("ok"))
            {

                notificationOnce=oincall.getBooleanExtra("notification_once",notificationOnce);
                notificationId=oincall.getLongExtra("notification_id",notificationId);
                notificationNew=oincall.getStringExtra("notification_new");
                notificationEmpty=oincall.getBooleanExtra("notification_empty",notificationEmpty);
                if (!notificationOnce && !notificationEmpty && !notificationNow)
                {
                    ed.putLong("notificationId",notificationId);
                    notificationNow=true;
                    notificationOnce=true;
                    ed.putBoolean("notificationOnce", true);
                    ShowNotification(notificationNew,notificationId);
                    ed.commit();
                }

                try {
                    if (!cursor.isClosed()) {
                        cursor.requery();
                        if (cursor.moveToFirst()) {
                            if (isTablet) fillStats(cursor);
                            PanTo(cursor.getString(cursor.getColumnIndex("lat"))
                                    , cursor.getString(cursor.getColumnIndex("lng")));
                        } else {
                            Log.d("osmmap","no record, goto main");
                            startActivity(new Intent(context,NewSolteTixActivity.class));
                            finish();
                        }

                    }
                } catch (Exception e) {
                    Log.d("osmmap","try panto after db write with "+e.toString());
                }

            }
            else
            {
                if (result.equals("no_devices"))
                {
                    SolteTixDB db=new SolteTixDB(context);
                    if (cursor.getCount()>0)
                        db.db.delete("newdevstats", null, null);
                    db.close();

                    AlertDialog.Builder md = new AlertDialog.Builder(context);
                    md.setMessage(getString(R.string.newmain_nodevices));
                    md.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    md.show();

                }
                else
                { if (!result.equals("requery")) {
                    if (result.equals("error.invalid url")) {
                        Log.d("osmmap", getString(R.string.error_conn_error));
                    } else {
                        if (result.equals("auth error")) {
                            Toast.makeText(context,getString(R.string.ec2001b),Toast.LENGTH_LONG).show();
                            unlogin();
                        } else {
                            if (result.equals("monitoring error")) {
                                Toast.makeText(context,getString(R.string.monitoring_error),Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                }
                }
            }
    }

    public void unlogin()

    {
        Log.d("osmmap","enter unlogin");
        SharedPreferences sPref = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        boolean rm=sPref.getBoolean("rememberme_key",false);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("notificationOnce", false);
        ed.putBoolean("one_device_enable", false);
        ed.putBoolean("onetimeupgradewarning", false);

        ed.putString("user_profile_phone","");
        ed.putString("user_profile_email","");

        ed.putInt("last_vis_pos",0);
        ed.putBoolean("service_loop_stop", false);
        ed.remove("map_cluster_toggle");

        if (rm)
        {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", true);
            ed.putString("api_key","");

            ed.commit();

        }
        else
        {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors",false);

            ed.putString("api_key","");
            ed.putString("user_pwd", "");
            ed.putString("user_login", "");
            ed.putString("filter", "");

            ed.putBoolean("lang_not_set", true);
            ed.commit();

        }
        Log.d("osmmap","keys purge");
        SolteTixDB db=new SolteTixDB(context);
        db.db.delete("newdevstats",null,null);
        db.close();
        ed.putBoolean("ftload_fl", true);
        ed.commit();
        final Intent intent = new Intent(context, loginActivity.class);
        context.startActivity(intent);
        ((Activity)context).finish();

    }

    public int getMarkerIcon (int iStatus,int iLevel)
    {
        String str="marker_"+String.valueOf(iStatus)+"_"+String.valueOf(iLevel);
        int icId=getResources().getIdentifier(str,"drawable",getPackageName());

        return icId;
    }
    public int getMarkerArrowIcon (int cAng)
    {
        String str="marker_triangle_"+String.valueOf(cAng);
        int icId=getResources().getIdentifier(str,"drawable",getPackageName());

        return icId;
    }

    public void refreshSimBal(View view)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
        {
            int simNumber=-1;
            if (view!=null && view.getTag()!=null) {
                try {
                    simNumber = (Integer) view.getTag();
                } catch (Exception e) {
                    simNumber = -1;
                }

            }

            String reqs=server+"monitoring/sim_get_balance?";

            try {
                reqs+="api_key="+api_key+"&pwd="+ URLEncoder.encode(user_pwd,"UTF-8")+
                        "&server_device_id="+String.valueOf(sid);
                if (simNumber>0)
                {
                    reqs+="&sim="+String.valueOf(simNumber);
                }
            } catch (UnsupportedEncodingException e) {Log.d("osmmap",e.toString());}

            if (waitd!=null) {
                waitd.setMessage(getString(R.string.nt_wait));
                waitd.show();
            }
            new getSimBalTask(simNumber).execute(reqs);
        }
        else
            Toast.makeText(this,getString(R.string.error_network_offline),Toast.LENGTH_LONG).show();

    }

    public void writelog(String log)
    {
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            Log.d("osmmap","fling event x:"+String.format("%f",velocityX)+" y:"+String.format("%f",velocityY));
            if (!(Math.abs(velocityX)>Math.abs(velocityY)))
            {
                if (velocityY>0)
                    //down swipe - load events
                    reloadHandlerM.sendEmptyMessage(7);
            }


            return true;
        }


    }

}
