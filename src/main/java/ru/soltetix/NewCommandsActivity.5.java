package ru.soltetix;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import ru.soltetix.DB.command;

public class NewCommandsActivity extends AppCompatActivity {

    public String sid="";

    String user_tz="+03:00";
    command curcom;

    public static Context context;

    public void bnSendCustom2(View view){
        String sendcom="";

        RadioButton custom2_t1, custom2_0m, custom2_intm, custom2_inth, custom2_intd;
        CheckBox custom2_mG,custom2_mS,custom2_mF,
                custom2_mA,custom2_m1,custom2_m2,custom2_m3,custom2_m4, custom2_m5;
        EditText custom2_int;

        sendcom="&command_id="+curcom.id;
        if (curcom.id!=17039616 && curcom.id!=17039872 && curcom.id!=17043712&& curcom.id!=17043968&& curcom.id!=17047808&& curcom.id!=17048064&&
                curcom.id!=17051904&& curcom.id!=17052160&& curcom.id!=17068288&& curcom.id!=17068544&& curcom.id!=17072384&& curcom.id!=17072640&&
                curcom.id!=17076480&& curcom.id!=17076736&& curcom.id!=17080576&& curcom.id!=17080832&& curcom.id!=17096704&& curcom.id!=17096960){
            custom2_t1=(RadioButton) findViewById(R.id.nc_custom2_t1);
            if (curcom.id==20){sendcom+="&range1="; if (custom2_t1.isChecked()){sendcom+="1";} else {sendcom+="2";}}
            if (curcom.id==33882112){sendcom+="&range="; if (custom2_t1.isChecked()){sendcom+="1";} else {sendcom+="2";}}
        }

        // the commands listed here are sent without a date/time
        if (curcom.id!=17043712&& curcom.id!=17043968&& curcom.id!=17047808&& curcom.id!=17048064&&
                curcom.id!=17051904&& curcom.id!=17052160&& curcom.id!=17072384&& curcom.id!=17072640&&
                curcom.id!=17076480&& curcom.id!=17076736&& curcom.id!=17080576&& curcom.id!=17080832&&
                curcom.id!=android.R.style.Animation&& curcom.id!=16974592&&
                curcom.id!=33751040&& curcom.id!=33751808&& curcom.id!=50528256&& curcom.id!=50529024){

            if (curcom.id==17039616 || curcom.id==17039872 ||
                    curcom.id==33882112 || curcom.id==android.R.style.TextAppearance_Holo_Medium_Inverse|| curcom.id==16974848||
                    curcom.id==33751296|| curcom.id==33752064|| curcom.id==50528512|| curcom.id==50529280||
                    curcom.id==android.R.style.TextAppearance_Material_Notification_Info || curcom.id==16975104||
                    curcom.id==33751552|| curcom.id==33752320|| curcom.id==50528768|| curcom.id==50529536){

                String currentTimeString = "";
                Button dt_time = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                Spinner dt_day = (Spinner) findViewById(R.id.nc_custom2_dtpickday);
                String ctimestr = dt_time.getText().toString();

                currentTimeString=String.valueOf(dt_day.getSelectedItemPosition()+1)+".01."+String.valueOf(Calendar.getInstance().get(Calendar.YEAR))+","+ctimestr;

                sendcom+="&datetimepicker=";
                SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");

                try {
                    Date dt = dbfseq.parse(currentTimeString);
                    if (curcom.id==20){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");} else
                    if (curcom.id==33882112){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");} else
                    {dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");}
                    currentTimeString= dbfseq.format(dt);
                    sendcom+= URLEncoder.encode(currentTimeString + user_tz,"UTF-8");

                } catch (Exception e) {
                    if (curcom.id==20){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");currentTimeString= dbfseq.format(new Date());} else
                        if (curcom.id==33882112){dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");currentTimeString= dbfseq.format(new Date());} else
                        {dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");currentTimeString= dbfseq.format(new Date());}
                    sendcom+= currentTimeString + user_tz;
                }

            } else if (curcom.id==17068288|| curcom.id==17068544||
                    curcom.id==17096704|| curcom.id==17096960){
                String currentTimeString = "";
                Button dt_time = (Button) findViewById(R.id.nc_custom2_dtpicktime);
                String ctimestr = dt_time.getText().toString();
                String str_tz = user_tz.substring(0,3)+user_tz.substring(4,6);
                String tmpstr = "GMT"+str_tz;
                TimeZone cur_tz = TimeZone.getTimeZone(tmpstr);
                SimpleDateFormat smf = new SimpleDateFormat("dd");
                smf.setTimeZone(cur_tz);
                Date cdt = new Date();
                cdt.setTime(System.currentTimeMillis()+3600000);
                String ctimestr_d = smf.format(cdt);
                currentTimeString=ctimestr_d+".01."+String.valueOf(Calendar.getInstance().get(Calendar.YEAR))+","+ctimestr;

                sendcom+="&datetimepicker=";

                SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");

                try {
                    Date dt = dbfseq.parse(currentTimeString);
                    dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
                    currentTimeString= dbfseq.format(dt);
                    sendcom+= URLEncoder.encode(currentTimeString + user_tz, "UTF-8");

                } catch (Exception e) {  dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"); currentTimeString= dbfseq.format(new Date());
                    sendcom+= currentTimeString + user_tz;
                }

            } else {
                String currentTimeString = "";
                Button dt_time = (Button) findViewById(R.id.nc_custom2_dtpick);
                currentTimeString = dt_time.getText().toString();
                sendcom+="&datetimepicker=";
                SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
                try {
                    Date dt = dbfseq.parse(currentTimeString);
                    dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
                    currentTimeString= dbfseq.format(dt);
                    sendcom+= URLEncoder.encode(currentTimeString + user_tz, "UTF-8");

                } catch (Exception e) { dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"); currentTimeString= dbfseq.format(new Date());
                    sendcom+=currentTimeString + user_tz;
                }

            }
        }
        custom2_mG=(CheckBox) findViewById(R.id.nc_custom2_mG);
        custom2_mS=(CheckBox) findViewById(R.id.nc_custom2_mS);
        custom2_mF=(CheckBox) findViewById(R.id.nc_custom2_mF);
        custom2_mA=(CheckBox) findViewById(R.id.nc_custom2_mA);
        custom2_m1=(CheckBox) findViewById(R.id.nc_custom2_m1);
        custom2_m2=(CheckBox) findViewById(R.id.nc_custom2_m2);
        custom2_m3=(CheckBox) findViewById(R.id.nc_custom2_m3);
        custom2_m4=(CheckBox) findViewById(R.id.nc_custom2_m4);
        custom2_m5=(CheckBox) findViewById(R.id.nc_custom2_m5);

        if (curcom.id==20) {
            if (custom2_mG.isChecked() || custom2_mS.isChecked() || custom2_mF.isChecked() || custom2_mA.isChecked() ) {
                // всё ок
                sendcom+="&group=";
                if (custom2_mG.isChecked()) {sendcom+="G";}
                if (custom2_mS.isChecked()) {sendcom+="S";}
                if (custom2_mF.isChecked()) {sendcom+="F";}
                if (custom2_mA.isChecked()) {sendcom+="A";}
            } else {
                // нет режимов
                Toast.makeText(context, getString(R.string.nc_custom2_nomode),Toast.LENGTH_SHORT).show();
                return;
            }
            } else if (curcom.id==33882112) {
                if (custom2_mG.isChecked() || custom2_mS.isChecked() || custom2_mF.isChecked() || custom2_mA.isChecked() || custom2_m1.isChecked() || custom2_m2.isChecked() || custom2_m3.isChecked()) {
                    // всё ок
                    int i=0;
                    sendcom+="&group=";
                    if (custom2_mG.isChecked()) {sendcom+="F"; i++;}
                    if (custom2_mS.isChecked()) {sendcom+="S"; i++;}
                    if (custom2_mF.isChecked()) {sendcom+="s"; i++;}
                    if (custom2_mA.isChecked()) {sendcom+="G"; i++;}
                    if (custom2_m1.isChecked()) {sendcom+="g"; i++;}
                    if (custom2_m2.isChecked()) {sendcom+="GE"; i++;}
                    if (custom2_m3.isChecked()) {sendcom+="SE"; i++;}
                    if (i>4){Toast.makeText(context, getString(R.string.nc_custom2_toomanymode),Toast.LENGTH_SHORT).show();
                        return;}
                } else {
                    // нет режимов
                    Toast.makeText(context, getString(R.string.nc_custom2_nomode),Toast.LENGTH_SHORT).show();
                    return;
                }
        } else if (curcom.id==17039616 || curcom.id==17039872 || curcom.id==17043712|| curcom.id==17043968|| curcom.id==17051904|| curcom.id==17052160|| curcom.id==17068288|| curcom.id==17068544||
                   curcom.id==17072384|| curcom.id==17072640|| curcom.id==17080576|| curcom.id==17080832|| curcom.id==17096704|| curcom.id==17096960) {
                if (custom2_mG.isChecked() || custom2_mS.isChecked() || custom2_mF.isChecked() || custom2_mA.isChecked() || custom2_m1.isChecked() || custom2_m2.isChecked() || custom2_m3.isChecked() || custom2_m4.isChecked() || custom2_m5.isChecked()) {
                    // всё ок
                    int i=0;
                    sendcom+="&group=";
                    if (custom2_mG.isChecked()) {sendcom+="F"; i++;}
                    if (custom2_mS.isChecked()) {sendcom+="A"; i++;}
                    if (custom2_mF.isChecked()) {sendcom+="a"; i++;}
                    if (custom2_mA.isChecked()) {sendcom+="S"; i++;}
                    if (custom2_m1.isChecked()) {sendcom+="s"; i++;}
                    if (custom2_m2.isChecked()) {sendcom+="G"; i++;}
                    if (custom2_m3.isChecked()) {sendcom+="g"; i++;}
                    if (custom2_m4.isChecked()) {sendcom+="I"; i++;}
                    if (custom2_m5.isChecked()) {sendcom+="i"; i++;}

                    if (i>4){Toast.makeText(context, getString(R.string.nc_custom2_toomanymode),Toast.LENGTH_SHORT).show();
                        return;}
                } else {
                    // нет режимов
                    Toast.makeText(context, getString(R.string.nc_custom2_nomode),Toast.LENGTH_SHORT).show();
                    return;
                }
        }

        if (curcom.id!=17051904 &&curcom.id!=17052160 &&curcom.id!=17080576 && curcom.id!=17080832 &&
                curcom.id!=android.R.style.TextAppearance_Holo_Medium_Inverse&& curcom.id!=16974848&&
                curcom.id!=33751296&& curcom.id!=33752064&& curcom.id!=50528512&& curcom.id!=50529280) {
            sendcom += "&range2=";
            custom2_0m = (RadioButton) findViewById(R.id.nc_custom2_0m);
            custom2_int = (EditText) findViewById(R.id.nc_custom2_int);
            custom2_intm = (RadioButton) findViewById(R.id.nc_custom2_intm);
            custom2_inth = (RadioButton) findViewById(R.id.nc_custom2_inth);
            custom2_intd = (RadioButton) findViewById(R.id.nc_custom2_intd);
            if (custom2_0m.isChecked()) {
                sendcom += "0M";
            } else {
                if (!custom2_int.getText().toString().equals("")) {
                    if (custom2_intm.isChecked()) {
                        if (curcom.id==20)
                            {if (myisIntInRange(custom2_int.getText().toString(), 15, 59, true)) {
                            // Всё ок
                            sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                        } else {
                            // Ошибка!
                            return;
                        }
                            } else {
                            if (myisIntInRange(custom2_int.getText().toString(), 15, 43200, true)) {
                                // Всё ок
                                sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                            } else {
                                // Ошибка!
                                return;
                            }
                        }
                        sendcom+="M";}
                    if (custom2_inth.isChecked()) {
                        if (curcom.id==20)
                        {if (myisIntInRange(custom2_int.getText().toString(), 1, 23, true)) {
                            // Всё ок
                            sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                        } else {
                            // Ошибка!
                            return;
                        }
                        } else {
                            if (myisIntInRange(custom2_int.getText().toString(), 1, 720, true)) {
                                // Всё ок
                                sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                            } else {
                                // Ошибка!
                                return;
                            }
                        }
                        sendcom+="H";}
                    if (custom2_intd.isChecked()) {
                        if (myisIntInRange(custom2_int.getText().toString(), 1, 30, true)) {
                            // Всё ок
                            sendcom += Integer.valueOf(custom2_int.getText().toString())<10 ? "0"+custom2_int.getText().toString() : custom2_int.getText().toString();
                        } else {
                            // Ошибка!
                            return;
                        }
                        sendcom += "D";
                    }
                } else {
                    Toast.makeText(context, getString(R.string.nc_custom2_noint),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Log.d("comandsact",sendcom);
        sendCom(sid+sendcom);

    }

    public void bnSendcustom_micro(View view){
        String sendcom = "";

        RadioButton custom_micro_t1;
        RadioButton custom_micro_intm, custom_micro_inth, custom_micro_intd;
        CheckBox custom_micro_m1, custom_micro_m2,
                custom_micro_m3, custom_micro_m4, custom_micro_m5, custom_micro_m6, custom_micro_m7, custom_micro_m8, custom_micro_m9, custom_micro_m10;
        EditText custom_micro_int;
        Button custom_micro_dtpick, custom_micro_timepick;

        sendcom = "&command_id=" + curcom.id;

        custom_micro_t1 = (RadioButton) findViewById(R.id.nc_custom_micro_t1);
        sendcom += "&range1=";
        if (custom_micro_t1.isChecked()) {
            sendcom += "1";
        } else {
            sendcom += "2";
        }

        String currentTimeString = "";
        custom_micro_dtpick = (Button) findViewById(R.id.nc_custom_micro_dtpick);
        custom_micro_timepick = (Button) findViewById(R.id.nc_custom_micro_timepick);
        currentTimeString = custom_micro_dtpick.getText().toString()+","+custom_micro_timepick.getText().toString();
        sendcom += "&datetimepicker=";

        SimpleDateFormat dbfseq = new SimpleDateFormat("dd.MM.yyyy,HH:mm");
        try {
            Date dt = dbfseq.parse(currentTimeString);
            dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
            currentTimeString = dbfseq.format(dt);
            sendcom += URLEncoder.encode(currentTimeString + user_tz, "UTF-8");
        } catch (Exception e) {
            dbfseq = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
            currentTimeString = dbfseq.format(new Date());
            sendcom += currentTimeString + user_tz;
        }

        custom_micro_m1 = (CheckBox) findViewById(R.id.nc_custom_micro_m1);
        custom_micro_m2 = (CheckBox) findViewById(R.id.nc_custom_micro_m2);
        custom_micro_m3 = (CheckBox) findViewById(R.id.nc_custom_micro_m3);
        custom_micro_m4 = (CheckBox) findViewById(R.id.nc_custom_micro_m4);
        custom_micro_m5 = (CheckBox) findViewById(R.id.nc_custom_micro_m5);
        custom_micro_m6 = (CheckBox) findViewById(R.id.nc_custom_micro_m6);
        custom_micro_m7 = (CheckBox) findViewById(R.id.nc_custom_micro_m7);
        custom_micro_m8 = (CheckBox) findViewById(R.id.nc_custom_micro_m8);
        custom_micro_m9 = (CheckBox) findViewById(R.id.nc_custom_micro_m9);
        custom_micro_m10 = (CheckBox) findViewById(R.id.nc_custom_micro_m10);

            if (custom_micro_m1.isChecked() || custom_micro_m2.isChecked() || custom_micro_m3.isChecked() || custom_micro_m4.isChecked() ||
                    custom_micro_m5.isChecked() || custom_micro_m6.isChecked() || custom_micro_m7.isChecked() ||
                    custom_micro_m8.isChecked() || custom_micro_m9.isChecked() || custom_micro_m10.isChecked()) {
                // всё ок
                int i = 0;
                sendcom += "&group=";
                if (custom_micro_m1.isChecked()) {
                    sendcom += "G1";
                    i++;
                }
                if (custom_micro_m2.isChecked()) {
                    sendcom += "G2";
                    i++;
                }
                if (custom_micro_m3.isChecked()) {
                    sendcom += "GE";
                    i++;
                }
                if (custom_micro_m4.isChecked()) {
                    sendcom += "S1";
                    i++;
                }
                if (custom_micro_m5.isChecked()) {
                    sendcom += "S2";
                    i++;
                }
                if (custom_micro_m6.isChecked()) {
                    sendcom += "SE";
                    i++;
                }
                if (custom_micro_m7.isChecked()) {
                    sendcom += "F";
                    i++;
                }
                if (custom_micro_m8.isChecked()) {
                    sendcom += "ME";
                    i++;
                }
                if (custom_micro_m9.isChecked()) {
                    sendcom += "MD";
                    i++;
                }
                if (custom_micro_m10.isChecked()) {
                    sendcom += "MO";
                    i++;
                }

                if (i > 4) {
                    Toast.makeText(context, getString(R.string.nc_custom2_toomanymode), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // нет режимов
                Toast.makeText(context, getString(R.string.nc_custom2_nomode), Toast.LENGTH_SHORT).show();
                return;
            }

        sendcom += "&range2=";
        custom_micro_int = (EditText) findViewById(R.id.nc_custom_micro_int);
        custom_micro_intm = (RadioButton) findViewById(R.id.nc_custom_micro_intm);
        custom_micro_inth = (RadioButton) findViewById(R.id.nc_custom_micro_inth);
        custom_micro_intd = (RadioButton) findViewById(R.id.nc_custom_micro_intd);

            if (!custom_micro_int.getText().toString().equals("")) {
                if (custom_micro_intm.isChecked()) {
                    if (myisIntInRange(custom_micro_int.getText().toString(), 15, 59, true)) {
                        // Всё ок
                        sendcom += Integer.valueOf(custom_micro_int.getText().toString()) < 10 ? "0" + custom_micro_int.getText().toString() : custom_micro_int.getText().toString();
                    } else {
                        // Ошибка!
                        return;
                    }
                    sendcom += "M";
                }

                if (custom_micro_inth.isChecked()) {
                    if (myisIntInRange(custom_micro_int.getText().toString(), 1, 23, true)) {
                        // Всё ок
                        sendcom += Integer.valueOf(custom_micro_int.getText().toString()) < 10 ? "0" + custom_micro_int.getText().toString() : custom_micro_int.getText().toString();
                    } else {
                        // Ошибка!
                        return;
                    }
                    sendcom += "H";
                }

                if (custom_micro_intd.isChecked()) {
                    if (myisIntInRange(custom_micro_int.getText().toString(), 1, 30, true)) {
                        // Всё ок
                        sendcom += Integer.valueOf(custom_micro_int.getText().toString()) < 10 ? "0" + custom_micro_int.getText().toString() : custom_micro_int.getText().toString();
                    } else {
                        // Ошибка!
                        return;
                    }
                    sendcom += "D";
                }
            } else {
                Toast.makeText(context, getString(R.string.nc_custom2_noint), Toast.LENGTH_SHORT).show();
                return;
            }

        Log.d("comandsact", sendcom);
        sendCom(sid + sendcom);
    }

}
