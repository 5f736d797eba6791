// Stand-in for the map SDK's panorama direction listener.
package com.yandex.mapkit.places.panorama;

public interface DirectionChangeListener {
    void onPanoramaDirectionChanged(Player player);
}
