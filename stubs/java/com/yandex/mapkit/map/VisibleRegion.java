// Stand-in for the map SDK's visible region (the corners the callers read).
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public class VisibleRegion {
    private final Point topLeft;
    private final Point topRight;

    VisibleRegion(Point topLeft, Point topRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
    }

    public Point getTopLeft() {
        return topLeft;
    }

    public Point getTopRight() {
        return topRight;
    }
}
