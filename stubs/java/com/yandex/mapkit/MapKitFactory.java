// Stand-in for the map SDK's entry point: needs no key, holds one MapKit.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    private static final MapKit instance = new MapKit();

    public static void initialize(Context context) {
    }

    public static MapKit getInstance() {
        return instance;
    }
}
