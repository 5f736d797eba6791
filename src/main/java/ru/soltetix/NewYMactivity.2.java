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
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.soltetix.DB.SolteTixDB;

/**
 * Device status screen. Depending on the device type, it fills either fixed views or a stack of
 * inflated panels from one database row.
 */
public class NewYMactivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener

{
    /**
     * Static and used inside fillStats for intents, preferences, strings and toasts, so it must be
     * set before fillStats runs.
     */
    public static Context context;

    /**
     * Must be open before fillStats. Micro devices query newdevMicrostats and every late-layout
     * device queries newdevtypes through it.
     */
    SolteTixDB releaseDB;
    Cursor cursor = null;
    /**
     * Selects the newdevMicrostats row for micro devices. It must match the device in rcursor.
     */
    long sid = 0;

    /**
     * Fills the screen from one device row. rcursor must already be positioned on that row and
     * must contain every column read below. Text columns compared with equals() or trimmed must be
     * non-NULL, because SQLite cursors return null for NULL. Only "gsm" is null-checked. Both
     * layouts finish with the shared mileage and speed block at the end.
     */
    public void fillStats(Cursor rcursor){
        TextView curStateT = (TextView) findViewById(R.id.newds_curstate);
        getSupportActionBar().setTitle(rcursor.getString(rcursor.getColumnIndex("name")));
        int device_type = rcursor.getInt(rcursor.getColumnIndex("type"));
        // Types in this list get the panel ("late") layout. All other types fill the fixed
        // ("early") views below. Types 13 and 20 also read newdevMicrostats. The others in the
        // list (14, 17, 21–24, 26) share the two-SIM layout and columns. The same type sets are
        // repeated further down the method, so adding a type means updating every one of those
        // checks.
        if (device_type != 13 &&
                device_type != 14 &&
                device_type != 17 &&
                device_type != 20 &&
                device_type != 21 &&
                device_type != 22 &&
                device_type != 23 &&
                device_type != 24 &&
                device_type != 26) {
            // находим внешние View


            TextView timeoff = (TextView) findViewById(R.id.newds_timeoff);
            ImageView onimg = (ImageView) findViewById(R.id.newds_onimj);
            TextView gsm = (TextView) findViewById(R.id.newds_gsm);
            TextView sat = (TextView) findViewById(R.id.newds_sat);
            TextView ipwr = (TextView) findViewById(R.id.newds_ipwr);
            TextView ipwrMax = (TextView) findViewById(R.id.newds_ipwr_max);
            TextView epwr = (TextView) findViewById(R.id.newds_epwr);
            TextView v = (TextView) findViewById(R.id.newds_v);
            TextView tmp = (TextView) findViewById(R.id.newds_tmp);
            TextView geo = (TextView) findViewById(R.id.newds_geo);
            TextView tscrd = (TextView) findViewById(R.id.newds_tscrd);
            TextView panic = (TextView) findViewById(R.id.newds_panic);
            TextView alarm = (TextView) findViewById(R.id.newds_alarm);
            TextView t1 = (TextView) findViewById(R.id.newds_t1);
            TextView t2 = (TextView) findViewById(R.id.newds_t2);
            TextView geo2 = (TextView) findViewById(R.id.newds_geo2);
            TextView settings = (TextView) findViewById(R.id.newds_settings);

            curStateT.setText(rcursor.getString(rcursor.getColumnIndex("ontext")));
            timeoff.setText(rcursor.getString(rcursor.getColumnIndex("timeoff")));

            String onstring = rcursor.getString(rcursor.getColumnIndex("_on"));
            String off30days = rcursor.getString(rcursor.getColumnIndex("off_30days"));
            // _on "1" shows green. _on "0" shows red if off_30days is "1" and yellow otherwise.
            // Any other _on value leaves the image unchanged.
            if (onstring.equals("1")) {

                onimg.setImageResource(R.drawable.green32);
            } else if (onstring.equals("0")) {
                if (off30days.equals("1")) {
                    onimg.setImageResource(R.drawable.red32);
                } else {
                    onimg.setImageResource(R.drawable.yellow32);
                }


            }

            gsm.setText(rcursor.getString(rcursor.getColumnIndex("gsm")));
            sat.setText(rcursor.getString(rcursor.getColumnIndex("sat")));
            // An internal voltage of "0" means no battery. Capacity in mAh is appended only when
            // batmah is not "0".
            if (rcursor.getString(rcursor.getColumnIndex("ipwr")).equals("0")) {
                ipwr.setText(getString(R.string.absent));
            } else {
                if (!rcursor.getString(rcursor.getColumnIndex("batmah")).equals("0")) {
                    ipwr.setText(rcursor.getString(rcursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt) + " / " + rcursor.getString(rcursor.getColumnIndex("batmah")) + " " + getString(R.string.mah));
                } else {
                    ipwr.setText(rcursor.getString(rcursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
                }
            }
            // Hidden by default and shown only for types 12, 16 and 18, each with its own value
            // formatted into the hint.
            ipwrMax.setVisibility(View.GONE);
            switch (rcursor.getInt(rcursor.getColumnIndex("type"))) {
                case 12: {
                    ipwrMax.setVisibility(View.VISIBLE);
                    ipwrMax.setText(String.format(getString(R.string.newds_ipwr_max_hint), "1100"));
                    break;
                }
                case 16: {
                    ipwrMax.setVisibility(View.VISIBLE);
                    ipwrMax.setText(String.format(getString(R.string.newds_ipwr_max_hint), "2200"));
                    break;
                }
                case 18: {
                    ipwrMax.setVisibility(View.VISIBLE);
                    ipwrMax.setText(String.format(getString(R.string.newds_ipwr_max_hint), "3500"));
                    break;
                }
            }
            epwr.setText(rcursor.getString(rcursor.getColumnIndex("epwr")));
            v.setText(rcursor.getString(rcursor.getColumnIndex("v")));
            tmp.setText(rcursor.getString(rcursor.getColumnIndex("tmp")) + " " + getString(R.string.cels));
            geo.setText(rcursor.getString(rcursor.getColumnIndex("lng")) + "  " + rcursor.getString(rcursor.getColumnIndex("lat")));
            tscrd.setText(rcursor.getString(rcursor.getColumnIndex("tscrd")));
            panic.setText(rcursor.getString(rcursor.getColumnIndex("panic")));
            alarm.setText(rcursor.getString(rcursor.getColumnIndex("alarm")));
            String t1date = rcursor.getString(rcursor.getColumnIndex("alarmdate_11"));

            // "01.01.1970" in alarmdate_11 is treated as "no timer data" and wins over every other
            // check. Mode "F" shows only the interval and mode, with no date.
            if (t1date.equals("01.01.1970")) {

                t1.setText(getString(R.string.nodata));

            } else if (rcursor.getString(rcursor.getColumnIndex("workingmode_1")).equals("F")) {
                t1.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1")));

            } else {
                // Type 12 always shows the stored date and time without checking it against the
                // clock. Other types parse "dd.MM.yyyy HH:mm" in the device's default time zone. A
                // time already past shows only the interval and mode. A future time, or one that
                // fails to parse, shows date, time, interval and mode.
                if (rcursor.getInt(rcursor.getColumnIndex("type")) != 12) {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    try {
                        Date mdate = format.parse(rcursor.getString(rcursor.getColumnIndex("alarmdate_11")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12")));
                        if (new Date().after(mdate)) {
                            t1.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1")));

                        } else {
                            t1date = t1date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12"));
                            t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("interval_1"));
                            t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1"));
                            t1.setText(t1date);
                        }
                    } catch (ParseException e) {

                        t1date = t1date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12"));
                        t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("interval_1"));
                        t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1"));
                        t1.setText(t1date);
                    }
                } else {
                    t1date = t1date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12"));
                    t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("interval_1"));
                    t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1"));
                    t1.setText(t1date);
                }
            }

            String t2date = rcursor.getString(rcursor.getColumnIndex("alarmdate_21"));
            if (t2date.equals("01.01.1970")) {

                t2.setText(getString(R.string.nodata));

            } else if (rcursor.getString(rcursor.getColumnIndex("workingmode_2")).equals("F")) {
                t2.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
            } else {
                if (rcursor.getInt(rcursor.getColumnIndex("type")) != 12) {
                    // Same rules as timer 1, applied to the _21/_22/_2 columns.
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    try {
                        Date mdate = format.parse(rcursor.getString(rcursor.getColumnIndex("alarmdate_21")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")));
                        if (new Date().after(mdate)) {
                            t2.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
                        } else {
                            t2date = t2date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + ", " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2"));
                            t2.setText(t2date);
                        }
                    } catch (ParseException e) {
                        t2.setText(t2date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + ", " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
                    }
                } else {
                    t2.setText(t2date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + ", " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
                }
            }

            geo2.setText(rcursor.getString(rcursor.getColumnIndex("place")));
            settings.setText(rcursor.getString(rcursor.getColumnIndex("alwayson")));
            // device_limit_edit "1" hides the overflow menu button.
            if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                ImageButton ibor = (ImageButton) findViewById(R.id.newsd_overflow);
                ibor.setVisibility(View.GONE);
            }


            // Type 12 has no external power or alarm-button rows, so both are hidden.
            if (rcursor.getInt(rcursor.getColumnIndex("type")) == 12) {
                LinearLayout extpwrlay = (LinearLayout) findViewById(R.id.newds_extpwr_lay);
                LinearLayout alarmblay = (LinearLayout) findViewById(R.id.newds_alarmb_lay);
                extpwrlay.setVisibility(View.GONE);
                alarmblay.setVisibility(View.GONE);
            }


            //------  SIM BAL
            LinearLayout simbalay = (LinearLayout) findViewById(R.id.newds_simbal_lay);
            simbalay.setVisibility(View.VISIBLE);
            TextView simbal = (TextView) findViewById(R.id.newds_simbal);
            TextView simbalts = (TextView) findViewById(R.id.nds_simbalts);


            // For types 12 and 18 with device_limit_edit "1", the package text is shown. If that
            // text is empty, "no data" is shown and the timestamp hidden. With "0", textinfo is
            // shown, followed by " / " and the package text when that is non-empty. Any other
            // device_limit_edit value leaves the balance text untouched.
            if (device_type == 12 || device_type == 18) {
                if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    if (!rcursor.getString(rcursor.getColumnIndex("textinfopak")).equals("")) {
                        simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfopak")));
                    } else {
                        simbal.setText(getString(R.string.nodata));
                        simbalts.setVisibility(View.GONE);
                    }
                } else {
                    if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        if (rcursor.getString(rcursor.getColumnIndex("textinfopak")).equals("")) {
                            simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")));
                        } else {
                            simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")) + " / " + rcursor.getString(rcursor.getColumnIndex("textinfopak")));
                        }
                    }
                }
            } else {
                // Other early-layout types show only textinfo, and only when device_limit_edit is
                // "0".
                if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    simbal.setText(getString(R.string.nodata));
                    simbalts.setVisibility(View.GONE);
                } else {
                    if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")));
                    }
                }
            }

            // A balance timestamp containing the epoch date or the "no data" string is hidden.
            if (rcursor.getString(rcursor.getColumnIndex("textinfots")).contains("01.01.1970") || rcursor.getString(rcursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                simbalts.setVisibility(View.GONE);
            } else {
                simbalts.setText(rcursor.getString(rcursor.getColumnIndex("textinfots")));
            }
        }
        else
        {
            Cursor microcursor = null;
            if (device_type == 13 || device_type == 20) {

                // The query uses the activity's sid field, not a value from rcursor, so sid must
                // already hold this device's sid. If no micro row exists, the user is sent to the
                // main activity and this activity finishes. The return also skips the mileage
                // block at the end.
                microcursor = releaseDB.db.query("newdevMicrostats", null, "sid=" + String.valueOf(sid), null, null, null, null);
                if (!microcursor.moveToFirst()) {
                    Log.d("mapact", "no micro record, goto main");
                    startActivity(new Intent(context, NewSolteTixActivity.class));
                    finish();
                    microcursor.close();
                    return;
                }
            }
            rcursor.getString(rcursor.getColumnIndex("device_limit_edit"));
            rcursor.getInt(rcursor.getColumnIndex("owner"));
            rcursor.getString(rcursor.getColumnIndex("name"));
            String imei = rcursor.getString(rcursor.getColumnIndex("imei"));
            String phone = rcursor.getString(rcursor.getColumnIndex("phone"));

            // рисуем панели
            // 4. --включаем новый вид, надо его заполнить
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            curStateT.setVisibility(View.GONE);
            // заполняем остальные
            // находим лэйаут
            LinearLayout late_laypout=((LinearLayout)findViewById(R.id.newds_late_lay));
            late_laypout.setVisibility(View.VISIBLE);
            // 4.1 дополняем его новыми панелями

            LayoutInflater inflater = getLayoutInflater();
            // Clearing first keeps a repeat call to fillStats from stacking a second set of panels
            // under the first.
            late_laypout.removeAllViews();

            View nump = inflater.inflate(R.layout.dsi_tablet_name, null);

            /* 1. Название и базовые данные */
            ((TextView)nump.findViewById(R.id.dsi_content_imei)).setText(imei);
            // The device type name is looked up in newdevtypes by _id. Without a matching row the
            // hint uses the word "device".
            Cursor cc = releaseDB.db.query("newdevtypes", null, "_id=" + String.valueOf(device_type), null, null, null, null);
            if (cc.moveToFirst()) {
                String dev_name = cc.getString(cc.getColumnIndex("name"));
                ((TextView) nump.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint), dev_name));
            }
            else
                {
                    ((TextView) nump.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint),"device"));
            }


            // Two-SIM types take the SIM number from phone_n. All other types use phone.
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {

                ((TextView) nump.findViewById(R.id.dsi_content_sim)).setText(rcursor.getString(rcursor.getColumnIndex("phone_n")));
            } else {

                ((TextView) nump.findViewById(R.id.dsi_content_sim)).setText(phone);
            }
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {
                // The second SIM number and its hint appear only for two-SIM types whose phone2_n
                // is non-empty.
                if (!rcursor.getString(rcursor.getColumnIndex("phone2_n")).isEmpty()) {
                    ((TextView) nump.findViewById(R.id.dsi_content_sim2)).setText(rcursor.getString(rcursor.getColumnIndex("phone2_n")));
                    nump.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    nump.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                } else {
                    nump.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    nump.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);

                }
            } else {
                nump.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                nump.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }
            View gsmp;
            // Two-SIM types use a GSM panel with a second operator and balance. Everything below
            // that reads sim1/sim2 relies on this layout.
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {
                gsmp = inflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            } else {
                gsmp = inflater.inflate(R.layout.dsi_tablet_gsm, null);
            }
            String gsmdata = rcursor.getString(rcursor.getColumnIndex("gsm"));
            if (gsmdata != null) {
                // A value containing "dB" after its first character is parsed as the number before
                // "dB". For example, "75 dB" gives 75, which falls in the ≤80 band and shows the
                // 66% yellow icon. Lower numbers get stronger icons. 0 shows the empty icon. Above
                // 95 the icon and the hint icon both turn red. A non-numeric prefix hides the icon
                // and shows "no data".
                if (gsmdata.indexOf("dB") > 0) {
                    ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(gsmdata);
                    String only_num = gsmdata.substring(0, gsmdata.indexOf("dB"));
                    try {
                        int gsmnum = Integer.valueOf(only_num.trim());
                        if (gsmnum == 0) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                        } else if (gsmnum <= 60) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                        } else if (gsmnum <= 70) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                        } else if (gsmnum <= 80) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                        } else if (gsmnum <= 90) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                        } else if (gsmnum <= 95) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                        } else {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);
                        }
                    } catch (Exception ex) {
                        ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                    }
                }
                else {

                    // Without "dB", the value is a bar count from 0 to 8. Values 6, 7 and 8 share
                    // the full icon but keep separate texts. An empty string, or a number outside
                    // 0–8, leaves the icon and text as the layout defines them. Non-numeric text,
                    // or a "dB" value at index 0, lands in the catch.
                    try {
                        if (!gsmdata.isEmpty())
                        switch (Integer.valueOf(gsmdata.trim()))
                        {
                            case 0: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));
                                break;
                            }
                            case 1: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));
                                break;
                            }
                            case 2: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));
                                break;
                            }
                            case 3: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));
                                break;
                            }
                            case 4: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));
                                break;
                            }
                            case 5: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));
                                break;
                            }
                            case 6: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));
                                break;
                            }
                            case 7: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));
                                break;
                            }

                            case 8: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));
                                break;
                            }

                        }

                    }

                    catch (Exception ex)
                    {
                        ((ImageView)gsmp.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                        ((TextView)gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                    }
                }
            }

            ((TextView)gsmp.findViewById(R.id.dsi_content_gsm_ts)).setText(rcursor.getString(rcursor.getColumnIndex("gsm_ts")));
            ((TextView)gsmp.findViewById(R.id.dsi_content_lbs)).setText(rcursor.getString(rcursor.getColumnIndex("lbs")));


            // mnc_codes and mnc_values are parallel arrays: entry i of mnc_values is the display
            // name for code i of mnc_codes. The loops index mnccode_array with i bounded by
            // mnc_array.length, so mnc_values must be at least as long as mnc_codes.
            String[] mnc_array=getResources().getStringArray(R.array.mnc_codes);
            String[] mnccode_array=getResources().getStringArray(R.array.mnc_values);
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {
                String cur_mnc = rcursor.getString(rcursor.getColumnIndex("cur_mnc"));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(this.getString(R.string.nodata_common));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper2)).setText(this.getString(R.string.nodata_common));
                String mnc = rcursor.getString(rcursor.getColumnIndex("sim1_mnc"));
                final String mnc2 = rcursor.getString(rcursor.getColumnIndex("sim2_mnc"));
                // The "tap the card" hint shows until the user taps it once. The tap stores
                // simbal_refresh_hint in the app's private preferences, so later screens hide the
                // hint straight away.
                final SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    if ((prefs.getBoolean("simbal_refresh_hint", false))) {
                        gsmp.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                    } else {

                        gsmp.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setVisibility(View.GONE);
                                prefs.edit().putBoolean("simbal_refresh_hint", true).apply();


                            }
                        });
                    }

                    // The text size follows the name length: more than 8 characters gets 8sp, 6–8
                    // characters get 10sp, and up to 5 characters get 12sp. For example, a
                    // 7-character name is shown at 10sp. Each name is written only when its code
                    // matches. Otherwise the "no data" text set above stays.
                    for (int i = 0; i < mnc_array.length; i = i + 1) {
                        if (cur_mnc.equals(mnc_array[i])) {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + mnccode_array[i]);
                        }
                        if (mnc.equals(mnc_array[i])) {
                            // The 10sp size is set first and then overridden to 8sp for names
                            // longer than 8 characters. Both checks are needed for the three size
                            // bands.
                            if (mnccode_array[i].length() > 5) {
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                if (mnccode_array[i].length() > 8) {
                                    ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                }
                            } else {
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(mnccode_array[i]);

                        }

                        // The tag 1 marks the first-SIM view so the shared click handler can tell
                        // it from the second SIM, which is tagged 2.
                        gsmp.findViewById(R.id.dsi_content_gsmoper).setTag(1);

                        gsmp.findViewById(R.id.dsi_content_gsmoper).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // findViewById here searches the activity, not gsmp. It only finds
                                // the view because gsmp is added to late_laypout further down,
                                // before any tap can happen. The tag of 1 set above is what tells
                                // refreshSimBal which SIM was tapped.
                                refreshSimBal(findViewById(R.id.dsi_content_gsmoper));

                            }
                        });
                        //sim2
                        if (mnc2.equals(mnc_array[i])) {
                            if (mnccode_array[i].length() > 5) {
                                ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                if (mnccode_array[i].length() > 8) {
                                    ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                }
                            }
                            else
                            {
                                ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setText(mnccode_array[i]);

                        }

                        gsmp.findViewById(R.id.dsi_content_gsmoper2).setTag(2);

                        gsmp.findViewById(R.id.dsi_content_gsmoper2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                            }
                        });
                    }
                    String bal1 = rcursor.getString(rcursor.getColumnIndex("sim1_bal"));

                    // An empty balance shows the common "no data" text.
                    if (bal1.isEmpty()) {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                    } else {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(rcursor.getString(rcursor.getColumnIndex("sim1_bal")));
                    }
                    String bal2 = rcursor.getString(rcursor.getColumnIndex("sim2_bal"));

                    if (bal2.isEmpty()) {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                    } else {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(rcursor.getString(rcursor.getColumnIndex("sim2_bal")));
                    }

                    // With two SIMs, both stay visible and the one in use (used_sim 1 for the
                    // first, any other value for the second) gets the green background. With one
                    // SIM, the operator and balance views of the unused slot are hidden.
                    if (rcursor.getInt(rcursor.getColumnIndex("sim_cnt")) == 2) {
                        if (rcursor.getInt(rcursor.getColumnIndex("used_sim")) == 1) {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setBackgroundResource(R.drawable.dsi_icon_sim_green);

                        } else {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper2)).setBackgroundResource(R.drawable.dsi_icon_sim_green);

                        }
                    } else {
                        if (rcursor.getInt(rcursor.getColumnIndex("used_sim")) == 1){
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper2)).setVisibility(View.GONE);
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim2bal)).setVisibility(View.GONE);
                        } else
                        {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setVisibility(View.GONE);
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim1bal)).setVisibility(View.GONE);
                        }
                    }


            }
            else {
                // Single-SIM devices resolve one operator name from mnc. An unmatched code keeps
                // the "no data" text.
                String mnc = rcursor.getString(rcursor.getColumnIndex("mnc"));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(this.getString(R.string.nodata_common));
                for (int i = 0; i < mnc_array.length; i = i + 1) {
                    if (mnc.equals(mnc_array[i])) {
                        if (mnccode_array[i].length() > 5) {
                            ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (mnccode_array[i].length() > 8) {
                                ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        }
                        else
                        {
                            ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(mnccode_array[i]);
                    }
                }
            }

            View gpsp = inflater.inflate(R.layout.dsi_tablet_gps, null);
            String simsat = rcursor.getString(rcursor.getColumnIndex("sat"));
            // Satellite count sets the GPS tint: 2 or fewer is red, 3–5 is yellow, and 6 or more
            // is green. "No data" and any non-integer text are also red.
            if (simsat.equals(context.getString(R.string.nodata_common))) {
                DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
            } else {
                try {
                    int gpssat = Integer.parseInt(simsat);
                    if (gpssat <= 2) {
                        DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    } else if (gpssat <= 5) {
                        DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_yellow));

                    } else {
                        DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_green));

                    }
                } catch (Exception ex) {
                    DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                }
            }
            ((TextView) gpsp.findViewById(R.id.dsi_content_gps)).setText(simsat);
            String speed = rcursor.getString(rcursor.getColumnIndex("v"));
            // The early-layout "no data" string is swapped for the panel variant so both GPS
            // fields read the same way.
            if (speed.equals(getString(R.string.nodata))) {
                speed = getString(R.string.nodata_common);
            }
            // Each comma-separated part of the speed value goes on its own line of the view.
            speed = speed.replace(",", "\n");
            ((TextView) gpsp.findViewById(R.id.dsi_content_speed)).setText(speed);
            ((TextView) gpsp.findViewById(R.id.dsi_content_h)).setText(String.valueOf(rcursor.getInt(rcursor.getColumnIndex("height"))) + getString(R.string.metr));
            ((TextView) gpsp.findViewById(R.id.dsi_content_cracc)).setText(rcursor.getString(rcursor.getColumnIndex("lbs_radius")) + getString(R.string.metr));

            ((TextView) gpsp.findViewById(R.id.dsi_content_coords)).setText(rcursor.getString(rcursor.getColumnIndex("tscrd")) + "  " + rcursor.getString(rcursor.getColumnIndex("lat")) + " " + rcursor.getString(rcursor.getColumnIndex("lng")));

            View powerp = inflater.inflate(R.layout.dsi_tablet_power, null);
            String voltage = rcursor.getString(rcursor.getColumnIndex("ipwr"));
            ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setVisibility(View.GONE);
            // The battery icon starts hidden and is shown only for a non-empty value other than
            // "no data". If the voltage then fails to parse, the catch hides it again.
            if ((!voltage.isEmpty()) && (!voltage.equals(context.getString(R.string.nodata_common)))) {
                ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setVisibility(View.VISIBLE);
            }

            try {
                double voltagex = Double.valueOf(voltage.trim());
                int level = 1;
                // Level 1 means full and 5 means empty. Micro devices (13, 20) use inclusive
                // thresholds: 4.1 V or more gives 1, and below 3.31 V gives 5. For example, 3.7 V
                // is at least 3.61, so it gets level 3.
                if ((device_type == 13) || (device_type == 20)) {
                    if (voltagex >= 4.1) {
                        level = 1;
                    } else if (voltagex >= 3.90) {
                        level = 2;
                    } else if (voltagex >= 3.61) {
                        level = 3;
                    } else if (voltagex >= 3.31) {
                        level = 4;
                    } else {
                        level = 5;
                    }
                }
                else if ((device_type == 14) ||
                        (device_type == 17) ||
                        (device_type == 21) ||
                        (device_type == 22) ||
                        (device_type == 23) ||
                        (device_type == 24) ||
                        (device_type == 26))
                {
                    // battery thresholds depend on the firmware version
                    double voltev1 = 5.94;
                    double voltev2 = 5.59;
                    double voltev3 = 4.69;
                    double voltev4 = 4.49;
                    // A NULL version column would throw here. The catch below then hides the
                    // battery icon instead of crashing.
                    String cur_ver = rcursor.getString(rcursor.getColumnIndex("version"));
                    // Firmware 8.0, 8.2 and 8.4 use the lowest threshold set, and 8.3, 8.5 and 8.7
                    // use a middle set. Any other version keeps the defaults above. Versions are
                    // compared as exact strings.
                    if (cur_ver.equals("8.2") ||
                            cur_ver.equals("8.4") ||
                            cur_ver.equals("8.0")) {
                        voltev1 = 4.09;
                        voltev2 = 3.89;
                        voltev3 = 3.59;
                        voltev4 = 3.29;
                    } else if (cur_ver.equals("8.3") ||
                            cur_ver.equals("8.5") ||
                            cur_ver.equals("8.7")) {
                        voltev1 = 4.94;
                        voltev2 = 4.59;
                        voltev3 = 4.29;
                        voltev4 = 3.99;
                    }

                    // Omega levels use strict greater-than against the version thresholds. For
                    // example, 4.0 V on version 8.2 is above 3.89 but not above 4.09, so it gets
                    // level 2. An unlisted version keeps the higher default thresholds, so the
                    // same 4.0 V falls below 4.49 and gets level 5.
                    if (voltagex > voltev1) {
                        level = 1;
                    } else if (voltagex > voltev2) {
                        level = 2;
                    } else if (voltagex > voltev3) {
                        level = 3;
                    } else if (voltagex > voltev4) {
                        level = 4;
                    } else level = 5;
                }
                else if (device_type >= 12) {
                    if (voltagex >= 4.95) {
                        level = 1;
                    } else if (voltagex >= 4.60) {
                        level = 2;
                    } else if (voltagex >= 4.31) {
                        level = 3;
                    } else if (voltagex >= 4.01) {
                        level = 4;
                    } else {
                        level = 5;
                    }
                } else {
                    if (voltagex >= 5.95) {
                        level = 1;
                    } else if (voltagex >= 5.7) {
                        level = 2;
                    } else if (voltagex >= 5.51) {
                        level = 3;
                    } else if (voltagex >= 5.21) {
                        level = 4;
                    } else {
                        level = 5;
                    }

                }
                // Maps levels 1–5 to the 100, 75, 50, 25 and 0 percent battery icons.
                switch (level) {
                    case 1: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);

                        break;
                    }
                    case 2: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);

                        break;
                    }
                    case 3: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);

                        break;
                    }
                    case 4: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);

                        break;
                    }
                    case 5: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);

                        break;
                    }
                }
            } catch (Exception ex) {

                ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setVisibility(View.GONE);
            }

            ((TextView) powerp.findViewById(R.id.dsi_content_bat)).setText(voltage + getString(R.string.volt));
            // Micro devices show a fixed battery-limit text instead of mAh spent. Heater and
            // charger states come straight from heater_on and charger_on, where 0 is grey and
            // anything else is red.
            if ((device_type == 13) || (device_type == 20)) {
                ((TextView) powerp.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_limit_micro));
                // heater
                if (rcursor.getInt(rcursor.getColumnIndex("heater_on"))==0) {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                }
                else
                {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);

                }


                //charge
                if (rcursor.getInt(rcursor.getColumnIndex("charger_on"))==0) {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                else
                {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));

                }
                //внешнее питание
                String epwr=rcursor.getString(rcursor.getColumnIndex("epwr"));
                // A non-zero epwr_n means external power is present. Zero greys the icon and hides
                // its label.
                if (rcursor.getInt(rcursor.getColumnIndex("epwr_n")) != 0) {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                }
                else
                {
                    powerp.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                }

                ((TextView) powerp.findViewById(R.id.dsi_content_epwr)).setText(epwr);
            }
            else {

                ((TextView) powerp.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_spent_pre, rcursor.getString(rcursor.getColumnIndex("batmah"))));

                ((TextView) powerp.findViewById(R.id.dsi_content_bat_spent)).setVisibility(View.VISIBLE);
                //внешнее питание

                if ((rcursor.getInt(rcursor.getColumnIndex("has_ext_pwr_info")) == 1) && (rcursor.getInt(rcursor.getColumnIndex("has_usb_pwr_info")) != 1)) {
                    ((TextView) powerp.findViewById(R.id.dsi_content_epwr)).setVisibility(View.GONE);
                    powerp.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    powerp.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    String epwr = rcursor.getString(rcursor.getColumnIndex("epwr"));
                    if (rcursor.getInt(rcursor.getColumnIndex("epwr_n")) != 0) {
                        DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                    } else {
                        powerp.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                    }

                    ((TextView) powerp.findViewById(R.id.dsi_content_epwr)).setText(epwr);
                }
                //heater
                powerp.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                powerp.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                // The heater row is hidden by default. It appears only if the device reports
                // external or USB power info and has_heater is non-zero. heater_raw 1 then shows
                // it as on.
                if ((rcursor.getInt(rcursor.getColumnIndex("has_ext_pwr_info")) == 1) || (rcursor.getInt(rcursor.getColumnIndex("has_usb_pwr_info")) == 1)) {
                    if (rcursor.getInt(rcursor.getColumnIndex("has_heater")) != 0) {
                        powerp.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        powerp.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);
                        if (rcursor.getInt(rcursor.getColumnIndex("heater_raw")) == 1) {
                            DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);

                        } else {
                            DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                            ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);

                        }
                    }
                    //charge

                    try {
                        double dtmp = Double.valueOf(voltage.trim());

                        // && binds tighter than ||, so this reads as (external info and external
                        // power present) or (USB info and USB power present). Only that combined
                        // condition decides whether the charge icon shows. While power is
                        // attached, a voltage below 4.1 tints the icon red and 4.1 or more hides
                        // it. Without power the icon is hidden. A voltage that does not parse
                        // leaves the icon as the layout defines it.
                        if ((rcursor.getInt(rcursor.getColumnIndex("has_ext_pwr_info")) == 1)
                                && (rcursor.getInt(rcursor.getColumnIndex("ext_pwr")) == 1) || (rcursor.getInt(rcursor.getColumnIndex("has_usb_pwr_info")) == 1)
                                && (rcursor.getInt(rcursor.getColumnIndex("usb_pwr")) == 1)
                                ) {


                            if (dtmp < 4.1) {
                                DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));

                            } else {
                                powerp.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                            }
                        } else {

                            powerp.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);

                        }
                    } catch (Exception ignored) {
                    }
                }

            }

            View inoutp = inflater.inflate(R.layout.dsi_tablet_inout, null);
            if ((device_type == 13) || (device_type == 20)) {

                // microcursor is non-null and on its first row here, because types 13 and 20
                // either opened it above or returned before reaching this point.
                int microrawstate = microcursor.getInt(microcursor.getColumnIndex("Mline1mode_raw"));
                boolean microstate = microcursor.getInt(microcursor.getColumnIndex("MLine1Active")) == 1;
                boolean microstate2 = microcursor.getInt(microcursor.getColumnIndex("MLine2Active")) == 1;
                TextView line1 = (TextView) inoutp.findViewById(R.id.dsi_content_line1);
                TextView line2 = (TextView) inoutp.findViewById(R.id.dsi_content_line2);
                TextView line1_pol = (TextView) inoutp.findViewById(R.id.dsi_content_line1_pol);
                line1_pol.setText("");
                line1_pol.setVisibility(View.GONE);

                ImageView line2_iv = (ImageView) inoutp.findViewById(R.id.dsi_content_line2_iv);
                ImageView line1_iv = (ImageView) inoutp.findViewById(R.id.dsi_content_line1_iv);
                if (!microstate) {
                    DrawableCompat.setTint(line1_iv.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    line1.setText(R.string.dsi_inout_line1_off);
                } else {
                    DrawableCompat.setTint(line1_iv.getDrawable(), getResources().getColor(R.color.dsi_red));
                    line1.setText(R.string.dsi_inout_line1_on);

                }

                if (microrawstate == 4) {
                    line1_pol.setText(getString(R.string.nc_custom_micro_config_pol1));
                } else if (microrawstate == 5) {
                    line1_pol.setText(getString(R.string.nc_custom_micro_config_pol2));
                }

                if (!microstate2) {
                    DrawableCompat.setTint(line2_iv.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    line2.setText(R.string.dsi_inout_line2_off);
                    // Both line-2 listeners read rcursor when tapped, not now. The cursor must
                    // still be open and on the same row at that moment, or the extras will carry
                    // the wrong device or throw. Tapping while the line is off sends the turn-on
                    // command, and the activity then finishes.
                    line2_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent gcintent=new Intent(context, NewCommandsActivity.class);
                            gcintent.putExtra("sid",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("sid"))));
                            gcintent.putExtra("name", rcursor.getString(rcursor.getColumnIndex("name")));
                            gcintent.putExtra("id",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("_id"))));
                            gcintent.putExtra("imei",rcursor.getString(rcursor.getColumnIndex("imei")));
                            gcintent.putExtra("lat",rcursor.getString(rcursor.getColumnIndex("lat")));
                            gcintent.putExtra("lng",rcursor.getString(rcursor.getColumnIndex("lng")));
                            gcintent.putExtra("gotocom", "micro_line2_turnon");
                            startActivity(gcintent);
                            finish();

                        }
                    });

                } else {
                    DrawableCompat.setTint(line2_iv.getDrawable(), getResources().getColor(R.color.dsi_red));
                    line2.setText(R.string.dsi_inout_line2_on);
                    // Tapping while line 2 is on sends the turn-off command instead.
                    line2_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent gcintent=new Intent(context, NewCommandsActivity.class);
                            gcintent.putExtra("sid",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("sid"))));
                            gcintent.putExtra("name", rcursor.getString(rcursor.getColumnIndex("name")));
                            gcintent.putExtra("id",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("_id"))));
                            gcintent.putExtra("imei",rcursor.getString(rcursor.getColumnIndex("imei")));
                            gcintent.putExtra("lat",rcursor.getString(rcursor.getColumnIndex("lat")));
                            gcintent.putExtra("lng",rcursor.getString(rcursor.getColumnIndex("lng")));
                            gcintent.putExtra("gotocom", "micro_line2_turnoff");
                            startActivity(gcintent);
                            finish();

                        }
                    });
                }
                // One listener serves both the config icon and its label. It opens the
                // short-commands screen at "micro_config" and finishes this activity.
                View.OnClickListener goToposcmd=new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent gcintent=new Intent(context, NewShortCommands.class);
                        gcintent.putExtra("sid",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("sid"))));
                        gcintent.putExtra("name", rcursor.getString(rcursor.getColumnIndex("name")));
                        gcintent.putExtra("id",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("_id"))));
                        gcintent.putExtra("imei",rcursor.getString(rcursor.getColumnIndex("imei")));
                        gcintent.putExtra("lat",rcursor.getString(rcursor.getColumnIndex("lat")));
                        gcintent.putExtra("lng",rcursor.getString(rcursor.getColumnIndex("lng")));
                        gcintent.putExtra("gotocom", "micro_config");
                        startActivity(gcintent);
                        finish();

                    }
                };
                inoutp.findViewById(R.id.dsi_content_toconfig).setOnClickListener(goToposcmd);
                inoutp.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(goToposcmd);

            }

            // Micro devices keep this panel, which includes the SIM balance. Every other
            // late-layout type replaces it with the omega sensor panel, so the first inflate is
            // only used for micro.
            View sensp = inflater.inflate(R.layout.dsi_tablet_sens, null);
            //  ONLY MICRO HAVE BALANCE
            if ((device_type == 13) || (device_type == 20)) {

                TextView bal = (TextView) sensp.findViewById(R.id.dsi_content_bal);
                TextView balts = (TextView) sensp.findViewById(R.id.dsi_content_bal_pack);
                // device_limit_edit "1" shows "no data" and hides the package line. "0" shows
                // textinfo. Any other value leaves the text as the layout defines it.
                if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    bal.setText(getString(R.string.nodata));
                    balts.setVisibility(View.GONE);
                } else {
                    if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        bal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")));
                    }
                }
                // A timestamp containing the epoch date or the "no data" string is hidden rather
                // than shown.
                if (rcursor.getString(rcursor.getColumnIndex("textinfots")).contains("01.01.1970") || rcursor.getString(rcursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                    balts.setVisibility(View.GONE);
                } else {
                    balts.setText(rcursor.getString(rcursor.getColumnIndex("textinfots")));
                }
            } else {
                sensp = inflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }
            ((TextView) sensp.findViewById(R.id.dsi_content_temp)).setText(rcursor.getString(rcursor.getColumnIndex("tmp")) + " " + context.getString(R.string.cels));

            // v_state 1 shows movement off and 2 shows movement on. 0 and any other value show "no
            // data".
            int movmentstate = rcursor.getInt(rcursor.getColumnIndex("v_state"));

                switch (movmentstate) {
                    case 0: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));

                        break;
                    }
                    case 1: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_off));

                        break;
                    }

                    case 2: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_on));

                        break;
                    }
                    default: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));

                        break;
                    }

                }

            // The tint only changes for a whole-number temperature: below −20 is blue, above 40 is
            // red, and −20 to 40 is black. A value such as "21.5" fails Integer.parseInt and keeps
            // the drawable's own tint.
            if (!rcursor.getString(rcursor.getColumnIndex("tmp")).isEmpty()&&!rcursor.getString(rcursor.getColumnIndex("tmp")).equals(context.getString(R.string.nodata_common))){
                String temps = rcursor.getString(rcursor.getColumnIndex("tmp")).trim();
                try {
                    int temper = Integer.parseInt(temps);
                    if (temper < -20) {
                        DrawableCompat.setTint(((ImageView) sensp.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_blue));

                    } else if (temper > 40) {
                        DrawableCompat.setTint(((ImageView) sensp.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    }
                    else
                    {
                        DrawableCompat.setTint(((ImageView) sensp.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                    }
                } catch (Exception ex) {
                }
            }
            ((TextView) sensp.findViewById(R.id.dsi_content_temp)).setText(rcursor.getString(rcursor.getColumnIndex("tmp")) + " " + context.getString(R.string.cels));

            View timerp = inflater.inflate(R.layout.dsi_tablet_timer, null);

            // Micro timers show time, interval and, when not blank, the working mode. Other types
            // show date, time and interval, and hide the mode, external-power and battery icons.
            if ((device_type == 13) || (device_type == 20)) {

                ((TextView) timerp.findViewById(R.id.dsi_content_t1)).setText("T1" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")));
                if (rcursor.getString(rcursor.getColumnIndex("workingmode_1")).trim().isEmpty()) {
                    timerp.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) timerp.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode)+": "+ (rcursor.getString(rcursor.getColumnIndex("workingmode_1"))));
                }
                ((TextView) timerp.findViewById(R.id.dsi_content_t2)).setText("T2" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")));
                if (rcursor.getString(rcursor.getColumnIndex("workingmode_2")).trim().isEmpty()) {
                    timerp.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) timerp.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode)+": "+ (rcursor.getString(rcursor.getColumnIndex("workingmode_2"))));
                }
            }else

            {
                timerp.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                timerp.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                timerp.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                timerp.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
                ((TextView) timerp.findViewById(R.id.dsi_content_t1)).setText("T1" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_11")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")));
                ((TextView) timerp.findViewById(R.id.dsi_content_t2)).setText("T2" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_21")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")));
            }

            View locp = inflater.inflate(R.layout.dsi_panel_loc, null);
            // A trailing comma is dropped from the place text, so "a, b," becomes "a, b". The same
            // trimmed text is what gets copied.
            String str = rcursor.getString(rcursor.getColumnIndex("place")).trim();
            if (str.endsWith(",")) {
                str = str.substring(0, str.length() - 1);
            }
            ((TextView) locp.findViewById(R.id.dsi_content_loc)).setText(str);
            // The listener needs a final copy because str is reassigned above.
            final String placecopy=str;
            ImageButton copyt_btn = (ImageButton) locp.findViewById(R.id.dsi_content_copyloc);
            copyt_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location",placecopy);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context,getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });

            /* СОСТОЯНИЕ */
            View upstatk = inflater.inflate(R.layout.dsi_uplink_state, null);

            ((TextView)upstatk.findViewById(R.id.dsi_uplink_curstate)).setText(rcursor.getString(rcursor.getColumnIndex("ontext")));
            ((TextView)upstatk.findViewById(R.id.dsi_uplink_toff)).setText(rcursor.getString(rcursor.getColumnIndex("timeoff")));

            // Same state-icon rules as the early layout: "1" is green, "0" is red after 30 days
            // offline and yellow before that. Any other value keeps the layout's image.
            String onstring = rcursor.getString(rcursor.getColumnIndex("_on"));
            String off30days=rcursor.getString(rcursor.getColumnIndex("off_30days"));
            if (onstring.equals("1"))
            {

                ((ImageView)upstatk.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.green32);

            }
            else if (onstring.equals("0"))
            {
                if (off30days.equals("1")) {
                    ((ImageView)upstatk.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.red32);
                }
                else {

                    ((ImageView)upstatk.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.yellow32);
                }

            }
            //СОСТОЯНИЕ КОНЕЦ

            late_laypout.addView(upstatk);

            // Panels are added in a fixed order: state, name, GSM, GPS, power. Only micro devices
            // also get the inputs/outputs panel, then sensors, timers and location.
            late_laypout.addView(nump);
            late_laypout.addView(gsmp);
            late_laypout.addView(gpsp);
            if ((device_type == 13) || (device_type == 20)) {
                late_laypout.addView(powerp);
                late_laypout.addView(inoutp);
                late_laypout.addView(sensp);
                late_laypout.addView(timerp);
            }
            else
            {
                late_laypout.addView(powerp);
                late_laypout.addView(sensp);
                late_laypout.addView(timerp);

            }
            late_laypout.addView(locp);

            // microcursor was opened only for types 13 and 20. It is closed only after every panel
            // has finished reading from it.
            if ((device_type == 13) || (device_type == 20)) {
                microcursor.close();
            }
            if (device_type == 14 ||
                    device_type == 17 ||
                    device_type == 21 ||
                    device_type == 22 ||
                    device_type == 23 ||
                    device_type == 24 ||
                    device_type == 26) {
                // Two-SIM devices on any firmware except 8.2 and 8.4 hide the daily-statistics
                // rows. The shared block below still writes into those views, which works because
                // hidden views are still found.
                if (!rcursor.getString(rcursor.getColumnIndex("version")).equals("8.2")&&!rcursor.getString(rcursor.getColumnIndex("version")).equals("8.4"))
                {
                    findViewById(R.id.newds_daily).setVisibility(View.GONE);
                    findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);

                    findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll17).setVisibility(View.GONE);

                }

            }
        }

        // Shared by both layouts. This block runs unless the micro branch returned early.
        TextView mileage = (TextView) findViewById(R.id.newds_mileage);
        TextView avgsp = (TextView) findViewById(R.id.newds_avgsp);
        TextView maxsp = (TextView) findViewById(R.id.newds_maxsp);
        TextView movetime = (TextView) findViewById(R.id.newds_movetime);
        TextView fuel = (TextView) findViewById(R.id.newds_fuel);

        ImageView imj15 = (ImageView) findViewById(R.id.newds_imj15);
        ImageView imj16 = (ImageView) findViewById(R.id.newds_imj16);
        ImageView imj17 = (ImageView) findViewById(R.id.newds_imj17);
        ImageView imj18 = (ImageView) findViewById(R.id.newds_imj18);
        ImageView imj19 = (ImageView) findViewById(R.id.newds_imj19);

        LinearLayout ll14 = (LinearLayout) findViewById(R.id.newds_ll14);
        LinearLayout ll15 = (LinearLayout) findViewById(R.id.newds_ll15);
        LinearLayout ll16 = (LinearLayout) findViewById(R.id.newds_ll16);
        LinearLayout ll17 = (LinearLayout) findViewById(R.id.newds_ll17);
        LinearLayout ll18 = (LinearLayout) findViewById(R.id.newds_ll18);


        mileage.setText(rcursor.getString(rcursor.getColumnIndex("mileage")) + " " + getString(R.string.km));
        avgsp.setText(rcursor.getString(rcursor.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        maxsp.setText(rcursor.getString(rcursor.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));
        try {
            // movetime is whole seconds, split into hours, minutes and seconds. For example, 3725
            // becomes 1 h 2 min 5 s. Zero or a negative value shows "0 hours". Text that
            // Long.parseLong cannot read is shown unchanged.
            long mtl = Long.parseLong(rcursor.getString(rcursor.getColumnIndex("movetime")));
            if (mtl > 0) {
                movetime.setText(String.valueOf(mtl / 3600) + " " + getString(R.string.hours) + " " + String.valueOf(((mtl % 3600) / 60)) + " " + getString(R.string.mins) + " " + String.valueOf((mtl % 60)) + " " + getString(R.string.sec));
            } else {
                movetime.setText("0" + " " + getString(R.string.hours));
            }
        } catch (Exception ex) {
            movetime.setText(rcursor.getString(rcursor.getColumnIndex("movetime")));
        }
        fuel.setText(rcursor.getString(rcursor.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));

    }
}
