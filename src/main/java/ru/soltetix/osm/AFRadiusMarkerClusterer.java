/*
 * Extends the radius clusterer so that tapping a cluster marker zooms the map to the box that
 * encloses the cluster's markers. When a cluster marker is built, the latitude and longitude
 * extremes of its members are computed once. They are then captured in a click listener that
 * centres and zooms the map on that box.
 */
package ru.soltetix.osm;

import android.content.Context;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class AFRadiusMarkerClusterer extends RadiusMarkerClusterer {
    public AFRadiusMarkerClusterer(Context ctx) {
        super(ctx);
    }

    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker m = super.buildClusterMarker(cluster,mapView);
        // Storing the cluster on the marker lets later handlers reach its members.
        m.setRelatedObject(cluster); //save the cluster in relatedObj

        // Each bound starts at the opposite extreme, so the first marker replaces all four. For
        // example, markers at (55.7, 37.6) and (55.8, 37.5) give up 55.8, down 55.7, east 37.6 and
        // west 37.5.
        double up = -Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        double down = Double.MAX_VALUE;
        double west = Double.MAX_VALUE;
        for (int i = 0; i < cluster.getSize(); i++) {
            Marker marker = cluster.getItem(i);
            double markerlat = marker.getPosition().getLatitude();
            double markerlon = marker.getPosition().getLongitude();
            up = Math.max(markerlat, up);
            down = Math.min(markerlat, down);
            east = Math.max(markerlon, east);
            west = Math.min(markerlon, west);
        }

        // final copies of the cluster bounds for the click listener
        final double boxUp = up;
        final double boxEast = east;
        final double boxDown = down;
        final double boxWest = west;

        m.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                // An empty cluster leaves the starting values untouched, so the click is ignored
                // instead of building a box from them.
                if ((boxUp == -Double.MAX_VALUE) || (boxEast == -Double.MAX_VALUE) || (boxDown == Double.MAX_VALUE) || (boxWest == Double.MAX_VALUE)) {
                    return false;
                }

                BoundingBox bb = new BoundingBox(boxUp, boxEast, boxDown, boxWest);

                mapView.getController().setCenter(new GeoPoint((boxUp + boxDown) / 2.0, (boxEast + boxWest) / 2.0));
                mapView.zoomToBoundingBox(bb, false);
                mapView.invalidate();

                // Returning false leaves the click unconsumed after zooming.
                return false;
            }
        });

        return m;
    }
}
