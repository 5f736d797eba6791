// Stand-in for the map SDK's map object collection: keeps what is added until clear().
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapObjectCollection extends MapObject {
    private final Map map;
    private final List<MapObject> objects = new CopyOnWriteArrayList<>();

    MapObjectCollection(Map map) {
        this.map = map;
    }

    private <T extends MapObject> T add(T object) {
        objects.add(object);
        return object;
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(point));
    }

    /**
     * This stub drops the colours and the stroke width; the SDK draws the circle with them.
     */
    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(circle));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection(map));
    }

    public ClusterizedPlacemarkCollection addClusterizedPlacemarkCollection(ClusterListener clusterListener) {
        return add(new ClusterizedPlacemarkCollection(map, clusterListener));
    }

    public void clear() {
        objects.clear();
    }

    /** The objects added (child collections included), in order. */
    public List<MapObject> getObjects() {
        return Collections.unmodifiableList(objects);
    }
}
