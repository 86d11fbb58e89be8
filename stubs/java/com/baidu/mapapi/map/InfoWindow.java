// Stand-in for the Baidu Map SDK's InfoWindow: keeps its anchor position and the app's click
// listener (BaiduMap.performInfoWindowClick calls it); the icon and offset are not kept, as nothing
// draws the window.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
    final LatLng position;
    final OnInfoWindowClickListener listener;

    public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
        this.position = position;
        this.listener = listener;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    public LatLng getPosition() {
        return position;
    }
}
