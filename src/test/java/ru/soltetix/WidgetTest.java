/*
 * Robolectric tests drive the app's home-screen widget through the shadow AppWidgetManager. One
 * test configures a new widget through WidgetConfigure, one opens that screen without a login, and
 * one sends the system update broadcast and then taps the widget. The preference "widget" plus the
 * widget id holds the chosen device id as a string. The configure screen writes it in the first
 * test and the third test writes it directly. In both cases the following update asks the server's
 * monitoring/state for that device.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.soltetix.DB.SolteTixDB;

public class WidgetTest extends ServerTest {
    /**
     * Each call shadows the app's AppWidgetManager, where Robolectric keeps the widgets made by
     * createWidget and the views returned by getViewFor.
     */
    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Reads the text of the TextView with that id inside root; a missing id or a view that is not
     * a TextView ends in an exception.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private long deviceRows() {
        SolteTixDB db = new SolteTixDB(app);
        // Counts only rows whose group_type is 0 or 2, through the helper's db field; the helper
        // is closed after counting.
        long n = DatabaseUtils.queryNumEntries(db.db, "newdevstats", "group_type=0 or group_type=2");
        db.close();
        return n;
    }

    /** The host adds a widget, opens its configure screen; the user picks 1 h and a device. */
    @Test
    public void configurePicksDeviceAndPeriod() throws Exception {
        // The table must be empty at this point, so any such rows seen later in the test were
        // added after it.
        assertEquals(0, deviceRows());
        loadDevices();

        int id = widgets().createWidget(SoltetixWidget.class, R.layout.widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
        // With a login the hint stays hidden; the second test checks the opposite case.
        assertEquals(View.GONE, screen.findViewById(R.id.wc_login_hint).getVisibility());
        ListView list = screen.findViewById(R.id.wc_list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // List rows show the name with a leading space, unlike the widget's w_name checked
            // below; if several rows match, the last one wins.
            if (text(v, R.id.wcdi_name).equals(" Легковой")) row = i;
        }
        ((Spinner) screen.findViewById(R.id.wc_period)).setSelection(1);
        shadowOf(list).performItemClick(row);

        assertEquals("101", prefs.getString("widget" + id, ""));
        // 3600000 ms is one hour, the value expected for spinner index 1.
        assertEquals(3600000, prefs.getInt("widget_period", 0));
        assertTrue(screen.isFinishing());
        // A configure activity must return RESULT_OK with the widget id, or the host drops the new
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The next scheduled alarm repeats at the chosen period of one hour.
        assertEquals(3600000, alarm.getIntervalMs());
        // The configure screen also redraws the new widget with the chosen device.
        View widget = widgets().getViewFor(id);
        assertTrue(waitUntil(() -> text(widget, R.id.w_name).equals("Легковой"), 10000));
        // The alarm's "updateAll" broadcast asks again for every widget's device.
        int asked = server.requests("monitoring/state").size();
        // Robolectric does not fire alarms by time, so the alarm's PendingIntent is sent directly,
        // as if it had gone off.
        alarm.operation.send();
        assertTrue(waitUntil(() -> server.requests("monitoring/state").size() > asked, 10000));
        assertEquals("101", server.requests("monitoring/state").get(asked).get("server_device_id"));
    }

    /** Not logged in: the configure screen shows only the login hint. */
    @Test
    public void configureWithoutLoginShowsOnlyHint() {
        // No logIn call here, unlike the other two tests.
        int id = widgets().createWidget(SoltetixWidget.class, R.layout.widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wc_login_hint).getVisibility());
        // Every other part of the screen must be gone, not only the device list.
        for (int hidden : new int[] {R.id.wc_nodevices_hint, R.id.wc_list_hint, R.id.wc_list, R.id.wc_period_lay, R.id.wc_tap_hint})
            assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }

    /** An update of a configured widget asks for its device's state and shows it; a tap opens the map. */
    @Test
    public void updateShowsDeviceStateAndTapOpensMap() {
        logIn();
        int id = widgets().createWidget(SoltetixWidget.class, R.layout.widget_layout);
        // Stores the device choice directly, skipping the configure screen; commit writes
        // synchronously, so the broadcast below sees it.
        prefs.edit().putString("widget" + id, "101").commit();
        // The system's update broadcast for this widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, SoltetixWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        View widget = widgets().getViewFor(id);
        assertTrue(waitUntil(() -> text(widget, R.id.w_name).equals("Легковой"), 10000));
        assertEquals("Москва, Тверская улица, 1", text(widget, R.id.w_place));
        assertEquals("0 мин", text(widget, R.id.w_ontext));
        Map<String, String> request = server.requests("monitoring/state").get(0);
        assertEquals("101", request.get("server_device_id"));
        assertEquals("1", request.get("address"));

        widget.findViewById(R.id.w_base_lay).performClick();
        Intent map = nextStartedActivity(3000);
        assertEquals(NewYMactivity.class.getName(), map.getComponent().getClassName());
        // The map screen gets sid as the int 101 while the preference keeps it as the string
        // "101"; lat arrives as a string extra.
        assertEquals(101, map.getIntExtra("sid", 0));
        assertEquals("55.7558", map.getStringExtra("lat"));
    }
}
