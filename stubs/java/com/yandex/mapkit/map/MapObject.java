// Stand-in for the map SDK's map object: keeps user data, z-index, visibility and tap listeners.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapObject {
    private final List<MapObjectTapListener> tapListeners = new CopyOnWriteArrayList<>();
    private Object userData;
    private float zIndex;
    private boolean visible = true;

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    /** Delivers a tap at point, as the renderer would: listeners in turn until one handles it. */
    public boolean tap(Point point) {
        for (MapObjectTapListener l : tapListeners) {
            if (l.onMapObjectTap(this, point)) return true;
        }
        return false;
    }
}
