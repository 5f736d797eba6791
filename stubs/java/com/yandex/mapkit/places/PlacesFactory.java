// Stand-in for the map SDK's places entry point: makes panorama layers and panorama services.
package com.yandex.mapkit.places;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.places.panorama.PanoramaLayer;
import com.yandex.mapkit.places.panorama.PanoramaService;

public class PlacesFactory {
    private static final PlacesFactory instance = new PlacesFactory();

    public static PlacesFactory getInstance() {
        return instance;
    }

    public PanoramaLayer createPanoramaLayer(MapWindow mapWindow) {
        return new PanoramaLayer();
    }

    public PanoramaService createPanoramaService() {
        return new PanoramaService();
    }
}
