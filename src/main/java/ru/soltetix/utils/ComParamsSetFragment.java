/*
 * Builds an input form from a list of command parameters, one row per parameter chosen by its
 * type: timezone spinner, checkbox, time with checkbox, period slider, radio group, text with
 * checkbox, or a plain text field for phone, email, number and anything else. The send button
 * turns the rows back into "&name=value" pairs appended to the command id and passes them to the
 * host NewShortCommands activity. Every parameter adds exactly one child to the same LinearLayout,
 * in list order, and sending finds each parameter's row by that position, so the order must be
 * kept. A timezone row also starts a background POST for the user profile. On success that request
 * swaps the spinner's choices for the server's list and selects the user's current zone.
 */
package ru.soltetix.utils;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.stream.JsonReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.DB.com_param;
import ru.soltetix.NewShortCommands;
import ru.soltetix.R;

/**
 * State comes only from the newInstance arguments. Without them mParams stays null, and
 * onCreateView closes the screen instead of building a form.
 */
public class ComParamsSetFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same strings.
     */
    private static final String ARG_COMPARAMS = "com_params";
    private static final String ARG_COMIDSTR = "com_id_str";
    private static final String ARG_COMNAME = "com_name";

    /**
     * Set in onAttach and used later as a plain Context, as an Activity, and as a NewShortCommands
     * host, so the host activity must be all three.
     */
    private Context mContext;

    /**
     * Parameter order here is the row order in the layout, which the send handler relies on when
     * it reads values back by index.
     */
    private ArrayList<com_param> mParams;
    /**
     * Prefix of the string handed to simpleSendDialog; the collected "&name=value" pairs are
     * appended to it unchanged.
     */
    private String mId_str;

    /**
     * Root view kept in a field so the checkbox and send-button listeners can reach the parameter
     * layout after onCreateView returns.
     */
    private View rview;

    /**
     * Passed unchanged as the second argument of simpleSendDialog.
     */
    private String comName;

    private static final String TAGd="ComPar_Set_Fr";

    public ComParamsSetFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the parameter list, command id and name into the fragment's arguments, so they are
     * restored from the Bundle if the system recreates the fragment.
     */
    public static ComParamsSetFragment newInstance(ArrayList<com_param> params, String com_id_str, String comname) {
        ComParamsSetFragment fragment = new ComParamsSetFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_COMPARAMS, params);
        args.putString(ARG_COMIDSTR,com_id_str);
        args.putString(ARG_COMNAME,comname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView runs, which uses it for adapters, system services and
        // preferences.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The list is read back as Parcelables, so com_param must be Parcelable for the round
            // trip through newInstance.
            mParams = getArguments().getParcelableArrayList(ARG_COMPARAMS);
            mId_str = getArguments().getString(ARG_COMIDSTR);
            comName = getArguments().getString(ARG_COMNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rview = inflater.inflate(R.layout.fragment_com_params_simple, container, false);

        // An empty or missing list builds no rows. The else branch at the end instead sends the
        // host activity back.
        if (mParams!=null && mParams.size()>0) {
            for (final com_param curparam : mParams) {
                if (curparam.type.equals("timezone")) {
                    final View curview=inflater.inflate(R.layout.com_param_spin_item, null);
                    ((TextView)curview.findViewById(R.id.compar_tv)).setText(curparam.hint);
                    // The tag lets getProfileTask find this row inside the parameter layout;
                    // findViewWithTag returns the first match, so only the first timezone row is
                    // driven by the task.
                    curview.setTag("timezone");
                    ((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).addView(curview);
                    ((Spinner)curview.findViewById(R.id.compar_spin)).setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item,mContext.getResources().getStringArray(R.array.nc_custom_micro_config_tzarray)));


                    // The profile request starts only when a network is connected. Otherwise the
                    // spinner keeps the local resource array it was just given.
                    ConnectivityManager connMgr = (ConnectivityManager)
                            mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        final View parent = rview.findViewById(R.id.fcps_param_lay);

                        // Credentials and server come from the app's private preferences. The
                        // server falls back to the newhost string resource, and "user/profile?" is
                        // appended so that everything after "?" can be split off later as the POST
                        // body.
                        SharedPreferences sPref = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        String myapikey = sPref.getString("api_key", "");
                        String mypwd = sPref.getString("user_pwd", "");
                        String serv = sPref.getString("server", getString(R.string.newhost)) + "user/profile?";

                        try {
                            // Only the password is URL-encoded; the api key is appended as stored.
                            // If encoding fails, the string is left ending in "user/profile?".
                            serv += "api_key=" + myapikey + "&pwd=" + URLEncoder.encode(mypwd, "UTF-8");
                        } catch (UnsupportedEncodingException u) {
                            Log.d(TAGd, u.toString());
                        }
                        // Runs on the thread-pool executor so it does not queue behind other
                        // AsyncTasks. The task gets the parameter layout, not this row, and finds
                        // the row by tag.
                        new getProfileTask((LinearLayout) parent, mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serv);
                    }

                } else if (curparam.type.equals("check")) {
                    final View curview=inflater.inflate(R.layout.com_param_chk_item, null);
                    ((CheckBox)curview.findViewById(R.id.compar_chk)).setText(curparam.hint);
                    // The "lbs" checkbox is always checked and cannot be changed by the user.
                    if (curparam.name.equals("lbs")){
                        ((CheckBox) curview.findViewById(R.id.compar_chk)).setChecked(true);
                        ((CheckBox) curview.findViewById(R.id.compar_chk)).setEnabled(false);
                    }
                    // Checking "sms" forces the checkbox in the fourth row of the layout on and
                    // locks it. Unchecking only unlocks it and leaves it checked, so that row must
                    // be a check-type parameter.
                    if (curparam.name.equals("sms")){
                        ((CheckBox) curview.findViewById(R.id.compar_chk)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                CheckBox cur=(CheckBox)((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).getChildAt(3).findViewById(R.id.compar_chk);
                                if (isChecked){
                                    cur.setChecked(true);
                                    cur.setEnabled(false);
                                } else {
                                    cur.setEnabled(true);
                                }
                            }
                        });
                    }

                    // Text before "!W!" becomes the checkbox label, and text after it shows in the
                    // extra note below. For example, "Alarm!W!needs power" gives label "Alarm" and
                    // note "needs power".
                    if (curparam.hint.contains("!W!")){
                        String[] splitArr=curparam.hint.split("!W!");
                        ((CheckBox)curview.findViewById(R.id.compar_chk)).setText(splitArr[0]);
                        ((TextView)curview.findViewById(R.id.compar_chk_tv)).setText(splitArr[1]);
                        ((TextView)curview.findViewById(R.id.compar_chk_tv)).setVisibility(View.VISIBLE);
                    }

                    ((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).addView(curview);

                } else if (curparam.type.equals("timeNcheck")) {
                    final View curview=inflater.inflate(R.layout.com_param_time_n_check_item, null);
                    ((CheckBox)curview.findViewById(R.id.compar_chk)).setText(curparam.hint);
                    final TextView time_et=((TextView)curview.findViewById(R.id.compar_time_tv));
                    // Starts at "12:00", the same time the picker dialog opens with.
                    time_et.setText(String.format("%02d:%02d",12,0));
                    time_et.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimePickerDialog mTimePicker;
                            mTimePicker = new TimePickerDialog(mContext,new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                    // Zero-padded 24-hour text, e.g. hour 7 and minute 5 give
                                    // "07:05". The send handler sends this text as is.
                                    time_et.setText(String.format("%02d:%02d",selectedHour,selectedMinute));
                                }
                            }, 12, 0, true);//Yes 24 hour time
                            mTimePicker.show();
                        }
                    });
                    ((CheckBox)curview.findViewById(R.id.compar_chk)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The time stays visible only while checked. An unchecked box sends an
                            // empty value, which is then left out of the request.
                            time_et.setVisibility(isChecked? View.VISIBLE:View.GONE);
                        }
                    });

                    ((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).addView(curview);

                } else if (curparam.type.equals("period")) {
                    final View curview=inflater.inflate(R.layout.com_param_polzunok_item, null);
                    ((TextView)curview.findViewById(R.id.compar_seek_tv)).setText(curparam.hint);

                    final TextView polz_tv=((TextView)curview.findViewById(R.id.compar_et));
                    // Matches progress 0, which the slider mapping shows as 10 minutes.
                    polz_tv.setText("10"+getString(R.string.mins));
                    ((SeekBar)curview.findViewById(R.id.compar_seek)).setProgress(0);
                    ((SeekBar)curview.findViewById(R.id.compar_seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Steps 0–4 show 10–50 minutes in tens, e.g. step 3 gives (3+1)*10 =
                            // 40 minutes.
                            if (progress>=0 && progress <=4){
                                polz_tv.setText(String.valueOf((progress+1)*10)+getString(R.string.mins));
                            } else if (progress >= 5 && progress <=76) {
                                // Steps 5–76 are hours (step − 4). From 24 hours on they show as
                                // days plus hours, e.g. step 30 gives 26 hours, which is 1 day 2
                                // hours, and step 76 gives 3 days 0 hours.
                                if ((progress-4)>23) {
                                    int days=(progress-4)/24;
                                    int hours=(progress-4)-(days*24);
                                    polz_tv.setText(String.valueOf(days)+getString(R.string.days)+" "+String.valueOf(hours)+getString(R.string.hours));
                                } else {
                                    polz_tv.setText(String.valueOf((progress-4))+getString(R.string.hours));
                                }
                            } else {
                                // Above step 76 each step is a whole day: step 77 gives 77 − 73 =
                                // 4 days, continuing on from the 3 days at step 76.
                                polz_tv.setText(String.valueOf(progress-73)+getString(R.string.days));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Repeats the onProgressChanged mapping on release, so the label ends
                            // on the final position.
                            int loc=seekBar.getProgress();
                            if (loc>=0 && loc <=4){
                                polz_tv.setText(String.valueOf((loc+1)*10)+getString(R.string.mins));
                            } else if (loc >= 5 && loc <=76) {
                                if ((loc-4)>23) {
                                    int days=(loc-4)/24;
                                    int hours=(loc-4)-(days*24);
                                    polz_tv.setText(String.valueOf(days)+getString(R.string.days)+" "+String.valueOf(hours)+getString(R.string.hours));
                                } else {
                                    polz_tv.setText(String.valueOf(loc-4)+getString(R.string.hours));
                                }
                            } else {
                                polz_tv.setText(String.valueOf(loc-73)+getString(R.string.days));
                            }
                        }
                    });
                    ((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).addView(curview);

                } else if (curparam.type.equals("radio")) {
                    final View curview=inflater.inflate(R.layout.com_param_radio_item, null);
                    // Option texts fill RadioButtons tagged "cpr1", "cpr2", … in order. The layout
                    // must hold at least as many tagged buttons as there are options.
                    if (curparam.options!=null && curparam.options.size()!=0) {
                        for (int a=0; a<curparam.options.size(); a++){
                            ((RadioButton) curview.findViewWithTag("cpr" + String.valueOf(a + 1))).setText(curparam.options.get(a).val);
                        }
                    } else {
                        // The row is hidden but still added, so later rows keep their index
                        // positions for the send handler.
                        curview.setVisibility(View.GONE);
                    }
                    ((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).addView(curview);
                } else if (curparam.type.equals("textNcheck")) {
                    final View curview=inflater.inflate(R.layout.com_param_et_n_check_item, null);
                    final EditText editText=(EditText)curview.findViewById(R.id.compar_et);
                    ((CheckBox)curview.findViewById(R.id.compar_chk)).setText(curparam.hint);
                    ((CheckBox)curview.findViewById(R.id.compar_chk)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            editText.setVisibility(isChecked? View.VISIBLE:View.GONE);
                        }
                    });
                    // Values of −1 and below mean no default; 0 and above are shown as the
                    // starting text.
                    if (curparam.dfault>-1) editText.setText(String.valueOf(curparam.dfault));
                    // A positive width caps the number of characters that can be typed.
                    if (curparam.width>0) editText.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(curparam.width)
                    });
                    // A min or max bound switches the field to the numeric keyboard.
                    if (curparam.min>-1 || curparam.max>-1){
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Clamps to max while typing, e.g. with max 60, entering "75" becomes
                            // "60". The setText fires this watcher again, but 60 no longer exceeds
                            // max, so it stops there. Empty or non-numeric text fails to parse and
                            // is only logged.
                            if (curparam.max>-1){
                                try {
                                    if (Integer.parseInt(s.toString())>curparam.max) editText.setText(String.valueOf(curparam.max));
                                } catch (Exception e){
                                    Log.d(TAGd,"try correct com param field "+curparam.name+" with exc.: "+e.toString());
                                }
                            }

                        }
                    });

                    ((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).addView(curview);


                } else {

                    final View curview=inflater.inflate(R.layout.com_param_et_item, null);

                    // Only digits can be entered, with no "+"; the send handler adds the "+"
                    // itself.
                    if (curparam.type.equals("phone")) {
                        ((EditText) curview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_PHONE);
                        ((EditText) curview.findViewById(R.id.compar_et)).setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                        if (curparam.width>0) {
                            ((EditText) curview.findViewById(R.id.compar_et)).setFilters(new InputFilter[] {
                                    new InputFilter.LengthFilter(curparam.width)
                            });
                        }
                    } else if (curparam.type.equals("email")) {
                        ((EditText) curview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    } else if (curparam.type.equals("number")) {
                        ((EditText) curview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_NUMBER );
                        // Same default and width rules as the textNcheck field above.
                        if (curparam.dfault>-1) ((EditText) curview.findViewById(R.id.compar_et)).setText(String.valueOf(curparam.dfault));
                        if (curparam.width>0) {
                            ((EditText) curview.findViewById(R.id.compar_et)).setFilters(new InputFilter[] {
                                    new InputFilter.LengthFilter(curparam.width)
                            });
                        }

                        final EditText numberEt=(EditText) curview.findViewById(R.id.compar_et);
                        // Same max clamp as the textNcheck watcher; the min bound is enforced only
                        // when sending.
                        numberEt.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (curparam.max>-1){
                                    try {
                                        if (Integer.parseInt(s.toString())>curparam.max) numberEt.setText(String.valueOf(curparam.max));
                                    } catch (Exception e){
                                        Log.d(TAGd,"try correct com param field "+curparam.name+" with exc.: "+e.toString());
                                    }
                                }
                            }
                        });
                    } else {
                        ((EditText) curview.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    ((TextView) curview.findViewById(R.id.compar_tv)).setText(curparam.hint);
                    ((LinearLayout)rview.findViewById(R.id.fcps_param_lay)).addView(curview);
                }
            }

            // Collects every row into the query string. Any phone or email check that fails shows
            // a toast and returns before anything is sent.
            rview.findViewById(R.id.fcps_send_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout cont=(LinearLayout)rview.findViewById(R.id.fcps_param_lay);
                    String paramstr="";
                    for (com_param cp:mParams){
                        // The row index is the parameter's position in mParams, which holds
                        // because each parameter added exactly one child in list order.
                        View cur=cont.getChildAt(mParams.indexOf(cp));
                        if (cur!=null) {
                            String curr_val = "";
                            if (cp.type.equals("timezone")) {
                                // Sends the selected label from whichever adapter the spinner
                                // holds at the time: the resource array or the server's names.
                                curr_val = ((Spinner) cur.findViewById(R.id.compar_spin)).getSelectedItem().toString();
                                try {
                                    // Keeps the three characters before the first colon, e.g.
                                    // "GMT+03:00" gives "+03". With no colon, or fewer than three
                                    // characters before it, substring throws and the full label is
                                    // kept.
                                    curr_val = curr_val.substring(curr_val.indexOf(":") - 3, curr_val.indexOf(":"));
                                } catch (Exception e){
                                    Log.d(TAGd,"try encode com param value with exc.: "+e.toString());
                                }
                            } else if (cp.type.equals("check")){
                                // A checkbox always sends "1" or "0", so it is never dropped by
                                // the empty-value check below.
                                curr_val = ((CheckBox) cur.findViewById(R.id.compar_chk)).isChecked()?"1":"0";
                            } else if (cp.type.equals("timeNcheck")){
                                // Unchecked sends an empty value, which is then omitted from the
                                // request.
                                curr_val = ((CheckBox) cur.findViewById(R.id.compar_chk)).isChecked()?((TextView)cur.findViewById(R.id.compar_time_tv)).getText().toString():"";
                            } else if (cp.type.equals("period")){
                                // slider steps: 0-4 tens of minutes, 5-76 hours, above that days; sent in minutes
                                int loc=((SeekBar)cur.findViewById(R.id.compar_seek)).getProgress();
                                // Converted to minutes with the same step ranges as the label,
                                // e.g. step 2 gives "30M", step 10 gives 6 hours, so "360M", and
                                // step 80 gives 7 days, so "10080M".
                                String cvv="";
                                if (loc>=0 && loc <=4){
                                    cvv=String.valueOf((loc+1)*10);
                                } else if (loc >= 5 && loc <=76) {
                                    cvv=String.valueOf((loc-4)*60);
                                } else {
                                    cvv=String.valueOf((loc-73)*1440);
                                }
                                curr_val = cvv+"M";
                            } else if (cp.type.equals("radio")){
                                // Each checked option adds its own key with value 1. The
                                // parameter's own name is never sent, and continue skips the
                                // shared encoding step.
                                for (int a=0; cp.options!=null && a<cp.options.size(); a++){
                                    if (((RadioButton) cur.findViewWithTag("cpr" + String.valueOf(a + 1))).isChecked()){
                                        paramstr+="&"+cp.options.get(a).key+"=1";
                                    }
                                }
                                continue;
                            } else if (cp.type.equals("textNcheck")) {
                                curr_val = ((CheckBox) cur.findViewById(R.id.compar_chk)).isChecked()?((EditText)cur.findViewById(R.id.compar_et)).getText().toString():"";
                            } else if (cp.type.equals("phone")) {
                                curr_val = ((EditText) cur.findViewById(R.id.compar_et)).getText().toString();
                                // The typed digits plus "+" must total 12 characters, so exactly
                                // 11 digits are accepted. Any other length aborts the whole send.
                                curr_val="+"+curr_val;
                                if (curr_val.length()!=12){
                                    Toast.makeText(mContext,getText(R.string.fl_wrongphone),Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else if (cp.type.equals("email")){
                                curr_val = ((EditText)cur.findViewById(R.id.compar_et)).getText().toString();
                                // The pattern is compiled case-insensitive, so upper-case letters
                                // match the lower-case classes.
                                Pattern emaidPattern = Pattern.compile(
                                        "^((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+)(@)((([-\\_a-z0-9]+\\.)?)+)"
                                                + "([-\\_a-z0-9]+\\.)([a-z0-9]+)$", Pattern.CASE_INSENSITIVE);
                                Pattern phonePattern= Pattern.compile("^[+]?[0-9]{10,15}$");
                                // The field passes if it looks like an email or like a phone
                                // number of 10–15 digits with an optional leading "+". Otherwise
                                // the whole send is aborted.
                                if (!emaidPattern.matcher(curr_val).matches() &&
                                        !phonePattern.matcher(curr_val).matches()){
                                    Toast.makeText(mContext, getString(R.string.profile_wrong_email), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else {
                                // Any other type sends the raw text field content.
                                curr_val = ((EditText)cur.findViewById(R.id.compar_et)).getText().toString();
                            }
                            // The minimum is applied on sending, so that typing a larger number is not cut short.
                            if (cp.min>-1 && (cp.type.equals("number") || cp.type.equals("textNcheck"))) {
                                // Values below min are raised to min, e.g. min 5 and "2" sends
                                // "5". Empty or non-numeric text fails to parse and is sent
                                // unchanged.
                                try {
                                    if (Integer.parseInt(curr_val)<cp.min) curr_val = String.valueOf(cp.min);
                                } catch (Exception e){
                                    Log.d(TAGd,"try correct com param field "+cp.name+" with exc.: "+e.toString());
                                }
                            }
                            // Blank values are left out entirely, so the server gets no key for
                            // them rather than an empty one.
                            if (!curr_val.trim().isEmpty()) {
                                try {
                                    // Only the value is URL-encoded; the parameter name is
                                    // appended as stored.
                                    paramstr+="&"+cp.name + "=" + URLEncoder.encode(curr_val, "UTF-8");
                                } catch (Exception e){
                                    Log.d(TAGd,"try encode com param value with exc.: "+e.toString());
                                }
                            }
                        }
                    }
                    Log.d(TAGd, "paramstr: " + paramstr);
                    ((NewShortCommands) mContext).simpleSendDialog(mId_str + paramstr, comName);
                }
            });
        } else {
            ((Activity)mContext).onBackPressed();
        }
        return rview;
    }

    /**
     * Inner task that fetches the profile and timezone list off the main thread and then refills
     * the tagged timezone spinner. Its fields are written in doInBackground and read in
     * onPostExecute.
     */
    public class getProfileTask extends AsyncTask<String, Void, String> {
        /**
         * parentView is the parameter layout, searched by tag in both UI callbacks.
         */
        View parentView, rview;
        Context context;
        String curtimezone;
        ArrayList<String> timeZoneVals = null;
        ArrayList<String> timeZoneNames = null;

        public getProfileTask(View parView, Context context) {
            this.parentView = parView;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            ((ProgressBar) parentView.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.VISIBLE);
            // The label and spinner are hidden while loading and shown again in onPostExecute
            // whatever the result.
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.GONE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Returned unchanged for a non-200 response. Any exception also resets the result to
            // this value.
            String urlrez = "error.invalid url";
            URL url = null;
            InputStream istream = null;
            HttpURLConnection urlConnection = null;
            try {
                Log.d(TAGd, "get profile request begin");
                // The part before "?" is the endpoint, and the part after it is written as the
                // POST body. A URL without "?" throws on parse_url[1] and yields the error result.
                String[] parse_url = urls[0].split("\\?");
                url = new URL(parse_url[0]);
                // The connection class is picked by whether "https" appears anywhere in the URL
                // text.
                boolean isHTTPS = url.toString().contains("https");
                if (isHTTPS)
                    urlConnection = (HttpsURLConnection) url.openConnection();
                else
                    urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // Read timeout 20 s and connect timeout 25 s, both in milliseconds.
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(25000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // writeBytes keeps only the low byte of each char, which works here because the
                // body is already URL-encoded ASCII.
                wr.writeBytes(parse_url[1]);
                wr.flush();
                wr.close();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d(TAGd, "get profile request error");
                    return urlrez;
                }
                istream = urlConnection.getInputStream();
                InputStreamReader isreader = new InputStreamReader(istream, "UTF-8");
                JsonReader reader = new JsonReader(isreader);
                reader.beginObject();
                // Cleared before parsing, so a successful response with no "code" field returns an
                // empty string.
                urlrez = "";
                while (reader.hasNext()) {
                    String curname = reader.nextName();
                    if (curname.equals("code")) {
                        urlrez = reader.nextString();
                    } else if (curname.equals("profile")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String curs = reader.nextName();
                            // Only GMT is kept from the profile object; all other fields are
                            // skipped.
                            if (curs.equals("GMT")) {
                                curtimezone = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else if (curname.equals("timezones")) {
                        // Values and names go into two lists that line up index by index only when
                        // every timezone object has both "val" and "name".
                        timeZoneVals = new ArrayList<String>();
                        timeZoneNames = new ArrayList<String>();

                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String curs = reader.nextName();
                                if (curs.equals("val")) {
                                    timeZoneVals.add(reader.nextString());
                                } else if (curs.equals("name")) {
                                    timeZoneNames.add(reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        reader.endArray();

                    } else
                        reader.skipValue();
                }
                reader.endObject();
                reader.close();
            } catch (Exception e) {
                // Any network, HTTP or JSON failure ends with this same error result.
                urlrez = "error.invalid url";
            } finally {
                try {
                    // Closing happens in finally so the stream and connection are released on
                    // every path, including the early non-200 return.
                    if (istream != null) {
                        istream.close();
                    }
                } catch (IOException e) {
                    urlrez = "error.invalid url";
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return urlrez;
        }

        @Override
        protected void onPostExecute(String state_str) {
            ((ProgressBar) parentView.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.GONE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.VISIBLE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.VISIBLE);
            Spinner spin_timezone = (Spinner) parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin);
            // Only a "1001" code replaces the spinner's choices. Any other result leaves the
            // resource array set in onCreateView.
            if (state_str.equals("1001")) {
                spin_timezone.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, timeZoneNames));
                // The position comes from the values list, and the adapter shows names at the same
                // index, so the selected name is the one paired with the user's GMT value.
                spin_timezone.setSelection(timeZoneVals.indexOf(curtimezone));
            }
        }
    }
}
