// Stand-in for the map SDK's camera animation (no renderer: moves are instant).
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH, LINEAR }

    public Animation(Type type, float duration) {
    }
}
