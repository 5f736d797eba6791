// Stand-in for the map SDK's panorama player: records the opened panorama and tells the change
// listeners; nothing is shown.
package com.yandex.mapkit.places.panorama;

import com.yandex.mapkit.geometry.Direction;
import com.yandex.mapkit.geometry.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * direction() is always 0, direction listeners never fire and enable methods do nothing, unlike
 * the map SDK, which tracks heading and enables those controls.
 */
public class Player {
    private final List<PanoramaChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<DirectionChangeListener> directionListeners = new CopyOnWriteArrayList<>();
    private Point position;

    Player() {
    }

    /** Takes an id as PanoramaService makes it: "latitude,longitude". */
    public void openPanorama(String panoramaId) {
        String[] latLon = panoramaId.split(",");
        position = new Point(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        for (PanoramaChangeListener l : changeListeners) {
            l.onPanoramaChanged(this);
        }
    }

    public void addPanoramaChangeListener(PanoramaChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addDirectionChangeListener(DirectionChangeListener listener) {
        directionListeners.add(listener);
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
