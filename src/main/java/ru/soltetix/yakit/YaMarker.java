/*
 * Groups the map objects for one tracked item by its sid: a placemark, a balloon placemark and a
 * circle. The static numbers hold shared z levels and sizes.
 */
package ru.soltetix.yakit;

import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;

public class YaMarker {
    public static float BalloonZ = 100;
    public static float MarkerZ = 10;
    public static float OvalZ = 5;
    public static int OvalStrokeWidth = 2;
    public static float anchorY = 1.2f;

    public long sid;
    public PlacemarkMapObject mMark;
    public PlacemarkMapObject mBalloon;
    public CircleMapObject mOval;

    public YaMarker(long id) {
        sid = id;
    }
}
