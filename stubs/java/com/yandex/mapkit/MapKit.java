// Stand-in for the map SDK's runtime object; there is nothing to start or stop.
package com.yandex.mapkit;

public class MapKit {
    public void onStart() {
    }

    public void onStop() {
    }
}
