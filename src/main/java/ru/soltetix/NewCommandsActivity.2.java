package ru.soltetix;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import ru.soltetix.DB.com_param;
import ru.soltetix.DB.command;

/**
 * Activity that browses a tree of device commands one level at a time. Levels already left are
 * pushed onto spisok. A picked command either opens a custom form, opens a form built from its
 * params, descends into its subcommands, or is sent straight away.
 */
public class NewCommandsActivity extends AppCompatActivity {
    /**
     * Context for class
     */
    public static Context context;
    /**
     * Type of current device
     */
    public int device_type_id;
    ListView comNamesView;
    public NewCommandAdapter comsimpleadapter;

    /**
     * Current level in command browser
     */
    public int levelFL = 0;
    /**
     * Current custom level in command browser
     */
    public int clevelFL = 0;
    /**
     * Name of current device
     */
    public String name = "";
    public String id = "";
    /**
     * Holds "1" when the mode checkboxes and the zero-interval group of the scheduling form must
     * be hidden. m8 and m9 stay visible even then.
     */
    public String device_limit_edit = "";

    /**
     * Stack of previous command levels
     */
    public ArrayList<ArrayList<command>> spisok;
    /**
     * Commands of the current level
     */
    public ArrayList<command> topcommands;

    /**
     * Current command
     */
    command curcom;
    /**
     * Sms branch command marker
     */
    public boolean sms_branch_command = false;
    /**
     * User timezone
     */
    String user_tz = "+03:00";

    /**
     * Rebuilds the list for one level. With idc >= 0 it shows the subcommands of topcommands[idc]
     * and appends that command's name to the nc_exp_lay path. With a negative idc it shows
     * topcommands itself and drops the last path entry. Callers that descend must replace
     * topcommands before calling, because idc indexes the new topcommands.
     */
    public void showCommandsExp(int idc) {
        ArrayList<command> curcomset;
        // The path view only ever grows here by one entry and shrinks by one in the else branch,
        // so it stays in step with the levels stacked in spisok.
        if (idc >= 0) {
            //add command name to Exp
            curcomset = topcommands.get(idc).subcom;
            LinearLayout ll = (LinearLayout) findViewById(R.id.nc_exp_lay);
            TextView newview = new TextView(context);
            newview.setText(topcommands.get(idc).name);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 5, 0, 5);
            ll.addView(newview, lp);
        } else {
            curcomset = topcommands;
            //remove last command name from Exp
            if (clevelFL != 0) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.nc_exp_lay);
                ll.removeViewAt(ll.getChildCount() - 1);
            }
            // Stepping back to level 1 leaves any SMS branch, so the marker set on click is
            // cleared here.
            if (clevelFL == 1) {
                sms_branch_command = false;
            }
        }

        // A fresh adapter is made for every level; devname has to be set before the list is
        // attached.
        comsimpleadapter = new NewCommandAdapter(context, curcomset);
        comsimpleadapter.devname = name;
        comNamesView = (ListView) findViewById(R.id.nc_comlist);
        comNamesView.setAdapter(comsimpleadapter);

        //select tr listener
        final ArrayList<command> curcomset2 = curcomset;

        // The listener reads curcomset2 rather than topcommands, so it always indexes the list
        // that was actually shown for this level.
        comNamesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

                // A click whose position lies outside the shown list is logged and ignored, and
                // curcom keeps its previous value.
                try {
                    curcom = curcomset2.get(pos);
                } catch (Exception e) {
                    Log.d("comandsact", "try click pos:" + String.valueOf(pos));
                    Log.d("comandsact", e.toString());
                    return;
                }

                // These two ids mark the top of an SMS branch. The flag stays set until
                // showCommandsExp steps back to level 1.
                if (curcom.id == 0x02000000 || curcom.id == 0x03000000) sms_branch_command = true;
                //custom command
                if (curcom.custom == 1) {
                    // The custom check comes first, so a custom command's params and subcom are
                    // never used here. The blocks below are separate ifs keyed on curcom.id, and
                    // each one shows only its own layout.
                    levelFL = 1;
                    ListView lv = (ListView) findViewById(R.id.nc_comlist);
                    lv.setVisibility(View.GONE);

                    // Both ids share the nc_custom3 form; only the checkbox labels and the third
                    // box differ.
                    if (curcom.id == 0x01081f00 || curcom.id == 0x01082000) {
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom3);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom_name3);
                        namecom.setText(curcom.name);
                        final CheckBox cus3_chk1 = (CheckBox) findViewById(R.id.nc_custom3_chk1);
                        final CheckBox cus3_chk2 = (CheckBox) findViewById(R.id.nc_custom3_chk2);
                        final CheckBox cus3_chk3 = (CheckBox) findViewById(R.id.nc_custom3_chk3);

                        if (curcom.id == 0x01081f00) {
                            cus3_chk1.setText(getString(R.string.nc_custom3_sos1));
                            cus3_chk2.setText(getString(R.string.nc_custom3_sos2));
                            cus3_chk3.setText(getString(R.string.nc_custom3_sos3));
                            cus3_chk3.setVisibility(View.VISIBLE);
                            // The rule here is that box 2 needs box 1: unchecking 1 clears 2, and
                            // checking 2 checks 1.
                            cus3_chk1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // These listeners stay attached after another command reuses
                                    // the same checkboxes. The test reads the current curcom, so
                                    // the rule applies only while 0x01081f00 is shown.
                                    if(isChecked == false && curcom.id == 0x01081f00)
                                        cus3_chk2.setChecked(false);
                                }
                            });
                            cus3_chk2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if(isChecked == true && curcom.id == 0x01081f00)
                                        cus3_chk1.setChecked(true);
                                }
                            });
                        }
                        else {
                            cus3_chk1.setText(getString(R.string.nc_custom3_notify1));
                            cus3_chk2.setText(getString(R.string.nc_custom3_notify2));
                            cus3_chk3.setVisibility(View.GONE);
                        }
                    }
                    //set APN custom command
                    if (curcom.id == 0x19 || curcom.id == 0x1e || curcom.id == 0x01070000 || curcom.id == 0x02090000
                            || (device_type_id == 14 || device_type_id == 17 || device_type_id == 21 || device_type_id == 22
                            || device_type_id == 23 || device_type_id == 24 || device_type_id == 26)
                            && (curcom.id == 0x010e0000 || curcom.id == 0x020e0000 || curcom.id == 0x030e0000
                            || curcom.id == 0x010e0200 || curcom.id == 0x020e0200 || curcom.id == 0x030e0200)) {
                        // Because && binds tighter than ||, ids 0x19, 0x1e, 0x01070000 and
                        // 0x02090000 open this form for any device type. The device-type list
                        // gates only the 0x..0e.. ids.
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom1);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom_name);
                        namecom.setText(curcom.name);

                        // The three value arrays are indexed by the operator's spinner position.
                        // Each one needs at least as many entries as operlist, or selecting a
                        // later operator throws.
                        String[] operlist = getResources().getStringArray(R.array.nc_custom1_operlist);
                        final String[] ussdlist = getResources().getStringArray(R.array.nc_custom1_ussdlist);
                        final String[] apnlist = getResources().getStringArray(R.array.nc_custom1_apnlist);
                        final String[] apnuserlst = getResources().getStringArray(R.array.nc_custom1_apnuser);
                        final String[] apnpwdlst = getResources().getStringArray(R.array.nc_custom1_apnpwd);

                        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, operlist);
                        final Spinner sch3 = (Spinner) findViewById(R.id.nc_custom1_oper);
                        sch3.setAdapter(adapter3);
                        // Selecting position 0 also lets the spinner report an initial selection,
                        // which fills the fields for the first operator before the user touches
                        // anything.
                        sch3.setSelection(0);
                        final EditText eUssd = (EditText) findViewById(R.id.nc_custom1_ussd);
                        final EditText eUser = (EditText) findViewById(R.id.nc_custom_text1);
                        final EditText ePwd = (EditText) findViewById(R.id.nc_custom_text2);
                        // Only these APN ids carry a user and password. For 0x19 and 0x1e the
                        // extra fields keep whatever visibility the layout gave them.
                        if (curcom.id == 0x01070000 || curcom.id == 0x010e0000 || curcom.id == 0x010e0200 || curcom.id == 0x020e0000 || curcom.id == 0x030e0000 || curcom.id == 0x020e0200 || curcom.id == 0x030e0200) {
                            eUser.setVisibility(View.VISIBLE);
                            ePwd.setVisibility(View.VISIBLE);
                            TextView thinttext = (TextView) findViewById(R.id.nc_custom_text1_hint);
                            TextView thinttext2 = (TextView) findViewById(R.id.nc_custom_text2_hint);
                            thinttext.setVisibility(View.VISIBLE);
                            thinttext2.setVisibility(View.VISIBLE);
                        }
                        sch3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> spinnerView, View itemView, int position, long rowId) {
                                // For 0x19 the shared field receives a USSD string; for the other
                                // ids it receives the APN.
                                if (curcom.id == 0x19) eUssd.setText(ussdlist[position]);
                                else if (curcom.id == 0x1e || curcom.id == 0x02090000) {
                                    eUssd.setText(apnlist[position]);
                                } else if (curcom.id == 0x01070000 || curcom.id == 0x010e0000 || curcom.id == 0x010e0200 || curcom.id == 0x020e0000 || curcom.id == 0x030e0000 || curcom.id == 0x020e0200 || curcom.id == 0x030e0200) {
                                    eUssd.setText(apnlist[position]);
                                    eUser.setText(apnuserlst[position]);
                                    ePwd.setText(apnpwdlst[position]);
                                }
                            }

                            public void onNothingSelected(AdapterView<?> spinnerView) {
                            }
                        });

                    }

                    // This is the scheduling form for 0x14 and 0x2050000. 0x2050000 picks the day
                    // from a spinner, while 0x14 uses the date button.
                    if (curcom.id == 0x14 || curcom.id == 0x2050000) {
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom2);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom2_name);
                        namecom.setText(curcom.name);
                        RadioGroup trg = (RadioGroup) findViewById(R.id.nc_custom2_trg);
                        trg.setVisibility(View.VISIBLE);
                        TextView thinttext = (TextView) findViewById(R.id.nc_custom2_t_hint);
                        thinttext.setVisibility(View.VISIBLE);

                        final RadioButton rb00 = (RadioButton) findViewById(R.id.nc_custom2_0m);
                        if (curcom.id == 0x2050000) {
                            TextView dtpickh = (TextView) findViewById(R.id.nc_custom2_dtpick_hint);
                            dtpickh.setText(getString(R.string.nc_custom2_dtpickday_hint));
                            LinearLayout dtpicklay = (LinearLayout) findViewById(R.id.nc_custom2_dtpickalfa);
                            dtpicklay.setVisibility(View.VISIBLE);
                            Button dtpick = (Button) findViewById(R.id.nc_custom2_dtpick);
                            dtpick.setVisibility(View.GONE);
                            CheckBox m1 = (CheckBox) findViewById(R.id.nc_custom2_mG);
                            CheckBox m2 = (CheckBox) findViewById(R.id.nc_custom2_mS);
                            CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom2_mF);
                            CheckBox m4 = (CheckBox) findViewById(R.id.nc_custom2_mA);
                            CheckBox m5 = (CheckBox) findViewById(R.id.nc_custom2_m1);
                            CheckBox m6 = (CheckBox) findViewById(R.id.nc_custom2_m2);
                            CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom2_m3);
                            m5.setVisibility(View.VISIBLE);
                            m6.setVisibility(View.VISIBLE);
                            m7.setVisibility(View.VISIBLE);


                            m1.setText(getString(R.string.nc_custom2_mvf));
                            m2.setText(getString(R.string.nc_custom2_m_s_hint));
                            m3.setText(getString(R.string.nc_custom2_m_ss_hint));
                            m4.setText(getString(R.string.nc_custom2_m_g_hint));
                            m5.setText(getString(R.string.nc_custom2_m_sg_hint));
                            m6.setText(getString(R.string.nc_custom2_mvge));
                            m7.setText(getString(R.string.nc_custom2_mvse));
                            rb00.setVisibility(View.VISIBLE);
                        }
                        if (curcom.id == 0x14) {
                            TextView dtpickh = (TextView) findViewById(R.id.nc_custom2_dtpick_hint);
                            dtpickh.setText(getString(R.string.nc_custom2_dtpick_hint));
                            LinearLayout dtpicklay = (LinearLayout) findViewById(R.id.nc_custom2_dtpickalfa);
                            dtpicklay.setVisibility(View.GONE);
                            Button dtpick = (Button) findViewById(R.id.nc_custom2_dtpick);
                            dtpick.setVisibility(View.VISIBLE);
                            // For 0x14, choosing interval option t2 clears and locks checkbox mF.
                            // Any other option unlocks it but leaves it unchecked.
                            final CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom2_mF);

                            final RadioButton rb2 = (RadioButton) findViewById(R.id.nc_custom2_t2);
                            rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        m3.setChecked(false);
                                        m3.setEnabled(false);
                                    } else {
                                        m3.setEnabled(true);
                                    }
                                }
                            });
                        }

                        // The default start is one hour from now, rolled over by hand. Example:
                        // day 30, month 4, 23:15 becomes day 1, month 5, 00:15.
                        final Calendar calInit = Calendar.getInstance();
                        int yearCustom2 = calInit.get(Calendar.YEAR);
                        int monthCustom2 = calInit.get(Calendar.MONTH) + 1;
                        int dayCustom2 = calInit.get(Calendar.DAY_OF_MONTH);

                        int hour = calInit.get(Calendar.HOUR_OF_DAY);
                        int minute = calInit.get(Calendar.MINUTE);

                        hour += 1;
                        if (hour > 23) {
                            hour = 0;
                            dayCustom2++;
                            // The year can only roll over in this branch, via month 12; months 4,
                            // 6, 9, 11 and 2 never exceed 12 when incremented.
                            if (dayCustom2 > 31 && (monthCustom2 == 1 || monthCustom2 == 3 || monthCustom2 == 5 || monthCustom2 == 7 || monthCustom2 == 8 || monthCustom2 == 10 || monthCustom2 == 12)) {
                                //if 31 day & 1 3 5 7 8 10 12
                                dayCustom2 = 1;
                                monthCustom2++;
                                if (monthCustom2 > 12) {
                                    monthCustom2 = 1;
                                    yearCustom2++;
                                }
                            } else if (dayCustom2 > 30 && (monthCustom2 == 4 || monthCustom2 == 6 || monthCustom2 == 9 || monthCustom2 == 11)) {
                                dayCustom2 = 1;
                                monthCustom2++;
                                if (monthCustom2 > 12) {
                                    monthCustom2 = 1;
                                    yearCustom2++;
                                }
                            } else if (dayCustom2 > 28 && monthCustom2 == 2) {
                                dayCustom2 = 1;
                                monthCustom2++;
                                if (monthCustom2 > 12) {
                                    monthCustom2 = 1;
                                    yearCustom2++;
                                }
                            }
                        }


                        // user_tz must have the form "+HH:MM", or substring throws. "+03:00" gives
                        // "+03" + "00", so the zone id is "GMT+0300". TimeZone.getTimeZone returns
                        // plain GMT for an id it cannot read.
                        String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                        final TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);
                        final Button bn = (Button) findViewById(R.id.nc_custom2_dtpick);
                        // Single-digit fields are padded by hand so the text matches the
                        // "dd.MM.yyyy,HH:mm" pattern parsed below.
                        String dateString = String.format(dayCustom2 < 10 ? "0%d" : "%d", dayCustom2) + "." +
                                String.format(monthCustom2 < 10 ? "0%d" : "%d", monthCustom2) + "." +
                                Integer.toString(yearCustom2) + "," +
                                String.format(hour < 10 ? "0%d" : "%d", hour) + ":" +
                                String.format(minute < 10 ? "0%d" : "%d", minute);
                        bn.setText(dateString);
                        // The text is parsed in the device zone and formatted again in the user
                        // zone, which moves the wall-clock time. Example: a device on UTC+0 at
                        // 10:20 gives 11:20, which is shown as 14:20 for "+03:00".
                        String stringdt = bn.getText().toString();
                        Date dt = null;
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        try {
                            dt = sdf.parse(stringdt);
                        } catch (Exception e) {
                            // If parsing fails the fallback is the current moment, without the
                            // one-hour offset.
                            dt = new Date();
                        }
                        SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        sdfN.setTimeZone(timezone);
                        bn.setText(sdfN.format(dt));

                        String dtgen = bn.getText().toString();
                        Log.d("tmp", dtgen);
                        // These splits depend on the comma, dots and colon of "dd.MM.yyyy,HH:mm".
                        // A different display pattern would make the indexes below fail.
                        String[] dtgenA = dtgen.split(",");
                        Log.d("tmp", dtgenA[0] + " " + dtgenA[1]);
                        Log.d("tmp", dtgenA[0]);
                        String[] dtgenAA = dtgenA[0].split("\\.");
                        Log.d("tmp", dtgenAA[0]);
                        String[] timegenAA = dtgenA[1].split(":");

                        int dayCustom22 = Integer.valueOf(dtgenAA[0]);
                        int monthCustom22 = Integer.valueOf(dtgenAA[1]);
                        int yearCustom22 = Integer.valueOf(dtgenAA[2]);

                        hour = Integer.valueOf(timegenAA[0]);
                        minute = Integer.valueOf(timegenAA[1]);

                        final Button bnTime = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                        bnTime.setText(String.format(hour < 10 ? "0%d" : "%d", hour) + ":" + String.format(minute < 10 ? "0%d" : "%d", minute));

                        // The day spinner always offers "01" to "31" whatever the month, so a
                        // converted day d maps to index d - 1.
                        String[] daymas = new String[31];
                        int daysmonth = 0;
                        daysmonth = 31;
                        for (int i = 0; i < daysmonth; i++) {
                            int i2 = i + 1;
                            daymas[i] = String.format(i2 < 10 ? "0%d" : "%d", i2);
                        }
                        ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, daymas);
                        final Spinner spday = (Spinner) findViewById(R.id.nc_custom2_dtpickday);
                        spday.setAdapter(adapterDays);
                        spday.setSelection(dayCustom22 - 1);

                        EditText eInt = (EditText) findViewById(R.id.nc_custom2_int);
                        final RadioGroup intrg = (RadioGroup) findViewById(R.id.nc_custom2_intrg);
                        final RadioGroup _0mrg = (RadioGroup) findViewById(R.id.nc_custom2_0mrg);

                        final EditText eIntF = eInt;
                        // Choosing an interval unit clears the zero-interval group. Text already
                        // in the field is kept only if it fits the new unit, and is emptied
                        // otherwise.
                        intrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         int checkedId) {
                                _0mrg.clearCheck();
                                if (R.id.nc_custom2_intm == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("")) {
                                        if (curcom.id == 0x14) {
                                            // For 0x14 each unit stays below the next: minutes
                                            // 15..59, hours 1..23. Other commands allow 15..43200
                                            // minutes, which is 720 hours or 30 days.
                                            if (!myisIntInRange(eIntF.getText().toString(), 15, 59, false))
                                                eIntF.setText("");
                                        } else if (!myisIntInRange(eIntF.getText().toString(), 15, 43200, false))
                                            eIntF.setText("");
                                    }
                                } else if (R.id.nc_custom2_inth == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("")) {
                                        if (curcom.id == 0x14) {
                                            if (!myisIntInRange(eIntF.getText().toString(), 1, 23, false))
                                                eIntF.setText("");
                                        } else if (!myisIntInRange(eIntF.getText().toString(), 1, 720, false))
                                            eIntF.setText("");
                                    }
                                } else if (R.id.nc_custom2_intd == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 30, false))
                                        eIntF.setText("");
                                }
                            }
                        });

                        // The zero option and the interval units live in two radio groups, so
                        // exclusion between them is kept by hand: picking zero clears the units
                        // and locks the field empty.
                        rb00.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    intrg.clearCheck();
                                    eIntF.setText("");
                                    eIntF.setEnabled(false);
                                }
                            }
                        });

                    }


                    // As with the APN form, && binds tighter than ||. The first eighteen ids open
                    // this form on any device, and the device-type list gates only the ids in the
                    // second bracket.
                    if (curcom.id == 0x01040100 || curcom.id == 0x01040200 || curcom.id == 0x01041100 ||
                            curcom.id == 0x01041200 || curcom.id == 0x01042100 || curcom.id == 0x01042200 ||
                            curcom.id == 0x01043100 || curcom.id == 0x01043200 || curcom.id == 0x01047100 ||
                            curcom.id == 0x01047200 || curcom.id == 0x01048100 || curcom.id == 0x01048200 ||
                            curcom.id == 0x01049100 || curcom.id == 0x01049200 || curcom.id == 0x0104a100 ||
                            curcom.id == 0x0104a200 || curcom.id == 0x0104e000 || curcom.id == 0x0104e100 ||
                            (device_type_id == 14 || device_type_id == 17 || device_type_id == 21 || device_type_id == 22
                                    || device_type_id == 23 || device_type_id == 24 || device_type_id == 26)
                                    && (curcom.id == 0x01030000
                                    || curcom.id == android.R.style.TextAppearance_Holo_Medium_Inverse
                                    || curcom.id == android.R.style.TextAppearance_Material_Notification_Info
                                    || curcom.id == 0x01030300 || curcom.id == 0x01030400 || curcom.id == 0x01030500
                                    || curcom.id == 0x02030000 || curcom.id == 0x02030100 || curcom.id == 0x02030200
                                    || curcom.id == 0x02030300 || curcom.id == 0x02030400 || curcom.id == 0x02030500
                                    || curcom.id == 0x03030000 || curcom.id == 0x03030100 || curcom.id == 0x03030200
                                    || curcom.id == 0x03030300 || curcom.id == 0x03030400 || curcom.id == 0x03030500)
                    ) {
                        // This reuses the nc_custom2 layout of the 0x14 form, so every view it
                        // depends on is set explicitly here rather than left to the layout
                        // defaults.
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom2);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom2_name);
                        namecom.setText(curcom.name);
                        RadioGroup trg = (RadioGroup) findViewById(R.id.nc_custom2_trg);
                        trg.setVisibility(View.GONE);
                        RadioButton rb00 = (RadioButton) findViewById(R.id.nc_custom2_0m);
                        rb00.setVisibility(View.VISIBLE);
                        TextView thinttext = (TextView) findViewById(R.id.nc_custom2_t_hint);
                        thinttext.setVisibility(View.GONE);

                        CheckBox m1 = (CheckBox) findViewById(R.id.nc_custom2_mG);
                        CheckBox m2 = (CheckBox) findViewById(R.id.nc_custom2_mS);
                        CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom2_mF);
                        CheckBox m4 = (CheckBox) findViewById(R.id.nc_custom2_mA);
                        CheckBox m5 = (CheckBox) findViewById(R.id.nc_custom2_m1);
                        CheckBox m6 = (CheckBox) findViewById(R.id.nc_custom2_m2);
                        CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom2_m3);
                        CheckBox m8 = (CheckBox) findViewById(R.id.nc_custom2_m4);
                        CheckBox m9 = (CheckBox) findViewById(R.id.nc_custom2_m5);

                        // m2 and m3 are unchecked as well as hidden, so a state left by the 0x14
                        // form cannot carry over into this command.
                        m1.setText(getString(R.string.nc_custom2_m_f_hint));
                        m2.setVisibility(View.GONE);
                        m3.setVisibility(View.GONE);
                        m2.setChecked(false);
                        m3.setChecked(false);
                        m4.setText(getString(R.string.nc_custom2_m_s_hint));
                        m5.setText(getString(R.string.nc_custom2_m_ss_hint));
                        m6.setText(getString(R.string.nc_custom2_m_g_hint));
                        m7.setText(getString(R.string.nc_custom2_m_sg_hint));
                        m8.setText(getString(R.string.nc_custom2_m_i_hint));
                        m9.setText(getString(R.string.nc_custom2_m_si_hint));
                        m5.setVisibility(View.VISIBLE);
                        m6.setVisibility(View.VISIBLE);
                        m7.setVisibility(View.VISIBLE);
                        m8.setVisibility(View.VISIBLE);
                        m9.setVisibility(View.VISIBLE);

                        TextView dtpickh = (TextView) findViewById(R.id.nc_custom2_dtpick_hint);
                        dtpickh.setText(getString(R.string.nc_custom2_dtpickday_hint));

                        // The start defaults to one hour from now, the same as in the 0x14 form,
                        // but the rollover below differs as its comment says.
                        final Calendar calInit = Calendar.getInstance();
                        int yearCustom2 = calInit.get(Calendar.YEAR);
                        int monthCustom2 = calInit.get(Calendar.MONTH) + 1;
                        int dayCustom2 = calInit.get(Calendar.DAY_OF_MONTH);

                        int hour = calInit.get(Calendar.HOUR_OF_DAY);
                        int minute = calInit.get(Calendar.MINUTE);

                        hour += 1;
                        if (hour > 23) {
                            hour = 0;
                            dayCustom2++;
                            // past the end of the month the day starts from 1, the month is kept
                            if (dayCustom2 > 31 && (monthCustom2 == 1 || monthCustom2 == 3 || monthCustom2 == 5 || monthCustom2 == 7 || monthCustom2 == 8 || monthCustom2 == 10 || monthCustom2 == 12)
                                    || dayCustom2 > 30 && (monthCustom2 == 4 || monthCustom2 == 6 || monthCustom2 == 9 || monthCustom2 == 11)
                                    || dayCustom2 > 28 && monthCustom2 == 2) {
                                dayCustom2 = 1;
                            }
                        }

                        Button dtpick = (Button) findViewById(R.id.nc_custom2_dtpick);
                        dtpick.setVisibility(View.GONE);

                        String dateString = String.format(dayCustom2 < 10 ? "0%d" : "%d", dayCustom2) + "." +
                                String.format(monthCustom2 < 9 ? "0%d" : "%d", monthCustom2) + "." +
                                Integer.toString(yearCustom2) + "," +
                                String.format(hour < 10 ? "0%d" : "%d", hour) + ":" +
                                String.format(minute < 10 ? "0%d" : "%d", minute);

                        // The same "+HH:MM" to "GMT+HHMM" conversion as above; a shorter user_tz
                        // throws here.
                        String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                        TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);

                        // Here the string goes straight to the parser without passing through a
                        // button. Only the converted day, hour and minute reach the views below.
                        String stringdt = dateString;
                        Date dt = null;
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        try {
                            dt = sdf.parse(stringdt);
                        } catch (Exception e) {
                            dt = new Date();
                        }

                        SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                        sdfN.setTimeZone(timezone);
                        String dateNewStr = sdfN.format(dt);
                        // The splits rely on the comma, dot and colon of the pattern used by sdfN.
                        String[] dtgenA = dateNewStr.split(",");

                        String[] dtgenAA = dtgenA[0].split("\\.");
                        String[] timegenAA = dtgenA[1].split(":");

                        int dayCustom22 = Integer.valueOf(dtgenAA[0]);
                        int monthCustom22 = Integer.valueOf(dtgenAA[1]);
                        int yearCustom22 = Integer.valueOf(dtgenAA[2]);

                        hour = Integer.valueOf(timegenAA[0]);
                        minute = Integer.valueOf(timegenAA[1]);

                        LinearLayout dtpicklay = (LinearLayout) findViewById(R.id.nc_custom2_dtpickalfa);
                        dtpicklay.setVisibility(View.VISIBLE);

                        final Button bnTime = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                        bnTime.setText(String.format(hour < 10 ? "0%d" : "%d", hour) + ":" + String.format(minute < 10 ? "0%d" : "%d", minute));

                        String[] daymas = new String[31];
                        int daysmonth = 0;
                        daysmonth = 31;
                        for (int i = 0; i < daysmonth; i++) {
                            int i2 = i + 1;
                            daymas[i] = String.format(i2 < 10 ? "0%d" : "%d", i2);
                        }

                        ArrayAdapter<String> adapterDays = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, daymas);
                        Spinner spday = (Spinner) findViewById(R.id.nc_custom2_dtpickday);
                        spday.setAdapter(adapterDays);
                        // The converted day d selects index d - 1 of "01".."31".
                        spday.setSelection(dayCustom22 - 1);
                        spday.setVisibility(View.VISIBLE);

                        EditText eInt = (EditText) findViewById(R.id.nc_custom2_int);
                        final RadioGroup intrg = (RadioGroup) findViewById(R.id.nc_custom2_intrg);
                        final RadioGroup _0mrg = (RadioGroup) findViewById(R.id.nc_custom2_0mrg);

                        final EditText eIntF = eInt;
                        // Unlike the 0x14 form, the ranges here do not depend on the command:
                        // minutes 15..43200, hours 1..720, days 1..30, each covering up to 30
                        // days.
                        intrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         int checkedId) {
                                _0mrg.clearCheck();
                                if (R.id.nc_custom2_intm == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 15, 43200, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom2_inth == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 720, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom2_intd == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 30, false))
                                        eIntF.setText("");
                                }
                            }
                        });

                        // Picking the zero option clears the interval units and locks the field
                        // empty, keeping the two groups exclusive.
                        rb00.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    intrg.clearCheck();
                                    eIntF.setText("");
                                    eIntF.setEnabled(false);
                                }
                            }
                        });

                        //limited edit: mode choice hidden
                        if (device_limit_edit.equals("1")) {
                            // This runs before the per-command rules below, which can only hide
                            // more views and never show any again.
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                        }

                        //no time pick
                        if (curcom.id == 0x01041100 || curcom.id == 0x01041200
                                || curcom.id == 0x01048100 || curcom.id == 0x01048200) {
                            // The per-command rules below only hide views, so a view they set GONE
                            // stays hidden for the rest of this form.
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                        }

                        //no time pick, no mode pick
                        if (curcom.id == 0x01042100 || curcom.id == 0x01042200
                                || curcom.id == 0x01049100 || curcom.id == 0x01049200) {
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                        }

                        //no time pick, no interval
                        if (curcom.id == 0x01043100 || curcom.id == 0x01043200
                                || curcom.id == 0x0104a100 || curcom.id == 0x0104a200) {
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                            eInt.setVisibility(View.GONE);
                            intrg.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                            TextView int_hint = (TextView) findViewById(R.id.nc_custom2_int_hint);
                            int_hint.setVisibility(View.GONE);
                        }

                        //time pick only, no day
                        if (curcom.id == 0x01047100 || curcom.id == 0x01047200
                                || curcom.id == 0x0104e000 || curcom.id == 0x0104e100) {
                            spday.setVisibility(View.GONE);
                            dtpickh.setText(getString(R.string.nc_custom2_dtpicktime_hint));
                        }

                        // These ids keep only the interval part; the day/time picker and every
                        // mode checkbox are hidden.
                        if (curcom.id == 0x01030000 || curcom.id == 0x01030300
                                || curcom.id == 0x02030000 || curcom.id == 0x02030300
                                || curcom.id == 0x03030000 || curcom.id == 0x03030300) {
                            dtpick.setVisibility(View.GONE);
                            dtpicklay.setVisibility(View.GONE);
                            dtpickh.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                        }

                        // These ids keep the day/time picker but hide the modes and the whole
                        // interval part.
                        if (curcom.id == android.R.style.TextAppearance_Holo_Medium_Inverse || curcom.id == 0x01030400
                                || curcom.id == 0x02030100 || curcom.id == 0x02030400
                                || curcom.id == 0x03030100 || curcom.id == 0x03030400) {
                            dtpick.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                            eInt.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                            intrg.setVisibility(View.GONE);
                            TextView int_hint = (TextView) findViewById(R.id.nc_custom2_int_hint);
                            int_hint.setVisibility(View.GONE);
                        }

                        // These ids keep the day/time picker and the interval units, but hide the
                        // modes and the zero option.
                        if (curcom.id == android.R.style.TextAppearance_Material_Notification_Info || curcom.id == 0x01030500
                                || curcom.id == 0x02030200 || curcom.id == 0x02030500
                                || curcom.id == 0x03030200 || curcom.id == 0x03030500) {
                            dtpick.setVisibility(View.GONE);
                            m1.setVisibility(View.GONE);
                            m2.setVisibility(View.GONE);
                            m3.setVisibility(View.GONE);
                            m4.setVisibility(View.GONE);
                            m5.setVisibility(View.GONE);
                            m6.setVisibility(View.GONE);
                            m7.setVisibility(View.GONE);
                            m8.setVisibility(View.GONE);
                            m9.setVisibility(View.GONE);
                            TextView mode_hint = (TextView) findViewById(R.id.nc_custom2_mode_hint);
                            mode_hint.setVisibility(View.GONE);
                            _0mrg.setVisibility(View.GONE);
                        }

                    }

                    // The device-type list is the exact complement of the one in the APN
                    // condition. For those types 0x020e0000 opens the APN form, and for all others
                    // it opens this one.
                    if (curcom.id == 0x020e0000 && device_type_id != 14 && device_type_id != 17 && device_type_id != 21 && device_type_id != 22 && device_type_id != 23 && device_type_id != 24 && device_type_id != 26) {
                        LinearLayout llc = (LinearLayout) findViewById(R.id.nc_custom_micro);
                        llc.setVisibility(View.VISIBLE);
                        TextView namecom = (TextView) findViewById(R.id.nc_custom_micro_name);
                        namecom.setText(curcom.name);

                        RadioButton rb00 = (RadioButton) findViewById(R.id.nc_custom_micro_0m);
                        TextView tt = (TextView) findViewById(R.id.nc_custom_micro_dtpick_hint);
                        tt.setText(getString(R.string.nc_custom2_dtpicktime_hint));
                        // 3600000 ms is one hour, so the default start is an hour from now.
                        Date curdate = new Date(new Date().getTime() + 3600000);
                        final Calendar calInit = Calendar.getInstance();
                        calInit.setTime(curdate);
                        String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                        TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);
                        calInit.setTimeZone(timezone);
                        Button bn = (Button) findViewById(R.id.nc_custom_micro_dtpick);
                        Button bnTime = (Button) findViewById(R.id.nc_custom_micro_timepick);
                        SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy");
                        bn.setText(sdfN.format(calInit.getTime()));
                        sdfN = new SimpleDateFormat("HH:mm");
                        bnTime.setText(sdfN.format(calInit.getTime()));


                        EditText eInt = (EditText) findViewById(R.id.nc_custom_micro_int);
                        final RadioGroup intrg = (RadioGroup) findViewById(R.id.nc_custom_micro_intrg);
                        final RadioGroup _0mrg = (RadioGroup) findViewById(R.id.nc_custom_micro_0mrg);

                        final EditText eIntF = eInt;
                        // The ranges here match the 0x14 form: minutes 15..59, hours 1..23, days
                        // 1..30.
                        intrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         int checkedId) {
                                _0mrg.clearCheck();
                                if (R.id.nc_custom_micro_intm == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 15, 59, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom_micro_inth == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 23, false))
                                        eIntF.setText("");
                                } else if (R.id.nc_custom_micro_intd == checkedId) {
                                    eIntF.setEnabled(true);
                                    if (!eIntF.getText().toString().equals("") &&
                                            !myisIntInRange(eIntF.getText().toString(), 1, 30, false))
                                        eIntF.setText("");
                                }
                            }
                        });

                        rb00.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    intrg.clearCheck();
                                    eIntF.setText("");
                                    eIntF.setEnabled(false);
                                }
                            }
                        });

                        final CheckBox m8 = (CheckBox) findViewById(R.id.nc_custom_micro_m8);
                        final CheckBox m10 = (CheckBox) findViewById(R.id.nc_custom_micro_m10);
                        final CheckBox m9 = (CheckBox) findViewById(R.id.nc_custom_micro_m9);

                        // m8 and m10 exclude each other, and m9 excludes both. Checking m8 clears
                        // the other box with a warning toast.
                        m8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m10)).isChecked() == true) {
                                        m10.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m9)).isChecked() == true) {
                                        m9.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                }
                            }
                        });
                        // Checking m10 while m8 is set undoes the m10 check itself, so m8 wins. A
                        // set m9 is cleared.
                        m10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m8)).isChecked() == true) {
                                        buttonView.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_mome_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m9)).isChecked() == true) {
                                        m9.setChecked(false);
                                        Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG);
                                        chtoast.show();
                                    }
                                }
                            }
                        });
                        // This runs on uncheck too, but undoing an uncheck has no effect; only a
                        // check with m8 or m10 set is reverted.
                        m9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                if (((CheckBox) findViewById(R.id.nc_custom_micro_m8)).isChecked() == true ||
                                        ((CheckBox) findViewById(R.id.nc_custom_micro_m10)).isChecked() == true) {
                                    buttonView.setChecked(false);
                                    Toast chtoast = Toast.makeText(context, getString(R.string.nc_custom_micro_memomd_wng), Toast.LENGTH_LONG);
                                    chtoast.show();
                                }

                            }
                        });
                        // Shared by m1..m6. Any of them checked clears and locks m7, and m7
                        // unlocks only once all six are unchecked.
                        final CompoundButton.OnCheckedChangeListener m7checkclHandler = new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom_micro_m7);
                                    m7.setChecked(false);
                                    m7.setEnabled(false);
                                } else {
                                    if (((CheckBox) findViewById(R.id.nc_custom_micro_m1)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m2)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m3)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m4)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m5)).isChecked() == false
                                            && ((CheckBox) findViewById(R.id.nc_custom_micro_m6)).isChecked() == false
                                    ) {
                                        CheckBox m7 = (CheckBox) findViewById(R.id.nc_custom_micro_m7);
                                        m7.setEnabled(true);
                                    }
                                }
                            }
                        };
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m1)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m2)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m3)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m4)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m5)).setOnCheckedChangeListener(m7checkclHandler);
                        ((CheckBox) findViewById(R.id.nc_custom_micro_m6)).setOnCheckedChangeListener(m7checkclHandler);
                    }

                    if (curcom.id == 0x01fd0000) {
                        prepareMicroConfigAll();
                    }
                } else if (curcom.params != null) {
                    // This is the generic form built from curcom.params. Each param adds a label,
                    // then either a date/time button or a text field.
                    levelFL = 1;
                    ListView lv = (ListView) findViewById(R.id.nc_comlist);
                    lv.setVisibility(View.GONE);
                    LinearLayout ll = (LinearLayout) findViewById(R.id.nc_com_lay);
                    ll.setVisibility(View.VISIBLE);

                    TextView ntext = (TextView) findViewById(R.id.nc_lay_name);
                    ntext.setText(curcom.name);

                    TextView samhint = (TextView) findViewById(R.id.nc_lay_sub);

                    //add param
                    LinearLayout llparam = (LinearLayout) findViewById(R.id.nc_com_lay_params);
                    // Fields from a previously opened command are removed first, so the view ids
                    // set below stay unique within this form.
                    llparam.removeAllViews();

                    LinearLayout.LayoutParams lp = null;

                    //param list
                    Iterator<com_param> itcomp = curcom.params.iterator();
                    // The arrays run parallel to params. A datetimepicker slot leaves newtext
                    // empty and every other slot leaves newbuttondtp empty.
                    int newparamscount = curcom.params.size();
                    EditText[] newtext = new EditText[newparamscount];
                    TextView[] newtextview = new TextView[newparamscount];
                    Button[] newbuttondtp = new Button[newparamscount];
                    int ii = 0;
                    while (itcomp.hasNext()) {
                        //param
                        com_param cp = itcomp.next();
                        newtextview[ii] = new TextView(context);
                        // The label falls back to the param name when the hint is empty. A null
                        // hint throws here.
                        if (!cp.hint.equals(""))
                            newtextview[ii].setText(cp.hint);
                        else newtextview[ii].setText(cp.name);

                        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 5, 0, 5);
                        llparam.addView(newtextview[ii], lp);

                        if (cp.type.equals("datetimepicker")) {
                            newbuttondtp[ii] = new Button(context);
                            // Ids follow param order, starting at 1 for the first param, so each
                            // field can be found by its position plus one.
                            newbuttondtp[ii].setId(ii + 1);
                            newbuttondtp[ii].setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    doDateTimePick(v);
                                }
                            });
                            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(8, 5, 8, 5);
                            newbuttondtp[ii].setBackgroundColor(getResources().getColor(R.color.soltetix_textedit));

                            // Unlike the custom forms, the default here is the current time with
                            // no hour added, converted from the device zone to the user zone.
                            final Calendar calInit = Calendar.getInstance();
                            int yearCustom2 = calInit.get(Calendar.YEAR);
                            int monthCustom2 = calInit.get(Calendar.MONTH) + 1;
                            int dayCustom2 = calInit.get(Calendar.DAY_OF_MONTH);

                            int hour = calInit.get(Calendar.HOUR_OF_DAY);
                            int minute = calInit.get(Calendar.MINUTE);

                            String curdatetime = String.format(dayCustom2 < 10 ? "0%d" : "%d", dayCustom2) + "." +
                                    String.format(monthCustom2 < 10 ? "0%d" : "%d", monthCustom2) + "." +
                                    Integer.toString(yearCustom2) + "," +
                                    String.format(hour < 10 ? "0%d" : "%d", hour) + ":" +
                                    String.format(minute < 10 ? "0%d" : "%d", minute);

                            newbuttondtp[ii].setText(curdatetime);
                            // The same "+HH:MM" to "GMT+HHMM" conversion; a shorter user_tz
                            // throws.
                            String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                            TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                            SimpleDateFormat sdfN = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                            sdfN.setTimeZone(timezone);
                            Date dt = null;
                            try {
                                dt = sdf.parse(newbuttondtp[ii].getText().toString());
                            } catch (Exception e) {
                                dt = new Date();
                            }
                            newbuttondtp[ii].setText(sdfN.format(dt));
                            llparam.addView(newbuttondtp[ii], lp);
                            ii++;
                        } else {


                            newtext[ii] = new EditText(context);
                            // The same id rule as the date buttons: position plus one.
                            newtext[ii].setId(ii + 1);
                            if (cp.type.equals("phone")) newtext[ii].setInputType(InputType.TYPE_CLASS_PHONE);
                            else if (cp.type.equals("range") || cp.type.equals("timezone")) {
                                newtext[ii].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                // A negative default is never prefilled, so such a field starts
                                // empty.
                                if (cp.dfault >= 0)
                                    newtext[ii].setText(String.valueOf(cp.dfault));
                            } else if (cp.type.equals("ipendpoint")) {

                            }

                            //set char filter
                            if (cp.max > 0 && (cp.type.equals("text") || cp.type.equals("phone"))) {
                                // The length limit applies only to text and phone params with a
                                // positive max; other types accept any length.
                                InputFilter[] FilterArray = new InputFilter[1];
                                FilterArray[0] = new InputFilter.LengthFilter(cp.max);
                                newtext[ii].setFilters(FilterArray);
                            }

                            newtext[ii].setBackgroundColor(getResources().getColor(R.color.soltetix_textedit));
                            newtext[ii].setPadding(6, 6, 6, 6);
                            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 5, 0, 5);

                            // The field is read-only and shows the current moment in the user
                            // zone, taken when the form is built.
                            if (cp.type.equals("currentlocaltime")) {
                                newtext[ii].setEnabled(false);
                                Date dt = new Date();
                                String deftz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
                                TimeZone timezone = TimeZone.getTimeZone("GMT" + deftz);
                                SimpleDateFormat sdfN = new SimpleDateFormat("dd MMM yyyy " + getString(R.string.yearshort) + " HH:mm:ss");
                                sdfN.setTimeZone(timezone);
                                newtext[ii].setText(sdfN.format(dt));
                            }

                            llparam.addView(newtext[ii], lp);

                            ii++;
                        }

                    }

                } else if (curcom.subcom != null) {
                    // The order matters here. The current level is pushed, and topcommands becomes
                    // the shown list, before showCommandsExp indexes it with pos to open curcom's
                    // subcommands.
                    clevelFL++;
                    spisok.add(topcommands);
                    topcommands = curcomset2;
                    showCommandsExp(pos);
                    //menu level down
                } else {
                    // A command with no custom form, no params and no subcommands is sent as soon
                    // as it is clicked.
                    bnSend(null);
                }

            }
        });
    }

}
