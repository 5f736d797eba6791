// Stand-in for the map SDK's map view: a plain View holding one Map; nothing is rendered.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {
    private final Map map = new Map(this);
    private final MapWindow mapWindow = new MapWindow(map);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return map;
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public float getScaleFactor() {
        return getResources().getDisplayMetrics().density;
    }

    /** The point under a view pixel: the camera target sits at the view centre (Web Mercator, 256 px tiles). */
    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double world = 256 * Math.pow(2, camera.getZoom());
        double lon = camera.getTarget().getLongitude() + (screenPoint.getX() - getWidth() / 2.0) * 360 / world;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.getTarget().getLatitude()) / 2))
                - (screenPoint.getY() - getHeight() / 2.0) * 2 * Math.PI / world;
        return new Point(Math.toDegrees(Math.atan(Math.sinh(y))), lon);
    }
}
