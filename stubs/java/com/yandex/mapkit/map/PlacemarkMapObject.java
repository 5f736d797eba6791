// Stand-in for the map SDK's placemark: keeps its position and its icon or view.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private ViewProvider view;

    PlacemarkMapObject(Point geometry) {
        this.geometry = geometry;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public ImageProvider getIcon() {
        return icon;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
        view = null;
    }

    public ViewProvider getView() {
        return view;
    }

    /**
     * This stub ignores the style, while the SDK applies it to the view.
     */
    public void setView(ViewProvider view, IconStyle style) {
        this.view = view;
        icon = null;
    }
}
