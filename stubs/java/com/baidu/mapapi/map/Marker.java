// Stand-in for the Baidu Map SDK's Marker: a point overlay with its title and position.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    String title;
    LatLng position;

    Marker() {
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
