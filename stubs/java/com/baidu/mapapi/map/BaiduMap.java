// Stand-in for the Baidu Map SDK's BaiduMap: no renderer; it keeps what the app puts on the map
// (markers with their extra-info bundles, the shown info window, the map centre, my-location data)
// and calls the app's marker click listener. The my-location layer switch and configuration and the
// map click listener are taken and not kept (nothing here draws the layer or reports map taps).
// A user's tap reaches the app through performMarkerClick and performInfoWindowClick (for tests; the
// app does not call them). getMarkers, getInfoWindow, getMapStatus and getLocationData let a test
// read the kept state.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final List<Overlay> overlays = new ArrayList<>();
    private InfoWindow infoWindow;
    private MapStatus mapStatus = new MapStatus(null);
    private MyLocationData locationData;
    private OnMarkerClickListener markerClickListener;

    BaiduMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
    }

    // 未指定中心时保持当前中心
    public void animateMapStatus(MapStatusUpdate update) {
        if (update.mapStatus.target != null) {
            mapStatus = update.mapStatus;
        }
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.getOverlay();
        overlays.add(overlay);
        return overlay;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // ---- 以下供测试读取状态、模拟用户点击 ----

    public List<Marker> getMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void performInfoWindowClick() {
        if (infoWindow != null && infoWindow.listener != null) {
            infoWindow.listener.onInfoWindowClick();
        }
    }
}
