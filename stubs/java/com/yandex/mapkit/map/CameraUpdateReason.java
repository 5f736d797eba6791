// Stand-in for the map SDK's camera update reason; every move here comes from the application.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { APPLICATION }
