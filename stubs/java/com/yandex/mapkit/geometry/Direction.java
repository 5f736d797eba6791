// Stand-in for the map SDK's view direction (a plain value).
package com.yandex.mapkit.geometry;

public class Direction {
    private final double azimuth;

    public Direction(double azimuth) {
        this.azimuth = azimuth;
    }

    public double getAzimuth() {
        return azimuth;
    }
}
