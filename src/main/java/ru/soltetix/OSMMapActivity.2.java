package ru.soltetix;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.soltetix.DB.SolteTixDB;

/**
 * Device status screen: it fills its views from one row of the local SolteTixDB for the device in
 * sid.
 */
public class OSMMapActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface {
    int sid = -1;
    SolteTixDB releaseDB;
    Cursor cursor = null;


    /**
     * This is read for strings, shared preferences, toasts and intents while filling the screen,
     * so it must be set before fillStats runs.
     */
    public static Context context;

    /**
     * Fills the device screen from one cursor row. That row must be current, and every column
     * named here must exist in it. Types outside the list below fill the fixed early views. Listed
     * types hide those views and rebuild the late layout from inflated blocks. Both paths then
     * fill the trip statistics, unless the micro-stats check returns early.
     */
    public void fillStats(Cursor cursor) {
        String sats = "";
        String gsm = "";

        TextView tvtype = findViewById(R.id.newds_curstate);
        getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        // older device types use the early layout, the rest get the panel blocks below
        if (!((cursor.getInt(cursor.getColumnIndex("type")) == 13) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 20) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                (cursor.getInt(cursor.getColumnIndex("type")) == 26)
        )) {

            TextView tv1 = findViewById(R.id.newds_timeoff);
            ImageView img = findViewById(R.id.newds_onimj);
            TextView tv2 = findViewById(R.id.newds_gsm);
            TextView tv3 = findViewById(R.id.newds_sat);
            TextView tv19 = findViewById(R.id.newds_ipwr);
            TextView tv19max = findViewById(R.id.newds_ipwr_max);
            TextView tv20 = findViewById(R.id.newds_epwr);
            TextView tv21 = findViewById(R.id.newds_v);
            TextView tv22 = findViewById(R.id.newds_tmp);
            TextView tv23 = findViewById(R.id.newds_geo);
            TextView tv30 = findViewById(R.id.newds_tscrd);
            TextView tv24 = findViewById(R.id.newds_panic);
            TextView tv25 = findViewById(R.id.newds_alarm);
            TextView tv26 = findViewById(R.id.newds_t1);
            TextView tv27 = findViewById(R.id.newds_t2);
            TextView tv28 = findViewById(R.id.newds_geo2);
            TextView tv29 = findViewById(R.id.newds_settings);

            tvtype.setText(cursor.getString(cursor.getColumnIndex("ontext")));
            String dtf = cursor.getString(cursor.getColumnIndex("timeoff"));
            String ochet = cursor.getString(cursor.getColumnIndex("_on"));
            String m1 = cursor.getString(cursor.getColumnIndex("off_30days"));

            tv1.setText(dtf);

            // "_on" equal to "1" shows green. "0" shows red when off_30days is "1" and yellow
            // otherwise. Any other value leaves the image as it was. Both columns must be non-null
            // because equals is called on them.
            if (ochet.equals("1"))
                img.setImageResource(R.drawable.green32);
            else if (ochet.equals("0")) {
                if (m1.equals("1"))
                    img.setImageResource(R.drawable.red32);
                else
                    img.setImageResource(R.drawable.yellow32);
            }

            gsm = cursor.getString(cursor.getColumnIndex("gsm"));
            tv2.setText(gsm);
            sats = cursor.getString(cursor.getColumnIndex("sat"));
            tv3.setText(sats);

            String compass = cursor.getString(cursor.getColumnIndex("ipwr"));
            String bath = cursor.getString(cursor.getColumnIndex("batmah"));
            // An ipwr of "0" means no internal battery. Otherwise the capacity is appended only
            // when batmah is not "0". For example, ipwr "3.9" with batmah "1100" shows "3.9 <volt>
            // / 1100 <mah>".
            if (compass.equals("0"))
                tv19.setText(getString(R.string.absent));
            else
                if (!bath.equals("0"))
                tv19.setText(cursor.getString(cursor.getColumnIndex("ipwr")) +
                        " " + getString(R.string.volt) + " / " +
                        cursor.getString(cursor.getColumnIndex("batmah")) + " " +
                        getString(R.string.mah));
                else
                    tv19.setText(cursor.getString(cursor.getColumnIndex("ipwr")) +
                        " " + getString(R.string.volt));

            // The row is hidden first, so any type not listed in the switch ends up hidden. Only
            // types 12, 16 and 18 show it, each with its own capacity figure.
            tv19max.setVisibility(View.GONE);
            switch (cursor.getInt(cursor.getColumnIndex("type"))){
                case 12:
                    tv19max.setVisibility(View.VISIBLE);
                    tv19max.setText(String.format(getString(R.string.newds_ipwr_max_hint),"1100"));
                    break;
                case 16:
                    tv19max.setVisibility(View.VISIBLE);
                    tv19max.setText(String.format(getString(R.string.newds_ipwr_max_hint),"2200"));
                    break;
                case 18:
                    tv19max.setVisibility(View.VISIBLE);
                    tv19max.setText(String.format(getString(R.string.newds_ipwr_max_hint),"3500"));
                    break;
            }

            tv20.setText(cursor.getString(cursor.getColumnIndex("epwr")));
            tv21.setText(cursor.getString(cursor.getColumnIndex("v")));
            tv22.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " +
                    getString(R.string.cels));
            tv23.setText(cursor.getString(cursor.getColumnIndex("lng")) + "  " +
                    cursor.getString(cursor.getColumnIndex("lat")));
            tv30.setText(cursor.getString(cursor.getColumnIndex("tscrd")));
            tv24.setText(cursor.getString(cursor.getColumnIndex("panic")));
            tv25.setText(cursor.getString(cursor.getColumnIndex("alarm")));
            String t1 = cursor.getString(cursor.getColumnIndex("alarmdate_11"));
            // A date of "01.01.1970" in this column means no timer data. Mode "F" always shows the
            // interval form, whatever the date. For other modes on types other than 12, the
            // interval form replaces the scheduled date once that date and time have passed.
            if (t1.equals("01.01.1970"))
                tv26.setText(getString(R.string.nodata));
            else {
                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).equals("F"))
                    tv26.setText(getString(R.string.interval) + " " +
                            cursor.getString(cursor.getColumnIndex("interval_1")) + ", "
                            + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                else if (cursor.getInt(cursor.getColumnIndex("type")) != 12) {
                    // The pattern must match how alarmdate_11 and alarmdate_12 are joined below: a
                    // date, a space, then hours and minutes. Parsing uses the device's default
                    // time zone and is lenient, so out-of-range fields roll over instead of
                    // throwing.
                    String DATE_FORMAT = "dd.MM.yyyy HH:mm";
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    try {
                        // парсим дату со временем из объекта
                        Date date2 = sdf.parse(cursor.getString(cursor.getColumnIndex("alarmdate_11")) +
                                " " + cursor.getString(cursor.getColumnIndex("alarmdate_12")));
                        //проверка на то, наступила ли дата заданного времени
                        if (new Date().after(date2))
                            tv26.setText(getString(R.string.interval) + " " +
                                    cursor.getString(cursor.getColumnIndex("interval_1")) + ", "
                                    + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                        else {
                            // This builds "<date> <time>, <interval>, <mode>". The catch below and
                            // the type-12 branch build the same text, so an unparsable date falls
                            // back to showing the raw schedule.
                            t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                            t1 += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                            t1 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                            tv26.setText(t1);
                        }
                    } catch (ParseException e) {
                        t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                        t1 += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                        t1 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                        tv26.setText(t1);
                    }
                }
                else {
                    t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_12"));
                    t1 += ", " + cursor.getString(cursor.getColumnIndex("interval_1"));
                    t1 += ", " + cursor.getString(cursor.getColumnIndex("workingmode_1"));
                    tv26.setText(t1);
                }
            }

            // T2 follows the same rules as T1, using the _21, _22 and _2 columns.
            t1 = cursor.getString(cursor.getColumnIndex("alarmdate_21"));
            if (t1.equals("01.01.1970"))
                tv27.setText(getString(R.string.nodata));
            else {
                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).equals("F"))
                    tv27.setText(getString(R.string.interval) + " " +
                            cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                            + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                else if (cursor.getInt(cursor.getColumnIndex("type")) != 12) {
                    String DATE_FORMAT = "dd.MM.yyyy HH:mm";
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    try {
                        // парсим дату со временем из объекта
                        Date date2 = sdf.parse(cursor.getString(cursor.getColumnIndex("alarmdate_21")) +
                                " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")));
                        //проверка на то, наступила ли дата заданного времени
                        if (new Date().after(date2))
                            tv27.setText(getString(R.string.interval) + " " +
                                    cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                                    + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                        else {
                            t1 += " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                                    cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                                    + cursor.getString(cursor.getColumnIndex("workingmode_2"));
                            tv27.setText(t1);
                        }
                    } catch (ParseException e) {
                        tv27.setText(t1 + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                                cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                                + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                    }
                }
                else {
                    tv27.setText(t1 + " " + cursor.getString(cursor.getColumnIndex("alarmdate_22")) + ", " +
                            cursor.getString(cursor.getColumnIndex("interval_2")) + ", "
                            + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            }

            tv28.setText(cursor.getString(cursor.getColumnIndex("place")));
            tv29.setText(cursor.getString(cursor.getColumnIndex("alwayson")));

            String limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));
            // A restricted device hides the overflow menu button.
            if (limit_edit.equals("1"))
            {
                ImageButton imb = findViewById(R.id.newsd_overflow);
                imb.setVisibility(View.GONE);
            }

            // Type 12 hides the external-power and alarm-button rows of the early layout.
            if (cursor.getInt(cursor.getColumnIndex("type")) == 12)
            {
                LinearLayout ll = findViewById(R.id.newds_extpwr_lay);
                LinearLayout ll2 = findViewById(R.id.newds_alarmb_lay);
                ll.setVisibility(View.GONE);
                ll2.setVisibility(View.GONE);
            }

            LinearLayout ll = findViewById(R.id.newds_simbal_lay);
            ll.setVisibility(View.VISIBLE);

            TextView tvb = findViewById(R.id.newds_simbal);
            TextView tvb2 = findViewById(R.id.nds_simbalts);

            // Types 12 and 18 may carry a package balance. A restricted device (device_limit_edit
            // "1") shows only the package text, or no-data with the timestamp hidden. An
            // unrestricted one shows textinfo, with " / package" added when textinfopak is
            // non-empty. A device_limit_edit value other than "0" or "1" leaves the balance text
            // untouched.
            if ((cursor.getInt(cursor.getColumnIndex("type")) == 12)||
                    (cursor.getInt(cursor.getColumnIndex("type")) == 18)) {
                if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")))
                {
                    if (!cursor.getString(cursor.getColumnIndex("textinfopak")).equals("")) {
                        tvb.setText(cursor.getString(cursor.getColumnIndex("textinfopak")));
                    }
                    else
                    {
                        tvb.setText(getString(R.string.nodata));
                        tvb2.setVisibility(View.GONE);
                    }
                }
                else if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0"))) {
                    if (cursor.getString(cursor.getColumnIndex("textinfopak")).equals(""))
                        tvb.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
                    else
                        tvb.setText(cursor.getString(cursor.getColumnIndex("textinfo")) + " / " +
                                cursor.getString(cursor.getColumnIndex("textinfopak")));
                }
            }
            else {
                if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1"))) {
                    tvb.setText(getString(R.string.nodata));
                    tvb2.setVisibility(View.GONE);
                }
                else if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")))
                    tvb.setText(cursor.getString(cursor.getColumnIndex("textinfo")));
            }
            // The balance timestamp is hidden when it contains the 1970 placeholder or the
            // localized no-data text.
            if ((cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970"))||
                    (cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))))
                tvb2.setVisibility(View.GONE);
            else
                tvb2.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
        }
        else {
            // mcursor is only queried for types 13 and 20 and stays null for every other type.
            // Every later read or close of mcursor sits under the same type check, and any new use
            // must keep to that.
            Cursor mcursor = null;
            if ((cursor.getInt(cursor.getColumnIndex("type"))==13) ||
                (cursor.getInt(cursor.getColumnIndex("type"))==20))
            {
                // The row is selected by the activity's sid field, not by a column of the passed
                // cursor, so sid must already hold this device's id before fillStats is called.
                mcursor = releaseDB.db.query("newdevMicrostats", null, "sid=" + String.valueOf(sid),
                        null, null, null, null);
                // ставим позицию курсора на первую строку выборки
                // если в выборке нет строк, вернется false
                if (!mcursor.moveToFirst())
                {
                    Log.d("osmmap","no micro record, goto main");
                    final Intent intent = new Intent(context, NewSolteTixActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
            }

            String limit_edit = cursor.getString(cursor.getColumnIndex("device_limit_edit"));
            int owner = cursor.getInt(cursor.getColumnIndex("owner"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String imei = cursor.getString(cursor.getColumnIndex("imei"));
            String phone = cursor.getString(cursor.getColumnIndex("phone"));

            // The click listeners below read from this cursor when they are tapped, not now. The
            // cursor must still be open and on the same row at that moment, or the extras they
            // send will be wrong or fail.
            final Cursor dcursor = cursor;
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            TextView tvns = findViewById(R.id.newds_curstate);
            tvns.setVisibility(View.GONE);
            LinearLayout lll = findViewById(R.id.newds_late_lay);
            lll.setVisibility(View.VISIBLE);

            LayoutInflater ltInflater = getLayoutInflater();
            // The late layout is cleared first so a repeat fill replaces the blocks instead of
            // appending a second set.
            lll.removeAllViews();

            //## block 1
            View item = ltInflater.inflate(R.layout.dsi_tablet_name, null);
            //dsi_content_imei, dsi_content_imei_hint, dsi_content_sim, dsi_content_sim2, dsi_content_sim2_hint
            TextView tv1 = item.findViewById(R.id.dsi_content_imei);
            tv1.setText(imei);

            // The hint shows the type's name from newdevtypes, or the literal "device" when no row
            // has that id.
            Cursor devcursor = releaseDB.db.query("newdevtypes", null, "_id=" + String.valueOf(type),
                    null, null, null, null);
            if (devcursor.moveToFirst()) {
                String devname = devcursor.getString(devcursor.getColumnIndex("name"));
                TextView tv0 = item.findViewById(R.id.dsi_content_imei_hint);
                tv0.setText(String.format(getString(R.string.dsi_content_imei_hint), devname));
            }
            else{
                TextView tv0 = item.findViewById(R.id.dsi_content_imei_hint);
                tv0.setText(String.format(getString(R.string.dsi_content_imei_hint), "device"));
            }

            // For these types the SIM numbers come from phone_n and phone2_n. The second SIM and
            // its hint are shown only when phone2_n is non-empty; all other types hide both.
            if ((type == 14)||(type == 17)||(type == 21)||(type == 22)||(type == 23)||(type == 24)||(type == 26))
            {
                tv1 = item.findViewById(R.id.dsi_content_sim);
                tv1.setText(cursor.getString(cursor.getColumnIndex("phone_n")));
            }
            else {
                tv1 = item.findViewById(R.id.dsi_content_sim);
                tv1.setText(phone);
            }

            if ((type == 14)||(type == 17)||(type == 21)||(type == 22)||(type == 23)||(type == 24)||(type == 26))
            {
                if (!cursor.getString(cursor.getColumnIndex("phone2_n")).isEmpty()) {
                    tv1 = item.findViewById(R.id.dsi_content_sim2);
                    tv1.setText(cursor.getString(cursor.getColumnIndex("phone2_n")));
                    item.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    item.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                }
                else{
                    item.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    item.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
                }
            }
            else {
                item.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                item.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }


            //## block 2
            View item2 = null;

            if ((type==14)||(type==17)||(type==21)||(type==22)||(type==23)||(type == 24)||(type == 26))
            {
                item2 = ltInflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            }
            else{
                item2 = ltInflater.inflate(R.layout.dsi_tablet_gsm, null);
            }

            // dsi_content_gsm_tv, dsi_content_gsm_ts, dsi_content_gsm_iv,
            // dsi_content_lbs, dsi_content_gsmoper
            String tsig = cursor.getString(cursor.getColumnIndex("gsm"));

            // A signal text containing "dB" after its first character is treated as a numeric
            // reading. The part before "dB" is trimmed and parsed, and a lower number maps to a
            // stronger icon. For example "75 dB" becomes 75, which is <= 80, so the 66% yellow
            // icon is used. 0 gets the level-0 icon, and anything above 95 gets the red icon plus
            // the red hint. Text starting with "dB" fails the "> 0" test and takes the bar-level
            // branch.
            if ((tsig!=null)&&(tsig.indexOf("dB")>0)) {
                //add signal level text
                tv1 = item2.findViewById(R.id.dsi_content_gsm_tv);
                tv1.setText(tsig);

                //add signal level image
                //find index of dB
                String stis = tsig.substring(0,tsig.indexOf("dB"));

                try {
                    int level = Integer.valueOf(stis.trim());
                    if (level == 0)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                    else if (level <= 60)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                    else if (level <= 70)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                    else if (level <= 80)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                    else if (level <= 90)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                    else if (level <= 95)
                        ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                    else {
                        ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                        ((ImageView) item2.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);
                    }
                }catch (Exception e)
                {
                    ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }
            else
            {
                // Otherwise the value must be a plain bar count from 0 to 8. Levels 6, 7 and 8 all
                // use the full green icon but have their own labels. A number outside 0 to 8
                // leaves the layout defaults in place. Null or empty text also leaves the
                // defaults. Non-numeric text hides the icon and shows the no-data text.
                try {
                    if ((tsig!=null) && (!tsig.isEmpty())) {
                        int level = Integer.valueOf(tsig.trim());
                        switch (level) {
                            case 0:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));
                                break;
                            case 1:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));
                                break;
                            case 2:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));
                                break;
                            case 3:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));
                                break;
                            case 4:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));
                                break;
                            case 5:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));
                                break;
                            case 6:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));
                                break;
                            case 7:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));
                                break;
                            case 8:
                                ((ImageView) item2.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));
                                break;
                        }
                    }
                }catch (Exception e)
                {
                    ((ImageView)item2.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                }
            }

            //add signal ts
            tv1 = item2.findViewById(R.id.dsi_content_gsm_ts);
            tv1.setText(cursor.getString(cursor.getColumnIndex("gsm_ts")));

            //add lbs
            tv1 = item2.findViewById(R.id.dsi_content_lbs);
            tv1.setText(cursor.getString(cursor.getColumnIndex("lbs")));

            //add gsmoper
            // Извлекаем массив из строковых ресурсов
            String[] gpcode = getResources().getStringArray(R.array.mnc_codes);
            String[] gp = getResources().getStringArray(R.array.mnc_values);

            if ((type==14)||(type==17)||(type==21)||(type==22)||(type==23)||(type == 24)||(type == 26))
            {
                String cur_mnc = cursor.getString(cursor.getColumnIndex("cur_mnc"));
                ((TextView)item2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));

                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));
                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setText(getString(R.string.nodata_common));

                String sim1_mnc = cursor.getString(cursor.getColumnIndex("sim1_mnc"));
                String sim2_mnc = cursor.getString(cursor.getColumnIndex("sim2_mnc"));

                // The tap hint card shows until the user taps it once. That tap stores
                // simbal_refresh_hint as true, and every later fill then hides the card straight
                // away.
                SharedPreferences sPref = this.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                if  (sPref.getBoolean("simbal_refresh_hint",false)) {item2.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);}
                else{
                final SharedPreferences finalSPref = sPref;
                item2.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setVisibility(View.GONE);
                        finalSPref.edit().putBoolean("simbal_refresh_hint", true).apply();
                    }
                });
                }

                for (int i=0;i<gpcode.length;i++) {
                    if (cur_mnc.equals(gpcode[i]))
                    {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + gp[i]);
                    }
                    if (sim1_mnc.equals(gpcode[i])) {
                        // Font size follows name length. Names longer than 8 characters use 8sp,
                        // names of 6 to 8 characters use 10sp, and names of 5 or fewer use 12sp. A
                        // 7-character name, for example, gets 10sp.
                        if (gp[i].length() > 5) {
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gp[i].length() > 8)
                                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                        }
                        else
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(gp[i]);
                    }
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTag(1);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper));
                        }
                    });

                    if (sim2_mnc.equals(gpcode[i])) {
                        if (gp[i].length() > 5) {
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                            if (gp[i].length() > 8)
                                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
                        }
                        else
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP,12);

                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setText(gp[i]);
                    }
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setTag(2);
                    ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                        }
                    });
                }

                if (cursor.getString(cursor.getColumnIndex("sim1_bal")).isEmpty()) {
                    ((TextView) item2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                }
                else
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(cursor.getString(cursor.getColumnIndex("sim1_bal")));

                if (cursor.getString(cursor.getColumnIndex("sim2_bal")).isEmpty()) {
                    ((TextView) item2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                }
                else
                    ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(cursor.getString(cursor.getColumnIndex("sim2_bal")));

                // With two SIMs both slots stay visible, and the one in use gets the green
                // background: used_sim 1 marks the first slot, any other value the second. With
                // one SIM, the operator and balance of the slot not in use are hidden.
                if (cursor.getInt(cursor.getColumnIndex("sim_cnt")) == 2) {

                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1) {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                    else {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setBackgroundResource(R.drawable.dsi_icon_sim_green);
                    }
                }
                else
                {
                    if (cursor.getInt(cursor.getColumnIndex("used_sim")) == 1) {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper2)).setVisibility(View.GONE);
                        ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim2bal)).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setVisibility(View.GONE);
                        ((TextView)item2.findViewById(R.id.dsi_content_gsm_sim1bal)).setVisibility(View.GONE);
                    }
                }
            }
            else {
                String mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(getString(R.string.nodata_common));

                for (int i = 0; i < gpcode.length; i++) {
                    if (mnc.equals(gpcode[i])) {
                        if (gp[i].length() > 5) {
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (gp[i].length() > 8)
                                ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        }
                        else
                            ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                        ((TextView)item2.findViewById(R.id.dsi_content_gsmoper)).setText(gp[i]);
                    }
                }
            }

            //## block 3
            View item3 = ltInflater.inflate(R.layout.dsi_tablet_gps, null);

            //dsi_content_gps, dsi_content_gps_iv, dsi_content_speed, dsi_content_h, dsi_content_cracc
            String tsat = cursor.getString(cursor.getColumnIndex("sat"));
            // The satellite icon is red for the no-data text, for 2 or fewer satellites, and for
            // any non-integer text. It is yellow for 3 to 5 and green for 6 or more.
            if (tsat.equals(this.context.getString(R.string.nodata_common)))
            {
                DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
            }
            else {
                try {
                    int satcnt = Integer.parseInt(tsat);
                    if (satcnt <= 2)
                        DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else if (satcnt <= 5)
                        DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_yellow));
                    else
                        DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_green));
                } catch (Exception e) {
                    DrawableCompat.setTint(((ImageView)item3.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                }
            }
            tv1 = item3.findViewById(R.id.dsi_content_gps);
            tv1.setText(tsat);

            //add speed
            String tspeed = cursor.getString(cursor.getColumnIndex("v"));
            if (tspeed.equals(getString(R.string.nodata)))
                tspeed = getString(R.string.nodata_common);
            // Each comma becomes a line break, so a multi-part speed value stacks in the cell.
            tspeed = tspeed.replace(",","\n");
            tv1 = item3.findViewById(R.id.dsi_content_speed);
            tv1.setText(tspeed);
            //add height
            tv1 = item3.findViewById(R.id.dsi_content_h);
            tv1.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("height")))+getString(R.string.metr));
            //add lbs acc
            tv1 = item3.findViewById(R.id.dsi_content_cracc);
            tv1.setText(cursor.getString(cursor.getColumnIndex("lbs_radius"))+getString(R.string.metr));
            //add coords
            tv1 = item3.findViewById(R.id.dsi_content_coords);
            tv1.setText(cursor.getString(cursor.getColumnIndex("tscrd"))+"  "+
                    cursor.getString(cursor.getColumnIndex("lat"))+" "+
                    cursor.getString(cursor.getColumnIndex("lng")));

            //## block 4
            View item4 = ltInflater.inflate(R.layout.dsi_tablet_power, null);

            //dsi_content_bat, dsi_content_bat_spent, dsi_content_epwr, dsi_content_epwr_lbl, dsi_content_bat_iv, dsi_content_heat, dsi_content_charge
            String tipwr = cursor.getString(cursor.getColumnIndex("ipwr"));

            // The battery icon starts hidden and is shown only for a non-empty, non-placeholder
            // voltage. The catch below hides it again when the text is not a number.
            item4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);

            if  ((!tipwr.isEmpty())&&(!tipwr.equals(this.context.getString(R.string.nodata_common))))
                item4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.VISIBLE);

            try {
                double ipwrdb = Double.valueOf(tipwr.trim());
                int level = 5;
                // These branches are order dependent. Every type in the second list is 12 or
                // higher, so it must be tested before the "type >= 12" branch or it would get that
                // generic scale. Micro types use ">=" while the second list uses strict ">". Level
                // 5, the empty red icon, is kept when the voltage is below every threshold.
                // Examples: type 13 at 3.95 gives level 2 (3.95 >= 3.9). A listed type with
                // version 8.2 at 3.6 gives level 3 (3.6 > 3.59). The same type with an unlisted
                // version at 5.0 gives level 3 (5.0 > 4.69). Type 12 at 4.5 gives level 3 (4.5 >=
                // 4.31).
                if ((type == 13) || (type == 20)) {
                    if (ipwrdb >= 4.1)
                        level = 1;
                    else if (ipwrdb >= 3.9)
                        level = 2;
                    else if (ipwrdb >= 3.61)
                        level = 3;
                    else if (ipwrdb >= 3.31)
                        level = 4;
                } else if ((type == 14) || (type == 17) || (type == 21) || (type == 22) || (type == 23) || (type == 24) || (type == 26)) {
                    String devver = cursor.getString(cursor.getColumnIndex("version"));
                    double lev1 = 5.94;
                    double lev2 = 5.59;
                    double lev3 = 4.69;
                    double lev4 = 4.49;
                    // Versions 8.2, 8.4 and 8.0 share the lowest scale, and 8.3, 8.5 and 8.7 share
                    // the middle one. Any other version string keeps the 5.94/5.59/4.69/4.49 scale
                    // set above.
                    if ((devver.equals("8.2"))||(devver.equals("8.4"))||(devver.equals("8.0")))
                    {
                        lev1 = 4.09;
                        lev2 = 3.89;
                        lev3 = 3.59;
                        lev4 = 3.29;
                    }
                    else if ((devver.equals("8.3"))||(devver.equals("8.5"))||(devver.equals("8.7")))
                    {
                        lev1 = 4.94;
                        lev2 = 4.59;
                        lev3 = 4.29;
                        lev4 = 3.99;
                    }

                    if (ipwrdb > lev1)
                        level = 1;
                    else if (ipwrdb > lev2)
                        level = 2;
                    else if (ipwrdb > lev3)
                        level = 3;
                    else if (ipwrdb > lev4)
                        level = 4;
                } else if (type >= 12) {
                    if (ipwrdb >= 4.95)
                        level = 1;
                    else if (ipwrdb >= 4.6)
                        level = 2;
                    else if (ipwrdb >= 4.31)
                        level = 3;
                    else if (ipwrdb >= 4.01)
                        level = 4;
                } else {
                    if (ipwrdb >= 5.95)
                        level = 1;
                    else if (ipwrdb >= 5.7)
                        level = 2;
                    else if (ipwrdb >= 5.51)
                        level = 3;
                    else if (ipwrdb >= 5.21)
                        level = 4;
                }

                switch (level) {
                    case 1:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);
                        break;
                    case 2:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);
                        break;
                    case 3:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);
                        break;
                    case 4:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);
                        break;
                    case 5:
                        ((ImageView) item4.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);
                        break;
                }
            }catch (Exception e)
            {
                item4.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
            }


            tv1 = item4.findViewById(R.id.dsi_content_bat);
            tv1.setText(tipwr+getString(R.string.volt));
            // Types 13 and 20 show a fixed battery-limit text and always show heater and charger
            // state, grey for 0 and red otherwise. The external-power label is hidden when epwr_n
            // is 0.
            if ((type == 13)||(type == 20)) {
                tv1 = item4.findViewById(R.id.dsi_content_bat_spent);
                tv1.setText(getString(R.string.dsi_bat_limit_micro));

                if (cursor.getInt(cursor.getColumnIndex("heater_on")) == 0)
                {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                    tv1.setText(R.string.off);
                }
                else {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                    tv1.setText(R.string.on);
                }

                if (cursor.getInt(cursor.getColumnIndex("charger_on")) == 0)
                {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                else
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));

                String tipwre = cursor.getString(cursor.getColumnIndex("epwr"));
                if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                    DrawableCompat.setTint(((ImageView)item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                }
                else {
                    item4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }

                tv1 = item4.findViewById(R.id.dsi_content_epwr);
                tv1.setText(tipwre);
            }
            else {
                tv1 = item4.findViewById(R.id.dsi_content_bat_spent);
                tv1.setText(getString(R.string.dsi_bat_spent_pre, cursor.getString(cursor.getColumnIndex("batmah"))));
                item4.findViewById(R.id.dsi_content_bat_spent).setVisibility(View.VISIBLE);

                // A device that reports external power but not USB power has its whole
                // external-power row hidden. Every other combination shows the epwr text, tinted
                // black when epwr_n is non-zero, or grey with the label hidden when it is zero.
                if ((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1) &&
                        (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) != 1)) {
                    tv1 = item4.findViewById(R.id.dsi_content_epwr);
                    tv1.setVisibility(View.GONE);
                    item4.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    item4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    String tipwre = cursor.getString(cursor.getColumnIndex("epwr"));
                    if (cursor.getInt(cursor.getColumnIndex("epwr_n")) != 0) {
                        DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                    } else {
                        item4.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    }

                    tv1 = item4.findViewById(R.id.dsi_content_epwr);
                    tv1.setText(tipwre);
                }

                item4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                item4.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);

                // The heater row stays hidden unless the device reports external or USB power info
                // and has_heater is non-zero. heater_raw 1 shows it red and "on"; any other value
                // shows it grey and "off".
                if ((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1) ||
                        (cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1)) {
                    if (cursor.getInt(cursor.getColumnIndex("has_heater")) != 0) {
                        item4.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);

                        item4.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);
                        if (cursor.getInt(cursor.getColumnIndex("heater_raw")) == 1) {
                            DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));

                            tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                            tv1.setText(R.string.on);
                        } else {
                            DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                            tv1 = item4.findViewById(R.id.dsi_content_heat_tv);
                            tv1.setText(R.string.off);
                        }
                    }

                    // The charge icon shows in red only when external or USB power is both
                    // reported and present, and the battery is below 4.1. For example, 3.95 with
                    // ext_pwr 1 gives a red icon, while 4.2 hides it. It is also hidden when no
                    // power source is present. If the voltage does not parse, the icon keeps its
                    // layout state.
                    try {
                        double ipwrdb = Double.valueOf(tipwr.trim());
                        if (((cursor.getInt(cursor.getColumnIndex("has_ext_pwr_info")) == 1) && (cursor.getInt(cursor.getColumnIndex("ext_pwr")) == 1)) ||
                                ((cursor.getInt(cursor.getColumnIndex("has_usb_pwr_info")) == 1) && (cursor.getInt(cursor.getColumnIndex("usb_pwr")) == 1))) {
                            if (ipwrdb < 4.1)
                                DrawableCompat.setTint(((ImageView) item4.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            else
                                item4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        } else {
                            item4.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            //## block 5
            View item5 = ltInflater.inflate(R.layout.dsi_tablet_inout, null);

            if ((type == 13)||(type == 20))
            {
                int line1_mode_raw = mcursor.getInt(mcursor.getColumnIndex("Mline1mode_raw"));
                boolean line1_active = mcursor.getInt(mcursor.getColumnIndex("MLine1Active")) == 1;
                boolean line2_active = mcursor.getInt(mcursor.getColumnIndex("MLine2Active")) == 1;
                tv1 = item5.findViewById(R.id.dsi_content_line1_pol);
                tv1.setText("");
                tv1.setVisibility(View.GONE);
                if (!line1_active) {
                    DrawableCompat.setTint(((ImageView) item5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                    tv1 = item5.findViewById(R.id.dsi_content_line1);
                    tv1.setText(R.string.dsi_inout_line1_off);
                } else {
                    DrawableCompat.setTint(((ImageView) item5.findViewById(R.id.dsi_content_line1_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    tv1 = item5.findViewById(R.id.dsi_content_line1);
                    tv1.setText(R.string.dsi_inout_line1_on);
                }
                if (line1_mode_raw == 4)
                    ((TextView) item5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol1));
                else if (line1_mode_raw == 5)
                    ((TextView) item5.findViewById(R.id.dsi_content_line1_pol)).setText(getString(R.string.nc_custom_micro_config_pol2));
                //line2 active?
                //dsi_content_line2
                if (!line2_active)
                {
                    DrawableCompat.setTint(((ImageView)item5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                    tv1 = item5.findViewById(R.id.dsi_content_line2);
                    tv1.setText(R.string.dsi_inout_line2_off);

                    // Tapping the line 2 icon opens the command screen with the opposite action of
                    // its current state, turning on when off here and off in the branch below. The
                    // activity finishes, so returning rebuilds it.
                    item5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("sid"))));
                            intent.putExtra("name", dcursor.getString(dcursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", dcursor.getString(dcursor.getColumnIndex("imei")));
                            intent.putExtra("lat", dcursor.getString(dcursor.getColumnIndex("lat")));
                            intent.putExtra("lng", dcursor.getString(dcursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnon");
                            startActivity(intent);
                            finish();
                        }
                    });
                }
                else {
                    DrawableCompat.setTint(((ImageView) item5.findViewById(R.id.dsi_content_line2_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    tv1 = item5.findViewById(R.id.dsi_content_line2);
                    tv1.setText(R.string.dsi_inout_line2_on);

                    item5.findViewById(R.id.dsi_content_line2_iv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, NewCommandsActivity.class);
                            intent.putExtra("sid", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("sid"))));
                            intent.putExtra("name", dcursor.getString(dcursor.getColumnIndex("name")));
                            intent.putExtra("id", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("_id"))));
                            intent.putExtra("imei", dcursor.getString(dcursor.getColumnIndex("imei")));
                            intent.putExtra("lat", dcursor.getString(dcursor.getColumnIndex("lat")));
                            intent.putExtra("lng", dcursor.getString(dcursor.getColumnIndex("lng")));
                            intent.putExtra("gotocom", "micro_line2_turnoff");
                            startActivity(intent);
                            finish();
                        }
                    });
                }

                //add call to microconfiguration function
                View.OnClickListener toMicroconfListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, NewShortCommands.class);
                        intent.putExtra("sid", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("sid"))));
                        intent.putExtra("name", dcursor.getString(dcursor.getColumnIndex("name")));
                        intent.putExtra("id", String.valueOf(dcursor.getLong(dcursor.getColumnIndex("_id"))));
                        intent.putExtra("imei", dcursor.getString(dcursor.getColumnIndex("imei")));
                        intent.putExtra("lat", dcursor.getString(dcursor.getColumnIndex("lat")));
                        intent.putExtra("lng", dcursor.getString(dcursor.getColumnIndex("lng")));
                        intent.putExtra("gotocom", "micro_config");
                        startActivity(intent);
                        finish();
                    }
                };
                View iview = item5.findViewById(R.id.dsi_content_toconfig);
                iview.setOnClickListener(toMicroconfListener);
                View tview = item5.findViewById(R.id.dsi_content_toconfig_lbl);
                tview.setOnClickListener(toMicroconfListener);
            }

            //## block 6
            View item6;

            // Micro types get the sensor layout that carries the balance, with the same
            // restricted/unrestricted and timestamp rules as the early layout. All other types use
            // the omega sensor panel.
            if ((type == 13)||(type == 20)) {
                item6 = ltInflater.inflate(R.layout.dsi_tablet_sens, null);

            //dsi_content_bal, dsi_content_bal_pack, dsi_content_temp_iv, dsi_content_temp
                tv1 = item6.findViewById(R.id.dsi_content_bal);
                TextView tv2 = item6.findViewById(R.id.dsi_content_bal_pack);

                if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1"))) {
                    tv1.setText(getString(R.string.nodata));
                    tv2.setVisibility(View.GONE);
                }
                else if ((cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")))
                    tv1.setText(cursor.getString(cursor.getColumnIndex("textinfo")));

                if ((cursor.getString(cursor.getColumnIndex("textinfots")).contains("01.01.1970"))||
                        (cursor.getString(cursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))))
                    tv2.setVisibility(View.GONE);
                else
                    tv2.setText(cursor.getString(cursor.getColumnIndex("textinfots")));
            }
            else {
                item6 = ltInflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }

            //add temperature
            tv1 = item6.findViewById(R.id.dsi_content_temp);
            tv1.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " +
                    this.context.getString(R.string.cels));
            //add movement
            switch (cursor.getInt(cursor.getColumnIndex("v_state")))
            {
                case 0:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.nodata));
                    break;
                case 1:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.dsi_movement_off));
                    break;
                case 2:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.dsi_movement_on));
                    break;
                default:
                    tv1 = item6.findViewById(R.id.dsi_content_dir);
                    tv1.setText(getString(R.string.nodata));
                    break;
            }

            // The temperature icon is blue below -20, red above 40 and black otherwise. Text that
            // is not a whole number, such as "21.5", leaves the tint unchanged.
            if ((!cursor.getString(cursor.getColumnIndex("tmp")).isEmpty())&&
                    (!cursor.getString(cursor.getColumnIndex("tmp")).equals(this.context.getString(R.string.nodata_common))))
            {
                String temp = cursor.getString(cursor.getColumnIndex("tmp")).trim();
                try {
                    int temp_int = Integer.parseInt(temp);
                    if (temp_int < -20)
                        DrawableCompat.setTint(((ImageView)item6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_blue));
                    else if (temp_int > 40)
                        DrawableCompat.setTint(((ImageView)item6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    else
                        DrawableCompat.setTint(((ImageView)item6.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));
                }catch (Exception e){}
            }

            tv1 = item6.findViewById(R.id.dsi_content_temp);
            tv1.setText(cursor.getString(cursor.getColumnIndex("tmp")) + " " +
                    this.context.getString(R.string.cels));

            //## block 7
            View item7 = ltInflater.inflate(R.layout.dsi_tablet_timer, null);
            // Micro types show only time and interval, plus the mode when it is non-blank. Other
            // types show date, time and interval, and hide the mode, external timer and battery
            // icons.
            if ((type == 13)||(type == 20))
            {
                tv1 = item7.findViewById(R.id.dsi_content_t1);
                tv1.setText("T1 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_12"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_1")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_1")).trim().isEmpty())
                    item7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                else {
                    ((TextView) item7.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode) +
                            ": " + cursor.getString(cursor.getColumnIndex("workingmode_1")));
                }

                tv1 = item7.findViewById(R.id.dsi_content_t2);
                tv1.setText("T2 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_22"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_2")));

                if (cursor.getString(cursor.getColumnIndex("workingmode_2")).trim().isEmpty())
                    item7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                else {
                    ((TextView) item7.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode) +
                            ": " + cursor.getString(cursor.getColumnIndex("workingmode_2")));
                }
            }
            else
            {
                item7.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                item7.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                item7.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                item7.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);

                tv1 = item7.findViewById(R.id.dsi_content_t1);
                tv1.setText("T1 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_11"))+" "+
                        cursor.getString(cursor.getColumnIndex("alarmdate_12"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_1")));
                tv1 = item7.findViewById(R.id.dsi_content_t2);
                tv1.setText("T2 " +
                        cursor.getString(cursor.getColumnIndex("alarmdate_21"))+" "+
                        cursor.getString(cursor.getColumnIndex("alarmdate_22"))+" "+
                        cursor.getString(cursor.getColumnIndex("interval_2")));
            }

            //## block8
            View item8 = ltInflater.inflate(R.layout.dsi_panel_loc, null);

            //dsi_content_loc, dsi_content_copyloc
            String _place = cursor.getString(cursor.getColumnIndex("place")).trim();
            // One trailing comma is removed, so "A, B," shows and copies as "A, B".
            if (_place.endsWith(",")) {
                _place = _place.substring(0,_place.length()-1);
            }
            tv1 = item8.findViewById(R.id.dsi_content_loc);
            tv1.setText(_place);

            final String place = _place;
            // Copies the trimmed place text shown above, not the raw column value.
            item8.findViewById(R.id.dsi_content_copyloc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location", place);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });

            //uplink status block
            View item9 = ltInflater.inflate(R.layout.dsi_uplink_state, null);

            TextView tvu = item9.findViewById(R.id.dsi_uplink_curstate);
            String dcs = cursor.getString(cursor.getColumnIndex("ontext"));
            tvu.setText(dcs);

            TextView tvu2 = item9.findViewById(R.id.dsi_uplink_toff);
            String dtf = cursor.getString(cursor.getColumnIndex("timeoff"));
            tvu2.setText(dtf);

            String ochet = cursor.getString(cursor.getColumnIndex("_on"));
            String m1 = cursor.getString(cursor.getColumnIndex("off_30days"));

            ImageView img = item9.findViewById(R.id.dsi_uplink_img);

            if (ochet.equals("1"))
                img.setImageResource(R.drawable.green32);
            else if (ochet.equals("0")) {
                if (m1.equals("1"))
                    img.setImageResource(R.drawable.red32);
                else
                    img.setImageResource(R.drawable.yellow32);
            }

            // Blocks are inflated in numbered order but added with the uplink state first. Block 5
            // exists only for types 13 and 20, the same types that opened mcursor.
            lll.addView(item9);
            lll.addView(item);
            lll.addView(item2);
            lll.addView(item3);
            lll.addView(item4);
            if ((type == 13)||(type == 20))
                lll.addView(item5);
            lll.addView(item6);
            lll.addView(item7);
            lll.addView(item8);
            // mcursor is closed only on the path that opened it. The click listeners use dcursor,
            // not mcursor, so closing it here does not affect them.
            if ((type == 13)||(type == 20))
                mcursor.close();
            // For these types, the daily rows stay visible only on versions 8.2 and 8.4.
            if ((type==14)||(type==17)||(type==21)||(type==22)||(type==23)||(type == 24)||(type == 26)) {
                if ((!cursor.getString(cursor.getColumnIndex("version")).equals("8.2")) &&
                        (!cursor.getString(cursor.getColumnIndex("version")).equals("8.4"))) {
                    View tv42 = findViewById(R.id.newds_daily);
                    tv42.setVisibility(View.GONE);
                    View ll = findViewById(R.id.newds_dayly_lay);
                    ll.setVisibility(View.GONE);

                    LinearLayout ll14 = findViewById(R.id.newds_ll14);
                    LinearLayout ll15 = findViewById(R.id.newds_ll15);
                    LinearLayout ll16 = findViewById(R.id.newds_ll17);
                    ll14.setVisibility(View.GONE);
                    ll15.setVisibility(View.GONE);
                    ll16.setVisibility(View.GONE);
                }
            }
        }

        // The trip statistics are filled for both layouts; only the early return above skips them.
        TextView tv4 = findViewById(R.id.newds_mileage);
        TextView tv5 = findViewById(R.id.newds_avgsp);
        TextView tv6 = findViewById(R.id.newds_maxsp);
        TextView tv7 = findViewById(R.id.newds_movetime);
        TextView tv8 = findViewById(R.id.newds_fuel);
        ImageView img15 = findViewById(R.id.newds_imj15);
        ImageView img16 = findViewById(R.id.newds_imj16);
        ImageView img17 = findViewById(R.id.newds_imj17);
        ImageView img18 = findViewById(R.id.newds_imj18);
        ImageView img19 = findViewById(R.id.newds_imj19);
        LinearLayout ll14 = findViewById(R.id.newds_ll14);
        LinearLayout ll15 = findViewById(R.id.newds_ll15);
        LinearLayout ll16 = findViewById(R.id.newds_ll16);
        LinearLayout ll17 = findViewById(R.id.newds_ll17);
        LinearLayout ll18 = findViewById(R.id.newds_ll18);

        tv4.setText(cursor.getString(cursor.getColumnIndex("mileage")) + " " + getString(R.string.km));
        tv5.setText(cursor.getString(cursor.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        tv6.setText(cursor.getString(cursor.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));

        // movetime holds seconds and is split into hours, minutes and seconds. For example, 3725
        // shows 1 h 2 min 5 s. Zero or a negative value shows "0 hours", and non-numeric text is
        // shown as it is.
        try {
            long tmtmov = Long.parseLong(cursor.getString(cursor.getColumnIndex("movetime")));
            if (tmtmov > 0)
                tv7.setText(String.valueOf(tmtmov/3600)+" "+getString(R.string.hours)+" "+String.valueOf((tmtmov%3600)/60)+
                        " "+getString(R.string.mins)+" "+String.valueOf(tmtmov%60)+" "+getString(R.string.sec));
            else
                tv7.setText("0 "+getString(R.string.hours));
        }catch (Exception e)
        {
            tv7.setText(cursor.getString(cursor.getColumnIndex("movetime")));
        }
        tv8.setText(cursor.getString(cursor.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));

    }


}
