// Stand-in for the map SDK's panorama search: answers at once with an id made of the point
// ("latitude,longitude"), which Player.openPanorama reads back.
package com.yandex.mapkit.places.panorama;

import com.yandex.mapkit.geometry.Point;

public class PanoramaService {
    public interface SearchListener {
        void onPanoramaSearchResult(String panoramaId);

        void onPanoramaSearchError(com.yandex.runtime.Error error);
    }

    public interface SearchSession {
    }

    public SearchSession findNearest(Point position, SearchListener searchListener) {
        searchListener.onPanoramaSearchResult(position.getLatitude() + "," + position.getLongitude());
        return new SearchSession() {
        };
    }
}
