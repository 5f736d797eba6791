/*
 * Exercises the main device list against the stub server: loading and polling, pull-to-refresh,
 * groups and back navigation, taps on devices, search and sort, menu items, and the dialogs shown
 * on opening. Tests share the logged-in preferences, the `activity`, `list` and `controller`
 * fields and the row-name helpers from the base class. Several tests close the screen with
 * controller.pause().stop().destroy() and clear ShadowDialog before opening it again, so each
 * later check sees only the dialogs of the new instance. Waits with an always-false condition
 * serve as fixed pauses.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.SearchView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.DB.SolteTixDB;
import stub.server.MonitoringServer;

public class DeviceListTest extends MainListTest {
    @Test
    public void loadsTypesAndStateThenPollsEveryInterval() throws Exception {
        logIn();
        // An update interval of 1 makes the list poll monitoring/state quickly enough for the
        // waits below.
        prefs.edit().putInt("upd_interval", 1).commit();
        openLoaded();
        assertEquals(1, server.requests("monitoring/device_type").size());
        assertEquals(Arrays.asList("Прицеп", "Автомобили", "Трекер без координат", "Микромаяк 2", "Машина соседа"), names());
        // a device row shows its name, state and time as DataUpdater stored them
        SolteTixDB db = new SolteTixDB(app);
        // The row at index 4, the fifth name in the list, is expected to show the v and ts values
        // stored for sid 108 in newdevstats.
        Cursor c = db.db.query("newdevstats", new String[]{"v", "ts"}, "sid=108", null, null, null, null);
        assertTrue(c.moveToFirst());
        List<String> row = texts(list.getAdapter().getView(4, null, list));
        assertTrue(row.toString(), row.contains(c.getString(0)) && row.contains(c.getString(1)));
        c.close();
        db.close();
        // the server renames a group; the next poll brings the new name into the list
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl()
                + "monitoring/group_edit?api_key=" + API_KEY + "&pwd=demo&id=500&name=Cars&parent_id=0").openConnection();
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
        assertTrue(waitUntil(() -> names().contains("Cars"), 8000));
        // At least two state polls: the first load plus the one that brought the new name.
        assertTrue(server.requests("monitoring/state").size() >= 2);
        // leaving the screen stops the loop
        controller.pause().stop().destroy();
        // The result is not asserted: the count check after the fixed 1500 ms pause is what proves
        // polling stopped.
        waitUntil(() -> !DataUpdater.maincyclIsAlive, 5000);
        int polls = server.requests("monitoring/state").size();
        waitUntil(() -> false, 1500);
        assertEquals(polls, server.requests("monitoring/state").size());
    }

    @Test
    public void fastDownwardFlingRefreshesOnce() {
        logIn();
        openLoaded();
        assertEquals(1, server.requests("monitoring/state").size());
        long t = SystemClock.uptimeMillis();
        // Down at y=50, move to 150 after 10 ms, up at 250 after 20 ms: a 200 px downward drag in
        // 20 ms. The wait then expects exactly one more state request.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 250, 0));
        assertTrue(waitUntil(() -> server.requests("monitoring/state").size() == 2, 5000));
    }

    @Test
    public void authErrorOnStateLogsOut() {
        logIn();
        // The next state response carries code 2001, which makes the app log out. It clears
        // api_key to an empty string, shows the ec2001b toast, opens the login screen and
        // finishes.
        server.setNextCode("monitoring/state", 2001);
        open();
        Intent next = nextStartedActivity(10000);
        assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("api_key", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupsOpenAndBackReturnsToParentThenLogout() {
        logIn();
        openLoaded();
        // Row 1 is the group "Автомобили". Opening it and its subgroup changes both the toolbar
        // title and the rows shown.
        tapRow(1);
        assertEquals("Автомобили", activity.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Грузовые", "Легковой"), names());
        tapRow(0);
        assertEquals("Грузовые", activity.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Грузовик"), names());
        activity.onBackPressed();
        assertEquals("Автомобили", activity.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Грузовые", "Легковой"), names());
        // After back from the subgroup the stored parent is 500, the id of "Автомобили".
        assertEquals(500, prefs.getInt("cur_parent_id", -1));
        // The home item jumps to the top level, where all five rows show again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(app.getString(R.string.newmain_activity_title), activity.toolbar.getTitle().toString());
        assertEquals(5, list.getAdapter().getCount());
        // at the top, back asks to log out
        activity.onBackPressed();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(loginActivity.class.getName(), nextStartedActivity(2000).getComponent().getClassName());
        assertEquals("", prefs.getString("api_key", null));
    }

    @Test
    public void tapDeviceOpensItsMapOrStateWithoutCoordinates() {
        logIn();
        openLoaded();
        // Row 2 has no coordinates, so tapping it opens the state screen for id 1004 with the
        // newds_badgeo toast instead of a map. Row 3 opens the map with sid 105.
        tapRow(2);
        Intent state = nextStartedActivity(2000);
        assertEquals(NewDeviceStatesActivity.class.getName(), state.getComponent().getClassName());
        assertEquals("1004", state.getStringExtra("id"));
        assertEquals(app.getString(R.string.newds_badgeo), ShadowToast.getTextOfLatestToast());
        tapRow(3);
        Intent map = nextStartedActivity(2000);
        assertEquals(OSMMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(105, map.getIntExtra("sid", 0));
        // no group was entered, so back at the top still asks to log out
        activity.onBackPressed();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(loginActivity.class.getName(), nextStartedActivity(2000).getComponent().getClassName());
    }

    @Test
    public void stateFieldOfAnUnexpectedTypeLosesNoDevice() throws Exception {
        // Copies the seed data with every V_STATE value 2 replaced by an empty string. It then
        // restarts the server on port 0, which picks a free port, and points the "server"
        // preference at the new address.
        Path seed = Files.createTempFile("seed", ".json");
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)
                .replace("\"V_STATE\":2", "\"V_STATE\":\"\"").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = MonitoringServer.start(0, seed);
        prefs.edit().putString("server", server.getBaseUrl()).commit();
        logIn();
        openLoaded();
        // All five top-level rows still appear, so the unexpected value dropped no device.
        assertEquals(Arrays.asList("Прицеп", "Автомобили", "Трекер без координат", "Микромаяк 2", "Машина соседа"), names());
    }

    @Test
    public void searchFiltersAllDevicesAndSortReorders() {
        logIn();
        openLoaded();
        SearchView search = activity.findViewById(R.id.eSearch2);
        // A submitted query filters across all devices, including "Грузовик" from a nested group,
        // and is stored in the "filter" preference. Clearing it without submitting restores the
        // five rows.
        search.setQuery("2", true);
        assertEquals(Arrays.asList("Грузовик", "Микромаяк 2"), names());
        assertEquals("2", prefs.getString("filter", null));
        search.setQuery("", false);
        assertEquals(5, list.getAdapter().getCount());
        activity.findViewById(R.id.main_header_sortselect).performClick();
        ViewGroup items = activity.sortSelectWindow.getContentView().findViewById(R.id.main_sort_lay);
        assertEquals(4, items.getChildCount());
        // The sort popup has four entries; the second one stores name_lc as the sort key and gives
        // the order checked next.
        items.getChildAt(1).findViewById(R.id.main_sort_item_text).performClick();
        assertEquals("name_lc", prefs.getString("main_list_sort", null));
        assertEquals(Arrays.asList("Прицеп", "Автомобили", "Машина соседа", "Микромаяк 2", "Трекер без координат"), names());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        logIn();
        prefs.edit().putInt("upd_interval", 1).commit();
        // The first state response carries 3001, so the list starts empty with the
        // monitoring_error toast. While it is empty, adding a group only shows
        // main_group_no_device and starts nothing.
        server.setNextCode("monitoring/state", 3001);
        open();
        assertTrue(waitUntil(() -> app.getString(R.string.monitoring_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // while the list has no rows, a group cannot be added
        shadowOf(activity).clickMenuItem(R.id.action_newmain_addgroup);
        assertEquals(app.getString(R.string.main_group_no_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // With the interval of 1 a later poll fills the list, after which each menu item may start
        // its screen.
        waitUntil(() -> list.getAdapter().getCount() > 0, 10000);
        Object[][] items = {
                {R.id.action_newmain_add, NewAddDevice.class},
                {R.id.action_newmain_addgroup, AddGroupActivity.class},
                {R.id.action_newmain_about, newAboutActivity.class},
                {R.id.action_contact_us, ConnectUsActivity.class},
                {R.id.action_newmain_profile, ProfileActivity.class},
                {R.id.action_newmain_settings, SettingsActivity.class},
                {R.id.action_newmain_map, NewYMactivityAll.class}};
        for (Object[] item : items) {
            shadowOf(activity).clickMenuItem((Integer) item[0]);
            // getNextStartedActivity takes the oldest queued start, so each item is matched to the
            // intent its own click produced.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            if (item[1] == newAboutActivity.class || item[1] == ConnectUsActivity.class)
                assertTrue(next.getBooleanExtra("from_main", false));
            if (item[1] == SettingsActivity.class) {
                assertTrue(next.getBooleanExtra("source", false));
                assertFalse(next.getBooleanExtra("map_cluster_toggle", true));
            }
            if (item[1] == NewYMactivityAll.class)
                assertEquals("0 OR parent_id=501 OR parent_id=500)", next.getStringExtra("parent_id"));
        }
        // Opening these screens leaves the list finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeZoneDialogChangesProfileZoneOrIsDeclined() {
        logIn();
        // A stored zone of +05:00 differs from the +03:00 the later checks expect from the phone,
        // so opening shows the tzneedtochange dialog before any state poll.
        prefs.edit().putString("user_tz", "+05:00").commit();
        open();
        assertEquals(app.getString(R.string.tzneedtochange), message(dialog()));
        assertEquals(0, server.requests("monitoring/state").size());
        // Yes sends user/edit_tz with GMT=+03:00, stores it as user_tz and clears user_tz_changed,
        // then the list loads.
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> list.getAdapter().getCount() > 0, 10000));
        assertEquals("+03:00", server.requests("user/edit_tz").get(0).get("GMT"));
        assertEquals("+03:00", prefs.getString("user_tz", null));
        assertFalse(prefs.getBoolean("user_tz_changed", true));
        controller.pause().stop().destroy();

        // "No": nothing is sent, and the phone's zone is remembered so the dialog stays away
        prefs.edit().putString("user_tz", "+05:00").putBoolean("user_tz_changed", true).commit();
        ShadowDialog.reset();
        open();
        press(Dialog.BUTTON_NEGATIVE);
        // Still one edit_tz request, from the first part: No sent nothing and stored +03:00 as
        // system_tz instead. The third opening then shows no dialog at all.
        assertEquals(1, server.requests("user/edit_tz").size());
        assertEquals("+03:00", prefs.getString("system_tz", null));
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void incompleteProfilePromptsOnce() {
        logIn();
        // need_to_check_profile set to true makes opening show the profile_not_full prompt. Yes
        // opens the profile screen and finishes the list.
        prefs.edit().putBoolean("need_to_check_profile", true).putString("user_profile_email", "a@b.ru").commit();
        open();
        assertEquals(app.getString(R.string.profile_not_full), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(ProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        // The second opening shows no AlertDialog and loads the list normally.
        openLoaded();
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void notificationAddedWhileOpenShowsOnNextPollAndHidesForGood() {
        logIn();
        prefs.edit().putInt("upd_interval", 1).commit();
        openLoaded();
        // Adds notification 78 on the server after the list is open, so the next poll is what
        // shows it.
        server.addLoginNotification(78, "Service works tonight");
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && dialog().isShowing(), 8000));
        assertTrue(texts(dialog().findViewById(R.id.login_noteText)).get(0).startsWith("Service works tonight"));
        ((CheckBox) dialog().findViewById(R.id.login_noteHide)).setChecked(true);
        // With "hide" checked, Yes sends user/notify_noshow with id 78.
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> server.requests("user/notify_noshow").size() == 1, 5000));
        // a poll sent after it carries an empty text, which clears the notification the app keeps
        int polls = server.requests("monitoring/state").size();
        // Waiting for two more polls than were counted ensures at least one poll started after the
        // hide request. Its empty text sets notificationEmpty, and no second notify_noshow request
        // follows.
        assertTrue(waitUntil(() -> server.requests("monitoring/state").size() >= polls + 2, 8000));
        assertTrue(activity.mDataUpdater.notificationEmpty);
        assertEquals(1, server.requests("user/notify_noshow").size());
        assertEquals("78", server.requests("user/notify_noshow").get(0).get("id"));
    }
}
