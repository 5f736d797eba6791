// Stand-in for the map SDK's clustering placemark collection: groups placemarks lying within
// a radius (screen px at the current zoom) when clusterPlacemarks is called.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClusterizedPlacemarkCollection extends MapObject {
    private final Map map;
    private final ClusterListener clusterListener;
    private final List<PlacemarkMapObject> placemarks = new CopyOnWriteArrayList<>();
    private volatile List<Cluster> clusters = Collections.emptyList();

    ClusterizedPlacemarkCollection(Map map, ClusterListener clusterListener) {
        this.map = map;
        this.clusterListener = clusterListener;
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(point);
        placemarks.add(placemark);
        return placemark;
    }

    /** Clusters only while the camera zoom is at most minZoom; above it every placemark stands alone. */
    public void clusterPlacemarks(double clusterRadius, int minZoom) {
        List<Cluster> found = new ArrayList<>();
        float zoom = map.getCameraPosition().getZoom();
        if (zoom <= minZoom) {
            double world = Map.worldSize(zoom);
            List<PlacemarkMapObject> rest = new ArrayList<>(placemarks);
            while (!rest.isEmpty()) {
                Point first = rest.get(0).getGeometry();
                List<PlacemarkMapObject> members = new ArrayList<>();
                members.add(rest.remove(0));
                for (Iterator<PlacemarkMapObject> it = rest.iterator(); it.hasNext(); ) {
                    PlacemarkMapObject placemark = it.next();
                    Point p = placemark.getGeometry();
                    double dx = (p.getLongitude() - first.getLongitude()) * world / 360;
                    double dy = (Map.mercatorY(p.getLatitude()) - Map.mercatorY(first.getLatitude())) * world / (2 * Math.PI);
                    if (Math.hypot(dx, dy) <= clusterRadius) {
                        members.add(placemark);
                        it.remove();
                    }
                }
                if (members.size() > 1) found.add(new Cluster(members));
            }
        }
        clusters = Collections.unmodifiableList(found);
        for (Cluster c : found) clusterListener.onClusterAdded(c);
    }

    /** The placemarks added, clustered or not. */
    public List<PlacemarkMapObject> getObjects() {
        return Collections.unmodifiableList(placemarks);
    }

    /** The clusters made by the last clusterPlacemarks call. */
    public List<Cluster> getClusters() {
        return clusters;
    }
}
