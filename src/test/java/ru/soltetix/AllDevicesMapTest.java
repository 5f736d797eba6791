/*
 * Checks NewYMactivityAll, the all-devices map, on both sources picked by the map_source
 * preference: markers and their icons, balloons and bubbles, clustering, centring, and the screens
 * shown for an empty group or a group with one device. openAllMap loads the devices into the local
 * table first, then sets the source and clears ftload_fl before starting the screen with a
 * parent_id filter in the form gotoAllMap builds. yaMarkers and osmMarkers read the markers back
 * from the MapKit collection or the osmdroid overlays. settle lets the delayed redraw finish
 * before positions or clusters are checked.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.shadows.ShadowDialog;

import ru.soltetix.osm.AFOsmClusterMarker;
import ru.soltetix.osm.AFOsmMarker;
import ru.soltetix.yakit.YaClusterImageProvider;
import ru.soltetix.yakit.YaUserData;
import stub.server.MonitoringServer;

/** All devices of the current group on one map, on the map SDK stand-in and on osmdroid. */
public class AllDevicesMapTest extends MapTestBase {
    /**
     * The start as gotoAllMap makes it, after the list screen has loaded the devices (so the map
     * draws at once from the local table and then refreshes).
     */
    private NewYMactivityAll openAllMap(String source, String parentIds) {
        loadDevices();
        // commit() writes synchronously, so the Activity already reads the new source and flag
        // while it starts.
        prefs.edit().putString("map_source", source).putBoolean("ftload_fl", false).commit();
        return open(NewYMactivityAll.class, new Intent(app, NewYMactivityAll.class).putExtra("parent_id", parentIds));
    }

    /**
     * Keys each placemark by the id in its YaUserData, and a later marker with the same id
     * replaces the earlier one. Objects that are not placemarks, such as cluster collections, are
     * skipped.
     */
    private static TreeMap<Long, PlacemarkMapObject> yaMarkers(NewYMactivityAll map) {
        TreeMap<Long, PlacemarkMapObject> bySid = new TreeMap<>();
        for (MapObject o : map.mapMarkers.getObjects()) {
            if (o instanceof PlacemarkMapObject) bySid.put(((YaUserData) o.getUserData()).id, (PlacemarkMapObject) o);
        }
        return bySid;
    }

    private static List<Marker> osmMarkers(NewYMactivityAll map, Class<?> type) {
        // Compares exact classes rather than instanceof, so cluster markers and plain device
        // markers are counted separately even if one type extends the other.
        return map.osmmap.getOverlays().stream().filter(o -> o.getClass() == type).map(o -> (Marker) o).collect(Collectors.toList());
    }

    /** Lets the redraw that follows the first zoom-to-fit (delayed map listener) finish. */
    private static void settle(NewYMactivityAll map) {
        // Moves the main looper's clock on by one second so delayed callbacks run, then allows up
        // to 5 s for the osmdroid redraw task to reach FINISHED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> map.osmRedoTask.getStatus() == AsyncTask.Status.FINISHED, 5000);
    }

    @Test
    public void yandexMarkersByStateAndBalloonOpensStateScreen() {
        NewYMactivityAll map = openAllMap("yandex", "0 OR parent_id=500 OR parent_id=501)");
        assertTrue(waitUntil(() -> yaMarkers(map).size() == 4, 10000));
        TreeMap<Long, PlacemarkMapObject> markers = yaMarkers(map);
        // every device below the top level and group 500's type-1 groups that has a position
        // (104 has none; 103 lies in type-2 group 502, which gotoAllMap leaves out)
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L, 105L, 108L)), markers.keySet());
        // 101 moves (v_state 2): its arrow is drawn turned to its azimuth of 90°; 102 stands: plain icon
        Bitmap moving = markers.get(101L).getIcon().getImage();
        // A bitmap wider than it is tall is how the test tells the turned arrow from the upright
        // icon. The standing device uses the resource icon named after getMarkerIcon(0, 0).
        assertTrue(moving.getWidth() > moving.getHeight());
        assertEquals("resource_" + map.getMarkerIcon(0, 0), markers.get(102L).getIcon().getId());

        PlacemarkMapObject marker = markers.get(101L);
        // Tapping the placemark at its own geometry adds a balloon to mapBalloons, and its view
        // must show the type name and a text whose first line is the speed.
        marker.tap(marker.getGeometry());
        PlacemarkMapObject balloon = (PlacemarkMapObject) map.mapBalloons.getObjects().get(0);
        TextView name = balloon.getView().getView().findViewById(R.id.yk_balloon_name);
        TextView text = balloon.getView().getView().findViewById(R.id.yk_balloon_text);
        assertEquals("Легковой", name.getText().toString());
        assertTrue(text.getText().toString().startsWith("45 км/ч\n"));

        // Tapping the balloon opens the state screen, passing the balloon's user data as the id
        // extra.
        balloon.tap(balloon.getGeometry());
        Intent state = nextStartedActivity(1000);
        assertEquals(NewDeviceStatesActivity.class.getName(), state.getComponent().getClassName());
        assertEquals(String.valueOf(balloon.getUserData()), state.getStringExtra("id"));
    }

    @Test
    public void osmMarkersByStateAndBubbleOpensStateScreen() {
        NewYMactivityAll map = openAllMap("osm", "0 OR parent_id=500 OR parent_id=501)");
        assertTrue(waitUntil(() -> osmMarkers(map, AFOsmMarker.class).size() == 4, 10000));
        settle(map);
        // Markers are picked by title rather than by their position in the overlay list.
        Marker car = osmMarkers(map, AFOsmMarker.class).stream().filter(m -> m.getTitle().equals("Легковой")).findFirst().get();
        Bitmap moving = ((BitmapDrawable) car.getIcon()).getBitmap();
        assertTrue(moving.getWidth() > moving.getHeight());

        // the truck in Saint Petersburg stands apart from the Moscow devices
        Marker truck = osmMarkers(map, AFOsmMarker.class).stream().filter(m -> m.getTitle().equals("Грузовик")).findFirst().get();
        tap(map.osmmap, truck.getPosition());
        assertTrue(truck.isInfoWindowShown());
        // Clicking the bubble's background view in the open info window must open the state
        // screen.
        truck.getInfoWindow().getView().findViewById(R.id.bonuspack_buble_fon).performClick();
        Intent state = nextStartedActivity(1000);
        assertEquals(NewDeviceStatesActivity.class.getName(), state.getComponent().getClassName());
    }

    @Test
    public void clusterToggleGroupsNearbyDevicesOnBothMaps() {
        // Clustering is switched on before the screen opens, so the first draw is already
        // clustered.
        prefs.edit().putBoolean("map_cluster_toggle", true).commit();
        NewYMactivityAll ya = openAllMap("yandex", "0 OR parent_id=500 OR parent_id=501)");
        ClusterizedPlacemarkCollection[] clustered = new ClusterizedPlacemarkCollection[1];
        // The assignment inside the lambda keeps the cluster collection just checked, so it can be
        // inspected once its cluster list is non-empty.
        assertTrue(waitUntil(() -> ya.mapMarkers.getObjects().stream().anyMatch(o -> o instanceof ClusterizedPlacemarkCollection
                && !(clustered[0] = (ClusterizedPlacemarkCollection) o).getClusters().isEmpty()), 10000));
        // the three Moscow devices form one cluster showing its size; Saint Petersburg stays alone
        Cluster cluster = clustered[0].getClusters().get(0);
        assertEquals(3, cluster.getSize());
        assertTrue(cluster.getAppearance().getIcon() instanceof YaClusterImageProvider);
        // The icon id text_3 ties the cluster image to the cluster's size of 3.
        assertEquals("text_3", cluster.getAppearance().getIcon().getId());
        float zoom = ya.mapView.getMap().getCameraPosition().getZoom();
        cluster.tap();
        // A tap on the cluster must zoom the camera in by more than two levels from the zoom read
        // just before it.
        assertTrue(ya.mapView.getMap().getCameraPosition().getZoom() > zoom + 2);

        NewYMactivityAll osm = openAllMap("osm", "0 OR parent_id=500 OR parent_id=501)");
        // On osmdroid the three Moscow devices merge into one cluster marker and one plain marker
        // remains. Tapping the cluster must dissolve it into three plain markers.
        assertTrue(waitUntil(() -> osmMarkers(osm, AFOsmClusterMarker.class).size() == 1, 10000));
        settle(osm);
        assertEquals(1, osmMarkers(osm, AFOsmMarker.class).size());
        tap(osm.osmmap, osmMarkers(osm, AFOsmClusterMarker.class).get(0).getPosition());
        assertTrue(waitUntil(() -> osmMarkers(osm, AFOsmClusterMarker.class).isEmpty()
                && osmMarkers(osm, AFOsmMarker.class).size() == 3, 5000));
    }

    @Test
    public void devicesAtNegativeCoordinatesAreCentredBetweenThem() throws IOException {
        // 101 near Buenos Aires and 102 near Montevideo, on a server seeded so
        Path seed = Files.createTempFile("seed", ".json");
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)
                .replace("\"55.7558\"", "\"-34.6037\"").replace("\"37.6173\"", "\"-58.3816\"")
                .replace("\"59.9343\"", "\"-34.9011\"").replace("\"30.3351\"", "\"-56.1645\"").getBytes(StandardCharsets.UTF_8));
        // The running server is replaced by one started with port 0 and the edited seed, and the
        // server preference is pointed at its new base URL.
        server.stop();
        server = MonitoringServer.start(0, seed);
        prefs.edit().putString("server", server.getBaseUrl()).commit();
        NewYMactivityAll map = openAllMap("osm", "500 OR parent_id=501)");
        assertTrue(waitUntil(() -> osmMarkers(map, AFOsmMarker.class).size() == 2, 10000));
        settle(map);
        // The expected centre is the midpoint of the two devices: (-34.6037 + -34.9011) / 2 ≈
        // -34.75 and (-58.3816 + -56.1645) / 2 ≈ -57.27, each within 0.5°.
        assertEquals(-34.75, map.osmmap.getMapCenter().getLatitude(), 0.5);
        assertEquals(-57.27, map.osmmap.getMapCenter().getLongitude(), 0.5);
    }

    @Test
    public void emptyGroupOnFirstPageShowsNoDevicesDialog() {
        // With firstpage set to 1 and the empty group 999, both sources must show the no-devices
        // dialog. ShadowDialog.reset clears the previous round's dialog so only the new one is
        // matched.
        prefs.edit().putInt("firstpage", 1).putInt("cur_parent_id", 999).commit();
        for (String source : new String[]{"yandex", "osm"}) {
            ShadowDialog.reset();
            openAllMap(source, "999)");
            assertTrue(source, waitUntil(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                        && app.getString(R.string.no_dev_for_map).equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
            }, 10000));
        }
    }

    @Test
    public void singleDeviceOfTheGroupOpensItsMap() {
        // With one_device_enable set and group 501 holding one device, the all-devices screen
        // hands over to the single-device osmdroid map with that device's sid and latitude, then
        // finishes.
        prefs.edit().putBoolean("one_device_enable", true).putInt("cur_parent_id", 501).commit();
        NewYMactivityAll map = openAllMap("osm", "501)");
        Intent next = nextStartedActivity(1000);
        assertEquals(OSMMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("sid", 0));
        assertEquals("59.9343", next.getStringExtra("lat"));
        assertTrue(map.isFinishing());
    }
}
