// Stand-in for the map SDK's panorama change listener.
package com.yandex.mapkit.places.panorama;

public interface PanoramaChangeListener {
    void onPanoramaChanged(Player player);
}
