/*
 * Shows a map centred on the device with markers for nearby shops, and keeps an unread-message
 * count and an unpaid-order dot up to date. LocationListener applies each valid fix to the map,
 * and whenever the position changes it posts the new coordinates to the nearby endpoint.
 * ShopLoadCallback then adds one marker per new coordinate pair, using plottedShopKeys to skip
 * shops already on the map. HeadingListener and LocationListener share direction, accuracy,
 * latitude and longitude, so either one can rebuild the same MyLocationData. Marker taps build an
 * InfoWindow from the marker's title and extra bundle. onResume restarts location, map and sensor
 * and re-checks orders, and onPause stops them.
 */
package cm.hetao.wopao.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.entity.ShopInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;

import com.alibaba.fastjson.JSON;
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
import com.yuyh.library.imgsel.utils.LogUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 附近
 */
@ContentView(R.layout.activity_nearby)
public class NearbyActivity extends BaseActivity implements IUnReadMessageObserver
{
    @ViewInject(R.id.mv_nearby)
    private                  MapView                   mapView;
    /**
     * Set in initMap and used by every listener; LocationListener skips fixes while it is still
     * null.
     */
    private                  BaiduMap                  baiduMap;  // 地图对象
    private                  LocationClient            locationClient;
    private                  LocationListener          locationListener;
    private                  MyLocationData            myLocationData;
    private                  SensorManager             sensorManager;
    private                  HeadingListener headingListener;
    /**
     * Radius of the latest fix, kept so heading updates redraw the accuracy circle with the same
     * value.
     */
    private                  float                     accuracy; // 精度
    private                  List<ShopInfo>            shopList; // 商家列表
    /**
     * Marker whose InfoWindow was built last; a tap on it toggles that window, and a tap on any
     * other marker rebuilds the window.
     */
    private                  Marker                    selectedMarker;
    private                  InfoWindow                infoWindow;
    /**
     * Flipped by map taps, marker taps and window taps so the toggle on the selected marker knows
     * which call to make.
     */
    private                  boolean                   infoWindowShown;  // InfoWindow是否显示
    /**
     * True until the first valid fix, which is the only one that centres and zooms the map.
     */
    private                  boolean                   firstFix    = true;
    /**
     * Position of the last fix that changed location; both stay 0.0 until then and are sent with
     * every shop request.
     */
    private                  double                    latitude    = 0.0;
    private                  double                    longitude   = 0.0;
    /**
     * Heading truncated to whole degrees, e.g. 87.9 becomes 87; location updates reuse it so the
     * arrow keeps its direction.
     */
    private                  int                       direction   = 0;
    /**
     * Raw sensor reading last applied to the map.
     */
    private                  double                    lastHeading = 0.0;
    /**
     * Coordinates of every plotted shop, each pair after a semicolon. For example, it is
     * ";30.1,120.2;30.3,120.4" after two shops. It only grows for the life of the activity.
     */
    private                  String                    plottedShopKeys = ""; // 已绑定在地图的shop的经纬度

    /**
     * initMap runs before initLocation so baiduMap exists when the location client is started and
     * its callbacks arrive; initListener also relies on baiduMap.
     */
    @Override
    protected void initView()
    {
        setPageState(stateMain);
        setTitleText("附近");
        initMap(); // 初始化百度地图
        initLocation(); // 初始化定位
        // 初始化传感器管理类
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Only created here; it is registered in onResume and unregistered in onPause, so it
        // receives events only while the activity is resumed.
        headingListener = new HeadingListener();
    }

    /**
     * 初始化百度地图
     */
    private void initMap()
    {
        // 隐藏地图的第二个子控件（ImageView）
        View child = mapView.getChildAt(1);
        // The child is hidden only if the second child is an ImageView; any other view is left as
        // it is.
        if (child instanceof ImageView)
        {
            child.setVisibility(View.GONE);
        }
        baiduMap = mapView.getMap();
        // The location layer must be on for setMyLocationData to draw the position marker.
        baiduMap.setMyLocationEnabled(true); // 打开定位图层
    }

    /**
     * 初始化定位
     */
    private void initLocation()
    {
        locationClient = new LocationClient(this);
        locationListener = new LocationListener();
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02"); // 国测局坐标
        // Requests a fix every 2000 ms while started; each fix goes through
        // LocationListener.onReceiveLocation.
        option.setScanSpan(2000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        locationClient.setLocOption(option);
        // Started here already, which is why onResume starts it only when it is not running.
        locationClient.start();
    }

    @Override
    protected void initListener()
    {
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // 单击地图隐藏InfoWindow
                baiduMap.hideInfoWindow();
                infoWindowShown = false;
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi)
            {
                // Returning false leaves POI taps to the map's default handling.
                return false;
            }
        });
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                // A tap on the selected marker itself toggles the current window.
                if (selectedMarker != null
                    && marker.equals(selectedMarker))
                {
                    // The same InfoWindow object is reused, so the address and phone text stay
                    // those of this marker.
                    if (infoWindowShown)
                    {
                        // 隐藏InfoWindow
                        baiduMap.hideInfoWindow();
                    }
                    else
                    {
                        // 显示InfoWindow
                        baiduMap.showInfoWindow(infoWindow);
                    }
                    infoWindowShown = !infoWindowShown;
                    // Returns false, as in the new-marker path, so the tap is not reported as
                    // consumed.
                    return false;
                }
                // Stored before the window is built because the window-click listener reads the
                // shop id and type from selectedMarker.
                selectedMarker = marker;
                // 获得marker中的数据
                View infoWindowView = View.inflate(context, R.layout.custom_info_window, null);
                TextView tvShop = (TextView) infoWindowView.findViewById(R.id.tv_info_window_shop);
                TextView tvAddress = (TextView) infoWindowView.findViewById(R.id.tv_info_window_address);
                TextView tvTel = (TextView) infoWindowView.findViewById(R.id.tv_info_window_tel);
                LatLng anchorLatLng = marker.getPosition();
                String shopText = marker.getTitle();
                Bundle bundle = marker.getExtraInfo();
                // The placeholder text appears only when the key is missing or its value is null;
                // ShopLoadCallback always puts both keys, so in practice a null address or phone
                // triggers it.
                CharSequence addressText = bundle.getCharSequence("address", "暂无地址信息");
                CharSequence telText = bundle.getCharSequence("tel", "暂无电话信息");
                tvShop.setText(shopText);
                tvAddress.setText(addressText);
                tvTel.setText(telText);
                // 点击InfoWindow监听
                InfoWindow.OnInfoWindowClickListener listener =  new InfoWindow.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick()
                    {
                        baiduMap.hideInfoWindow();
                        infoWindowShown = false;
                        // Reads selectedMarker, which is the marker this window was built for,
                        // since a new window replaces it on each tap of another marker.
                        Bundle extra = selectedMarker.getExtraInfo();
                        int shopId = extra.getInt("shop_id", 0);
                        CharSequence type = extra.getCharSequence("type", "");
                        // Opens shop details only for a nonzero shop_id with type "branch"; a
                        // "merchant" marker just closes the window.
                        if (shopId != 0 && !TextUtils.isEmpty(type)
                            && "branch".equals(String.valueOf(type)))
                        {
                            // 跳转到店铺详情界面
                            Intent intent = new Intent(context, ShopDetailActivity.class);
                            intent.putExtra("shop_id", shopId);
                            startActivity(intent);
                        }
                    }
                };

                // The window is drawn from the inflated view as a bitmap, anchored at the marker
                // position with a fixed vertical offset.
                infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(infoWindowView),
                    anchorLatLng, -47, listener);
                // 显示InfoWindow
                baiduMap.showInfoWindow(infoWindow);
                infoWindowShown = true;
                return false;
            }
        });

        // 注册未读消息数监听
        Conversation.ConversationType[] types = {Conversation.ConversationType.PRIVATE,
            Conversation.ConversationType.GROUP, Conversation.ConversationType.SYSTEM};
        // The observer receives one combined count for private, group and system conversations;
        // onDestroy removes it.
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this, types);
    }

    @Event({R.id.iv_back_my_location})
    private void onClick(View view)
    {
        // A single view is bound, so this check only guards against other ids.
        if (view.getId() == R.id.iv_back_my_location)
        {
            // 返回我的位置
            LatLng latLng = new LatLng(latitude, longitude);
            MapStatus.Builder builder = new MapStatus.Builder().target(latLng).zoom(16);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    /**
     * Left empty because shop data is requested from the location callback instead.
     */
    @Override
    protected void loadData()
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // 开始定位
        if (!locationClient.isStarted())
        {
            locationClient.start();
        }
        mapView.onResume();
        // The orientation sensor's values[0] is the azimuth in degrees, read by HeadingListener at
        // UI rate.
        sensorManager.registerListener(headingListener,
            sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
            SensorManager.SENSOR_DELAY_UI);
        // Runs on every resume, so the unpaid-order dot reflects orders paid on other screens.
        checkUnpaidOrders();
    }

    /**
     * 根据我的位置请求附近的商家
     */
    private void requestNearbyShops()
    {
        Map<String, String> map = new HashMap<>();
        map.put("lat", String.valueOf(latitude)); // 请求我的纬度
        map.put("lng", String.valueOf(longitude)); // 请求我的经度
        // Coordinates are sent as strings, e.g. 30.25 becomes "30.25"; the reply is handled by
        // ShopLoadCallback.
        String url = ApiUtils.buildSignedUrl("api/lbs/nearby/");
        HttpClient.getInstance().postMultipart(url, map, null, new ShopLoadCallback());
    }

    /**
     * 检查是否存在未支付的订单
     */
    private void checkUnpaidOrders()
    {
        String url = ApiUtils.buildSignedUrl("api/order/list/");
        Map<String, String> map = new HashMap<>();
        // Filters the order list to payment_status "0"; OrderCheckCallback only checks whether the
        // result is empty.
        map.put("payment_status", "0");
        HttpClient.getInstance().postMultipart(url, map, null, new OrderCheckCallback());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // 停止定位
        locationClient.stop();
        mapView.onPause();
        // Without this the sensor would keep delivering headings while the activity is not
        // visible.
        sensorManager.unregisterListener(headingListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // 移除定位监听
        locationClient.unRegisterLocationListener(locationListener);
        // 关闭定位图层
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        // Cleared after onDestroy so the view is not used again from this activity.
        mapView = null;
        // 移除未读消息数监听
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
    }

    /**
     * Badge slot 3 receives the total count; setMessageCount is defined in BaseActivity.
     */
    @Override
    public void onCountChanged(int count)
    {
        // Forwards the combined unread count for the conversation types registered in
        // initListener.
        setMessageCount(3, count);
    }

    /**
     * 监听定位服务回调
     */
    private class LocationListener extends BDAbstractLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // Drops null fixes, fixes that arrive before the map exists, and any fix with latitude
            // or longitude exactly 0.0.
            if (location == null || baiduMap == null
                || location.getLatitude() == 0.0 || location.getLongitude() == 0.0)
            {
                return;
            }
            double newLatitude = location.getLatitude(); // 获取纬度信息
            double newLongitude = location.getLongitude(); // 获取经度信息
            // Stored in the field so HeadingListener can rebuild location data with the same
            // radius.
            accuracy = location.getRadius(); // 获取定位精度
            // 构造定位数据
            myLocationData = new MyLocationData.Builder()
                .direction(direction)
                .latitude(newLatitude)
                .longitude(newLongitude)
                .accuracy(accuracy)
                .build();
            // 设置定位数据
            baiduMap.setMyLocationData(myLocationData);

            // FOLLOWING mode brings the map to the fix, then NORMAL mode stops it following later
            // fixes, and the overlook animation flattens the tilt to 0.
            if (firstFix)
            {
                firstFix = false;
                // 设置定位图层配置信息
                baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.FOLLOWING, true, null));
                // 移动地图到我的位置
                LatLng point = new LatLng(newLatitude, newLongitude);
                MapStatus.Builder builder = new MapStatus.Builder().target(point).zoom(16);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

                // 设置定位图层配置信息
                baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
                    MyLocationConfiguration.LocationMode.NORMAL, true, null));
                MapStatus.Builder updateBuilder = new MapStatus.Builder();
                updateBuilder.overlook(0); // 俯角设为0
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(updateBuilder.build()));
            }

            // Stops repeated fixes at the same spot from re-requesting shops; the first valid fix
            // always continues, because zeros were filtered above.
            if (newLatitude == latitude && newLongitude == longitude)
            {
                return;
            }
            latitude = newLatitude;
            longitude = newLongitude;
            requestNearbyShops();
        }
    }

    /**
     * 监听传感器方向值改变
     */
    private class HeadingListener implements SensorEventListener
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Azimuth in degrees, 0 to 360.
            double heading = event.values[0];
            // 只有当角度变化超过1°时，才去考虑旋转
            if (Math.abs(heading - lastHeading) > 1.0)
            {
                // 更新定位图层配置信息
                direction = (int) heading;
                // Uses the stored latitude and longitude, not a new fix, so only the direction
                // changes on screen.
                myLocationData = new MyLocationData.Builder()
                    .direction(direction) // 方向信息
                    .accuracy(accuracy)
                    .latitude(latitude)
                    .longitude(longitude)
                    .build();
                baiduMap.setMyLocationData(myLocationData);
                // Updated only when applied, so the 1° test compares with the heading shown. For
                // example, 10.0, 10.6, 11.2 rotates the icon at 11.2.
                lastHeading = heading; // 更新上次一的角度值
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {  }
    }

    /**
     * 监听请求附近商家的回调
     */
    private class ShopLoadCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            try
            {
                // 解析商家列表
                String response = ApiUtils.parseData(result);
                // If parsing throws, shopList keeps the previous list; its shops are already in
                // plottedShopKeys, so the loop adds nothing.
                shopList = JSON.parseArray(response, ShopInfo.class);
            }
            catch (Exception e)
            {
                LogUtils.e(e.toString());
            }

            // 在地图上绘制商家位置
            if (shopList != null)
            {
                for (ShopInfo shopInfo : shopList)
                {
                    // 判断商家的经纬度已经绑定在地图上
                    if ((plottedShopKeys + ";").contains(";" + shopInfo.getLat() + "," + shopInfo.getLng() + ";"))
                    {
                        // A shop is skipped when its exact coordinate pair is already plotted.
                        continue;
                    }
                    // 默认图标
                    BitmapDescriptor bitmap = BitmapDescriptorFactory
                        .fromResource(R.mipmap.an_store_dw);
                    // loadImage is given a fallback resource for each category and draws into this
                    // view, whose bitmap then becomes the icon.
                    ImageView tmpView = new ImageView(context);
                    // "branch" uses the store fallback, and "merchant" uses the park or gym
                    // fallback by category text; any other value keeps the default store resource.
                    switch (shopInfo.getType())
                    {
                        case "branch":
                            HttpClient.getInstance().loadImage(AppUrls.apiBaseUrl
                                + shopInfo.getCategory_icon(), R.mipmap.an_store_dw, tmpView);
                            bitmap = BitmapDescriptorFactory.fromView(tmpView);
                            break;
                        case "merchant":
                            switch (shopInfo.getCategory_text())
                            {
                                case "公园":
                                    HttpClient.getInstance().loadImage(AppUrls.apiBaseUrl
                                        + shopInfo.getCategory_icon(), R.mipmap.an_park_dw, tmpView);
                                    bitmap = BitmapDescriptorFactory.fromView(tmpView);
                                    break;
                                case "健身房":
                                    HttpClient.getInstance().loadImage(AppUrls.apiBaseUrl
                                        + shopInfo.getCategory_icon(), R.mipmap.an_gym_dw, tmpView);
                                    bitmap = BitmapDescriptorFactory.fromView(tmpView);
                                    break;
                                default:
                            }
                            break;
                        default:
                    }
                    // These keys are read back by the marker-click and window-click listeners.
                    Bundle bundle = new Bundle();
                    bundle.putInt("shop_id", shopInfo.getId());
                    bundle.putCharSequence("type", shopInfo.getType());
                    bundle.putCharSequence("address", shopInfo.getAddress());
                    bundle.putCharSequence("tel", shopInfo.getTel());
                    MarkerOptions marker = new MarkerOptions()
                        .position(new LatLng(shopInfo.getLat(), shopInfo.getLng())) // 坐标
                        .icon(bitmap) // 图标
                        .title(shopInfo.getName()) // 标题
                        .anchor(0.5f, 0.5f) // 图标锚点
                        .draggable(true) // 可拖拽
                        .extraInfo(bundle); // 设置数据
                    baiduMap.addOverlay(marker);
                    // 商家标记已经绑定在地图上
                    plottedShopKeys = plottedShopKeys + ";" + shopInfo.getLat() + "," + shopInfo.getLng();
                }
            }

        }

        /**
         * Errors are ignored, so existing markers stay as they are.
         */
        @Override
        public void onError(Throwable ex, boolean isOnCallback) { }
    }

    /**
     * 查询订单回调
     */
    private class OrderCheckCallback implements HttpClient.ResponseCallback
    {
        @Override
        public void onSuccess(String result)
        {
            List<OrderInfo> orderList = null;
            try
            {
                // 解析订单列表
                String response = ApiUtils.parseData(result);
                orderList = JSON.parseArray(response, OrderInfo.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The dot is shown for one or more unpaid orders and hidden for an empty list; a parse
            // failure leaves it unchanged.
            if (orderList != null && orderList.size() > 0)
            {
                // 显示消息小红点
                setMessageHasVisible(4, true);
            }
            else if (orderList != null)
            {
                // 隐藏消息小红点
                setMessageHasVisible(4, false);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {}
    }
}
