package ru.soltetix;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.net.URLEncoder;
import ru.soltetix.DB.command;

/**
 * Screen that turns form input into query parameters and sends them with sendCom, prefixed by sid.
 * curcom must be set before any button handler runs, and context must be set before any Toast is
 * shown.
 */
public class NewCommandsActivity extends AppCompatActivity {
	public static Context context;
	public String sid = "";
	public String id = "";
	command curcom;

	/**
	 * Sends the group selection as "&command_id=<id>&group=<values>". If no box is checked, group
	 * is sent empty.
	 */
	public void bnSendCustom3(View v) {
		String com = "";
		// curcom.id is read outside the try, so a null curcom throws out of the handler instead of
		// being logged.
		com += "&command_id=" + curcom.id;
		com += "&group=";
		CheckBox chk1 = (CheckBox) findViewById(R.id.nc_custom3_chk1);
		CheckBox chk2 = (CheckBox) findViewById(R.id.nc_custom3_chk2);
		CheckBox chk3 = (CheckBox) findViewById(R.id.nc_custom3_chk3);
		switch (curcom.id) {
		case 17309440:
			try {
				if (chk1.isChecked()) {
					// The encoder turns '+' into "%2B", so the server receives literal plus signs
					// between the group names. For example, "On+" becomes "On%2B".
					com += URLEncoder.encode("On+", "UTF-8");
				}
				if (chk2.isChecked()) {
					com += URLEncoder.encode("Off+", "UTF-8");
				}
				if (chk3.isChecked()) {
					com += URLEncoder.encode("Sleep+Online", "UTF-8");
				}
				Log.d("comandsact", "com " + com);
				sendCom(sid + com);
			} catch (Exception ex) {
				Log.d("comandsact", ex.toString());
			}
			break;
		// In this branch the third checkbox is never read.
		default:
			try {
				if (chk1.isChecked())
					com += URLEncoder.encode("Gprs+", "UTF-8");
				if (chk2.isChecked())
					com += URLEncoder.encode("Sms", "UTF-8");
				Log.d("comandsact", "com " + com);
				sendCom(sid + com);
			} catch (Exception ex) {
				Log.d("comandsact", ex.toString());
			}
			break;
		}
	}

	/**
	 * Builds the full device configuration and sends it. Each failed check shows a Toast and
	 * returns before sendCom, so nothing partial is ever sent.
	 */
	public void bnSendcustom_micro_config(View v) {
		String com = "";
		try {
			com += "&command_id=" + curcom.id;

			// The date text and the time button label are joined by one space, which URLEncoder
			// sends as '+'.
			String dates = ((TextView) findViewById(R.id.nc_custom_micro_config_t1dtpick))
					.getText().toString();
			dates += " "
					+ ((Button) findViewById(R.id.nc_custom_micro_config_t1dtpicktime))
							.getText().toString();
			com += "&ALARMDATE_TIME1="
					+ URLEncoder.encode(dates, "UTF-8");

			dates = ((TextView) findViewById(R.id.nc_custom_micro_config_t2dtpick))
					.getText().toString();
			dates += " "
					+ ((Button) findViewById(R.id.nc_custom_micro_config_t2dtpicktime))
							.getText().toString();
			com += "&ALARMDATE_TIME2="
					+ URLEncoder.encode(dates, "UTF-8");

			EditText et = (EditText) findViewById(R.id.nc_custom_micro_config_t1int);
			RadioButton M = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1intm);
			RadioButton H = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1inth);
			RadioButton D = (RadioButton) findViewById(R.id.nc_custom_micro_config_t1intd);
			String interval = et.getText().toString();

			// An empty interval is rejected here, before any number parsing.
			if (et.getText().toString().equals("")) {

				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_noint1),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Each unit has its own allowed range: minutes 15 to 43200, hours 1 to 720, days 1 to
			// 30. A false range check ends the handler without sending.
			if (M.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 15, 43200, true))
					return;
				// Values below 10 get a leading zero, so "5" becomes "05" and "15" stays "15".
				// Non-numeric text makes Integer.valueOf throw, which is caught at the end.
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE1=M";

			}
			if (H.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 720, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE1=H";
			}
			if (D.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 30, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE1=D";
			}

			// If no unit button is checked, the raw text is sent and no ALARM_INTERVAL_TYPE1 is
			// added.
			com += "&ALARM_INTERVAL1=" + interval;

			et = (EditText) findViewById(R.id.nc_custom_micro_config_t2int);
			M = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2intm);
			H = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2inth);
			D = (RadioButton) findViewById(R.id.nc_custom_micro_config_t2intd);
			interval = et.getText().toString();

			if (et.getText().toString().equals("")) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_noint2),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (M.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 15, 43200, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE2=M";

			}
			if (H.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 720, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE2=H";
			}
			if (D.isChecked()) {
				if (!myisIntInRange(et.getText().toString(), 1, 30, true))
					return;
				interval = Integer.valueOf(et.getText().toString())<10?"0"+et.getText().toString():et.getText().toString();
				com += "&ALARM_INTERVAL_TYPE2=D";
			}

			com += "&ALARM_INTERVAL2=" + interval;

			CheckBox t1m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m1);
			CheckBox t1m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m2);
			CheckBox t1m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m3);
			CheckBox t1m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m4);
			CheckBox t1m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m5);
			CheckBox t1m6 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m6);
			CheckBox t1m7 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m7);
			CheckBox t1m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m8);
			CheckBox t1m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m9);
			CheckBox t1m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t1m10);
			// At least one working mode must be chosen for the first timer.
			if (!t1m1.isChecked() && !t1m2.isChecked() && !t1m3.isChecked()
					&& !t1m4.isChecked() && !t1m5.isChecked()
					&& !t1m6.isChecked() && !t1m7.isChecked()
					&& !t1m8.isChecked() && !t1m9.isChecked()
					&& !t1m10.isChecked()) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_nomode1),
						Toast.LENGTH_SHORT).show();
				return;
			}

			String mode = "";
			int countmode = 0;

			// Modes are appended in the fixed order G1 G2 GE S1 S2 SE F ME MD MO, whatever order
			// the boxes were ticked in.
			com += "&WORKINGMODE_1=";
			if (t1m1.isChecked()) {
				mode += "G1 ";
				countmode++;
			}
			if (t1m2.isChecked()) {
				mode += "G2 ";
				countmode++;
			}
			if (t1m3.isChecked()) {
				mode += "GE ";
				countmode++;
			}
			if (t1m4.isChecked()) {
				mode += "S1 ";
				countmode++;
			}
			if (t1m5.isChecked()) {
				mode += "S2 ";
				countmode++;
			}
			if (t1m6.isChecked()) {
				mode += "SE ";
				countmode++;
			}
			if (t1m7.isChecked()) {
				mode += "F ";
				countmode++;
			}
			if (t1m8.isChecked()) {
				mode += "ME ";
				countmode++;
			}
			if (t1m9.isChecked()) {
				mode += "MD ";
				countmode++;
			}
			if (t1m10.isChecked()) {
				mode += "MO ";
				countmode++;
			}

			// No more than four modes are allowed. The parameter name already appended does not
			// matter, because returning discards com.
			if (countmode > 4) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_toomanymode),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The trailing space is trimmed, then the spaces become '+'. For example, G1 and F
			// give "G1 F", which is sent as "G1+F".
			com += URLEncoder.encode(mode.trim(), "UTF-8");

			CheckBox t2m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m1);
			CheckBox t2m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m2);
			CheckBox t2m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m3);
			CheckBox t2m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m4);
			CheckBox t2m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m5);
			CheckBox t2m6 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m6);
			CheckBox t2m7 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m7);
			CheckBox t2m8 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m8);
			CheckBox t2m9 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m9);
			CheckBox t2m10 = (CheckBox) findViewById(R.id.nc_custom_micro_config_t2m10);
			if (!t2m1.isChecked() && !t2m2.isChecked() && !t2m3.isChecked()
					&& !t2m4.isChecked() && !t2m5.isChecked()
					&& !t2m6.isChecked() && !t2m7.isChecked()
					&& !t2m8.isChecked() && !t2m9.isChecked()
					&& !t2m10.isChecked()) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_nomode2),
						Toast.LENGTH_SHORT).show();
				return;
			}

			mode = "";
			countmode = 0;

			com += "&WORKINGMODE_2=";
			if (t2m1.isChecked()) {
				mode += "G1 ";
				countmode++;
			}
			if (t2m2.isChecked()) {
				mode += "G2 ";
				countmode++;
			}
			if (t2m3.isChecked()) {
				mode += "GE ";
				countmode++;
			}
			if (t2m4.isChecked()) {
				mode += "S1 ";
				countmode++;
			}
			if (t2m5.isChecked()) {
				mode += "S2 ";
				countmode++;
			}
			if (t2m6.isChecked()) {
				mode += "SE ";
				countmode++;
			}
			if (t2m7.isChecked()) {
				mode += "F ";
				countmode++;
			}
			if (t2m8.isChecked()) {
				mode += "ME ";
				countmode++;
			}
			if (t2m9.isChecked()) {
				mode += "MD ";
				countmode++;
			}
			if (t2m10.isChecked()) {
				mode += "MO ";
				countmode++;
			}

			if (countmode > 4) {
				Toast.makeText(context,
						getString(R.string.nc_custom_micro_config_toomanymode),
						Toast.LENGTH_SHORT).show();
				return;
			}

			com += URLEncoder.encode(mode.trim(), "UTF-8");

			// If the spinner has no selection, getSelectedItem returns null, and the toString call
			// then lands in the catch.
			Spinner sp = (Spinner) findViewById(R.id.nc_custom_micro_config_timezone);
			String sz = sp.getSelectedItem().toString();
			com += "&TIMEZONE=" + URLEncoder.encode(sz, "UTF-8");

			CheckBox m1 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm1);
			CheckBox m2 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm2);
			CheckBox m3 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm3);
			CheckBox m4 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm4);
			CheckBox m5 = (CheckBox) findViewById(R.id.nc_custom_micro_config_smsm5);

			String sms_flags = "";
			if (m1.isChecked())
				sms_flags += "1 ";
			if (m2.isChecked())
				sms_flags += "2 ";
			if (m3.isChecked())
				sms_flags += "3 ";
			if (m4.isChecked())
				sms_flags += "4 ";
			if (m5.isChecked())
				sms_flags += "5 ";
			sms_flags = sms_flags.trim();
			// EVENT_FLAGS is left out entirely when no SMS flag is checked.
			if (!sms_flags.isEmpty()) {
				com += "&EVENT_FLAGS=" + URLEncoder.encode(sms_flags, "UTF-8");
			}

			// The line mode is 4 when polarity1 is checked and 5 otherwise, but only while the
			// choice is enabled.
			if (findViewById(R.id.nc_custom_micro_config_polarity1).isEnabled()) {
				if (((RadioButton) findViewById(R.id.nc_custom_micro_config_polarity1))
						.isChecked()) {
					com += "&LINE_MODE=" + "4";
				} else {
					com += "&LINE_MODE=" + "5";
				}
			} else {
				// when the polarity choice is disabled, the line mode is kept in the view's tag
				Integer ln = (Integer) findViewById(
						R.id.nc_custom_micro_config_polarity1).getTag();
				// A null or non-Integer tag throws here, which shows the bad-fields Toast.
				com += "&LINE_MODE=" + String.valueOf(ln.intValue());
			}

			String server = ((EditText) findViewById(R.id.nc_custom_micro_config_server))
					.getText().toString();
			// SERVER and PORT are required. APN, DEVICE_PWD, PHONE1 and PHONE2 are optional and
			// are omitted when empty.
			if (!server.isEmpty()) {
				com += "&SERVER=" + URLEncoder.encode(server, "UTF-8");
			} else {
				Toast.makeText(
						context,
						getString(R.string.nc_custom_micro_config_notall,
								getString(R.string.nc_custom_micro_config_server_hint)),
						Toast.LENGTH_LONG).show();
				return;
			}

			String port = ((EditText) findViewById(R.id.nc_custom_micro_config_port))
					.getText().toString();
			if (!port.isEmpty()) {
				com += "&PORT=" + URLEncoder.encode(port, "UTF-8");
			} else {
				Toast.makeText(
						context,
						getString(R.string.nc_custom_micro_config_notall,
								getString(R.string.nc_custom_micro_config_port_hint)),
						Toast.LENGTH_LONG).show();
				return;
			}

			String apn = ((EditText) findViewById(R.id.nc_custom_micro_config_apn))
					.getText().toString();
			if (!apn.isEmpty()) {
				com += "&APN=" + URLEncoder.encode(apn, "UTF-8");
			}

			String pass = ((EditText) findViewById(R.id.nc_custom_micro_config_devpass))
					.getText().toString();
			if (!pass.isEmpty()) {
				com += "&DEVICE_PWD=" + URLEncoder.encode(pass, "UTF-8");
			}

			String phone1 = ((EditText) findViewById(R.id.nc_custom_micro_config_fnum))
					.getText().toString();
			if (!phone1.isEmpty()) {
				com += "&PHONE1=" + URLEncoder.encode(phone1, "UTF-8");
			}

			phone1 = ((EditText) findViewById(R.id.nc_custom_micro_config_snum))
					.getText().toString();
			if (!phone1.isEmpty()) {
				com += "&PHONE2=" + URLEncoder.encode(phone1, "UTF-8");
			}

			// the device password is masked in the log
			Log.d("comandsact", com.replaceAll("&DEVICE_PWD=[^&]*", "&DEVICE_PWD=***"));
			// Each parameter begins with '&', so sid is expected to supply the start of the query.
			sendCom(sid + com);
		} catch (Exception ex) {
			// Any exception raised while building, including a parse failure, ends here, so
			// nothing is sent.
			Toast.makeText(context,
					getString(R.string.nc_custom_micro_config_badfields),
					Toast.LENGTH_LONG).show();
		}
	}

}
