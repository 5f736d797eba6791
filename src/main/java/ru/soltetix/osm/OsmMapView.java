/*
 * Map view that keeps every MapView constructor and reports a fixed maximum zoom level of 18 in
 * place of the base class value.
 */
package ru.soltetix.osm;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

//переопределение maxZoomLevel для карты OSM
public class OsmMapView extends MapView {
    /**
     * Each constructor passes straight to MapView, so the view can be inflated from XML or created
     * in code with its own tile provider.
     */
    public OsmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OsmMapView(Context context) {
        super(context);
    }

    public OsmMapView(Context context, MapTileProviderBase tileProvider) {
        super(context, tileProvider);
    }

    public OsmMapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler) {
        super(context, tileProvider, tileRequestCompleteHandler);
    }

    public OsmMapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs);
    }

    public OsmMapView(Context context, MapTileProviderBase tileProvider, Handler tileRequestCompleteHandler, AttributeSet attrs, boolean hardwareAccelerated) {
        super(context, tileProvider, tileRequestCompleteHandler, attrs, hardwareAccelerated);
    }

    /**
     * Zooming that is limited by getMaxZoomLevel stops at 18, whatever the tile source allows.
     */
    @Override
    public double getMaxZoomLevel(){
        return 18;
    }
}
