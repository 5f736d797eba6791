// Stand-in for osmbonuspack's radius clusterer: an overlay that draws its markers, grouping
// those within a radius of screen pixels into one cluster marker.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class RadiusMarkerClusterer extends Overlay {
    private static final int RADIUS_IN_PIXELS = 100;
    private final List<Marker> items = new ArrayList<>();
    private final List<Marker> shown = new ArrayList<>();

    public RadiusMarkerClusterer(Context ctx) {
    }

    public void add(Marker marker) {
        items.add(marker);
    }

    /** Groups the markers: each cluster takes every remaining marker within the radius of its first one. */
    public List<StaticCluster> clusterer(MapView mapView) {
        Projection projection = mapView.getProjection();
        List<StaticCluster> clusters = new ArrayList<>();
        List<Marker> rest = new ArrayList<>(items);
        while (!rest.isEmpty()) {
            Marker first = rest.remove(0);
            Point center = projection.toPixels(first.getPosition(), null);
            StaticCluster cluster = new StaticCluster(first.getPosition());
            cluster.add(first);
            for (int i = rest.size() - 1; i >= 0; i--) {
                Point p = projection.toPixels(rest.get(i).getPosition(), null);
                if (Math.hypot(p.x - center.x, p.y - center.y) <= RADIUS_IN_PIXELS) cluster.add(rest.remove(i));
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /**
     * The cluster marker gets no icon here, unlike osmbonuspack, which draws the cluster's size on
     * a cluster icon; the constructor's context is likewise unused.
     */
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        return marker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        shown.clear();
        for (StaticCluster cluster : clusterer(mapView)) {
            shown.add(cluster.getSize() == 1 ? cluster.getItem(0) : buildClusterMarker(cluster, mapView));
        }
        for (Marker marker : shown) marker.draw(canvas, mapView.getProjection());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).onSingleTapConfirmed(event, mapView)) return true;
        }
        return false;
    }
}
