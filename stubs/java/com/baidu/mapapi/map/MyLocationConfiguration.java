// Stand-in for the Baidu Map SDK's MyLocationConfiguration: how the my-location layer is shown;
// nothing draws the layer, so the settings are not kept.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
    }

    public enum LocationMode {
        NORMAL, FOLLOWING
    }
}
