/*
 * Opens the device state screen for two devices and checks the shown values, day-by-day
 * statistics, SIM balance refreshes and the links to other screens. openState waits for a state
 * request tagged with the device's sid and for the static wait dialog to close. The screen is
 * opened by the id extra (1001, 1002), while the requests carry the sid (101, 102).
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeviceStateTest extends ServerTest {
    private NewDeviceStatesActivity openState(String id, String sid) {
        NewDeviceStatesActivity a = Robolectric.buildActivity(NewDeviceStatesActivity.class,
                new Intent(app, NewDeviceStatesActivity.class).putExtra("id", id)).setup().get();
        // Ready once at least one state request for this sid was logged and the shared wait dialog
        // is hidden. The fixed 300 ms pause after it lets the views fill.
        assertTrue(waitUntil(() -> stateRequests(sid) > 0 && !NewDeviceStatesActivity.waitd.isShowing(), 8000));
        waitUntil(() -> false, 300);
        return a;
    }

    private int stateRequests(String sid) {
        // Counts only state requests whose server_device_id equals sid, so requests for other
        // devices do not satisfy the waits.
        int n = 0;
        for (Map<String, String> r : server.requests("monitoring/state")) if (sid.equals(r.get("server_device_id"))) n++;
        return n;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStateDailyStatisticsOtherDaysAndSettings() {
        loadDevices();
        NewDeviceStatesActivity a = openState("1001", "101");
        assertEquals("Легковой", a.getSupportActionBar().getTitle());
        // Device 1001 shows the newds_early_lay section; device 1002 in the next test has it
        // hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.newds_early_lay).getVisibility());
        assertEquals("45 км/ч", text(a, R.id.newds_v));
        assertEquals("8.2 " + app.getString(R.string.km), text(a, R.id.newds_mileage));
        // type 12: the balance and the package are joined
        assertEquals("Баланс: 250.00 р. / Пакет: 100 SMS", text(a, R.id.newds_simbal));

        // Stepping back a day sends a second state request whose date_from is yesterday at 00:00
        // in +03:00. It also enables the next-day button and switches the heading to
        // devstat_dayly_title.
        a.findViewById(R.id.newds_dayly_prevdate).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        assertTrue(waitUntil(() -> stateRequests("101") > 1, 8000));
        // The last logged request is the one the day step sent.
        java.util.List<Map<String, String>> rs = server.requests("monitoring/state");
        assertEquals(yesterday + "T00:00:00+03:00", rs.get(rs.size() - 1).get("date_from"));
        assertTrue(a.findViewById(R.id.newds_dayly_nextdate).isEnabled());
        assertEquals(app.getString(R.string.devstat_dayly_title), text(a, R.id.newds_daily));

        // The track link for a past day passes that day as fdate and 23:59:59 as ttime.
        a.findViewById(R.id.newds_ll19).performClick();
        Intent track = shadowOf(a).getNextStartedActivity();
        assertEquals(NewTrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("101", track.getStringExtra("sid"));
        assertEquals(yesterday, track.getStringExtra("fdate"));
        assertEquals("23:59:59", track.getStringExtra("ttime"));

        // The settings link passes sid as an int. Building the details screen from that intent
        // shows the SMS limit of 10.
        a.gotoSetDetails(null);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(101, details.getIntExtra("sid", -1));
        NewDevStatsDetails d = Robolectric.buildActivity(NewDevStatsDetails.class, details).setup().get();
        assertEquals("10", text(d, R.id.newsdv7_SmsLimitPerDay));
    }

    @Test
    public void twoSimPanelsRefreshTheBalanceAndLinkToOtherScreens() {
        loadDevices();
        NewDeviceStatesActivity a = openState("1002", "102");
        assertEquals(View.GONE, a.findViewById(R.id.newds_early_lay).getVisibility());
        assertEquals("860000000000002", text(a, R.id.dsi_content_imei));
        assertEquals("MegaFon", text(a, R.id.dsi_content_gsmoper2));
        // Before a refresh the second SIM shows "120.5"; the refreshed value below reads "120.50".
        assertEquals("120.5", text(a, R.id.dsi_content_gsm_sim2bal));

        a.findViewById(R.id.dsi_content_gsmoper2).performClick();
        assertTrue(waitUntil(() -> !server.requests("monitoring/sim_get_balance").isEmpty()
                && !NewDeviceStatesActivity.waitd.isShowing(), 8000));
        assertEquals("2", server.requests("monitoring/sim_get_balance").get(0).get("sim"));
        assertEquals("120.50", text(a, R.id.dsi_content_gsm_sim2bal));

        // The next balance response carries 3119, so refreshing the first SIM ends in the ec3119
        // toast.
        server.setNextCode("monitoring/sim_get_balance", 3119);
        a.findViewById(R.id.dsi_content_gsmoper).performClick();
        assertTrue(waitUntil(() -> app.getString(R.string.ec3119).equals(ShadowToast.getTextOfLatestToast()), 8000));

        // The map button passes sid as an int, while the track, history and command buttons pass
        // "102" as a string.
        a.bnMapAction(null);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(102, map.getIntExtra("sid", -1));
        a.bnTrackAction(null);
        assertOpened(a, NewTrackActivity.class);
        a.bnHistoryAction(null);
        assertOpened(a, HistoryActivity.class);
        a.bnCommandAction(null);
        assertOpened(a, NewShortCommands.class);
    }

    private static void assertOpened(Activity a, Class<?> screen) {
        // Takes the oldest queued start, so it must be called once right after each button.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("sid"));
    }
}
