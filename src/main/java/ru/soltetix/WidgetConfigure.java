/*
 * Configuration screen for a home-screen widget. It reads the widget id from the launching intent,
 * lists rows of the local "newdevstats" table, and lets the user pick one row plus an update
 * period. Tapping a row stores that row's sid under "widget<id>" and a shared period in
 * preferences. It then re-arms a repeating alarm that broadcasts "updateAll" to SoltetixWidget,
 * refreshes this widget once and returns RESULT_OK. Without an "api_key" preference, or with no
 * matching rows, only a hint is shown. onDestroy closes the cursor and database that onCreate
 * opened.
 */
package ru.soltetix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import ru.soltetix.DB.SolteTixDB;

public class WidgetConfigure extends AppCompatActivity {
    ListView dlist;
    Spinner periods;
    Context context;
    /**
     * Defaults to 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without
     * extras leads to finish() below.
     */
    int widgetID =0;
    Intent resultValue;
    SolteTixDB afdb;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_config);
        context=this;
        setSupportActionBar((MaterialToolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.wc_title));
        dlist=(ListView)findViewById(R.id.wc_list);
        periods=(Spinner)findViewById(R.id.wc_period);

        Bundle extras=getIntent().getExtras();
        if(extras!=null)
            widgetID=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);

        // finish() only schedules closing, so the rest of onCreate still runs after it.
        if(widgetID ==AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        SharedPreferences preferences = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Previously saved sid for this widget, or "" if none; it is handed to the adapter.
        String sidstr=preferences.getString("widget"+String.valueOf(widgetID),"");
        if(preferences.getString("api_key","").equals("")){
            findViewById(R.id.wc_login_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.wc_list_hint).setVisibility(View.GONE);
            dlist.setVisibility(View.GONE);
            findViewById(R.id.wc_period_lay).setVisibility(View.GONE);
            findViewById(R.id.wc_tap_hint).setVisibility(View.GONE);
            return;
        }
        afdb=new SolteTixDB(context);
        String[] cursor_fields={"_id","name","name_lc","type","sid"};
        // Only rows with group_type 0 or 2 are listed, ordered by pos. The adapter keeps this
        // cursor, and onDestroy closes it.
        Cursor cursor = afdb.db.query("newdevstats",
                cursor_fields,"group_type=0 or group_type=2", null, null, null, "pos");
        dlist.setAdapter(new WcDeviceAdapter(context, cursor, sidstr));
        if(dlist.getAdapter().getCount()<=0) {
            findViewById(R.id.wc_nodevices_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.wc_list_hint).setVisibility(View.GONE);
            dlist.setVisibility(View.GONE);
            findViewById(R.id.wc_period_lay).setVisibility(View.GONE);
            findViewById(R.id.wc_tap_hint).setVisibility(View.GONE);
            return;
        }

        resultValue=new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetID);
        // Cancelled is the default result, so leaving without a tap leaves the widget
        // unconfigured; only a successful tap replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        int widgetIntervalMs=preferences.getInt("widget_period",1800000);
        // update interval spinner: 30 min, 1 h, 2 h, 4 h
        String[] intervals={"30 "+getString(R.string.mins),"1 "+getString(R.string.hours),"2 "+getString(R.string.hours),"4 "+getString(R.string.hours)};
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(context,android.R.layout.simple_spinner_dropdown_item,intervals);
        periods.setAdapter(adapter);
        // Maps the stored milliseconds to a spinner index. For example, 7200000/1000/1800 = 4
        // selects index 2 ("2 h"). Any other quotient, such as 3 from 5400000, falls back to index
        // 0.
        switch(widgetIntervalMs/1000/1800){
            case 1: periods.setSelection(0);
                break;
            case 2: periods.setSelection(1);
                break;
            case 4: periods.setSelection(2);
                break;
            case 8: periods.setSelection(3);
                break;
            default: periods.setSelection(0);
        }

        dlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long sid) {
                Log.d("widget_config",String.valueOf(sid));
                String[] cursor_fields={"sid"};
                // This local instance shadows the field and is closed at the end of this handler.
                SolteTixDB afdb=new SolteTixDB(context);
                Cursor cursor=afdb.db.query("newdevstats", cursor_fields, "_id="+String.valueOf(sid), null, null,null,null);
                try {
                    if (cursor.moveToFirst()) {
                        SharedPreferences preferences = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit=preferences.edit();
                        // The sid column is read as an int and stored as a string.
                        String chosensid = String.valueOf(cursor.getInt(cursor.getColumnIndex("sid")));
                        edit.putString("widget" + String.valueOf(widgetID), chosensid);

                        // Inverse of the mapping in onCreate. For example, position 3 gives
                        // 8*1800000 = 14400000 ms (4 h). "widget_period" is a single key, so it
                        // applies to all widgets, not just this one.
                        int interval=1800000;
                        switch(periods.getSelectedItemPosition()){
                            case 1: interval=2*1800000;
                                break;
                            case 2: interval=4*1800000;
                                break;
                            case 3: interval=8*1800000;
                                break;
                        }
                        edit.putInt("widget_period",interval);
                        // commit() writes synchronously, so the values are stored before the alarm
                        // and widget update below run.
                        edit.commit();
                        Intent intent=new Intent(context, SoltetixWidget.class);
                        intent.setAction("updateAll");
                        PendingIntent pint;
                        // On API 31 and above a PendingIntent must declare its mutability, so
                        // FLAG_IMMUTABLE is passed there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pint = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pint = PendingIntent.getBroadcast(context, 0, intent, 0);
                        }
                        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        // The same intent and request code match any alarm set earlier, so
                        // cancelling first replaces the old schedule. The new alarm first fires
                        // one second from now.
                        alarmMgr.cancel(pint);
                        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+1000,interval,pint);
                        Log.d("soltetix_widget", "widget alarm set to:" + String.valueOf(interval) + " millisecconds");

                        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                        // Refreshes this widget at once instead of waiting for the first alarm.
                        SoltetixWidget.updateWidget(context, mgr, widgetID);

                        setResult(RESULT_OK,resultValue);
                        Log.d("widget_config", String.valueOf(widgetID) + ":" + "sid - " + chosensid);
                    } else {
                        Log.d("widget_config", String.valueOf(widgetID) + ":" + "sid - null");
                    }
                } catch (Exception e){
                    Log.d("widgetconfig","onitemclick w/exc: "+e.toString());
                }
                cursor.close();
                afdb.close();
                finish();
            }
        });

    }

    @Override
    public void onDestroy(){
        try {
            // The adapter and afdb stay null when onCreate returned early at the api_key check,
            // hence the null checks.
            if(dlist!=null && (WcDeviceAdapter)dlist.getAdapter()!=null && ((WcDeviceAdapter)dlist.getAdapter()).getCursor()!=null)
                ((WcDeviceAdapter)dlist.getAdapter()).getCursor().close();
            if(afdb!=null)
                afdb.close();
        } catch(Exception e){
            Log.d("widgetconfig","ondestroy w/exc: "+e.toString());
        }
        super.onDestroy();
    }
}
