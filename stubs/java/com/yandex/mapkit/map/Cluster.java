// Stand-in for the map SDK's cluster: its placemarks, an appearance placemark at their centre, tap listeners.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cluster {
    private final List<PlacemarkMapObject> placemarks;
    private final PlacemarkMapObject appearance;
    private final List<ClusterTapListener> tapListeners = new CopyOnWriteArrayList<>();

    Cluster(List<PlacemarkMapObject> placemarks) {
        this.placemarks = Collections.unmodifiableList(placemarks);
        double lat = 0, lon = 0;
        for (PlacemarkMapObject p : placemarks) {
            lat += p.getGeometry().getLatitude();
            lon += p.getGeometry().getLongitude();
        }
        appearance = new PlacemarkMapObject(new Point(lat / placemarks.size(), lon / placemarks.size()));
    }

    public List<PlacemarkMapObject> getPlacemarks() {
        return placemarks;
    }

    public int getSize() {
        return placemarks.size();
    }

    public PlacemarkMapObject getAppearance() {
        return appearance;
    }

    public void addClusterTapListener(ClusterTapListener listener) {
        tapListeners.add(listener);
    }

    /** Delivers a tap on the cluster, as the renderer would: listeners in turn until one handles it. */
    public boolean tap() {
        for (ClusterTapListener l : tapListeners) {
            if (l.onClusterTap(this)) return true;
        }
        return false;
    }
}
