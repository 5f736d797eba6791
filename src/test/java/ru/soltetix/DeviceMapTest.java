/*
 * Opens one device on each of the two map screens and checks the marker, the my-location control
 * and the bottom bar buttons. A third test uses a tablet configuration, where the map screen also
 * holds a state pane with a SIM balance refresh. Each test loads devices, grants fine location and
 * opens the screen with sid, name and coordinates. The GPS fixes are fed through the shadow
 * LocationManager.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** One device on a map, on the map SDK stand-in (NewYMactivity) and on osmdroid (OSMMapActivity). */
public class DeviceMapTest extends MapTestBase {
    /** The start as goToMap / gotoOneDevice make it. */
    private <T extends android.app.Activity> T openDevice(Class<T> type, int sid, String lat, String lng) {
        // Devices must be loaded before the map opens, since the screen reads device 103, 101 or
        // 102 from them.
        loadDevices();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return open(type, new Intent(app, type).putExtra("sid", sid).putExtra("name", "device").putExtra("lat", lat).putExtra("lng", lng));
    }

    private void moveMe(double lat, double lng) {
        // A GPS fix at the given point, stamped with the current time, pushed to listeners through
        // the shadow LocationManager.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void yandexMarkerLbsRadiusMyLocationAndBottomBar() {
        NewYMactivity map = openDevice(NewYMactivity.class, 103, "55.8000", "37.7000");
        // The marker is created asynchronously, so the test waits for it before reading its
        // position and the zoom of 15.
        assertTrue(waitUntil(() -> map.mMark1 != null, 5000));
        assertEquals(55.8, map.mMark1.mMark.getGeometry().getLatitude(), 1e-9);
        assertEquals(37.7, map.mMark1.mMark.getGeometry().getLongitude(), 1e-9);
        assertEquals(15, map.mapView.getMap().getCameraPosition().getZoom(), 0);
        // an LBS fix: a 500 m circle and the error line in the balloon
        assertNotNull(map.mMark1.mOval);
        TextView text = map.mMark1.mBalloon.getView().getView().findViewById(R.id.yk_balloon_text);
        assertTrue(text.getText().toString().endsWith(app.getString(R.string.koord_error) + " 500" + app.getString(R.string.metr)));

        moveMe(55.75, 37.62);
        assertTrue(waitUntil(() -> map.mLocation != null, 5000));
        // Once a fix has arrived, the my-location button moves the camera target to it.
        map.findViewById(R.id.ya_map_myloc_btn).performClick();
        Point camera = map.mapView.getMap().getCameraPosition().getTarget();
        assertEquals(55.75, camera.getLatitude(), 1e-9);
        assertEquals(37.62, camera.getLongitude(), 1e-9);

        // The track button starts NewTrackActivity with sid "103" as a string and finishes the
        // map.
        viewWithText(map, R.string.lbl_track).performClick();
        Intent track = nextStartedActivity(1000);
        assertEquals(NewTrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("103", track.getStringExtra("sid"));
        assertTrue(map.isFinishing());
    }

    @Test
    public void osmMarkerSatelliteLayerMyLocationAndBottomBar() {
        OSMMapActivity map = openDevice(OSMMapActivity.class, 101, "55.7558", "37.6173");
        assertEquals(55.7558, map.osmMark1.getPosition().getLatitude(), 1e-9);
        assertEquals("Легковой", map.osmMark1.getTitle());

        // The layers button switches the tile source and saves the satellite choice in
        // osmmap_sat_layer.
        map.findViewById(R.id.osmmap_layers).performClick();
        assertEquals("ARCGisOnline", map.osmmap.getTileProvider().getTileSource().name());
        assertTrue(prefs.getBoolean("osmmap_sat_layer", false));

        moveMe(55.75, 37.62);
        // Running the main looper delivers the simulated fix before the button is pressed, so the
        // my-location marker already exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        map.findViewById(R.id.osmmap_mylocation).performClick();
        assertEquals(55.75, map.myLocMark.getPosition().getLatitude(), 1e-9);
        // The map center is compared only to 1e-4, while the marker position uses 1e-9.
        assertEquals(55.75, map.osmmap.getMapCenter().getLatitude(), 1e-4);

        // The history button starts HistoryActivity with sid "101" as a string.
        viewWithText(map, R.string.lbl_history).performClick();
        Intent history = nextStartedActivity(1000);
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("101", history.getStringExtra("sid"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletStatePaneAndSimBalance() {
        NewYMactivity map = openDevice(NewYMactivity.class, 102, "59.9343", "30.3351");
        // fillStats built the state pane with the two-SIM panel of model 14; tap the second SIM
        View sim2 = map.findViewById(R.id.dsi_content_gsmoper2);
        // In the tablet layout the state pane shows the second SIM of device 102. Tapping it
        // requests that SIM's balance with sim=2 and server_device_id=102, and the answer appears
        // as "120.50".
        sim2.performClick();
        assertTrue(waitUntil(() -> !server.requests("monitoring/sim_get_balance").isEmpty(), 5000));
        assertEquals("2", server.requests("monitoring/sim_get_balance").get(0).get("sim"));
        assertEquals("102", server.requests("monitoring/sim_get_balance").get(0).get("server_device_id"));
        TextView balance = map.findViewById(R.id.dsi_content_gsm_sim2bal);
        assertTrue(waitUntil(() -> balance.getText().toString().startsWith("120.50"), 5000));
    }
}
