// Stand-in for osmbonuspack's marker cluster: the markers grouped around a position.
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class StaticCluster {
    private final GeoPoint position;
    private final List<Marker> items = new ArrayList<>();

    /**
     * Package-private here; osmbonuspack's constructor and add are public.
     */
    StaticCluster(GeoPoint position) {
        this.position = position;
    }

    void add(Marker marker) {
        items.add(marker);
    }

    public int getSize() {
        return items.size();
    }

    public Marker getItem(int index) {
        return items.get(index);
    }

    public GeoPoint getPosition() {
        return position;
    }
}
