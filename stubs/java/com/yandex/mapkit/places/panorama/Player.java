// Stand-in for the map SDK's panorama player: records the opened panorama; nothing is shown.
package com.yandex.mapkit.places.panorama;

import com.yandex.mapkit.geometry.Direction;
import com.yandex.mapkit.geometry.Point;

public class Player {
    private Point position;

    Player() {
    }

    /** Takes an id as PanoramaService makes it: "latitude,longitude". */
    public void openPanorama(String panoramaId) {
        String[] latLon = panoramaId.split(",");
        position = new Point(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
    }

    public Point position() {
        return position;
    }

    public Direction direction() {
        return new Direction(0);
    }

    public void enableMove() {
    }

    public void enableRotation() {
    }

    public void enableZoom() {
    }

    public void enableMarkers() {
    }
}
