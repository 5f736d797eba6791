// Stand-in for the map SDK's polyline object: keeps its geometry (stroke styles are not drawn).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {
    private final Polyline geometry;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public void setStrokeColor(int color) {
    }

    public void setStrokeWidth(float width) {
    }

    public void setOutlineColor(int color) {
    }

    public void setOutlineWidth(float width) {
    }
}
