package ru.soltetix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import ru.soltetix.DB.com_param;
import ru.soltetix.DB.command;

public class NewCommandsActivity extends AppCompatActivity {

    /**
     * Static, so every Toast and dialog built from context uses the activity that last assigned
     * it.
     */
    public static Context context;
    command curcom;


    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    public String requestmes = "";
    public int device_type_id;

    public String sid = "";
    public String id = "";
    public String name = "";
    public String lat = "";
    public String lng = "";
    public String imei = "";


    String user_tz ="+03:00";


    public void bnSend(View view) {


        String comstring = "&command_id=" + String.valueOf(curcom.id);
        if (curcom.params != null) {
            Iterator params = curcom.params.iterator();
            EditText[] et = new EditText[curcom.params.size()];
            Button[] db = new Button[curcom.params.size()];
            LinearLayout rdwparams = (LinearLayout) findViewById(R.id.nc_com_lay_params);
            int c = 0;
            while (params.hasNext()) {
                com_param p = (com_param) params.next();
                if(! p.type.equals("datetimepicker")) {
                    // Parameter views are looked up by id c + 1 in the order of curcom.params. c
                    // advances for every parameter, including date pickers, so the ids run 1..n
                    // without gaps.
                    et[c] = (EditText) findViewById(c + 1);
                    String tmpstr = "&" + p.name + "=";
                    String comparamstr = et[c].getText().toString();
                    // An empty field in any non-date parameter cancels the whole send.
                    if (!comparamstr.equals("")) {
                        if (p.type.equals("text") || p.type.equals("phone")) {
                            int testcond = 1;
                            // Length limits apply only when max > 0. If max is 0 or negative, any
                            // non-empty text is accepted, whatever min is.
                            if (p.max > 0 && (comparamstr.length() < p.min || comparamstr.length() > p.max)) testcond = 0;

                            if (testcond == 1) {
                                try {
                                    comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                } catch (UnsupportedEncodingException uee) {
                                    Log.d("comandsact", uee.toString());
                                }

                                comstring = comstring + tmpstr + comparamstr;
                            } else {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + String.format(getString(R.string.nc_textor), String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                        } else if (p.type.equals("range")) {

                            try {
                                int iparam = Integer.valueOf(comparamstr);
                                int testcond = 1;
                                // A negative min or max switches that bound off. A non-numeric
                                // entry makes Integer.valueOf throw, and that case shows the same
                                // range message below.
                                if (p.min >= 0 && iparam < p.min) testcond = 0;
                                if (p.max >= 0 && iparam > p.max) testcond = 0;

                                if (testcond == 1) {
                                    // pad with leading zeros up to the parameter width
                                    if (p.width > 0) {
                                        // Pads the value as typed, for example width 3 turns "7"
                                        // into "007". A value that already has width digits or
                                        // more is left unchanged.
                                        int strdiff = p.width - comparamstr.length();
                                        if (strdiff > 0) for (int zr = 0; zr < strdiff; zr++)
                                            comparamstr = "0" + comparamstr;
                                    }

                                    comstring = comstring + tmpstr + comparamstr;
                                } else {
                                    Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + String.format(getString(R.string.nc_rangeor), String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + String.format(getString(R.string.nc_rangeor), String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                        } else if (p.type.equals("timezone")) {
                            try {
                                int iparam = Integer.valueOf(comparamstr);
                                int testcond = 1;
                                if (p.min >= 0 && iparam < p.min) testcond = 0;
                                if (p.max >= 0 && iparam > p.max) testcond = 0;

                                if (testcond == 1) {

                                    try {
                                        comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                    } catch (UnsupportedEncodingException uee) {
                                        Log.d("comandsact", uee.toString());
                                    }

                                    comstring = comstring + tmpstr + comparamstr;
                                } else {
                                    Toast toast = Toast.makeText(context, "\"" + p.name + "\":" + getString(R.string.nc_rangeor, String.valueOf(p.min), String.valueOf(p.max)), Toast.LENGTH_LONG);
                                    toast.show();
                                    return;
                                }
                            } catch (Exception e) {
                                // When parsing fails, the message shows the fixed range -12..12
                                // instead of p.min and p.max.
                                Toast toast = Toast.makeText(context, "\"" + p.name + "\":" + getString(R.string.nc_rangeor, "-12", "12"), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }
                        } else if (p.type.equals("ipendpoint")) {
                            Pattern ip = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]):(\\d|\\d\\d|\\d\\d\\d|\\d\\d\\d\\d)$");
                            if (ip.matcher(comparamstr).matches()) {

                                try {
                                    comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                } catch (UnsupportedEncodingException uee) {
                                    Log.d("comandsact", uee.toString());
                                }

                                comstring = comstring + tmpstr + comparamstr;
                            } else {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\": " + getString(R.string.nc_ipor), Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                        } else if (p.type.equals("dnsendpoint")) {
                            Pattern ip = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5]):(\\d{1,5})$");
                            Pattern dn = Pattern.compile("^(?:[A-Za-z0-9-]+\\.)+[A-Za-z0-9]{1,3}(:?\\d{1,5})?$");

                            Matcher mip = ip.matcher(comparamstr);
                            Matcher mdn = dn.matcher(comparamstr);

                            // Either an IPv4 endpoint with a port of up to five digits or a host
                            // name is accepted.
                            if (mip.matches() || mdn.matches()) {

                                try {
                                    comparamstr = URLEncoder.encode(comparamstr, "UTF-8");
                                } catch (UnsupportedEncodingException uee) {
                                    Log.d("comandsact", uee.toString());
                                }

                                comstring = comstring + tmpstr + comparamstr;
                            } else {
                                Toast toast = Toast.makeText(context, "\"" + p.hint + "\"", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                        } else if (p.type.equals("currentlocaltime")) {
                            Date dt = new Date();
                           SimpleDateFormat simpleDateFormat =
                                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
                            // user_tz must have the form "+HH:MM" or "-HH:MM". Dropping the colon
                            // gives a zone id, so "+03:00" becomes "GMT+0300" and the time is
                            // formatted at that offset.
                            String mynowval = user_tz.substring(0,3)+user_tz.substring(4,6);
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+mynowval));
                            String currdatetime= simpleDateFormat.format(dt);
                            try {
                                // The offset text is appended after the fraction, as in
                                // "T14:05:09.000045+03:00". Encoding turns '+' into %2B and ':'
                                // into %3A, so the offset reaches the server intact.
                                comparamstr = URLEncoder.encode(currdatetime+user_tz, "UTF-8");
                            } catch (UnsupportedEncodingException uee) {
                                comparamstr =  currdatetime+user_tz;
                            }

                            comstring = comstring + tmpstr + comparamstr;
                        }
                    } else {
                        Toast toast = Toast.makeText(context, getString(R.string.nc_allfieldrule), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    c++;
                }else{
                    // A date-picker parameter is shown as a Button whose text has the form
                    // "dd.MM.yyyy,HH:mm". It is looked up with the same c + 1 id rule as the text
                    // fields.
                    db[c]= (Button) findViewById(c+1);
                    String tmpstr = "&" + p.name + "=";
                    String comparamstr = db[c].getText().toString();
                    SimpleDateFormat simpleDateFormat =
                       new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                    Date fromUser = null;
                    try{
                        // Parsing and reformatting both use the device's default zone, so the
                        // wall-clock time on the button is kept. user_tz is only appended as an
                        // offset, and the time is not shifted by it. Seconds and fraction are
                        // always zero.
                        fromUser = simpleDateFormat.parse(comparamstr);
                        String dateTimeConverted =
                                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
                                .format(fromUser);
                        comparamstr = URLEncoder.encode(dateTimeConverted+user_tz, "UTF-8");
                        comstring = comstring + tmpstr + comparamstr;
                    }catch(Exception iae){
                        // fall back to rebuilding the date from the button text by hand
                        String[] datexsplit = comparamstr.split(",");
                        String[] datesplit = datexsplit[0].split("\\.");
                        comparamstr = datesplit[2]+"-"+datesplit[1]+"-"+datesplit[0]+"T"+datexsplit[1]+":00.000000";
                        comstring = comstring + tmpstr + comparamstr + user_tz;
                    }

                    c++;
                }

            }
        }



            Log.d("comandsact", "com " + comstring);

            // Only types 13 and 20 check the two command ids below. Every other combination goes
            // straight to the send confirmation.
            if (device_type_id == 13 || device_type_id == 20) {

                // these commands need a firmware warning on these device types
                if (curcom.id == 17769472 || curcom.id == 35913728) {

                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    if(device_type_id==13) {
                        adb.setMessage(getString(R.string.nc_firmware_warning,
                                getString(R.string.nc_mm_name)));
                    } else {
                        adb.setMessage(getString(R.string.nc_firmware_warning,
                                getString(R.string.nc_mmplus_name)));
                    }

                    // A final copy is needed for the anonymous listener. Choosing cancel sends
                    // nothing.
                    final String _comstring = comstring;
                    adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // sid goes first because sendCom appends this string right after
                            // "server_device_id=". The result reads
                            // "<sid>&command_id=<id>&<param>=<value>...".
                            sendCom(sid + _comstring);

                        }
                    });
                    adb.setNegativeButton(android.R.string.cancel, null);
                    adb.show();
                } else {
                    sendCom(sid + comstring);

                }
            } else {

                sendCom(sid + comstring);

            }
    }
/**
 * Searches the list depth-first, entering subcom only for entries whose id does not match. A match
 * without params is sent at once. A match with params only becomes curcom and sends nothing.
 */
public void findAndSend(int comid, ArrayList<command> commands) {
    Iterator<command> comiterator = commands.iterator();
    boolean isCommandFound = false;
    while (!isCommandFound && comiterator.hasNext()) {
        command cmdx = comiterator.next();
        if (cmdx.id == comid) {

            curcom = cmdx;
            String comstring = "&command_id=" + String.valueOf(curcom.id);

            if (curcom.params == null) {
                Log.d("comandsact", "com " + comstring);

                sendCom(sid + comstring);
                isCommandFound = true; //killing the search
                break;
            }
        } else {
            if (cmdx.subcom != null) {
                findAndSend(comid, cmdx.subcom);
            }
        }
    }
}

    /**
     * Nothing is requested here. The built URL is handed to sendCommandTask only if the user
     * confirms. With no connected network, only a toast is shown.
     */
    public void sendCom(String comstring) {
        String urlstring;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {

            urlstring = server + "monitoring/command_send?";

            try {
                // comstring becomes the value of server_device_id followed by the extra query
                // pairs, so it must start with the device id. If encoding fails, urlstring stays
                // without its query part.
                urlstring = urlstring + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + comstring;
            } catch (UnsupportedEncodingException uee) {
                Log.d("comandsact", uee.toString());
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setCancelable(true);

            SpannableString ns = new SpannableString(getString(R.string.nc_sendq1));
            SpannableString nsd = new SpannableString(" \"" + name + "\" " + getString(R.string.nc_sendq2) + " " + imei);
            nsd.setSpan(new StyleSpan(Typeface.BOLD), 0, nsd.length(), 0);
            // curcom must be set before this method is called, because its name is put into the
            // dialog.
            SpannableString nscom = new SpannableString(curcom.name);
            nscom.setSpan(new StyleSpan(Typeface.BOLD), 0, nscom.length(), 0);
            SpannableString nse = new SpannableString(" " + getString(R.string.nc_sendq3) + "\n\n");
            SpannableStringBuilder cs = new SpannableStringBuilder(ns);
            cs.append(nsd);
            cs.append(nse);
            cs.append(nscom);
            adb.setMessage(cs);
            final String urlstring2 = urlstring;
            adb.setPositiveButton(getString(R.string.nc_send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // положительная кнопка
                    sendCommandTask sct = new sendCommandTask();
                    sct.execute(urlstring2);
                }
            });
            adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
        } else {

            Toast toast = Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns "OK" for code "1001", any other code string as received, or "error.invalid url" for
     * a non-200 status or any exception. The "message" field is kept in requestmes.
     */
    private String comSendRequest(String urlstring) throws IOException {
        writelog("com devstatrequest begin");
        InputStream is = null;


        String res = "";
        try {
            URL url = new URL(urlstring);
            final HttpURLConnection urlConnection;
            // All parameters travel in the query string. The POST has no body.
            if(url.toString().contains("https")){
                urlConnection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
            }else{
                urlConnection = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }
            // The read timeout is 20 s and the connect timeout is 25 s.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(25000);
            urlConnection.setDoInput(true);

            Log.d("comandsact", "send comsend request");
            urlConnection.connect();

            int response = (urlConnection).getResponseCode();

            // The body is read only for status 200, so the stream stays null on this path.
            if (response != 200) {
                res = "error.invalid url";
                writelog("com comsendrequest error");
                return res;
            }
            is = urlConnection.getInputStream();
            Log.d("comandsact", "got response on send commands");
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            JsonReader reader = new JsonReader(isr);
            reader.beginObject();
            while (reader.hasNext()) {
                String token = reader.nextName();

                if (token.equals("code")) {
                    res = reader.nextString();
                    if (res.equals("1001")) {
                        res = "OK";
                    }
                } else if (token.equals("message")) {
                    requestmes = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

            Log.d("comandsact", "com command send");

            writelog("com commandsendreq exit");
        } catch (Exception e) {
            Log.d("comandsact", e.toString());
            writelog("com commandsendrequest exception " + e.toString());
            res = "error.invalid url";
            return res;
        } finally {
            // A failure while closing the stream is the only IOException that leaves this method.
            if (is != null) {
                is.close();
            }
        }
        return res;

    }

public void bnStateAction(View view){
    // Only the id is passed, and this screen is closed.
    Intent in = new Intent(context, NewDeviceStatesActivity.class);
    in.putExtra("id", id);
    startActivity(in);
    finish();
}
public void bnTrackAction(View view) {
    try {
        Intent in = new Intent(context, NewTrackActivity.class);

        in.putExtra("name", name);
        in.putExtra("sid", sid);
        in.putExtra("id", id);
        in.putExtra("lat", lat);
        in.putExtra("lng", lng);
        in.putExtra("imei", imei);
        startActivity(in);
        finish();
    } catch (Exception e) {
        Log.d("comandsact", "map try gotoTrack with:" + e.toString());
    }

}

public void bnHistoryAction(View view) {
    try {
        Intent in = new Intent(context, HistoryActivity.class);

        in.putExtra("name", name);
        in.putExtra("sid", sid);
        in.putExtra("id", id);
        in.putExtra("lat", lat);
        in.putExtra("lng", lng);
        in.putExtra("imei", imei);
        startActivity(in);
        finish();
    } catch (Exception e) {
        Log.d("comandsact", "command try gotoHistory with:" + e.toString());
        writelog("command try gotoHistory with:" + e.toString());
    }
}

public void bnMapAction(View  view){

    Intent in = null;
    SharedPreferences mapprefs =getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
    if (mapprefs.getString("map_source", getString(R.string.default_map_source)).equals("yandex")) {
        in = new Intent (context, NewYMactivity.class);
    }else if (mapprefs.getString("map_source", getString(R.string.default_map_source)).equals("osm")) {
        in = new Intent (context, OSMMapActivity.class);
    }
    // sid must be numeric, because Integer.valueOf throws otherwise. The map activities receive
    // sid as an int, while the other screens get it as a String.
    in.putExtra("sid", Integer.valueOf(sid));
    in.putExtra("name", name);
    in.putExtra("lat", lat);
    in.putExtra("lng", lng);
    // A coordinate of "0" or the no-data text means there is no usable position, so only a toast
    // is shown.
    if (lat.equals("0") || lat.equals(getString(R.string.nodata)) ||
            lng.equals("0") || lng.equals(getString(R.string.nodata))) {
        Toast toast = Toast.makeText(context, getString(R.string.newds_badgeo),
                Toast.LENGTH_LONG);
        toast.show();
    } else {
        startActivity(in);
    }

}
}
