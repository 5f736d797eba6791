package ru.soltetix;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import com.google.gson.stream.JsonReader;
import com.yandex.mapkit.places.panorama.PanoramaService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.DB.SolteTixDB;

public class NewYMactivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface,
        PanoramaService.SearchListener {
    public String api_key = "";

    public String server = "";
    public String user_pwd = "";

    /**
     * Static so the task callbacks can show toasts. It must be assigned before any result arrives.
     */
    public static Context context;

    SolteTixDB releaseDB;

    Cursor cursor = null;

    long sid = 0;
    static ProgressDialog waitd;
    static Handler reloadHandlerM;

    public static String date_from = "";
    public static String date_to = "";
    public static String user_tz = "";

    public static Button btn_datepick;
    public static TextView tvDaylyTitle;
    public static ImageButton btn_nextdayly;

    public void writelog(String s) {

    }

    public void refreshSimBal(View v)  {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The request is skipped while offline so the wait dialog is never shown for a call that
        // cannot connect.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (!isConnected) {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            return;
        }

        int sim = -1;
        if ((v != null) && (v.getTag() != null)) {
            try {
                sim = (int) v.getTag();
            } catch (Exception e) {
                sim = -1;
            }
        }
        String url = server + "monitoring/sim_get_balance?";
        try {
            // Only the password is URL-encoded. If encoding fails the URL lacks its parameters,
            // but the request is still sent.
            url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + String.valueOf(sid);
            // Only a positive tag selects a SIM. With no tag, or a tag that is not an int, sim
            // stays -1, the parameter is left out and the server's default SIM is queried.
            if (sim > 0) url += "&sim=" + String.valueOf(sim);
        } catch (UnsupportedEncodingException e) {
            Log.d("mapact", e.toString());
        }

        // waitd may not exist yet; the task still runs and onPostExecute also checks for null
        // before dismissing.
        if (waitd != null) {
            waitd.setMessage(getString(R.string.nt_wait));
            waitd.show();
        }
        // The SIM number goes to the task because the reply does not say which SIM it is for, and
        // onPostExecute needs it to pick the view.
        getSimBalTask gettask = new getSimBalTask(sim);
        gettask.execute(url);
        return;
    }

  

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d("mapact", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
            // a mostly vertical downward fling reloads the data
            if (!(Math.abs(velocityX) > Math.abs(velocityY)) && velocityY > 0) {
                reloadHandlerM.sendEmptyMessage(7);
            }

            return true;
        }
    }

  
    public class noNotifyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.show();
        }

        @Override
          protected String  doInBackground(String... urls) {
              String result="";
              try {
                  result = noNotifyRequest(urls[0]);
               } catch (IOException e) {
                  waitd.dismiss();
                  result="error.invalid url";
              }
              return result;
          }

          @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;

            if (waitd != null)
                  waitd.dismiss();
          }
          }

    //получение баланса
    public class getSimBalTask extends  AsyncTask<String, Void, String> {
        /**
         * num is the SIM slot from refreshSimBal; the string fields are filled in doInBackground
         * and read in onPostExecute.
         */
        int num;
        String message = "";
        String balans = "";
        String balans_pak = "";
        String balans_ts = "";

        public getSimBalTask(int n) {
            num = n;
        }

        @Override
          protected String  doInBackground(String... urls) {
                InputStream in = null;
              try {
                  URL url = new URL(urls[0]);

                  // Create connection
                  HttpURLConnection urlConnection;
                  if (url.toString().contains("https")) {
                      urlConnection = (HttpsURLConnection) url.openConnection();
                      ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
                  } else {
                      urlConnection = (HttpURLConnection) url.openConnection();
                      ((HttpURLConnection) urlConnection).setRequestMethod("POST");
                  }
                  // 20 s read and 25 s connect limits keep a stalled request from holding the wait
                  // dialog open indefinitely.
                  urlConnection.setReadTimeout(20000);
                  urlConnection.setConnectTimeout(25000);
                  urlConnection.setDoInput(true);
                  // the query holds the api key and password, so only host and path are logged
                  Log.d("mapact", "send getSimBal request " + url.getHost() + url.getPath());
                  urlConnection.connect();
                  // check response code
                  int x = urlConnection.getResponseCode();
                  if (x == 200) {
                      in = urlConnection.getInputStream();
                      Log.d("mapact", "got response on deldev");

                      //разбираем ответ
                      InputStreamReader jread = new InputStreamReader(in, "UTF-8");
                      JsonReader json = new JsonReader(jread);

                      // code 1001 (or no code at all) means success, any other code is returned as is
                      String s = "OK";
                      json.beginObject();
                      // Unknown fields are skipped, so new server fields do not break parsing. The
                      // balance fields keep "" when absent, and onPostExecute treats "" as no
                      // package balance.
                      while (json.hasNext()) {
                          String name = json.nextName();
                          if (name.equals("code")) {
                              s = json.nextString();
                              if (s.equals("1001")) {
                                  s = "OK";
                              }

                          } else if (name.equals("message")) {
                              message = json.nextString();
                          } else if (name.equals("balance")) {
                              balans = json.nextString();
                          } else if (name.equals("balance_pak")) {
                              balans_pak = json.nextString();
                          } else if (name.equals("balance_ts")) {
                              balans_ts = json.nextString();
                          } else {
                              json.skipValue();
                          }
                      }
                      json.endObject();
                      json.close();
                      //ответ проанализирован
                      return s;

                  } else {
                      // A non-200 HTTP status is returned as its number in text, which reaches the
                      // message toast branch in onPostExecute.
                      return String.valueOf(x);
                  }

              } catch (Exception e) {
                  Log.d("mapact", e.toString());

              } finally {
                  try {
                      if (in != null)
                          in.close();
                  } catch (IOException e) {
                      return "error.invalid url";
                  }
              }

              return "error.invalid url";
          }

          @Override
        protected void onPostExecute(String result) {
              if (waitd != null) waitd.dismiss();
              //обрабатываем ошибки
              if (result.equals("OK")) {
                  // Device settings come from the local newdevstats row for this sid. With no row,
                  // a successful reply updates nothing on screen.
                  String selection = "sid=" + String.format("%d", sid);
                  cursor = releaseDB.db.query("newdevstats", null, selection, null, null, null, null);
                  if ((cursor != null) && (cursor.moveToFirst())) {
                      TextView v = findViewById(R.id.newds_simbal);
                      TextView v1 = findViewById(R.id.nds_simbalts);
                      // Types 13 and 20 use their own pair of views for balance and package
                      // balance, replacing the default newds_simbal / nds_simbalts pair.
                      if ((cursor.getInt(cursor.getColumnIndex("type")) == 13) || (cursor.getInt(cursor.getColumnIndex("type")) == 20)) {
                          v = findViewById(R.id.dsi_content_bal);
                          v1 = findViewById(R.id.dsi_content_bal_pack);
                      } else if ((cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 26)) {
                          // These device types have two SIM slots, so only sim 1 or 2 has a target
                          // view. Any other num ends here and nothing is displayed.
                          if (num == 1)
                              v = findViewById(R.id.dsi_content_gsm_sim1bal);
                          else if (num == 2)
                              v = findViewById(R.id.dsi_content_gsm_sim2bal);
                          else return;
                      }



                      if ((cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 26)) {
                          // "1" shows only the package balance and "0" shows the balance, plus the
                          // package balance when one came back. Any other value leaves the view as
                          // it was.
                          if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                              //только пакетный
                              if (!balans_pak.equals("")) {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                  v.setText(balans_pak);
                              } else {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                  v.setText(getString(R.string.nodata));
                              }
                          } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                              //только баланс либо пакет и баланс
                              if (balans_pak.equals("")) {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                  v.setText(balans);
                              } else {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                  v.setText(balans + "\n" + balans_pak);
                              }
                          }
                      } else if ((cursor.getInt(cursor.getColumnIndex("type")) == 12) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 18)) {
                          if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                              //только пакетный
                              if (!balans_pak.equals(""))
                                  v.setText(balans_pak);
                              else {
                                  v.setText(getString(R.string.nodata));
                                  v1.setVisibility(View.GONE);
                              }
                          } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                              //только баланс либо пакет и баланс
                              if (balans_pak.equals(""))
                                  v.setText(balans);
                              else
                                  v.setText(balans + " / " + balans_pak);
                          }
                          // A timestamp on the epoch start date, or one the server marks as no
                          // data, counts as no real reading, so the timestamp view is hidden.
                          if ((!balans_ts.contains("01.01.1970")) && (!balans_ts.contains(getString(R.string.nodata)))) {
                              v1.setText(balans_ts);
                          } else
                              v1.setVisibility(View.GONE);

                      } else {
                          if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                              v.setText(getString(R.string.nodata));
                              v1.setVisibility(View.GONE);
                          } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                              v.setText(balans);
                          }
                          if ((!balans_ts.contains("01.01.1970")) && (!balans_ts.contains(getString(R.string.nodata)))) {
                              v1.setText(balans_ts);
                          } else
                              v1.setVisibility(View.GONE);
                      }
                  }
              } else if (result.equals("2001")) {
                  Toast.makeText(context, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
              } else if (result.equals("1007")) {
                  Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
              } else if (result.equals("3119")) {
                  Toast.makeText(context, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
              } else if (result.equals("2002")) {
                  Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
              } else Toast.makeText(context, message, Toast.LENGTH_LONG).show();
              Log.d("mapact", result);
          }

          }

    public static class DatePickerFragment1 extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the date shown on the button
            final String selectedDate = btn_datepick.getText().toString();
            String[] date = selectedDate.split("\\.");

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, Integer.valueOf(date[2]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[0]));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month is zero-based here, so "month < 9" pads exactly when month + 1 is a single
            // digit. Day 5 and month 2 give "05.03." followed by the year.
            btn_datepick.setText(String.format((day < 10) ? "0%d." : "%d.", day) +
                    String.format((month < 9) ? "0%d." : "%d.", (month + 1))
                    + String.valueOf(year));
            // The picked day becomes a whole-day range in the user's zone. With user_tz "+03:00"
            // it runs from "...-03-05T00:00:00+03:00" to "...-03-05T23:59:59+03:00".
            date_from = String.valueOf(year) + "-" +
                    String.format((month < 9) ? "0%d" : "%d", (month + 1)) + "-" +
                    String.format((day < 10) ? "0%d" : "%d", day) +
                    "T00:00:00" + user_tz;
            date_to = String.valueOf(year) + "-" +
                    String.format((month < 9) ? "0%d" : "%d", (month + 1)) + "-" +
                    String.format((day < 10) ? "0%d" : "%d", day) +
                    "T23:59:59" + user_tz;

            // Assumes user_tz looks like "+03:00": characters 0-2 and 4-5 give "+0300", so the
            // zone becomes "GMT+0300". A value shorter than six characters makes substring throw.
            String us_tz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
            TimeZone tz = TimeZone.getTimeZone("GMT" + us_tz);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(tz);
            String date = sdf.format(new Date());

            // Compares the picked day with today in the user's zone, not the device's, so the
            // "today" title and the disabled next-day button follow the account's time zone.
            if (date.equals(String.valueOf(year) + "-" +
                    String.format((month < 9) ? "0%d" : "%d", (month + 1)) + "-" +
                    String.format((day >= 10) ? "%d" : "0%d", day))) {
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                btn_nextdayly.setEnabled(false);
            } else
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));

            // waitd is static so this static fragment can show it; it must be set before a date is
            // picked.
            waitd.setMessage(getString(R.string.nt_wait));
            waitd.show();
            // Message 7 is the same reload request the downward fling sends, so a new date reloads
            // data the same way a pull-down does.
            reloadHandlerM.sendEmptyMessage(7);
          }
      }
}
