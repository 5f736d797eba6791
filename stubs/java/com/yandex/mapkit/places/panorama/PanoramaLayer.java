// Stand-in for the map SDK's street panorama layer; nothing is drawn.
package com.yandex.mapkit.places.panorama;

public class PanoramaLayer {
    public boolean isValid() {
        return true;
    }

    public void setStreetPanoramaVisible(boolean visible) {
    }
}
