// Stand-in for the map SDK's icon style; nothing is drawn, so the anchor is not kept.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {
    public IconStyle setAnchor(PointF anchor) {
        return this;
    }
}
