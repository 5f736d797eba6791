/*
 * Covers device history: HistoryActivity asks DateIntPickerActivity for a range, loads messages
 * page by page, filters them by search, and opens HistoryMap for a message that has a location.
 * Robolectric does not start activities itself, so each step takes the started intent, builds the
 * target from it, and hands its result back with receiveResult; openYesterday and
 * firstPageAnswered follow that order. Paging, the nested-message panel and the map's stepping are
 * checked against the 67 messages the server holds for yesterday and the parameters it recorded.
 * The map test advances the main looper's clock by hand to check the hold-to-repeat timing.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.soltetix.TrackTest.deviceExtras;
import static ru.soltetix.TrackTest.press;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends ServerTest {
    /** Bottom bar → the history screen → its picker (parent 2) → "yesterday", returned as the result. */
    private HistoryActivity openYesterday(boolean importantOnly) {
        // The yandex source is chosen first because shownLatitude reads MapKit placemarks.
        prefs.edit().putString("map_source", "yandex").commit();
        loadDevices();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                deviceExtras(app, HistoryActivity.class, "101")).setup().get();
        ShadowActivity.IntentForResult toPicker = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(DateIntPickerActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        // The picker is asked for with parent 2, the same value expected when it is reopened after
        // a failed first page.
        assertEquals(2, toPicker.intent.getIntExtra("parent", 0));
        DateIntPickerActivity picker = Robolectric.buildActivity(DateIntPickerActivity.class, toPicker.intent).setup().get();
        ((CheckBox) picker.findViewById(R.id.dp_imponly)).setChecked(importantOnly);
        press(picker, R.string.lbl_yesterday);
        // Pressing yesterday finishes the picker with its result, which is passed back to the
        // history screen next.
        assertTrue(picker.isFinishing());
        shadowOf(history).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The adapter is only set once the first page's reply arrives, hence the 15-second wait.
        assertTrue(waitUntil(() -> history.historyView.getAdapter() != null, 15000));
        return history;
    }

    private static String message(ListAdapter rows, int position) {
        // A null convertView makes the adapter build a fresh row, so its text can be read without
        // laying out the list.
        View row = rows.getView(position, null, null);
        return ((TextView) row.findViewById(R.id.nhi_msg)).getText().toString();
    }

    @Test
    public void listsPagesOnAndSearchesYesterdaysMessages() {
        HistoryActivity history = openYesterday(false);
        Map<String, String> first = server.requests("monitoring/history_get_first").get(0);
        assertEquals("101", first.get("server_device_id"));
        // The first page asks for 66 messages and sends no level when all messages are wanted.
        assertEquals("66", first.get("limit"));
        assertNull(first.get("level"));
        ListAdapter rows = history.historyView.getAdapter();
        // 67 messages yesterday, newest first; the first page holds 66
        assertEquals(66, rows.getCount());
        assertEquals("Баланс SIM обновлён", message(rows, 0));
        assertEquals("Плановое сообщение 2", message(rows, 65));

        // Selecting the last loaded row (65) makes the list ask for the next page from history_id,
        // so the count grows to 67.
        history.historyView.setSelection(65);
        assertTrue(waitUntil(() -> history.historyView.getAdapter().getCount() == 67, 15000));
        Map<String, String> next = server.requests("monitoring/history_get_next").get(0);
        assertEquals(String.valueOf(history.history_id), next.get("history_id"));
        assertEquals("14", next.get("limit"));
        assertEquals("Плановое сообщение 1", message(history.historyView.getAdapter(), 66));

        SearchView search = history.findViewById(R.id.nh_search);
        // The search ignores case: "ТРЕВОГА" finds the two "Тревога" messages among all 67 loaded.
        search.setQuery("ТРЕВОГА", true);
        rows = history.historyView.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Тревога: нажата кнопка SOS", message(rows, 0));
        search.setQuery("нет такого", true);
        // A query with no match shows hist_queryresult_empty in nh_errmsg.
        assertEquals(history.getString(R.string.hist_queryresult_empty),
                ((TextView) history.findViewById(R.id.nh_errmsg)).getText().toString());
        // Clearing the query restores the full list of 67.
        search.setQuery("", true);
        assertEquals(67, history.historyView.getAdapter().getCount());
    }

    private static void touch(View v, int action) {
        // Down and event time are the same instant at point (0, 0); only the action matters to the
        // buttons.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /**
     * Returns the latitude of the first visible placemark, or 0 if none is visible.
     */
    private static double shownLatitude(HistoryMap map) {
        for (MapObject o : map.mapObjects.getObjects())
            if (o instanceof PlacemarkMapObject && o.isVisible()) return ((PlacemarkMapObject) o).getGeometry().getLatitude();
        return 0;
    }

    @Test
    public void historyMapStepsThroughTheLocatedMessagesWhileTheButtonIsHeld() {
        HistoryActivity history = openYesterday(false);
        ListAdapter rows = history.historyView.getAdapter();
        // 10:20 "Зажигание включено" has a location and one nested message
        history.historyView.performItemClick(null, 10, rows.getItemId(10));
        assertEquals(View.VISIBLE, history.findViewById(R.id.nh_child_lay).getVisibility());
        assertEquals("Зажигание включено", ((TextView) history.findViewById(R.id.nhpi_msg)).getText().toString());
        assertEquals(1, history.childHistoryView.getAdapter().getCount());
        history.findViewById(R.id.nhcpi_map).performClick();
        ShadowActivity.IntentForResult toMap = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(HistoryMap.class.getName(), toMap.intent.getComponent().getClassName());

        HistoryMap map = Robolectric.buildActivity(HistoryMap.class, toMap.intent).setup().get();
        // The map opens on the clicked message's point, 55.777.
        assertEquals(55.777, shownLatitude(map), 1e-9);
        TextView ts = map.findViewById(R.id.hismap_ts_text);
        assertTrue(ts.getText().toString().endsWith(" 10:20:00"));

        // held: a step at once, one after 100 ms, then one every 900 ms; messages without a location are passed over
        View next = map.findViewById(R.id.hismap_next);
        // Holding next steps once at once (55.777 to 55.771), once after 100 ms (55.765) and again
        // after 900 ms more (55.759), skipping messages with no location.
        touch(next, MotionEvent.ACTION_DOWN);
        assertEquals(55.771, shownLatitude(map), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(55.765, shownLatitude(map), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(55.759, shownLatitude(map), 1e-9);
        touch(next, MotionEvent.ACTION_UP);
        // Two seconds after release there is no further step, so the repeat stops on ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(55.759, shownLatitude(map), 1e-9);
        // The map has moved back in time to the 07:20 message.
        assertTrue(ts.getText().toString().endsWith(" 07:20:00"));
        View prev = map.findViewById(R.id.hismap_prev);
        // A quick tap on prev moves exactly one step, back to 55.765.
        touch(prev, MotionEvent.ACTION_DOWN);
        touch(prev, MotionEvent.ACTION_UP);
        assertEquals(55.765, shownLatitude(map), 1e-9);

        // back: the list shows the message the map ended on
        map.onBackPressed();
        shadowOf(history).receiveResult(toMap.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("Баланс SIM обновлён", ((TextView) history.findViewById(R.id.nhpi_msg)).getText().toString());
        assertTrue(((TextView) history.findViewById(R.id.nhpi_dtime)).getText().toString().endsWith(" 08:20:00"));
    }

    @Test
    public void importantOnlyAsksForLevel3() {
        HistoryActivity history = openYesterday(true);
        // Important-only sends level "3", and the server answers with two rows.
        assertEquals("3", server.requests("monitoring/history_get_first").get(0).get("level"));
        ListAdapter rows = history.historyView.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Тревога: нажата кнопка SOS", message(rows, 1));
    }

    /** The history of device 101 for yesterday, as picked, with the first page answered by code. */
    private HistoryActivity firstPageAnswered(int code) {
        // The code is set before anything loads, so it answers the first history_get_first.
        server.setNextCode("monitoring/history_get_first", code);
        loadDevices();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                deviceExtras(app, HistoryActivity.class, "101")).setup().get();
        ShadowActivity.IntentForResult toPicker = shadowOf(history).getNextStartedActivityForResult();
        DateIntPickerActivity picker = Robolectric.buildActivity(DateIntPickerActivity.class, toPicker.intent).setup().get();
        press(picker, R.string.lbl_yesterday);
        shadowOf(history).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return history;
    }

    @Test
    public void failedFirstPageReopensThePicker() {
        HistoryActivity history = firstPageAnswered(1009);
        // After 1009 the screen shows ec1009 and starts the picker again.
        assertTrue(waitUntil(() -> shadowOf(history).peekNextStartedActivityForResult() != null, 15000));
        assertEquals(history.getString(R.string.ec1009), ShadowToast.getTextOfLatestToast());
        Intent again = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(2, again.getIntExtra("parent", 0));
        // The reopened picker gets yesterday's whole-day range, 00:00 to 23:59, with its date
        // filled in.
        assertEquals("00:00", again.getStringExtra("oftime"));
        assertEquals("23:59", again.getStringExtra("ottime"));
        assertFalse(again.getStringExtra("ofdate").isEmpty());
    }

    @Test
    public void authErrorOnFirstPageLogsOutWithoutThePicker() {
        HistoryActivity history = firstPageAnswered(2001);
        // Code 2001 finishes the history screen and starts the login screen instead of the picker.
        assertTrue(waitUntil(history::isFinishing, 15000));
        // the most recent start is the login screen, and no picker follows it
        assertEquals(loginActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }
}
