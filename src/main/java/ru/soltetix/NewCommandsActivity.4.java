package ru.soltetix;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import java.net.URLEncoder;
import java.util.Arrays;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.command;

/**
 * Screen for building device commands and sending them. sid selects the device's rows in the
 * database and prefixes every sent command, and curcom is the command being edited. Toasts and
 * dialogs use the static context, so it must be set before these handlers run.
 */
public class NewCommandsActivity extends AppCompatActivity {
    public String sid = "";
    command curcom;
    public static Context context;

   /**
    * Fills the configuration form from the newdevstats and newdevMicrostats rows for sid. If there
    * is no newdevstats row, the screen is left and a dialog explains there is nothing to
    * configure. The cursors and the database are closed before returning.
    */
   public void fillMicroConfig(){
        SolteTixDB db = new SolteTixDB(context);
        Cursor cb = db.db.query("newdevstats", null, "sid=?", new String[]{sid}, null, null, null);
        if (cb.moveToFirst()) {
            String alarmdate1 = cb.getString(cb.getColumnIndex("alarmdate_12"));
            String alarmdate2 = cb.getString(cb.getColumnIndex("alarmdate_22"));
            String interval1 = cb.getString(cb.getColumnIndex("interval_1"));
            String interval2 = cb.getString(cb.getColumnIndex("interval_2"));
            String mode1 = cb.getString(cb.getColumnIndex("workingmode_1"));
            String mode2 = cb.getString(cb.getColumnIndex("workingmode_2"));

            Button b;
            b= (Button)findViewById(R.id.nc_custom_micro_config_t1dtpicktime);
            b.setText(alarmdate1);
            b= (Button)findViewById(R.id.nc_custom_micro_config_t2dtpicktime);
            b.setText(alarmdate2);

            // The interval is stored as "<number> <unit>", and the unit is compared with the
            // localized hours and minutes strings. For example, "5 " followed by the hours string
            // puts 5 in the field and checks the hours radio. Any other unit checks the third
            // radio. A value with no space goes into the field whole, and no radio is changed.
            if(interval1.trim().contains(" ")){
                String[] i = interval1.split(" ");
                ((EditText) findViewById(R.id.nc_custom_micro_config_t1int)).setText(i[0]);
            if(i[1].equals(getString(R.string.hours))){
                ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1inth)).setChecked(true);
                }else if(i[1].equals(getString(R.string.mins))){
                ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1intm)).setChecked(true);
            }else ((RadioButton) findViewById(R.id.nc_custom_micro_config_t1intd)).setChecked(true);
            }else ((EditText) findViewById(R.id.nc_custom_micro_config_t1int)).setText(interval1);

            if(interval2.trim().contains(" ")){
                String[] i = interval2.split(" ");
                ((EditText) findViewById(R.id.nc_custom_micro_config_t2int)).setText(i[0]);
                if(i[1].equals(getString(R.string.hours))){
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2inth)).setChecked(true);
                }else if(i[1].equals(getString(R.string.mins))){
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2intm)).setChecked(true);
                }else ((RadioButton) findViewById(R.id.nc_custom_micro_config_t2intd)).setChecked(true);
            }else ((EditText) findViewById(R.id.nc_custom_micro_config_t2int)).setText(interval2);

            // The mode is matched by substring, so each code only needs to appear somewhere in the
            // stored text. Every box is set or cleared, so nothing left from an earlier fill
            // survives.
            if (mode1.contains("G1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1)).setChecked(false);
            if (mode1.contains("G2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2)).setChecked(false);
            if (mode1.contains("GE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3)).setChecked(false);
            if (mode1.contains("S1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4)).setChecked(false);
            if (mode1.contains("S2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5)).setChecked(false);
            if (mode1.contains("SE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6)).setChecked(false);
            if (mode1.contains("F"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7)).setChecked(false);
            if (mode1.contains("ME"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8)).setChecked(false);
            if (mode1.contains("MD"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9)).setChecked(false);
            if (mode1.contains("MO"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10)).setChecked(false);

            if (mode2.contains("G1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1)).setChecked(false);
            if (mode2.contains("G2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2)).setChecked(false);
            if (mode2.contains("GE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3)).setChecked(false);
            if (mode2.contains("S1"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4)).setChecked(false);
            if (mode2.contains("S2"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5)).setChecked(false);
            if (mode2.contains("SE"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6)).setChecked(false);
            if (mode2.contains("F"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7)).setChecked(false);
            if (mode2.contains("ME"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8)).setChecked(false);
            if (mode2.contains("MD"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9)).setChecked(false);
            if (mode2.contains("MO"))
                ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).setChecked(true);
            else ((CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10)).setChecked(false);


            // Counts how many of the six settings below hold no data: an empty value, a
            // placeholder in either language, or the localized placeholder. Checking both literals
            // catches placeholders whatever the current locale is.
            int nodataiterator=0;
            Cursor cursor = db.db.query("newdevMicrostats", null, "sid=?", new String[]{sid}, null, null, null);
            if (cursor.moveToFirst()) {
                String microphone1 = cursor.getString(cursor.getColumnIndex("Mserveraddrprimary"));
                if(microphone1.equals("Нет данных")||microphone1.equals("No data")||microphone1.equals(getString(R.string.nodata_common))||microphone1.isEmpty()) nodataiterator++;
                String microphone1_1 = cursor.getString(cursor.getColumnIndex("Mserverport"));
                if(microphone1_1.equals("Нет данных")||microphone1_1.equals("No data")||microphone1_1.equals(getString(R.string.nodata_common))||microphone1_1.isEmpty()) nodataiterator++;
                String microphone2 = cursor.getString(cursor.getColumnIndex("Mapn"));
                if(microphone2.equals("Нет данных")||microphone2.equals("No data")||microphone2.equals(getString(R.string.nodata_common))||microphone2.isEmpty()) nodataiterator++;
                String microphone3 = cursor.getString(cursor.getColumnIndex("Mphonenum1"));
                if(microphone3.equals("Нет данных")||microphone3.equals("No data")||microphone3.equals(getString(R.string.nodata_common))||microphone3.isEmpty()) nodataiterator++;
                String microphone4 = cursor.getString(cursor.getColumnIndex("Mphonenum2"));
                if(microphone4.equals("Нет данных")||microphone4.equals("No data")||microphone4.equals(getString(R.string.nodata_common))||microphone4.isEmpty()) nodataiterator++;
                String microphone5 = cursor.getString(cursor.getColumnIndex("Musersmspwd"));
                if(microphone5.equals("Нет данных")||microphone5.equals("No data")||microphone5.equals(getString(R.string.nodata_common))||microphone5.isEmpty()) nodataiterator++;
                // too many fields without data: nothing to configure
                if(nodataiterator>3) {
                    // The form is still filled after this block, so the fields receive the
                    // placeholder text even though the screen is being left.
                    onBackPressed();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.nsc_no_data_to_config));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
                String timezone = cursor.getString(cursor.getColumnIndex("Mtimezone"));
                int line1mode = cursor.getInt(cursor.getColumnIndex("Mline1mode_raw"));
                int line1event1 = cursor.getInt(cursor.getColumnIndex("Mextpwon_raw"));
                int line1event0 = cursor.getInt(cursor.getColumnIndex("Mextpwoff_raw"));
                int MevStartMove = cursor.getInt(cursor.getColumnIndex("Mstartmove_raw"));
                int MevStopMove = cursor.getInt(cursor.getColumnIndex("Mstopmove_raw"));
                int Mevac = cursor.getInt(cursor.getColumnIndex("Mevac_raw"));
                // Only a raw value of exactly 1 checks a box; 0 or any other number clears it.
                if (line1event1 == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1)).setChecked(false);

                if (line1event0 == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2)).setChecked(false);

                if (MevStartMove == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3)).setChecked(false);

                if (MevStopMove == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4)).setChecked(false);

                if (Mevac == 1) ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5)).setChecked(true);
                else ((CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5)).setChecked(false);



                ((EditText)findViewById(R.id.nc_custom_micro_config_server)).setText(microphone1);
                ((EditText)findViewById(R.id.nc_custom_micro_config_port)).setText(microphone1_1);
                ((EditText)findViewById(R.id.nc_custom_micro_config_apn)).setText(microphone2);
                ((EditText)findViewById(R.id.nc_custom_micro_config_fnum)).setText(microphone3);
                ((EditText)findViewById(R.id.nc_custom_micro_config_snum)).setText(microphone4);
                ((EditText)findViewById(R.id.nc_custom_micro_config_devpass)).setText(microphone5);
                ((Spinner)findViewById(R.id.nc_custom_micro_config_timezone)).setSelection(Arrays.asList(getResources().getStringArray(R.array.nc_custom_micro_config_tzarray)).indexOf(timezone));
                // Raw line modes 4 and 5 map to the two polarity radios. Any other mode disables
                // both radios and keeps the raw value in the tag of polarity1.
                if(line1mode==4) {
                    ((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity1)).setChecked(true);
                }else
                  if(line1mode==5) {
                      ((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity2)).setChecked(true);
                }else {
                    findViewById(R.id.nc_custom_micro_config_polarity1).setTag(Integer.valueOf(line1mode));
                    findViewById(R.id.nc_custom_micro_config_polarity1).setEnabled(false);
                    findViewById(R.id.nc_custom_micro_config_polarity2).setEnabled(false);
                }
  }
            cursor.close();
        }else{
            // No newdevstats row exists for this sid.
            onBackPressed();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.nsc_no_data_to_config));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
        cb.close();
        db.close();
    }

    /**
     * Shows a time picker and then a date picker. Both get the clicked view's id under "viewid",
     * so the picked value can be tied back to that view.
     */
    public void doDateTimePick(View view){
        DialogFragment newFragment = new TimePickerFragment();
        Bundle b=new Bundle();
        b.putInt("viewid",view.getId());
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "timePicker");
        newFragment = new DatePickerFragment();
        Bundle b2=new Bundle();
        b2.putInt("viewid",view.getId());
        newFragment.setArguments(b2);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    /**
     * Does the same as doDateTimePick: time and date pickers, both keyed by the clicked view's id.
     */
    public void bnCustom2DTPick(View view){
        DialogFragment newFragment = new TimePickerFragment();
        Bundle b=new Bundle();
        b.putInt("viewid",view.getId());
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "timePicker");
        newFragment = new DatePickerFragment();
        Bundle b2=new Bundle();
        b2.putInt("viewid",view.getId());
        newFragment.setArguments(b2);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    /**
     * Picks only a time, using the Alfa picker, for the view whose id is passed in "viewid".
     */
    public void bnCustom2DTPickTime(View view){
        DialogFragment newFragment = new TimePickerFragmentAlfa();
        Bundle b=new Bundle();
        b.putInt("viewid",view.getId());
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), "timePicker");

    }

    /**
     * The bounds are inclusive. For example, "12" with 1..10 gives false, and "10" gives true.
     * isToast only silences the out-of-range message. Text that cannot be parsed, including an
     * empty field, always shows the bad-number toast and returns false.
     */
    public boolean myisIntInRange(String in,int min,int max, boolean isToast){
        try {
            int i=Integer.valueOf(in);
            if(!(i<=max&&i>=min)) {
                if(isToast)
                Toast.makeText(context,getString(R.string.nc_custom2_intout)+" "+String.format(getString(R.string.nc_rangeor),String.valueOf(min),String.valueOf(max)),Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }catch (Exception e){
            Toast.makeText(context,getString(R.string.nc_custom2_badint),Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Builds the query part of the command and sends it with sid in front. The text fields are
     * URL-encoded as UTF-8.
     */
    public void bnSendCustom1(View view){
        // For command id 7 and the text "*100#", the result is "&command_id=7&text=*100%23".
        String txtcom="&command_id=" + curcom.id + "&text=";
                    EditText et = (EditText) findViewById(R.id.nc_custom1_ussd);
        EditText et1 = (EditText) findViewById(R.id.nc_custom_text1);
        EditText et2 = (EditText) findViewById(R.id.nc_custom_text2);
        boolean iserr=false;
                    // The command ids listed here take three text fields, all of which are
                    // required. Every other command takes only the first field.
                    if(curcom.id==android.R.array.emailAddressTypes||curcom.id==android.R.integer.config_shortAnimTime||curcom.id==17695232||curcom.id==34471936||curcom.id==51249152||curcom.id==34472448||curcom.id==51249664) {
                        if(et.getText().toString().equals("") || et1.getText().toString().equals("") || et2.getText().toString().equals(""))
                        {
                        Toast.makeText(context,getString(R.string.nc_allfieldrule),Toast.LENGTH_LONG).show();
                        iserr=true;
                        }
                        if(!iserr) {
                            // An over-long first field is flagged, but the encoding below still
                            // runs. The flag then keeps the command from being sent.
                            if (et.getText().toString().length() > 32) {
                                Toast.makeText(context, getString(R.string.nc_custom1_shortapnrule), Toast.LENGTH_LONG).show();
                                iserr = true;
                            }

                            // If any encoding step fails, the command is marked as failed and is
                            // not sent.
                            try {
                                txtcom += URLEncoder.encode(et.getText().toString(), "UTF-8");
                                txtcom += "&text1=" + URLEncoder.encode(et1.getText().toString(), "UTF-8");
                                txtcom += "&text2=" + URLEncoder.encode(et2.getText().toString(), "UTF-8");
                            } catch (Exception e) {
                                iserr = true;
                                Log.d("comandsact", e.toString());
                            }
                            if (!iserr) {
                                Log.d("comandsact", "com " + txtcom);
                                // Only reached when every check and every encoding step passed.
                                sendCom(sid + txtcom);
                            }
                        }
                    }else{
                        // Single-field commands only require the first field.
                        if(et.getText().toString().equals(""))
                        {
                            Toast.makeText(context,getString(R.string.nc_allfieldrule),Toast.LENGTH_LONG).show();
                            iserr=true;
                        }
                        if(!iserr) {
                            try {
                                txtcom += URLEncoder.encode(et.getText().toString(), "UTF-8");
                            } catch (Exception e) {
                                iserr = true;
                                Log.d("comandsact", e.toString());
                            }
                            if (!iserr) {
                                Log.d("comandsact", "com " + txtcom);
                                sendCom(sid + txtcom);
                            }
                        }

                    }

    }
}
