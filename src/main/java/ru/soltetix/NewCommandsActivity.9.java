package ru.soltetix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import ru.soltetix.DB.command;

/**
 * Loads the command list for one device and sends the chosen commands. Server error codes map to
 * toasts, and session errors log the user out.
 */
public class NewCommandsActivity extends AppCompatActivity {

    public static Context context;
    ListView comNamesView;
    public ArrayList<command> topcommands, commands;
    ProgressDialog waitd;
    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    public String requestmes = "";
    public String id = "";
    public int levelFL = 0, device_type_id = 0;
    public boolean sms_branch_command = false;
    private String ext_command = "";

    /**
     * When there is no connected network, only a toast is shown and no request is made.
     */
    public void getCommands(String id) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected())
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        else {
            // Server must contain the host_api_version1 string, otherwise indexOf returns -1 and
            // substring throws. Everything from that marker on is replaced by the version 1_1
            // path.
            String curl = server.substring(0, server.indexOf(getString(R.string.host_api_version1))) + getString(R.string.host_api_version1_1) + "monitoring/command_list?";
            try {
                curl = curl + "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + id ;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this branch is not expected. If it runs, the
                // request goes out with no query parameters.
                Log.d("comandsact", e.toString());
            }
            new getCommandsTask().execute(curl);
        }
    }

    public void writelog(String text) {
    }

    public void bnComDesc(View undview) {
    }

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int viewid = getArguments().getInt("viewid");
            // The button text must read "dd.MM.yyyy,HH:mm". Only the part after the comma is used,
            // and an hour above 23 opens the picker at 0, so "24:00" starts at 00:00.
            String[] time = ((Button) getActivity().findViewById(viewid)).getText().toString().split(",")[1].split(":");
            int hour = Integer.valueOf(time[0]) > 23 ? 0 : Integer.valueOf(time[0]);
            int minute = Integer.valueOf(time[1]);
            Log.d("comandsact", "time dialog created");
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            int viewid = getArguments().getInt("viewid");
            Button btview = (Button) getActivity().findViewById(viewid);
            String[] date = btview.getText().toString().split(",");
            // Keeps the date before the comma and zero-pads the new time, so hour 9 and minute 5
            // give "09:05".
            btview.setText(date[0] + "," + String.format((hour < 10) ? "0%d" : "%d", hour) + ":" + String.format((minute >= 10) ? "%d" : "0%d", minute));
            Log.d("comandsact", "time set");
        }


    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int viewid = getArguments().getInt("viewid");
            // The date part before the comma is split on a literal dot. The month is reduced by 1
            // because DatePickerDialog months start at 0.
            String[] date = ((Button) getActivity().findViewById(viewid)).getText().toString().split(",")[0].split("\\.");
            int year = Integer.valueOf(date[2]);
            int month = Integer.valueOf(date[1]) - 1;
            int day = Integer.valueOf(date[0]);
            Log.d("comandsact", "date dialog created");
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            int viewid = getArguments().getInt("viewid");
            Button btview = (Button) getActivity().findViewById(viewid);
            String[] time = btview.getText().toString().split(",");
            // The picker month is 0-based, so month 8 prints as "09" and month 9 as "10". The time
            // part after the comma is kept unchanged.
            btview.setText(String.format((day < 10) ? "0%d" : "%d", day) + "." + String.format((month >= 9) ? "%d" : "0%d", month + 1) + "." + String.valueOf(year) + "," + time[1]);
            Log.d("comandsact", "date set, start time dialog");
        }
    }

    /**
     * Same as TimePickerFragment, but the button holds only "HH:mm" with no date part, and only
     * the time is written back.
     */
    public static class TimePickerFragmentAlfa extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int viewid = getArguments().getInt("viewid");
            String[] time = ((Button) getActivity().findViewById(viewid)).getText().toString().split(":");
            int hour = Integer.valueOf(time[0]) > 23 ? 0 : Integer.valueOf(time[0]);
            int minute = Integer.valueOf(time[1]);
            Log.d("comandsact", "time dialog created");
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            int viewid = getArguments().getInt("viewid");
            Button btview = (Button) getActivity().findViewById(viewid);
            String[] date = btview.getText().toString().split(",");
            btview.setText(String.format((hour < 10) ? "0%d" : "%d", hour) + ":" + String.format((minute >= 10) ? "%d" : "0%d", minute));
            Log.d("comandsact", "time set");
        }


    }

    public class getCommandsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // The dialog is built on the static context, which must refer to a live activity
            // before the task runs.
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.newcom_wait));
            waitd.setCancelable(false);
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                return comListRequestV1_1(urls[0]);
            } catch (IOException e) {
                if (waitd.isShowing()) waitd.dismiss();
                return "error.invalid url";
            }
        }

        protected void onPostExecute(String result) {
            // Nothing is touched once the activity is closing.
            if(isFinishing()) return;
            if (waitd != null) waitd.dismiss();
            if (result.equals("OK")) {
                // The loaded list becomes the top-level list before it is shown.
                topcommands = commands;
                showCommandsExp(-1);
                // The pending external command is sent only once, after a successful load, and is
                // then cleared so a later reload does not send it again.
                if (!ext_command.isEmpty()) {
                    if (ext_command.equals("micro_line2_turnon")) {
                        findAndSend(0x10f1500, topcommands);
                    } else if (ext_command.equals("micro_line2_turnoff")) {
                        findAndSend(0x10f1700, topcommands);
                    }
                    ext_command = "";
                }
            } else if (!requestmes.equals("")) {
                comNamesView = (ListView) findViewById(R.id.nc_comlist);
                TextView mt = ((TextView) findViewById(R.id.nc_listreqmes));
                mt.setText(requestmes);
                mt.setVisibility(View.VISIBLE);
                comNamesView.setVisibility(View.GONE);
                Log.d("comandsact", "comlist req error mes:" + requestmes);
            } else {
                if (result.equals("3112")) {
                    Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                } else if (result.equals("3113")) {
                    Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
                } else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                    // All three codes show the same message and log the user out.
                    Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                    unlogin();
                } else if (result.equals("3001")) {
                    Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(context, getString(R.string.nc_listreqerror), Toast.LENGTH_LONG).show();
            }
            Log.d("comandsact", result);
        }
    }

    public class sendCommandTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                return comSendRequest(urls[0]);
            } catch (IOException e) {
                return "error.invalid url";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onPostExecute(String result) {
            if (result.equals("OK")) {
                // When levelFL is 1, a successful send leaves the screen, and the toast is still
                // shown.
                if (levelFL == 1) onBackPressed();
                if (device_type_id > 11 && (device_type_id < 12 || !sms_branch_command))
                    Toast.makeText(context, getString(R.string.nc_sendsuccessshort), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, getString(R.string.nc_sendsuccess), Toast.LENGTH_LONG).show();
            } else if (result.equals("3112")) {
                Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
            } else if (result.equals("3113")) {
                Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
            } else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                unlogin();
            } else if (result.equals("3001")) {
                Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
            } else if (result.equals("1007")) {
                Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
            } else if (result.equals("1012")) {
                Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }
            Log.d("comandsact", result);
        }
    }
}
