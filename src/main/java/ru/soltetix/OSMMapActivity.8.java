package ru.soltetix;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import ru.soltetix.DB.SolteTixDB;

public class OSMMapActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface {

    public class noNotifyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return (noNotifyRequest(params[0]));
            } catch (IOException e) {
                waitd.dismiss();
                return("error.invalid url");
            }
        }

        @Override
        protected void onPostExecute(String vresult) {
            // Skips the dialog once the activity is finishing.
            if(isFinishing()) return;
            if(waitd!=null) waitd.dismiss();

        }
    }

    public class getSimBalTask extends AsyncTask<String, Void, String> {

        /**
         * These are filled on the worker thread while the response is parsed and read in
         * onPostExecute. They stay empty when the body lacks the field.
         */
        String message = "";
        String balans = "";
        String balans_pak = "";
        String balans_ts = "";
        int num;

        public getSimBalTask(int num) {
            this.num = num;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn;
                // This picks the cast by looking for "https" anywhere in the URL. Both branches
                // send a POST.
                if (url.toString().contains("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection) conn).setRequestMethod("POST");
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                    ((HttpURLConnection) conn).setRequestMethod("POST");
                }
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(25000 /* milliseconds */);
                conn.setDoInput(true);
                Log.d("osmmap", "send getSimBal request " + params[0]);
                conn.connect();
                // A status other than 200 is returned as its number in text, for example "500".
                // The body is not read in that case.
                int responseCode= ((HttpURLConnection) conn).getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    Log.d("osmmap", "got response on deldev");
                    InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
                    JsonReader reader = new JsonReader(isReader);
                    // Starts as "OK" so that a body without a "code" field counts as success.
                    String code="OK";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("code")) {
                            code = reader.nextString();
                            // code 1001 counts as success
                            if (code.equals("1001")) code = "OK";
                        } else if (name.equals("message")) {
                            message = reader.nextString();
                        } else if (name.equals("balance")) {
                            balans = reader.nextString();
                        } else if (name.equals("balance_pak")) {
                            balans_pak = reader.nextString();
                        } else if (name.equals("balance_ts")) {
                            balans_ts = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                    return code;
                }else{
                    String content = String.valueOf(responseCode);
                    return content;
                }
            }catch (Exception e) {
                Log.d("osmmap",e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch(IOException e){
                    return ("error.invalid url");
                }
            }
            // Any exception while connecting or parsing ends up here, so the caller sees the same
            // result as for an unreadable URL.
            return("error.invalid url");
        }

        @Override
        protected void onPostExecute(String vresult) {
            if(waitd!=null) waitd.dismiss();
            // "OK" means the body was parsed and its code was missing, "OK" or "1001". A known
            // error code gets its own toast. Anything else, such as an HTTP status or
            // "error.invalid url", shows the server message, which stays empty if the body was
            // never read.
            if ( vresult.equals("OK") ) {
                // Only the first newdevstats row for this activity's sid is used. When there is
                // none, nothing is shown.
                String selection = "sid="+String.format("%d",sid);
                cursor = releaseDB.db.query("newdevstats", null, selection, null, null, null, null);
                if (cursor.moveToFirst()) {
                    TextView bal_view = (TextView)findViewById(R.id.newds_simbal);
                    TextView ts_view = (TextView)findViewById(R.id.nds_simbalts);
                    if (cursor.getInt(cursor.getColumnIndex("type")) == 13 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 20) {
                        bal_view = (TextView)findViewById(R.id.dsi_content_bal);
                        ts_view = (TextView)findViewById(R.id.dsi_content_bal_pack);
                    }else if(cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                        // For these types only SIM slot 1 or 2 has a view. Any other num leaves
                        // the screen unchanged.
                        if(num==1){
                            bal_view = (TextView)findViewById(R.id.dsi_content_gsm_sim1bal);
                        }else if(num==2){
                            bal_view = (TextView)findViewById(R.id.dsi_content_gsm_sim2bal);
                        }else{
                            return;
                        }
                    }
                    // Types 13 and 20 are not in either list below, so they use the final branch
                    // with the views chosen above.
                    if(cursor.getInt(cursor.getColumnIndex("type")) == 14 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 17 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 21 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 22 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 23 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 24 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 26) {
                        // With device_limit_edit "1" only the package balance is shown, or "no
                        // data" when it is empty. With "0" the money balance is shown, followed by
                        // the package balance when there is one.
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balans_pak.equals("")) {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                bal_view.setText(balans_pak);
                            } else {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                bal_view.setText(getString(R.string.nodata));
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balans_pak.equals("")) {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                bal_view.setText(balans);
                            } else {
                                bal_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                bal_view.setText(balans + "\n" + balans_pak);
                            }
                        }
                    }else if(cursor.getInt(cursor.getColumnIndex("type")) == 12 ||
                            cursor.getInt(cursor.getColumnIndex("type")) == 18 ) {
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            if (!balans_pak.equals("")) {
                                bal_view.setText(balans_pak);
                            } else {
                                bal_view.setText(getString(R.string.nodata));
                                ts_view.setVisibility(View.GONE);
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            if (balans_pak.equals("")) {
                                bal_view.setText(balans);
                            } else {
                                bal_view.setText(balans + " / " + balans_pak);
                            }
                        }
                        // A timestamp at the epoch start, or one that is the "no data" text, is
                        // treated as missing and its view is hidden.
                        if (balans_ts.contains("01.01.1970") || balans_ts.contains(getString(R.string.nodata))) {
                            ts_view.setVisibility(View.GONE);
                        } else {
                            ts_view.setText(balans_ts);
                        }
                    }else {
                        if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                            bal_view.setText(getString(R.string.nodata));
                            ts_view.setVisibility(View.GONE);
                        } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                            bal_view.setText(balans);
                        }
                        if (balans_ts.contains("01.01.1970") || balans_ts.contains(getString(R.string.nodata))) {
                            ts_view.setVisibility(View.GONE);
                        } else {
                            ts_view.setText(balans_ts);
                        }
                    }
                }
            } else if ( vresult.equals("2001")) Toast.makeText(context, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
            else if ( vresult.equals("1007")) Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            else if ( vresult.equals("3119")) Toast.makeText(context, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
            else if ( vresult.equals("2002")) Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
            else Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            Log.d("osmmap",vresult);
        }
    }


    private class SoltetixInfoWindow extends MarkerInfoWindow {
        public SoltetixInfoWindow(MapView mapView) {
            super(R.layout.bonuspack_bubble, mapView);
        }

        @Override
        public void onOpen(Object item){
            super.onOpen(item);
            LinearLayout layout = (LinearLayout)mView.findViewById(R.id.bonuspack_buble_fon);
            // Tapping the bubble copies the place text to the clipboard. Empty text is skipped,
            // and any failure is ignored.
            layout.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             try {
                                 TextView tv = (TextView) mView.findViewById(R.id.bubble_place);
                                 String text = tv.getText().toString();
                                 if (!text.isEmpty()) {
                                     ClipboardManager clipboard = (ClipboardManager)
                                             getSystemService(Context.CLIPBOARD_SERVICE);
                                     ClipData clip = ClipData.newPlainText("Location", text);
                                     clipboard.setPrimaryClip(clip);
                                     Toast.makeText(context, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                                 }
                             }catch(Exception e){}
                         }
                     });
        }

        public void setV(String v) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_v);
            // Visibility follows the "v" column of the current cursor row, not the argument. The
            // cursor must therefore be positioned on a row.
            if(!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata))) {
                tv.setText(v);tv.setVisibility(View.VISIBLE);
            }else{
                tv.setVisibility(View.GONE);
            }
        }

        public void setTs(String ts) {
            TextView tv = (TextView) mView.findViewById(R.id.bubble_ts);
            tv.setText(ts);
        }

        public void setCoordStr(String coord) {
            TextView tv = (TextView)mView.findViewById(R.id.bubble_coord_str);
            tv.setText(coord);
        }

        public void setLbsStr(String lbsStr, boolean isGPS) {
            TextView tv = (TextView)mView.findViewById(R.id.bubble_lbs_str);
            // The line is shown only when isGPS is true.
            if (isGPS) {
                tv.setText(lbsStr);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        public void setPlace(String place) {
            TextView tv = (TextView)mView.findViewById(R.id.bubble_place);
            // The place view is always made visible, even for empty text.
            tv.setVisibility(View.VISIBLE);
            tv.setText(place);
        }
    }

    public static class DatePickerFragment1 extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Expects the button text as day.month.year. The month is reduced by one because
            // DatePickerDialog counts months from 0.
            String[] strDate = btn_datepick.getText().toString().split("\\.");
            int year = Integer.valueOf(strDate[2]);
            int month = Integer.valueOf(strDate[1])-1;
            int day = Integer.valueOf(strDate[0]);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month arrives 0-based, so month < 9 means the shown month is below 10 and gets a
            // leading zero.
            btn_datepick.setText(String.format((day<10)?"0%d":"%d",day)+"."+String.format((month<9)?"0%d":"%d",month+1)+"."+String.valueOf(year));
            // The range covers the whole chosen day in the user's offset, from 00:00:00 to
            // 23:59:59, with user_tz appended as is.
            date_from = String.valueOf(year)+"-"+String.format((month<9)?"0%d":"%d",month+1)+"-"+
                    String.format((day<10)?"0%d":"%d",day)+"T"+"00:00:00"+user_tz;
            date_to = String.valueOf(year)+"-"+String.format((month<9)?"0%d":"%d",month+1)+"-"+
                    String.format((day<10)?"0%d":"%d",day)+"T"+"23:59:59"+user_tz;

            // Expects user_tz shaped like "+03:00", which gives "+03" + "00" and so "GMT+0300". A
            // shorter string throws here.
            String tz2 = user_tz.substring(0,3)+user_tz.substring(4,6);
            TimeZone tz = TimeZone.getTimeZone("GMT" + tz2);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(tz);
            String currentDateTime = sdf.format(new Date());

            String dt = String.valueOf(year)+"-"+String.format((month<9)?"0%d":"%d",month+1)+"-"+
                    String.format((day<10)?"0%d":"%d",day);
            // The chosen day is compared with today in the user's offset rather than the device
            // zone. On today the next-day button is disabled because there is no later day.
            if(currentDateTime.equals(dt)) {
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title)+" "+getString(R.string.today));
                btn_nextdayly.setEnabled(false);
            }else{
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
            }
            waitd.setMessage(getString(R.string.nt_wait));
            waitd.show();
            // The wait dialog is shown before the reload message is sent.
            reloadHandlerM.sendEmptyMessage(7);
        }
    }

    /**
     * These statics are shared with the static date picker fragment, which has no reference to the
     * activity.
     */
    public static String user_tz = "";
    SolteTixDB releaseDB;
    /**
     * Used for toasts from tasks and listeners.
     */
    public static Context context;
    Cursor cursor = null;
    int sid = -1;
    static ProgressDialog waitd;
    public static Button btn_datepick;
    public static ImageButton btn_nextdayly;
    public static TextView tvDaylyTitle;
    public static String date_from="";
    public static String date_to="";
    static Handler reloadHandlerM;
}
