/*
 * Draws a marker on top of a filled circle of radius lbsRadius around its position, with colours
 * and stroke width taken from resources.
 */
package ru.soltetix.osm;

import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

import ru.soltetix.R;

public class AFOsmMarker extends Marker {
    public double lbsRadius;
    public AFOsmMarker(MapView mapView, double lbsRad) {
        super(mapView);
        lbsRadius = lbsRad;
    }

    @Override
    public void draw(final Canvas pCanvas, final MapView pMapView, final boolean pOnlyShadows) {
        // The circle is rebuilt on every draw, so it follows the current position and radius. It
        // is drawn before super.draw so the marker icon stays on top.
        Polygon oval = new Polygon(pMapView);
        oval.setPoints(Polygon.pointsAsCircle(super.getPosition(), lbsRadius));
        oval.setFillColor(pMapView.getContext().getResources().getColor(R.color.soltetix_map_aprox));
        oval.setStrokeWidth(Integer.parseInt(pMapView.getContext().getString(R.string.osm_oval_stroke)));
        oval.setStrokeColor(pMapView.getContext().getResources().getColor(R.color.soltetix_map_aprox_stroke));
        oval.draw(pCanvas, pMapView, pOnlyShadows);

        super.draw(pCanvas, pMapView, pOnlyShadows);
    }
}
