/*
 * Screen for creating a new friend link for a device, or editing an existing one, then sending it
 * to the server and returning to the FriendLinks list. onCreate reads the server address and
 * credentials from shared preferences and applies the saved language. It picks add or edit mode
 * from the "flid" extra, fills the form, and attaches a click handler that builds a query URL for
 * the matching endpoint. The AddLink or EditLink task posts that URL and turns the HTTP status or
 * JSON "code" into a result string. onPostExecute maps that string to a toast and, on success, to
 * navigation back to the list.
 */
package ru.soltetix;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.utils.LanguageSelector;

public class AddEditFriendLink extends AppCompatActivity {
    /**
     * Log tag shared by the activity and both worker tasks.
     */
    public static String TAGd="add/edit fl activity";
    public Context context;
    /**
     * Server-side device id from the "devid" extra, or -1 when absent; it is sent as
     * server_device_id when adding and passed back to FriendLinks as "devsid".
     */
    long sid;
    String _devname;
    String server, api_key,user_pwd, serverV13;
    /**
     * Id of the link being edited; a negative value (the default -1) selects add mode both in the
     * form setup and in the choice of click handler.
     */
    int flid=-1;
    String flname="",fldate="";
    /**
     * 1 means a limited link and maps to spinner position 0; any other value maps to position 1.
     */
    int fllimited=1;

    /**
     * expireDateStr holds the "dd.MM.yyyy" part chosen in the date dialog until the time dialog
     * appends "HH:mm"; defaultDTStr is today at 23:59 in the same format as the expiry field.
     */
    String expireDateStr="", expireTimeStr="",defaultDTStr="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //чтение настроек
        SharedPreferences sharedPref =   this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The server value is used as a prefix and endpoint paths such as "user/friend_add?" are
        // appended to it with no separator added.
        server = sharedPref.getString("server",this.getString(R.string.newhost));
        api_key = sharedPref.getString("api_key", "");
        user_pwd = sharedPref.getString("user_pwd", "");

        context = this;


        //смена языка
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        LanguageSelector lusel = new LanguageSelector(context);
        String[] langlist = getResources().getStringArray(R.array.locale_list);
        // The saved "language" preference is an index into locale_list; if it is unset,
        // LanguageSelector supplies an index matched from the current system language.
        conf.locale = new Locale(langlist[sharedPref.getInt("language", lusel.matchLangLocale(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.addedit_friendlink);

        MaterialToolbar mToolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        sid = i.getLongExtra("devid", -1);
        _devname=i.getStringExtra("devname");
        flid=i.getIntExtra("flid",-1);
        flname=i.getStringExtra("flname");
        fldate=i.getStringExtra("fldate");
        SimpleDateFormat parseWebDateTime=new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Date defaultDT=new Date();
        // Only hours and minutes are overwritten, so the default expiry is today at 23:59 in local
        // time; seconds are dropped by the format.
        defaultDT.setHours(23); defaultDT.setMinutes(59);
        defaultDTStr=parseWebDateTime.format(defaultDT);
        if (i.hasExtra("fllimited"))fllimited=i.getIntExtra("fllimited",1);

        if (flid<0){//добавление
            getSupportActionBar().setTitle(getString(R.string.fl_add_title));
            ((Button) findViewById(R.id.fl_addlink)).setText(getString(R.string.add));
            ((TextView)findViewById(R.id.fl_expire)).setText(defaultDTStr);
        }else{//правка
            getSupportActionBar().setTitle(getString(R.string.fl_edit_title));
            ((Button) findViewById(R.id.fl_addlink)).setText(getString(R.string.save));
            ((EditText) findViewById(R.id.fl_newlink_name)).setText(flname);

            // In edit mode the "fldate" extra is expected to be present; "0" marks a link without
            // expiry, the same value the click handlers send when the checkbox is ticked.
            if (fldate.equals("0")){
                ((CheckBox) findViewById(R.id.fl_newlink_expire0)).setChecked(true);
                ((TextView)findViewById(R.id.fl_expire)).setText(defaultDTStr);
            }else {
                ((TextView)findViewById(R.id.fl_expire)).setEnabled(true);
                ((CheckBox) findViewById(R.id.fl_newlink_expire0)).setChecked(false);
                ((TextView)findViewById(R.id.fl_expire)).setText(fldate);
            }
            // Inverse of the mapping in the click handlers: limited 1 selects position 0, which is
            // sent back as limited=1.
            if (fllimited==1)    ((Spinner) findViewById(R.id.fl_link_type_sp)).setSelection(0);
            else    ((Spinner) findViewById(R.id.fl_link_type_sp)).setSelection(1);

        }



        //обработчик галки бессрочной ссылки
        ((CheckBox) findViewById(R.id.fl_newlink_expire0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A ticked no-expiry box disables the expiry field so no date can be picked while
                // the link is unlimited.
                findViewById(R.id.fl_expire).setEnabled(!b);
            }
        }
        );

        // The button gets exactly one of two handlers: add mode calls friend_add with the device
        // id, edit mode calls friend_edit with the link id.
        if (flid<0){
            //обработчик кнопки добавления ссылки
            ((Button) findViewById(R.id.fl_addlink)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // Without an active connected network, only a toast is shown and no request is
                    // built.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        String[] _URls = new String[1];
                        _URls[0] = server+"user/friend_add?";
                        //убеждаемся что имя введено
                        if (((EditText) findViewById(R.id.fl_newlink_name)).getText().toString().trim().length()==0){
                                Toast.makeText(context, getString(R.string.fl_add_emptyname), Toast.LENGTH_LONG).show();
                                return;
                        }
                        try {
                            String lnk_expire=((TextView)findViewById(R.id.fl_expire)).getText().toString();
                            SimpleDateFormat parseWebDateTime=new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            SimpleDateFormat fmtWebDateTime=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date parsedDate=parseWebDateTime.parse(lnk_expire);
                            // Reformats the shown text into a timestamp with the user's offset,
                            // defaulting to +03:00; for example "05.03.YYYY 23:59" becomes
                            // "YYYY-03-05T23:59:00+03:00".
                            lnk_expire=fmtWebDateTime.format(parsedDate)+":00"+sharedPref.getString("user_tz", "+03:00");
                            // The field text is parsed before this check, so even with no expiry
                            // chosen it must hold a parseable date; the form always seeds it with
                            // defaultDTStr to keep that true.
                            if (((CheckBox)findViewById(R.id.fl_newlink_expire0)).isChecked())lnk_expire="0";
                            //тип ссылки
                            String tp="0";
                            // Spinner position 0 sends limited=1; every other position sends
                            // limited=0.
                            if (((Spinner)findViewById(R.id.fl_link_type_sp)).getSelectedItemPosition()==0)tp="1";
                            //строим запрос, дальше дело за postexecute

                                _URls[0]+="api_key=" + api_key
                                        + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8")
                                        + "&server_device_id=" + String.valueOf(sid)
                                        + "&name=" + URLEncoder.encode(((EditText) findViewById(R.id.fl_newlink_name)).getText().toString(), "UTF-8")
                                        + "&expire_date=" + URLEncoder.encode(lnk_expire, "UTF-8")
                                        + "&limited=" + tp;
                                new AddLink().execute(_URls);

                        } catch (Exception e) {
                            Log.d(TAGd, e.toString());
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{//правка
            ((Button) findViewById(R.id.fl_addlink)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        String[] _URls = new String[1];
                        // Same flow as the add handler, but it targets friend_edit and identifies
                        // the link by flid instead of the device id.
                        _URls[0] = server+"user/friend_edit?";
                        //убеждаемся что имя введено
                        if (((EditText) findViewById(R.id.fl_newlink_name)).getText().toString().trim().length()==0){
                            Toast.makeText(context, getString(R.string.fl_add_emptyname), Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            String lnk_expire=((TextView)findViewById(R.id.fl_expire)).getText().toString();
                            SimpleDateFormat parseWebDateTime=new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            SimpleDateFormat fmtWebDateTime=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date parsedDate=parseWebDateTime.parse(lnk_expire);
                            lnk_expire=fmtWebDateTime.format(parsedDate)+":00"+sharedPref.getString("user_tz", "+03:00");
                            // As in add mode, "0" replaces the parsed timestamp when the no-expiry
                            // box is ticked.
                            if (((CheckBox)findViewById(R.id.fl_newlink_expire0)).isChecked())lnk_expire="0";
                            String tp="0";
                            if (((Spinner)findViewById(R.id.fl_link_type_sp)).getSelectedItemPosition()==0)tp="1";
                                _URls[0]+="api_key=" + api_key
                                        + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8")
                                        + "&id=" + String.valueOf(flid)
                                        + "&name=" + URLEncoder.encode(((EditText) findViewById(R.id.fl_newlink_name)).getText().toString(), "UTF-8")
                                        + "&expire_date=" + URLEncoder.encode(lnk_expire, "UTF-8")
                                        + "&limited=" + tp;
                                new EditLink().execute(_URls);
                        } catch (Exception e) {
                            // Failures here are only logged, so the form stays open unchanged.
                            Log.d(TAGd, e.toString());
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }



        //выбор даты срока жизни
        ((TextView)findViewById(R.id.fl_expire)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                // The current time is formatted as "yyyy-MM-dd-HH-mm" and split into five parts:
                // year, month counted from 1, day, hour and minute. These seed both dialogs.
                Date d=new Date();
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                String[] dparts=sdf.format(d).split("-");
                // The time dialog is built first but shown only after a valid date is chosen; its
                // listener joins the stored date part with the chosen time.
                final TimePickerDialog tpd= new TimePickerDialog(context,  new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            // Pads hour and minute to two digits, so hour 7 and minute 5 give
                            // "07:05".
                            expireTimeStr=(i<10?"0"+String.valueOf(i):String.valueOf(i))+":"+(i1<10?"0"+String.valueOf(i1):String.valueOf(i1));
                            ((TextView)findViewById(R.id.fl_expire)).setText(expireDateStr+" "+expireTimeStr);
                    }
                },Integer.valueOf(dparts[3]),Integer.valueOf(dparts[4]),true);

                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int Year, int Month, int DayOfMonth) {

                        //дата не раньше сегодняшней
                        int picked = Year * 10000 + Month * 100 + DayOfMonth;
                        int today = Integer.valueOf(dparts[0]) * 10000 + (Integer.valueOf(dparts[1]) - 1) * 100 + Integer.valueOf(dparts[2]);
                        if (picked >= today){
                            //show timepickerdialog
                            expireDateStr=(DayOfMonth<10?"0"+String.valueOf(DayOfMonth):String.valueOf(DayOfMonth))+"."+
                            ((Month+1)<10?"0"+String.valueOf(Month+1):String.valueOf(Month+1))+"."+String.valueOf(Year);
                            tpd.show();
                        }else{
                            // An earlier date resets the field to today at 23:59 and skips the
                            // time dialog.
                            Toast.makeText(context, R.string.fl_newlink_baddate, Toast.LENGTH_LONG).show();
                            ((TextView)findViewById(R.id.fl_expire)).setText(defaultDTStr);
                            return;
                        }
                    }
                }, Integer.valueOf(dparts[0]), Integer.valueOf(dparts[1]) - 1, Integer.valueOf(dparts[2])).show();
            }
        });



    }

    //фабрика сокетов с доверенными сертификатами из R.raw.testcontrol
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception{
        // The key store is filled from the raw resource, and the trust manager factory then
        // accepts only the certificates it holds.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in =  this.context.getResources().openRawResource(R.raw.testcontrol);
        keyStore.load(in, "".toCharArray());
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        // Passing null key managers means no client certificate is offered; null randomness
        // selects the platform default source.
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tmf.getTrustManagers(), null);
        SSLSocketFactory ssf = sc.getSocketFactory();
        return ssf;
    }


    //воркер добавления ссылки
    public class AddLink extends AsyncTask<String, String, String> {
        /**
         * Progress dialog shown for the duration of the request; it cannot be cancelled by the
         * user.
         */
        ProgressDialog waitd;
        public void onPreExecute() {
            waitd=new ProgressDialog(context);
            waitd.setMessage(getString(R.string.fl_waitd));
            waitd.setCancelable(false);
            waitd.show();
        }

        /**
         * Returns "OK", the server's JSON "code" string, the HTTP status as text, or
         * "error.invalid url" on any exception; onPostExecute branches on exactly these strings.
         */
        public String doInBackground(String... params) {
            URL urlConnect;
            InputStream is = null;
            // Starting from "OK" means a 200 response whose JSON has no "code" field still counts
            // as success.
            String result = "OK";
            try {
                urlConnect = new URL(params[0]);
                HttpURLConnection conx=null;
                // The HTTPS branch differs only in the cast; both paths end with a POST connection
                // and the same settings below.
                if (urlConnect.toString().contains("https")) {
                    HttpsURLConnection conx_0=(HttpsURLConnection) urlConnect.openConnection();
                    conx_0.setRequestMethod("POST");
                    conx=conx_0;
                }else {
                        conx = (HttpURLConnection) urlConnect.openConnection();
                        conx.setRequestMethod("POST");
                }
                // The read timeout is 20 seconds and the connect timeout 25 seconds; exceeding
                // either throws and yields "error.invalid url".
                conx.setReadTimeout(20000);
                conx.setConnectTimeout(25000);
                conx.setDoInput(true);
                Log.d(TAGd, "send friendlink_add request "+urlConnect.getHost()+urlConnect.getPath());
                conx.connect();
                int responseCode = conx.getResponseCode();
                // Only status 200 reads a body; any other status becomes its number as text, such
                // as "404", which onPostExecute reports as a generic error.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    is = conx.getInputStream();
                    Log.d(TAGd,"got response on friend_add "+String.valueOf(responseCode));
                    InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                    JsonReader reader = new JsonReader(isReader);
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("code")) {
                            // Gson's nextString also accepts a JSON number, so the code may arrive
                            // quoted or not; "1001" is normalised to "OK", and other codes pass
                            // through unchanged.
                            result=reader.nextString();
                            if (result.equals("1001"))result="OK";
                        }
                        else reader.skipValue();
                    }
                    reader.endObject();
                    reader.close();
                    //конец обработки JSON
                }else result=String.valueOf(responseCode);
            }catch (Exception e) {
                Log.d(TAGd, e.toString());
               result="error.invalid url" ;
            } finally {
                if (is != null) {
                    waitd.dismiss();
                }
            }
            return result;
        }

        public void onPostExecute(String result) {
            // Dismissal happens here for every outcome, including those where the finally block
            // did not dismiss the dialog.
            if (waitd!=null)  waitd.dismiss();
            Log.d(TAGd, "friend_link add result:" + result);
            // Success opens the list for the same device under the "devsid" key and closes this
            // screen, so going back does not return to the form.
            if (result.equals("OK")){
                Toast.makeText(context, getString(R.string.fl_add_success), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, FriendLinks.class);
                intent.putExtra("devsid", sid);
                intent.putExtra("devname", _devname);
                startActivity(intent);
                finish();
            }
            else if (result.equals("1013")){
                    Toast.makeText(context, getString(R.string.fl_add_error_duplicate), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
        }
    }

    //воркер редактирования ссылки
    public class EditLink extends AsyncTask<String, String, String> {
        ProgressDialog waitd;
        public void onPreExecute() {
            waitd=new ProgressDialog(context);
            waitd.setMessage(getString(R.string.fl_waitd));
            waitd.setCancelable(false);
            waitd.show();
        }

        /**
         * Identical protocol to AddLink.doInBackground, with the same result strings and timeouts.
         */
        public String doInBackground(String... params) {
            URL urlConnect;
            InputStream is = null;
            String result = "OK";
            try {
                urlConnect = new URL(params[0]);
                HttpURLConnection conx=null;
                if (urlConnect.toString().contains("https")) {
                    HttpsURLConnection conx_0=(HttpsURLConnection) urlConnect.openConnection();
                    conx_0.setRequestMethod("POST");
                    conx=conx_0;
                }else {
                    conx = (HttpURLConnection) urlConnect.openConnection();
                    conx.setRequestMethod("POST");
                }
                conx.setReadTimeout(20000);
                conx.setConnectTimeout(25000);
                conx.setDoInput(true);
                Log.d(TAGd, "send friendlink_edit request "+urlConnect.getHost()+urlConnect.getPath());
                conx.connect();
                int responseCode = conx.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    is = conx.getInputStream();
                    Log.d(TAGd,"got response on friend_edit "+String.valueOf(responseCode));
                    InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                    JsonReader reader = new JsonReader(isReader);
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("code")) {
                            result=reader.nextString();
                            // As in AddLink, "1001" counts as success.
                            if (result.equals("1001"))result="OK";
                        }
                        else reader.skipValue();
                    }
                    reader.endObject();
                    reader.close();
                    //конец обработки JSON
                }else result=String.valueOf(responseCode);
            }catch (Exception e) {
                Log.d(TAGd, e.toString());
                result="error.invalid url" ;
            } finally {
                if (is != null) {
                    waitd.dismiss();
                }
            }
            return result;
        }

        /**
         * Same dispatch as AddLink except that success shows the edit-success message.
         */
        public void onPostExecute(String result) {
            if (waitd!=null)  waitd.dismiss();
            Log.d(TAGd, "friend_link add result:" + result);
            if (result.equals("OK")){
                Toast.makeText(context, getString(R.string.fl_edit_success), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(context, FriendLinks.class);
                intent.putExtra("devsid", sid);
                intent.putExtra("devname", _devname);
                startActivity(intent);
                finish();
            }else if (result.equals("1013")){
                Toast.makeText(context, getString(R.string.fl_add_error_duplicate), Toast.LENGTH_LONG).show();
            }
            else  Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow reopens the FriendLinks list for the device instead of relying on
        // the default parent navigation.
        if (id == android.R.id.home) {
            Intent intent = new Intent(context, FriendLinks.class);
            intent.putExtra("devsid", sid);
            intent.putExtra("devname", _devname);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent(context, FriendLinks.class);
        intent.putExtra("devsid", sid);
        intent.putExtra("devname", _devname);
        startActivity(intent);
        finish();
    }

}
