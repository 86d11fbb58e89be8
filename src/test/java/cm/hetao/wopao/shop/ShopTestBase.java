package cm.hetao.wopao.shop;

import static cm.hetao.wopao.TestSupport.row;
import static cm.hetao.wopao.TestSupport.rowOrNull;
import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import cm.hetao.wopao.AppTestBase;
import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.NearbyActivity;
import cm.hetao.wopao.activity.ShopDetailActivity;
import cm.hetao.wopao.service.DeviceReserveService;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Ways into the shop screens as a user goes, and the host's part of the reservation service. */
abstract class ShopTestBase extends AppTestBase {

    static final String SHOP_1 = "蜗跑福田中心店";

    static BaiduMap map(Activity activity, int id) {
        return ((MapView) activity.findViewById(id)).getMap();
    }

    static Marker marker(BaiduMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** Home, the nearby tab, then the shop's marker and its info window. */
    ShopDetailActivity openShop(String mobile, String shopName) {
        signIn(mobile);
        click(launchApp(), R.id.ll_nearby);
        NearbyActivity nearby = follow(NearbyActivity.class);
        BaiduMap map = map(nearby, R.id.mv_nearby);
        idleUntil(() -> marker(map, shopName) != null);
        map.performMarkerClick(marker(map, shopName));
        map.performInfoWindowClick();
        ShopDetailActivity shop = follow(ShopDetailActivity.class);
        RecyclerView list = shop.findViewById(R.id.rv_snail_shop);
        idleUntil(() -> list.getAdapter().getItemCount() > 1);
        return shop;
    }

    /** Status and action texts of a device row ("" while the list reloads). */
    static String state(RecyclerView list, int position) {
        View row = rowOrNull(list, position);
        return row == null ? "" : text(row, R.id.tv_device_status) + " " + text(row, R.id.tv_device_preform);
    }

    /** Taps the action of a device row once the list has its rows. */
    void tap(RecyclerView list, int position) {
        idleUntil(() -> rowOrNull(list, position) != null);
        click(row(list, position).findViewById(R.id.tv_device_preform));
    }

    /** The host's part of startService: creates the started DeviceReserveService, runs it and lists it as running. */
    static ServiceController<DeviceReserveService> runReserveService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        ServiceController<DeviceReserveService> service =
                Robolectric.buildService(DeviceReserveService.class, intent).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DeviceReserveService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        return service;
    }

    /** The host's part of stopService: true when the app stopped the service, which is then destroyed. */
    static boolean stopReserveService(ServiceController<DeviceReserveService> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped == null || !DeviceReserveService.class.getName().equals(stopped.getComponent().getClassName())) {
            return false;
        }
        service.destroy();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        return true;
    }
}
