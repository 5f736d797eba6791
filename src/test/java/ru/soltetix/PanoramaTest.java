/*
 * Checks the panorama button on two Yandex map screens: the single-device map and the all-devices
 * map. Both tests load the account's devices through one update round and open the screen with
 * MapTestBase.open. Each then passes its button, map, panorama view and a reader of the panorama
 * mark to togglePanorama. That helper turns the layer on and taps, then turns it off and taps
 * again.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.places.panorama.PanoramaView;

import java.util.function.Supplier;

import org.junit.Test;

/** The panorama button of the Yandex maps: layer on, map tap finds the nearest panorama, off hides it. */
public class PanoramaTest extends MapTestBase {
    /**
     * The mark comes through a Supplier so each assertion reads the screen's current field after
     * the tap. A value captured at the call would be whatever the field held before the button was
     * pressed.
     */
    private static void togglePanorama(View button, Map map, PanoramaView view, Supplier<PlacemarkMapObject> mark) {
        button.performClick();
        // The pressed state is checked by the resource id the background drawable was created
        // from, as recorded by Robolectric's shadow.
        assertEquals(R.drawable.map_button_pressed, shadowOf(button.getBackground()).getCreatedFromResId());
        map.tap(new Point(55.76, 37.61));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(55.76, mark.get().getGeometry().getLatitude(), 1e-9);
        assertTrue(mark.get().isVisible());

        button.performClick();
        assertEquals(R.drawable.map_button_base, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, view.getVisibility());
        // Turning the layer off hides the mark rather than dropping it, since mark.get() is still
        // dereferenced here and below.
        assertFalse(mark.get().isVisible());
        // while off, a map tap opens nothing
        map.tap(new Point(55.70, 37.50));
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(mark.get().isVisible());
    }

    @Test
    public void deviceMapPanorama() {
        loadDevices();
        NewYMactivity map = open(NewYMactivity.class, new Intent(app, NewYMactivity.class)
                .putExtra("sid", 101).putExtra("name", "device").putExtra("lat", "55.7558").putExtra("lng", "37.6173"));
        togglePanorama(map.findViewById(R.id.ya_map_panorama_btn), map.mapView.getMap(), map.panoramaView, () -> map.mPanoramaMark);
    }

    @Test
    public void allDevicesMapPanorama() {
        loadDevices();
        // Both preferences are committed before open, so they are in place when the screen is
        // created.
        prefs.edit().putString("map_source", "yandex").putBoolean("ftload_fl", false).commit();
        NewYMactivityAll map = open(NewYMactivityAll.class, new Intent(app, NewYMactivityAll.class).putExtra("parent_id", "0)"));
        togglePanorama(map.findViewById(R.id.ya_map_panorama_btn), map.mapView.getMap(), map.panoramaView, () -> map.mPanoramaMark);
    }
}
