// Stand-in for the map SDK's map: no rendering; keeps the camera and the map objects.
// Screen math is Web Mercator with 256 px tiles: the world is 256 * 2^zoom px wide.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.mapview.MapView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapView view;
    private final MapObjectCollection mapObjects = new MapObjectCollection(this);
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final List<InputListener> inputListeners = new CopyOnWriteArrayList<>();
    private volatile CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 1, 0, 0);

    public Map(MapView view) {
        this.view = view;
    }

    static double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMinZoom() {
        return 0;
    }

    public float getMaxZoom() {
        return 21;
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    /** Delivers a tap on the map (on no map object) at point to the input listeners. */
    public void tap(Point point) {
        for (InputListener l : inputListeners) {
            l.onMapTap(this, point);
        }
    }

    /** Moves at once (zoom kept within min/max) and tells the camera listeners the move finished. */
    public void move(CameraPosition position) {
        float zoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), position.getZoom()));
        cameraPosition = new CameraPosition(position.getTarget(), zoom, 0, 0);
        for (CameraListener l : cameraListeners) {
            l.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
        }
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        move(position);
        if (callback != null) callback.onMoveFinished(true);
    }

    /** The position that centres the box and fits it into the view. */
    public CameraPosition cameraPosition(BoundingBox box) {
        Point sw = box.getSouthWest(), ne = box.getNorthEast();
        double width = Math.abs(ne.getLongitude() - sw.getLongitude()) * worldSize(0) / 360;
        double height = Math.abs(mercatorY(ne.getLatitude()) - mercatorY(sw.getLatitude())) * worldSize(0) / (2 * Math.PI);
        double zoom = Math.log(Math.min(view.getWidth() / width, view.getHeight() / height)) / Math.log(2);
        zoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), zoom));
        return new CameraPosition(new Point((sw.getLatitude() + ne.getLatitude()) / 2,
                (sw.getLongitude() + ne.getLongitude()) / 2), (float) zoom, 0, 0);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(view.screenToWorld(new ScreenPoint(0, 0)),
                view.screenToWorld(new ScreenPoint(view.getWidth(), 0)));
    }
}
