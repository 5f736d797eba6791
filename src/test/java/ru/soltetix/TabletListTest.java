/*
 * Runs the main list screen on a tablet-sized landscape configuration, where the list pane and a
 * Yandex map pane share one layout. Each test logs in and picks the Yandex map source. It then
 * opens the list with the server's devices and waits for the four top-level markers before acting.
 * The tests cover four cases: entering a group narrowing the map, the panorama toggle and settings
 * menu, a group entered while a background redraw is mid-scan, and a device balloon that opens the
 * state screen with that device's local row id.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Looper;
import android.view.View;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.yakit.YaUserData;

/**
 * Smallest width 600dp and a 960x600dp landscape screen; the activity treats this as a tablet, as
 * the isTablet assertion checks.
 */
@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
public class TabletListTest extends MainListTest {
    @Test
    public void listAndMapSharePanesAndPanoramaButtonSearchesOnTap() {
        logIn();
        prefs.edit().putString("map_source", "yandex").commit();
        openLoaded();
        assertTrue(activity.isTablet);
        // list pane and map pane side by side in the pane layout
        assertSame(activity.slidelay, activity.findViewById(R.id.main_list_pane).getParent());
        assertSame(activity.slidelay, activity.findViewById(R.id.main_map_pane).getParent());
        assertEquals(5, list.getAdapter().getCount());
        // the map appears after the first data: one marker per root device with coordinates and per group below
        assertTrue(waitUntil(() -> activity.mapMarkers != null && activity.mapMarkers.getObjects().size() == 4, 5000));
        // entering a group narrows the map to it
        tapRow(1);
        // Row 1 is the group entered here; its markers replace the top level's, so the count drops
        // from 4 to 2.
        assertTrue(waitUntil(() -> activity.mapMarkers.getObjects().size() == 2, 5000));

        // panorama: the button turns the layer on, a map tap finds the nearest panorama and marks it
        View button = activity.findViewById(R.id.ya_map_panorama_btn);
        button.performClick();
        assertTrue(activity.panoramaVisible);
        activity.mapView.getMap().tap(new Point(55.75, 37.61));
        assertEquals(View.VISIBLE, activity.panoramaView.getVisibility());
        assertNotNull(activity.mPanoramaMark);
        assertEquals(55.75, activity.mPanoramaMark.getGeometry().getLatitude(), 1e-9);
        button.performClick();
        assertFalse(activity.panoramaVisible);
        assertEquals(View.GONE, activity.panoramaView.getVisibility());
        assertFalse(activity.mPanoramaMark.isVisible());
        // a tap with the layer off opens nothing
        activity.mapView.getMap().tap(new Point(55.70, 37.50));
        assertEquals(View.GONE, activity.panoramaView.getVisibility());

        // The menu click runs the activity's options handler; the settings screen is only recorded
        // by the shadow application, not created.
        shadowOf(activity).clickMenuItem(R.id.action_newmain_settings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void groupEnteredWhileTheMapIsScannedShowsTheGroup() throws InterruptedException {
        logIn();
        prefs.edit().putString("map_source", "yandex").commit();
        openLoaded();
        assertTrue(waitUntil(() -> activity.mapMarkers != null && activity.mapMarkers.getObjects().size() == 4, 5000));
        // the next redraw is still scanning the top level when the user enters a group
        CountDownLatch scanning = new CountDownLatch(1);
        // The map cursor is wrapped so the first moveToNext on a background thread counts the
        // latch down and then sleeps 500 ms. This holds the redraw mid-scan while the main thread
        // taps a row. Main-thread calls pass straight through.
        activity.Mcursor = new CursorWrapper(activity.Mcursor) {
            @Override
            public boolean moveToNext() {
                if (Looper.myLooper() != Looper.getMainLooper() && scanning.getCount() > 0) {
                    scanning.countDown();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.moveToNext();
            }
        };
        // Sending message 2 and idling the main looper lets the handler run. The latch wait then
        // proves a background thread has entered the wrapped cursor.
        activity.yaRedoHandler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanning.await(5, TimeUnit.SECONDS));
        // The top-level scan is still asleep when the row is tapped, so the final count shows
        // which redraw's markers remain on the map.
        tapRow(1);
        assertTrue(waitUntil(() -> activity.mapMarkers.getObjects().size() == 2, 5000));
    }

    @Test
    public void balloonOnTheListMapOpensTheTappedDevice() {
        logIn();
        prefs.edit().putString("map_source", "yandex").commit();
        openLoaded();
        assertTrue(waitUntil(() -> activity.mapMarkers != null && activity.mapMarkers.getObjects().size() == 4, 5000));
        PlacemarkMapObject marker = null;
        // Picks the marker whose YaUserData id is 105; if none matches, marker stays null and the
        // tap below throws.
        for (MapObject o : activity.mapMarkers.getObjects())
            if (o.getUserData() instanceof YaUserData && ((YaUserData) o.getUserData()).id == 105) marker = (PlacemarkMapObject) o;
        marker.tap(marker.getGeometry());
        // Tapping the marker places its balloon as the first object of mapBalloons; tapping that
        // balloon starts the state screen.
        PlacemarkMapObject balloon = (PlacemarkMapObject) activity.mapBalloons.getObjects().get(0);
        balloon.tap(balloon.getGeometry());
        Intent state = nextStartedActivity(1000);
        assertEquals(NewDeviceStatesActivity.class.getName(), state.getComponent().getClassName());
        SolteTixDB db = new SolteTixDB(app);
        // The expected id extra is the local newdevstats _id of sid 105, not the sid itself, so it
        // is read back from the app's database.
        Cursor row = db.db.query("newdevstats", new String[]{"_id"}, "sid=105", null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(String.valueOf(row.getLong(0)), state.getStringExtra("id"));
        row.close();
        db.close();
    }
}
