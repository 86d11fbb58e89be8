/*
 * Shows a shop's position on a map together with the user's own position and heading. initData
 * reads the shop name, address, coordinates and category icon path from the intent. initView
 * enables the my-location layer and starts a location client that delivers repeated fixes.
 * ShopLocationListener and ShopSensorListener share myLat, myLng, accuracy and direction, and each
 * rebuilds MyLocationData from the latest value of all four, so a position fix keeps the current
 * heading and a heading change keeps the current position. loadData adds one marker for the shop;
 * tapping it builds or toggles an info window with the name and address. The lifecycle methods
 * start and stop the location client, map view and orientation listener in step with the activity.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.HttpClient;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_map_shop_position)
public class MapShopPositionActivity extends BaseActivity {

    /**
     * Defaults only; initData replaces the strings with getStringExtra results, which are null
     * when the extras are absent, and the coordinates with 0.0.
     */
    private String shopName = "";
    private String shopAddress = "";
    private double shopLat = 0.0;
    private double shopLng = 0.0;
    private String categoryIcon;

    @ViewInject(R.id.mv_shop_position)
    private MapView mapView;
    private BaiduMap baiduMap;
    private LocationClient locationClient;
    private ShopLocationListener locationListener;
    private MyLocationData locationData;
    private SensorManager sensorManager;
    private ShopSensorListener sensorListener;

    /**
     * Radius of the last accepted fix, reused by the sensor listener when it rebuilds the location
     * data.
     */
    private float accuracy;
    /**
     * Marker whose info window was built most recently; its title decides whether a tap toggles
     * the existing window or builds a new one.
     */
    private Marker shopMarker;
    private InfoWindow infoWindow;
    /**
     * Mirrors whether infoWindow is on screen, because the map-click, marker-click and
     * window-click handlers all hide or show it.
     */
    private boolean infoWindowShown;

    /**
     * Cleared on the first accepted fix, so the camera is sent to the shop only once.
     */
    private boolean firstLocation = true;

    private double myLat = 0.0;
    private double myLng = 0.0;
    private int direction = 0;
    /**
     * Orientation reading last applied; readings within 1 degree of it are ignored.
     */
    private double lastSensorValue = 0.0;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        shopName = intent.getStringExtra("shop_name");
        shopAddress = intent.getStringExtra("shop_address");
        shopLat = intent.getDoubleExtra("shop_lat", 0.0);
        shopLng = intent.getDoubleExtra("shop_lng", 0.0);
        categoryIcon = intent.getStringExtra("category_icon");
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("店铺位置");

        initMap();

        startLocation();
    }

    private void initMap() {
        //隐藏地图中索引为1的ImageView子视图
        View child = mapView.getChildAt(1);
        if (child != null && (child instanceof ImageView)) {
            child.setVisibility(View.GONE);
        }

        baiduMap = mapView.getMap();
        // Turns on the my-location layer that both listeners feed through setMyLocationData;
        // onDestroy turns it off again.
        baiduMap.setMyLocationEnabled(true);

        //获取传感器管理器
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        //初始化监听器
        sensorListener = new ShopSensorListener();
    }

    private void startLocation() {
        locationClient = new LocationClient(this);

        locationListener = new ShopLocationListener();
        locationClient.registerLocationListener(locationListener);

        LocationClientOption locationOption = new LocationClientOption();
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationOption.setCoorType("gcj02");
        // A 2000 ms scan span makes the client report a fix every 2 seconds instead of once, which
        // keeps myLat and myLng current for the back-to-my-location button.
        locationOption.setScanSpan(2000);
        locationOption.setIsNeedAddress(true);
        locationOption.setNeedDeviceDirect(true);
        locationClient.setLocOption(locationOption);
        //发起定位请求
        locationClient.start();
    }

    @Override
    protected void initListener() {
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map also resets the flag, so the next tap on the shop marker shows
                // the window rather than trying to hide it.
                baiduMap.hideInfoWindow();
                infoWindowShown = false;
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Markers are matched by title, not by object, so any marker whose title equals
                // the stored one toggles the existing window.
                if (shopMarker != null &&
                        marker.getTitle().equals(shopMarker.getTitle())) {
                    if (infoWindowShown) {
                        baiduMap.hideInfoWindow();
                    } else {
                        baiduMap.showInfoWindow(infoWindow);
                    }
                    infoWindowShown = !infoWindowShown;
                    return false;
                }
                shopMarker = marker;

                View infoWindowView = View.inflate(context, R.layout.custom_info_window, null);
                TextView shopView = infoWindowView.findViewById(R.id.tv_info_window_shop);
                TextView addressView = infoWindowView.findViewById(R.id.tv_info_window_address);

                LatLng position = marker.getPosition();
                String shop = marker.getTitle();
                // The address is read back from the bundle loadData attached as extra info; the
                // default text is used when that key is absent or holds null.
                CharSequence address = marker.getExtraInfo().getCharSequence("address", "暂无地址信息");

                shopView.setText(shop);
                addressView.setText(address);

                InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick() {
                        baiduMap.hideInfoWindow();
                        infoWindowShown = false;
                    }
                };

                // The same view is turned into a bitmap, anchored at the marker position, with -47
                // passed as the window's y offset and the listener that hides it on tap.
                infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(infoWindowView), position, -47, listener);
                baiduMap.showInfoWindow(infoWindow);
                infoWindowShown = true;

                return false;
            }
        });
    }

    @Event({R.id.iv_back_my_location})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back_my_location:
                // Uses the last fix stored by ShopLocationListener, which is (0.0, 0.0) until a
                // fix with both coordinates non-zero has arrived.
                LatLng location = new LatLng(myLat, myLng);
                MapStatus.Builder builder = new MapStatus.Builder().target(location).zoom(16f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                break;
        }
    }

    @Override
    protected void loadData() {
        ImageView iconView = new ImageView(context);
        // The icon URL is the API base URL followed by the category icon path; fromView on the
        // next line turns iconView into a bitmap at that moment, so the marker shows whatever
        // loadImage has put into the view by then.
        HttpClient.getInstance().loadImage(AppUrls.apiBaseUrl + categoryIcon,
                R.mipmap.an_store_dw, iconView);
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(iconView);

        Bundle bundle = new Bundle();
        // Stored under the key the marker-click listener reads from getExtraInfo.
        bundle.putCharSequence("address", shopAddress);

        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions()
                .position(new LatLng(shopLat, shopLng))
                .icon(bitmap)
                .title(shopName)
                .anchor(0.5f, 0.5f)
                .draggable(true)
                .extraInfo(bundle);

        //在地图上添加Marker，并显示
        baiduMap.addOverlay(option);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the client, so it is restarted here; the isStarted check skips the start
        // when the client is already running.
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
        mapView.onResume();

        //注册传感器监听器
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with the restart in onResume, this limits location updates to the time the
        // activity is in the foreground.
        locationClient.stop();
        mapView.onPause();

        //解除传感器监听器
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener first keeps fixes from reaching a map whose view is being
        // destroyed; mapView is then nulled.
        locationClient.unRegisterLocationListener(locationListener);
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
    }

    private class ShopLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null || baiduMap == null) {
                return;
            }

            // A latitude or longitude of exactly 0.0 is treated as no fix and dropped, so myLat
            // and myLng keep their last accepted values.
            if (bdLocation.getLatitude() == 0.0 ||
                    bdLocation.getLongitude() == 0.0) {
                return;
            }

            myLat = bdLocation.getLatitude();
            myLng = bdLocation.getLongitude();
            accuracy = bdLocation.getRadius();

            //设置定位数据
            locationData = new MyLocationData.Builder()
                    .direction(direction)
                    .latitude(myLat)
                    .longitude(myLng)
                    .accuracy(accuracy)
                    .build();
            baiduMap.setMyLocationData(locationData);

            // The configuration ends in NORMAL mode, and on this first fix only the camera is
            // moved to the shop at zoom 16, not to the user.
            if (firstLocation) {
                firstLocation = false;

                baiduMap.setMyLocationConfiguration(new MyLocationConfiguration
                        (MyLocationConfiguration.LocationMode.FOLLOWING, true, null));
                baiduMap.setMyLocationConfiguration(new MyLocationConfiguration
                        (MyLocationConfiguration.LocationMode.NORMAL, true, null));

                LatLng latLng = new LatLng(shopLat, shopLng);
                MapStatus.Builder builder = new MapStatus.Builder().target(latLng).zoom(16f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }
    }

    private class ShopSensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            //接收传感器事件，旋转角度赋值给direction
            double sensorX = event.values[SensorManager.DATA_X];
            //角度变化超过1度时才刷新
            if (Math.abs(sensorX - lastSensorValue) > 1) {
                // For example, with lastSensorValue 90.0 a reading of 90.8 is ignored, while 91.5
                // sets direction to 91 (truncated) and lastSensorValue to 91.5, so the next
                // threshold is measured from 91.5.
                direction = (int) sensorX;
                //刷新界面
                locationData = new MyLocationData.Builder()
                        .direction(direction)
                        .accuracy(accuracy)
                        .latitude(myLat)
                        .longitude(myLng)
                        .build();
                // Reuses the stored position and accuracy so only the heading changes; before the
                // first accepted fix these are still 0.0.
                baiduMap.setMyLocationData(locationData);
                lastSensorValue = sensorX;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
