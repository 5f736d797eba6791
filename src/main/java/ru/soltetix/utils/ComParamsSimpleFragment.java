/*
 * Builds an input form for a command's parameters and turns the entered values into a query-string
 * suffix for the host activity to send. newInstance packs the parameter list, command id string
 * and name into arguments. onCreate unpacks them, and onCreateView inflates one row per parameter,
 * chosen by its type. A timezone parameter also starts a background POST that fetches the profile
 * and the timezone list to refill its spinner. The send button walks the parameters in the same
 * order, reads each row by index, checks phone and email values, and appends name=value pairs.
 */
package ru.soltetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import ru.soltetix.DB.com_param;
import ru.soltetix.NewShortCommands;
import ru.soltetix.R;

//класс фрагмента, отображающего параметры команды, используя встроенные шаблоны
public class ComParamsSimpleFragment extends Fragment {
    private final static String TAGd = "ComPar_S_Frag";

    private View rview; //основная view фрагмента
    private String mId_str; //идентификатор комманды
    private Context mContext; //контекст
    private String comName; //имя команды

    //имена аргументов
    private static final String ARG_COMPARAMS = "com_params";
    private static final String ARG_COMIDSTR = "com_id_str";
    private static final String ARG_COMNAME = "com_name";

    /**
     * The send handler finds each parameter's row by its position in this list, so rows must be
     * added in exactly this order.
     */
    private ArrayList<com_param> mParams; //массив параметров команды

    //статическое создание фрагмента
    public static ComParamsSimpleFragment newInstance(ArrayList<com_param> param,
                                                      String id_str, String name) {
        // Values go into the arguments bundle, which survives fragment re-creation; onCreate reads
        // them back from there.
        ComParamsSimpleFragment fragment = new ComParamsSimpleFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_COMPARAMS, param);
        args.putString(ARG_COMIDSTR, id_str);
        args.putString(ARG_COMNAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    //получение новой context при подключении фрагмента
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is later cast to Activity and to NewShortCommands, so the host must be that
        // activity.
        mContext = context;
    }

    //при создании принимаем аргументы и сохраняем
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null, and onCreateView then backs out.
        if (getArguments() != null) {
            mParams = getArguments().getParcelableArrayList(ARG_COMPARAMS);
            mId_str = getArguments().getString(ARG_COMIDSTR);
            comName = getArguments().getString(ARG_COMNAME);
        }
    }

    //при создании View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState) {
        //задействуем разметку для простого отображения параметров
        rview = inflater.inflate(R.layout.fragment_com_params_simple, container, false);

        //нет параметров или они не сохранились по инициализации, то возврат на предыдущий фрагмент
        if(mParams == null || (mParams != null && mParams.size() <= 0)) {
            ((Activity)mContext).onBackPressed();
            // A view must still be returned even though the back press removes this fragment.
            return rview;
        }

        //проход по всем параметрам и создание соответствующих полей ввода для них
        for(com_param cp : mParams){
            //если это параметр часового пояса, то вместо поля ввода - заполняем выпадающий список вариантов
            if (cp.type.equals("timezone")) {
                // Rows are inflated without a parent and appended to the parameter layout, so
                // child i corresponds to parameter i.
                View v = inflater.inflate(R.layout.com_param_spin_item, null);
                ((TextView) v.findViewById(R.id.compar_tv)).setText(cp.hint); //пояснение поля
                v.setTag("timezone"); //при заборе данных потом - удобно будет
                ((LinearLayout) rview.findViewById(R.id.fcps_param_lay)).addView(v);
                //начальное заполнение массивом для выбора часового пояса, чтобы не пустой был
                ((Spinner) v.findViewById(R.id.compar_spin))
                        .setAdapter(new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item,
                                mContext.getResources().getStringArray(R.array.nc_custom_micro_config_tzarray)));
                //проверим соединение с интернет
                ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                //если соединение есть, сделаем запрос с сервера, для получения списка временных зон
                if (networkInfo != null && networkInfo.isConnected()) {
                    // Credentials and the server address come from the app's private preferences.
                    // The server falls back to a string resource, and the path is appended to it
                    // directly.
                    SharedPreferences pref = mContext.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    String api_key = pref.getString("api_key", "");
                    String pwd = pref.getString("user_pwd", "");
                    String server = pref.getString("server", getString(R.string.newhost));

                    // The part after '?' is not sent in the URL: getProfileTask splits on '?' and
                    // writes that part as the POST body.
                    String request = server + "user/profile?";

                    try{
                        //запрос формируется как текст, в который подставляются параметры
                        request += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
                        // The logged text leaves out the key and password.
                        Log.d(TAGd , server + "user/profile?");
                    }catch (UnsupportedEncodingException e){
                        Log.d(TAGd, e.toString());
                    }

                    // The task runs on the thread pool executor, not the default serial one. It
                    // finds the spinner row through the "timezone" tag set above.
                    new getProfileTask((LinearLayout)rview.findViewById(R.id.fcps_param_lay), mContext).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                }

            } else if (cp.type.equals("check")) { //в случае простого чекбокса вместо поля ввода - чекбокс
                View v = inflater.inflate(R.layout.com_param_chk_item, null);
                ((CheckBox) v.findViewById(R.id.compar_chk)).setText(cp.hint); //пояснение
                ((LinearLayout) rview.findViewById(R.id.fcps_param_lay)).addView(v);
            } else { //в остальных случаях обычное поле ввода
                View v = inflater.inflate(R.layout.com_param_et_item, null);

                if (cp.type.equals("phone")) { //номера телефонов всегда через + вводятся
                    ((EditText) v.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_PHONE);
                    // The length limit is width+1, leaving room for the leading '+'. For example,
                    // width 11 allows 12 characters such as +12345678901, which matches the length
                    // the send handler requires.
                    if (cp.width > 0) { //если указана ширина, то ограниим текст
                        ((EditText) v.findViewById(R.id.compar_et))
                                .setFilters(new InputFilter[]{new InputFilter.LengthFilter(cp.width + 1)});
                    }
                } else if (cp.type.equals("email")) {
                    ((EditText) v.findViewById(R.id.compar_et)).setInputType(33);
                } else if (cp.type.equals("number")) {
                    ((EditText) v.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {//в остальных случаях - текст
                    ((EditText) v.findViewById(R.id.compar_et)).setInputType(InputType.TYPE_CLASS_TEXT);
                }
                ((TextView) v.findViewById(R.id.compar_tv)).setText(cp.hint); //пояснение
                ((LinearLayout) rview.findViewById(R.id.fcps_param_lay)).addView(v);
            }
        }

        //обработчик для кнопки - по нажатии будут извлечены все параметры и преобразованы в строку,
        //а после запрашивается повторная отправка команды с параметрами строкой
        rview.findViewById(R.id.fcps_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout params_lay = rview.findViewById(R.id.fcps_param_lay);

                String paramstr = "";
                for(com_param cp : mParams){ //проходим по всем параметрам
                    // indexOf returns the first element equal to cp, so each row is matched
                    // through com_param's equals.
                    View pview = params_lay. //проверяем, что вьюха этого параметра вообще существует
                            getChildAt(mParams.indexOf(cp));

                    // A parameter without a row is left out of the string.
                    if (pview == null) continue;

                    String param = ""; //переменная для сохранения извлеченного из вьюхи значения

                    if (cp.type.equals("timezone")) {//извлекаем данные в зависимости от типа поля
                        // The spinner text is cut to the three characters before the first ':', so
                        // "GMT+03:00" gives "+03". Without a ':' the substring call throws, the
                        // catch logs it, and the full text is kept.
                        param = ((Spinner) pview.findViewById(R.id.compar_spin)).getSelectedItem().toString();
                        try {//добавляем данные, на всякий случай - через try-catch, мало ли битый параметр
                            param = param.substring(
                                    param.indexOf(":") - 3, param.indexOf(":"));
                        } catch (Exception e) {
                            Log.d(TAGd, "try encode com param value with exc.: " + e.toString());
                        }
                    } else if (cp.type.equals("check")) {
                        if (((CheckBox) pview.findViewById(R.id.compar_chk)).isChecked()) param = "1";
                        else param = "0";
                    } else if (cp.type.equals("phone")) {
                        // Any '+' the user typed is removed and one is put in front. The check
                        // below therefore needs 11 digits: "12345678901" becomes "+12345678901",
                        // which is 12 characters.
                        param = "+" + ((EditText) pview.findViewById(R.id.compar_et)).getText().toString().replace("+", "");
                        if(param.length() != 12){//проеряем на соответствие формату номера телефона
                            Toast.makeText(mContext, getText(R.string.fl_wrongphone),
                                    Toast.LENGTH_LONG).show();
                            // Returning here stops the whole send, not just this parameter, so
                            // nothing is passed to the activity.
                            return;
                        }
                    } else if (cp.type.equals("email")) {
                        param = ((EditText) pview.findViewById(R.id.compar_et)).getText().toString();
                        //проверка на соответствие почте или телефону
                        Pattern p = Pattern.compile("^((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+)(@)((([-\\_a-z0-9]+\\.)?)+)([-\\_a-z0-9]+\\.)([a-z0-9]+)$", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(param);
                        boolean isValid = m.matches();

                        if (!isValid){
                            p = Pattern.compile("^[+]?[0-9]{10,15}$");
                            m = p.matcher(param);
                            isValid = m.matches();

                            if(!isValid) {
                                Toast.makeText(mContext, getString(R.string.profile_wrong_email),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }else{
                        param = ((EditText) pview.findViewById(R.id.compar_et)).getText().toString();
                    }

                    // Blank values are left out, so the server gets no key for them. Only the
                    // value is URL-encoded; the name is added as it is.
                    if(!param.trim().isEmpty()){
                        try {
                            paramstr += "&" + cp.name + "=" + URLEncoder.encode(param, "UTF-8");
                        }catch(Exception e){
                            Log.d(TAGd, "try encode com param value with exc.: " + e.toString());
                        }
                    }
                }

                // The result is the command id followed by "&name=value" pairs. For example, a
                // timezone parameter "tz" set to "+03" adds "&tz=%2B03".
                Log.d(TAGd, "paramstr: " + paramstr);
                //запрашиваем отправку в активити для новых команд с построенной парметрической строкой
                ((NewShortCommands)mContext).simpleSendDialog(mId_str + paramstr, comName);
            }
        });

        return rview;
    }

    //задача для получения профиля (списка часовых поясов) через сеть
    public class getProfileTask extends AsyncTask<String, Void, String> {
        View parentView;
        View rview;
        Context context;

        public getProfileTask(View rview, Context context) {
            this.parentView = rview;
            this.context = context;
        }

        /**
         * These are filled by doInBackground and read in onPostExecute, which AsyncTask runs on
         * the UI thread after the background work ends.
         */
        String curtimezone;
        ArrayList<String> timeZoneVals = null;
        ArrayList<String> timeZoneNames = null;

        @Override
        protected void onPreExecute() {
            //отображение загрузки и скрытие элементов выбора временной зоны
            ((ProgressBar) parentView.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.VISIBLE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.GONE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... str) {
            InputStream is = null;
            HttpURLConnection conn = null;
            int response = -1;
            Log.d(TAGd, "get profile request begin");

            try {
                // The text before '?' becomes the URL, and the text after it is written as the
                // POST body.
                String[] sep = str[0].split("\\?");

                URL url = new URL(sep[0]);
                // HTTPS is chosen when "https" appears anywhere in the URL text.
                boolean https = url.toString().contains("https");

                if(https){ //если защищенное соединение, то через https
                    HttpsURLConnection httpsconn = (HttpsURLConnection)url.openConnection();
                    httpsconn.setRequestMethod("POST");
                    conn = httpsconn;
                }
                else{
                    HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
                    httpconn.setRequestMethod("POST");
                    conn = httpconn;
                }
                //стандартные параметры для подключения
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(25000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream ());
                wr.writeBytes (sep[1]);
                wr.flush ();
                wr.close ();

                // Only status 200 goes on to read the body; any other status returns the error
                // string.
                response = ((HttpURLConnection)conn).getResponseCode();
                if (response == 200 /* OK HTTP response */)
                    is = conn.getInputStream();
                else{ //если какая-либо ошибка сервера
                    Log.d(TAGd, "get profile request error");
                    return "error.invalid url";
                }

                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                //сервер посылает json, по этому используем JsonReader для обработки данных
                JsonReader jr = new JsonReader(reader);
                jr.beginObject();
                String code = "";
                while (jr.hasNext()) {
                    String keyname = jr.nextName();
                    if(keyname.equals("code")) code = jr.nextString();
                    else if(keyname.equals("profile")){
                        jr.beginObject();
                        while(jr.hasNext()){
                            keyname = jr.nextName();
                            if(keyname.equals("GMT")) curtimezone = jr.nextString();
                            else jr.skipValue();
                        }
                        jr.endObject();
                    } else if(keyname.equals("timezones")){
                        timeZoneVals = new ArrayList<>();
                        timeZoneNames = new ArrayList<>();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            jr.beginObject();
                            while(jr.hasNext()){
                                keyname = jr.nextName();
                                if(keyname.equals("val")) timeZoneVals.add(jr.nextString());
                                else if(keyname.equals("name")) timeZoneNames.add(jr.nextString());
                                else jr.skipValue();
                            }
                            jr.endObject();
                        }
                        jr.endArray();
                    }
                    else jr.skipValue();
                }
                jr.endObject();
                jr.close();
                return code;
            } catch (Exception e) {
                // An exception after the status was read falls through to the final return, which
                // gives the same error string.
                if (response == -1)
                    return "error.invalid url";
            }finally {
                if (conn != null)
                    conn.disconnect();
                // This block runs even after the return in the try block. A failure while closing
                // the stream replaces that result with the error string.
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    return "error.invalid url";
                }
            }

            return "error.invalid url";
        }

        @Override
        protected void onPostExecute(String result) {
            //после получения ответа от сервера убираем значок загрузки и отображаем данные
            ((ProgressBar) parentView.findViewWithTag("timezone").findViewById(R.id.compar_pb)).setVisibility(View.GONE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_tv).setVisibility(View.VISIBLE);
            parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin).setVisibility(View.VISIBLE);

            Spinner spinner = (Spinner) parentView.findViewWithTag("timezone").findViewById(R.id.compar_spin);

            // Only code 1001 replaces the list. Any other result, including the error string,
            // keeps the resource array set in onCreateView.
            if(result.equals("1001")) {
                //если получили код 1001, то запоняем массив для выбора часового пояса и выбираем полученное из профиля значение
                spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                        timeZoneNames));
                // The name and value lists are parallel, so the index of the profile's value in
                // timeZoneVals selects the matching name.
                spinner.setSelection(timeZoneVals.indexOf(curtimezone));
            }
        }
    }
}
