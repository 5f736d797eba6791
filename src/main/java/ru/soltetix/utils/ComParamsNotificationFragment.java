/*
 * A form of notification toggles for one device command, shown in a fragment, which turns the
 * checked boxes into a parameter string for the host activity to send. newInstance packs the
 * command id, name and version into the arguments bundle, and onCreate reads them back.
 * onCreateView then inflates the layout, wires listeners that keep each notification checkbox, its
 * paired SMS checkbox and the "turn off all" box consistent, and installs the send handler. The
 * host must be a NewShortCommands, since the send handler casts the attached context to it. The
 * inner AsyncTask posts a request, parses a JSON reply for timezones and fills a spinner in a view
 * tagged "timezone".
 */
package ru.soltetix.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.NewShortCommands;
import ru.soltetix.R;

/**
 * Holds its arguments in plain fields filled from the bundle, so a fragment recreated by the
 * framework gets the same values back.
 */
public class ComParamsNotificationFragment extends Fragment {
    /**
     * Root of the inflated layout; every listener finds its widgets through it, so they act on
     * whichever view onCreateView last returned.
     */
    private View rview;
    private static final String TAGd = "ComPar_N_Frag";

    /**
     * newInstance writes and onCreate reads these keys, so both must use the same constants.
     */
    private static final String ARG_COMIDSTR = "com_id_str";
    private static final String ARG_COMNAME = "com_name";
    private static final String ARG_COMVER = "com_ver";

    /**
     * Command prefix; the send handler appends a string whose every piece starts with '&' directly
     * after it.
     */
    private String mId_str;
    private String comName;
    /**
     * Version text tested with contains, so any version with "8.4", "8.5" or "8.7" anywhere in it
     * counts, both for showing the light section and for sending its flags.
     */
    private String ver;
    /**
     * Set in onAttach and later cast to NewShortCommands in the send handler.
     */
    private Context mContext;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * values travel in the arguments bundle.
     */
    public ComParamsNotificationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static ComParamsNotificationFragment newInstance(String id_str, String comname, String ver) {
        // Putting the values in the arguments bundle lets them survive recreation; onCreate copies
        // them into the fields.
        ComParamsNotificationFragment fragment = new ComParamsNotificationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COMIDSTR, id_str);
        args.putString(ARG_COMNAME, comname);
        args.putString(ARG_COMVER, ver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the send handler, which runs after attach.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null, and onCreateView then calls contains on a null
        // ver, so instances should come from newInstance.
        if (getArguments() != null) {
            mId_str = getArguments().getString(ARG_COMIDSTR);
            comName = getArguments().getString(ARG_COMNAME);
            ver = getArguments().getString(ARG_COMVER);
        }
    }

    /**
     * Wires all listeners before returning the view; the checkbox states chain through these
     * listeners, because setChecked fires onCheckedChanged whenever the state really changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rview = inflater.inflate(R.layout.fragment_com_params_notification, container, false);

        ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each notification checkbox enables its SMS box only while it is checked. Checking it
            // also clears "turn off all", so the two can never both be on.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_sms)).setEnabled(b);
                // Unchecking the parent also unchecks its SMS box, so a disabled SMS box never
                // keeps a stale checked state that the send handler would report as 1.
                if (!b)
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_sms)).setChecked(false);
                else ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same rule as the start-move box, for the BLE start-move pair.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble_sms)).setEnabled(b);
                if (!b)
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble_sms)).setChecked(false);
                else ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move_sms)).setEnabled(b);
                if (!b)
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move_sms)).setChecked(false);
                else ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).setEnabled(b);
                if (!b)
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).setChecked(false);
                else ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).setEnabled(b);
                if (!b)
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).setChecked(false);
                else ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_accel_accident)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Accident excludes the five movement notifications. Checking it unchecks them, which
            // cascades through their own listeners and clears their SMS boxes, then disables them.
            // Unchecking it re-enables them but leaves them unchecked.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_accel_accident_sms)).setEnabled(b);
                // Here the accident SMS box is cleared and the five movement boxes become
                // selectable again.
                if (!b) {
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_accident_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours)).setEnabled(true);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days)).setEnabled(true);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move)).setEnabled(true);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble)).setEnabled(true);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move)).setEnabled(true);
                }
                else {
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours)).setEnabled(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days)).setEnabled(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move)).setEnabled(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble)).setEnabled(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move)).setEnabled(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_light_under)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same pattern for the light-under pair; the braces change nothing.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_light_under_sms)).setEnabled(b);
                if (!b) {
                    ((CheckBox)rview.findViewById(R.id.fcpn_light_under_sms)).setChecked(false);
                }
                else {
                    ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_light_above)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_light_above_sms)).setEnabled(b);
                if (!b) {
                    ((CheckBox)rview.findViewById(R.id.fcpn_light_above_sms)).setChecked(false);
                }
                else {
                    ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        // The light section is hidden unless the version matches. The send handler repeats the
        // same test, so both tests must change together or hidden light flags would be sent.
        if (!ver.contains("8.4") && !ver.contains("8.5") && !ver.contains("8.7")){
            rview.findViewById(R.id.fcpn_light_lay).setVisibility(View.GONE);
        } else rview.findViewById(R.id.fcpn_light_lay).setVisibility(View.VISIBLE);

        ((CheckBox)rview.findViewById(R.id.fcpn_temp_under)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Besides the SMS pairing, this toggles the threshold field's visibility. Hiding it
            // keeps the typed text, but the send handler only reads that text while this box is
            // checked.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_temp_under_sms)).setEnabled(b);
                if (!b) {
                    ((CheckBox)rview.findViewById(R.id.fcpn_temp_under_sms)).setChecked(false);
                    // Gone rather than invisible, so the layout closes the gap.
                    rview.findViewById(R.id.fcpn_temp_under_et).setVisibility(View.GONE);
                }
                else {
                    rview.findViewById(R.id.fcpn_temp_under_et).setVisibility(View.VISIBLE);
                    ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_temp_above)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_temp_above_sms)).setEnabled(b);
                if (!b) {
                    ((CheckBox)rview.findViewById(R.id.fcpn_temp_above_sms)).setChecked(false);
                    rview.findViewById(R.id.fcpn_temp_above_et).setVisibility(View.GONE);
                }
                else {
                    rview.findViewById(R.id.fcpn_temp_above_et).setVisibility(View.VISIBLE);
                    ((CheckBox) rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((EditText)rview.findViewById(R.id.fcpn_temp_under_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // A non-number such as "" or a lone "-" throws NumberFormatException, which
                    // the catch only logs, so partial input is allowed while typing.
                    int st = Integer.parseInt(s.toString());
                    // Clamps to the range -50..70. Typing "-75" resets it to "-50"; that setText
                    // re-enters this watcher, which parses -50, finds it in range and stops.
                    if (st < -50)
                        ((EditText) rview.findViewById(R.id.fcpn_temp_under_et)).setText("-50");
                    if (st > 70)
                        ((EditText) rview.findViewById(R.id.fcpn_temp_under_et)).setText("70");
                }
                catch (Exception ex){
                    // Parse failures are only logged, and the field keeps the text as typed.
                    Log.d(TAGd, "try set com par temp_under with exc.: " + ex.toString());
                }
            }
        });

        ((EditText)rview.findViewById(R.id.fcpn_temp_above_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same clamp to -50..70 for the upper threshold. For example, "85" becomes
                    // "70", and the re-entered watcher then stops.
                    int st = Integer.parseInt(s.toString());
                    if (st < -50)
                        ((EditText) rview.findViewById(R.id.fcpn_temp_above_et)).setText("-50");
                    if (st > 70)
                        ((EditText) rview.findViewById(R.id.fcpn_temp_above_et)).setText("70");
                }
                catch (Exception ex){
                    Log.d(TAGd, "try set com par temp_under with exc.: " + ex.toString());
                }
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_geo_radius)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The radius pair also shows its field, which has no range watcher, so any text
            // reaches the send handler.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((CheckBox)rview.findViewById(R.id.fcpn_geo_radius_sms)).setEnabled(b);
                if (!b) {
                    ((CheckBox)rview.findViewById(R.id.fcpn_geo_radius_sms)).setChecked(false);
                    rview.findViewById(R.id.fcpn_geo_radius_et).setVisibility(View.GONE);
                }
                else {
                    rview.findViewById(R.id.fcpn_geo_radius_et).setVisibility(View.VISIBLE);
                    ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setChecked(false);
                }
            }
        });

        ((CheckBox)rview.findViewById(R.id.fcpn_turnoff_all)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checking "turn off all" unchecks every notification box and its SMS box. Each
            // uncheck fires that box's listener, which disables its SMS box, hides threshold
            // fields and, for accident, re-enables the movement boxes. Unchecking "turn off all"
            // does nothing. Its state is never sent; its only effect is that all the flags go out
            // as 0 or are omitted.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    ((CheckBox)rview.findViewById(R.id.fcpn_geo_radius)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_geo_radius_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_temp_above)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_temp_above_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_temp_under)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_temp_under_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_light_above)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_light_above_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_light_under)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_light_under_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_accident)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_accident_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_stop_move_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_ble_sms)).setChecked(false);

                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move)).setChecked(false);
                    ((CheckBox)rview.findViewById(R.id.fcpn_accel_start_move_sms)).setChecked(false);


                }
            }
        });
        // The fixed accelerometer keys are always sent as 0 or 1. Light keys go only for matching
        // versions, and temperature and radius keys only when their box is checked. For example,
        // with only start-move checked and no light support, the string begins
        // "&accel_start_move=1&accel_start_move_sms=0&accel_start_move_ble=0".
        rview.findViewById(R.id.fcpn_send_btn).setOnClickListener (new View.OnClickListener() {
        @Override
        public void onClick (View v){
            // Starts empty; every append begins with '&', so the string joins straight onto
            // mId_str.
            String paramstr = "";
            // A checked box appends 1, otherwise 0; this holds for each accelerometer key that
            // follows.
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_start_move)).isChecked())
                paramstr += "&accel_start_move=1";
            else paramstr += "&accel_start_move=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_start_move_sms)).isChecked())
                paramstr += "&accel_start_move_sms=1";
            else paramstr += "&accel_start_move_sms=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_start_move_ble)).isChecked())
                paramstr += "&accel_start_move_ble=1";
            else paramstr += "&accel_start_move_ble=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_start_move_ble_sms)).isChecked())
                paramstr += "&accel_start_move_ble_sms=1";
            else paramstr += "&accel_start_move_ble_sms=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_stop_move)).isChecked())
                paramstr += "&accel_stop_move=1";
            else paramstr += "&accel_stop_move=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_stop_move_sms)).isChecked())
                paramstr += "&accel_stop_move_sms=1";
            else paramstr += "&accel_stop_move_sms=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_stop_more_14_days)).isChecked())
                paramstr += "&accel_stop_more_14_days=1";
            else paramstr += "&accel_stop_more_14_days=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_stop_more_14_days_sms)).isChecked())
                paramstr += "&accel_stop_more_14_days_sms=1";
            else paramstr += "&accel_stop_more_14_days_sms=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_move_more_8_hours)).isChecked())
                paramstr += "&accel_move_more_8_hours=1";
            else paramstr += "&accel_move_more_8_hours=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_move_more_8_hours_sms)).isChecked())
                paramstr += "&accel_move_more_8_hours_sms=1";
            else paramstr += "&accel_move_more_8_hours_sms=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_accident)).isChecked())
                paramstr += "&accel_accident=1";
            else paramstr += "&accel_accident=0";
            if (((CheckBox) rview.findViewById(R.id.fcpn_accel_accident_sms)).isChecked())
                paramstr += "&accel_accident_sms=1";
            else paramstr += "&accel_accident_sms=0";
            // Same version test that decides whether the light section is visible.
            if (ver.contains("8.4") || ver.contains("8.5") || ver.contains("8.7")){
                if (((CheckBox) rview.findViewById(R.id.fcpn_light_under)).isChecked())
                    paramstr += "&light_under=1";
                else paramstr += "&light_under=0";
                if (((CheckBox) rview.findViewById(R.id.fcpn_light_under_sms)).isChecked())
                    paramstr += "&light_under_sms=1";
                else paramstr += "&light_under_sms=0";
                if (((CheckBox) rview.findViewById(R.id.fcpn_light_above)).isChecked())
                    paramstr += "&light_above=1";
                else paramstr += "&light_above=0";
                if (((CheckBox) rview.findViewById(R.id.fcpn_light_above_sms)).isChecked())
                    paramstr += "&light_above_sms=1";
                else paramstr += "&light_above_sms=0";
            }

            // An unchecked temp_under box sends neither temp_under nor temp_under_sms, unlike the
            // accelerometer keys, which are sent as 0.
            if (((CheckBox) rview.findViewById(R.id.fcpn_temp_under)).isChecked()) {
                // URLEncoder.encode declares UnsupportedEncodingException. On any exception the
                // keys already appended stay in the string and the rest of this block is skipped.
                try {
                    // A blank field omits the value but still sends the SMS flag. " -10 " is
                    // trimmed and encoded to "&temp_under=-10", because '-' passes through
                    // URLEncoder unchanged.
                    if (!((EditText) rview.findViewById(R.id.fcpn_temp_under_et)).getText().toString().trim().isEmpty())
                        paramstr += "&temp_under=" + URLEncoder.encode(((EditText) rview.findViewById(R.id.fcpn_temp_under_et)).getText().toString().trim(), "UTF-8");
                    if (((CheckBox) rview.findViewById(R.id.fcpn_temp_under_sms)).isChecked())
                        paramstr += "&temp_under_sms=1";
                    else paramstr += "&temp_under_sms=0";
                }
                catch (Exception ex){
                    Log.d(TAGd, "try send com param temp_under with exc.: " + ex.toString());
                }
            }
            // Same rules as temp_under, for the upper threshold.
            if (((CheckBox)rview.findViewById(R.id.fcpn_temp_above)).isChecked()){
                try {
                    if (!((EditText) rview.findViewById(R.id.fcpn_temp_above_et)).getText().toString().trim().isEmpty())
                        paramstr += "&temp_above=" + URLEncoder.encode(((EditText) rview.findViewById(R.id.fcpn_temp_above_et)).getText().toString().trim(), "UTF-8");
                    if (((CheckBox) rview.findViewById(R.id.fcpn_temp_above_sms)).isChecked())
                        paramstr += "&temp_above_sms=1";
                    else paramstr += "&temp_above_sms=0";
                }
                catch (Exception ex){
                    Log.d(TAGd, "try send com param temp_above with exc.: " + ex.toString());
                }
            }
            // Same rules as the temperature blocks, with the value sent under the key "radius".
            if (((CheckBox) rview.findViewById(R.id.fcpn_geo_radius)).isChecked()) {
                try {
                    if (!((EditText) rview.findViewById(R.id.fcpn_geo_radius_et)).getText().toString().trim().isEmpty())
                        paramstr += "&radius=" + URLEncoder.encode(((EditText) rview.findViewById(R.id.fcpn_geo_radius_et)).getText().toString().trim(), "UTF-8");
                    if (((CheckBox) rview.findViewById(R.id.fcpn_geo_radius_sms)).isChecked())
                        paramstr += "&radius_sms=1";
                    else paramstr += "&radius_sms=0";
                }
                catch (Exception ex){
                    Log.d(TAGd, "try send com param temp_above with exc.: " + ex.toString());
                }
            }
            // The host's simpleSendDialog receives the full id plus parameters together with the
            // command name; a host that is not NewShortCommands throws ClassCastException here.
            Log.d(TAGd, "paramstr: " + paramstr);
            ((NewShortCommands)mContext).simpleSendDialog(mId_str + paramstr, comName);
        }});
        // The listeners above hold rview, so they stay bound to this returned view.
        return rview;
}

    /**
     * Loads the current GMT setting and the available timezones, then fills the spinner found in
     * parentView under the tag "timezone". The three callbacks run in the usual AsyncTask order:
     * UI thread, background, UI thread.
     */
    public class getProfileTask extends AsyncTask<String, Void, String> {
        View parentView;
        Context context;
        /**
         * These are filled in the background and read in onPostExecute; a name lines up with a val
         * by index only when every timezone object carries both keys.
         */
        ArrayList<String> timeZoneVals = null;
        ArrayList<String> timeZoneNames = null;
        /**
         * Value of "GMT" inside "profile"; onPostExecute looks it up among the timezone vals.
         */
        String curtimezone;
        View rview;
        /**
         * parentView must contain a view tagged "timezone" holding the progress bar, text and
         * spinner ids used below.
         */
        public getProfileTask(View parentview, Context context) {
            this.parentView = parentview;
            this.context = context;
        }

        /**
         * Shows the progress bar and hides the text and spinner until the result arrives.
         */
        @Override
        protected void onPreExecute() {
            ((ProgressBar)parentView.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.VISIBLE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.GONE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Stays empty if the reply has no "code" key, and then onPostExecute fills nothing.
            String result = "";

            URL url;
            boolean isHttps;
            InputStream in = null;
            HttpURLConnection urlConn = null;
            DataOutputStream printout = null;
            Log.d(TAGd, "get profile request begin");
            // Any exception inside this block, including a bad URL, an I/O error or an unexpected
            // JSON shape, ends in "error.invalid url".
            try {
                // urls[0] is "<address>?<post body>"
                String[] params = urls[0].split("\\?");
                // Splitting on every '?' means only the text between the first and second '?'
                // becomes the body. With no '?', params[1] throws and the result is the error
                // string.
                url = new URL(params[0]);
                // Picks a branch by whether the URL text contains "https" anywhere; both branches
                // send a POST.
                isHttps = url.toString().contains("https");
                if (isHttps){
                    urlConn = (HttpsURLConnection) url.openConnection();
                    ((HttpsURLConnection)urlConn).setRequestMethod("POST");
                }
                else {
                    urlConn = (HttpURLConnection) url.openConnection();
                    ((HttpURLConnection)urlConn).setRequestMethod("POST");
                }
                // Read timeout of 20 s and connect timeout of 25 s, after which the exception path
                // returns the error string.
                urlConn.setReadTimeout(20000 /* milliseconds */);
                urlConn.setConnectTimeout(25000 /* milliseconds */);

                urlConn.setDoInput (true);
                urlConn.setDoOutput (true);
                printout = new DataOutputStream(urlConn.getOutputStream ());
                // writeBytes keeps only the low eight bits of each char, so the body must already
                // be ASCII, for example URL-encoded.
                printout.writeBytes(params[1]);
                printout.flush ();
                printout.close ();
                // Any status other than 200 returns the error string, which onPostExecute treats
                // as a non-success code.
                if (((HttpURLConnection)urlConn).getResponseCode() != 200) {
                    Log.d(TAGd, "get profile request error");
                    return "error.invalid url";
                }
                in = urlConn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(in,"UTF-8");
                JsonReader reader = new JsonReader(inputStreamReader);
                // The expected reply is an object with "code", a "profile" object holding "GMT",
                // and a "timezones" array of objects with "val" and "name"; unknown keys are
                // skipped. Gson's nextString also accepts numbers, so "code": 1001 yields "1001".
                reader.beginObject();
                while (reader.hasNext()){
                    String name = reader.nextName();
                    if (name.equals("code")) {
                        result = reader.nextString();
                    }
                    else if (name.equals("profile")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String nname = reader.nextName();
                            if (nname.equals("GMT")) {
                                curtimezone = reader.nextString();
                            }
                            else reader.skipValue();
                        }
                        reader.endObject();
                    }
                    else if (name.equals("timezones")) {
                        // Fresh lists each time the key appears, so a repeated "timezones" key
                        // replaces the earlier data.
                        timeZoneVals = new ArrayList<>();
                        timeZoneNames = new ArrayList<>();
                        reader.beginArray();
                        while(reader.hasNext()){
                            reader.beginObject();
                            while (reader.hasNext()){
                                String nname = reader.nextName();
                                if (nname.equals("val"))
                                    timeZoneVals.add(reader.nextString());
                                else if (nname.equals("name"))
                                    timeZoneNames.add(reader.nextString());
                                else reader.skipValue();
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    }
                    else reader.skipValue();
                }
                reader.endObject();
                reader.close();
            } catch (Exception e) {
                return "error.invalid url";
            } finally {
                // Runs on every exit, including the early returns, so the stream and the
                // connection are released.
                if (printout != null) try {
                    printout.close();
                } catch (IOException e) {
                    Log.d(TAGd, "close output with exc.: " + e.toString());
                }
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    // A return inside finally replaces whatever the try block returned, so a
                    // failed close turns a good result into the error string.
                    return "error.invalid url";
                } finally {
                    // The connection is always disconnected, even when closing the input fails.
                    if (urlConn != null) urlConn.disconnect();
                }
            }
            // Only the "code" value is returned; the parsed lists reach onPostExecute through the
            // fields.
            return result;
        }

        /**
         * Restores the spinner and text on every outcome, but changes the spinner's contents only
         * on success.
         */
        @Override
        protected void onPostExecute(String result) {
            ((ProgressBar)parentView.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.GONE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.VISIBLE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.VISIBLE);
            Spinner spinner = (Spinner)parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin);
            // Only code "1001" counts as success. The spinner shows the names, and the selection
            // is the index of curtimezone among the vals; indexOf gives -1 when curtimezone
            // matches no val or is null.
            if (result.equals("1001")) {
                spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, timeZoneNames));
                spinner.setSelection(timeZoneVals.indexOf(curtimezone));
            }
        }
    }
}
