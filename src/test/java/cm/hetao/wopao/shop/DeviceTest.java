/*
 * Exercises a shop's device list and device screens against the test server through ShopTestBase's
 * helpers: openShop, tap, state, and the reserve-service start and stop. The tests cover paging,
 * and reserving, cancelling, queueing and finishing both from the list and from a device's screen.
 * They also check the action each state offers, and the server's reasons when the shown state is
 * stale, including an expired session that leads back to login. openDevice waits for a list row,
 * opens its screen and waits for its action text. reserveAs sends a signed reserve request
 * straight over HTTP as another member, so the server changes without the app knowing.
 */
package cm.hetao.wopao.shop;

import static cm.hetao.wopao.TestSupport.row;
import static cm.hetao.wopao.TestSupport.rowOrNull;
import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.DeviceDetailActivity;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.OrderDetailActivity;
import cm.hetao.wopao.activity.ShopDetailActivity;
import cm.hetao.wopao.service.DeviceReserveService;
import cm.hetao.wopao.util.CipherUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends ShopTestBase {

    @Test
    public void shopListsItsDevicesPageByPage() {
        ShopDetailActivity shop = openShop("13800138000", SHOP_1);
        RecyclerView list = shop.findViewById(R.id.rv_snail_shop);
        SmartRefreshLayout refresh = shop.findViewById(R.id.rfl_snail_shop);
        assertEquals(11, list.getAdapter().getItemCount()); // 头部 + 第1页10台
        // Position 0 is the header, so row 1 holds device 1.
        View row = row(list, 1);
        // state joins the row's state text and its action label, here "空闲 预约".
        assertEquals("1号跑步机 跑步机 5元30分钟 空闲 预约", text(row, R.id.tv_device_name) + " "
                + text(row, R.id.tv_device_type_name) + " " + text(row, R.id.tv_device_price) + " " + state(list, 1));

        // Page 2 adds two rows, taking the adapter from 11 to 13.
        refresh.autoLoadMore();
        idleUntil(() -> list.getAdapter().getItemCount() == 13);
        assertEquals("2号按摩椅", text(row(list, 12), R.id.tv_device_name));
        refresh.autoLoadMore(); // 第3页为空：没有更多
        idleUntil(() -> visibleTexts(shop).contains("────── 我是有底线的 ──────"));
        assertEquals(13, list.getAdapter().getItemCount());

        // A refresh reloads only page 1, so the count drops back to 11 and the end-of-list footer
        // goes away.
        refresh.autoRefresh();
        idleUntil(() -> list.getAdapter().getItemCount() == 11 && !visibleTexts(shop).contains("────── 我是有底线的 ──────"));

        // Row 4 holds device 4, which is under maintenance; its screen shows that state where the
        // action would be.
        click(row(list, 4));
        DeviceDetailActivity detail = follow(DeviceDetailActivity.class);
        idleUntil(() -> text(detail, R.id.tv_device_name).length() > 0);
        assertEquals("4号跑步机 5元30分钟 维护中", text(detail, R.id.tv_device_name) + " "
                + text(detail, R.id.tv_device_price) + " " + text(detail, R.id.tv_device_preform));
    }

    @Test
    public void reserveCancelQueueAndFinishFromTheShopsList() {
        ShopDetailActivity shop = openShop("13900139000", SHOP_1); // 正在用2号
        RecyclerView list = shop.findViewById(R.id.rv_snail_shop);

        tap(list, 1);
        awaitToast("预约成功");
        // Reserving starts DeviceReserveService; the test checks its branch, device and
        // reserve_timeout extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("1 1 840", started.getIntExtra("branch_id", 0) + " " + started.getIntExtra("device_id", 0)
                + " " + started.getIntExtra("reserve_timeout", 0));
        ServiceController<DeviceReserveService> service = runReserveService();
        idleUntil(() -> "预约中 取消".equals(state(list, 1)));
        tap(list, 1);
        awaitToast("取消预约成功");
        // Cancelling the reservation is expected to stop the service that reserving started.
        assertTrue(stopReserveService(service));
        idleUntil(() -> "空闲 预约".equals(state(list, 1)));

        assertEquals("预约中 排队", state(list, 3)); // 别人预约的
        tap(list, 3);
        awaitToast("排队成功");
        idleUntil(() -> "排队中 取消".equals(state(list, 3)));
        tap(list, 3);
        awaitToast("取消排队成功");
        idleUntil(() -> "预约中 排队".equals(state(list, 3)));

        assertEquals("运动中 结束", state(list, 2));
        // The running order id is read before the tap, then compared with the order screen that
        // finishing opens.
        int orderId = server.device(2).getIntValue("running_by_order_id");
        tap(list, 2);
        awaitToast("结束运动成功");
        OrderDetailActivity order = follow(OrderDetailActivity.class);
        assertEquals(orderId, order.getIntent().getIntExtra("order_id", 0));
        JSONObject finished = server.order(orderId);
        // Finishing ends the order with a 5.00 fee and payment_status 0.
        assertEquals("已结束 5.00 0", finished.getString("status_text") + " " + finished.getString("fee")
                + " " + finished.getIntValue("payment_status"));
    }

    @Test
    public void reserveCancelQueueAndFinishFromADevicesScreen() {
        ShopDetailActivity shop = openShop("13600136000", SHOP_1); // 正在用8号
        RecyclerView list = shop.findViewById(R.id.rv_snail_shop);

        DeviceDetailActivity device = openDevice(list, 1);
        assertEquals("预约", text(device, R.id.tv_device_preform));
        click(device, R.id.tv_device_preform);
        awaitToast("预约成功");
        ServiceController<DeviceReserveService> service = runReserveService();
        idleUntil(() -> "取消预约".equals(text(device, R.id.tv_device_preform)));
        click(device, R.id.tv_device_preform);
        // The device screen's cancel toast reads 取消成功, not the list's 取消预约成功.
        awaitToast("取消成功");
        assertTrue(stopReserveService(service));
        idleUntil(() -> "预约".equals(text(device, R.id.tv_device_preform)));

        DeviceDetailActivity inUse = openDevice(list, 3); // 他人预约中
        assertEquals("排队", text(inUse, R.id.tv_device_preform));
        click(inUse, R.id.tv_device_preform);
        awaitToast("排队成功");
        idleUntil(() -> "取消排队".equals(text(inUse, R.id.tv_device_preform)));
        click(inUse, R.id.tv_device_preform);
        awaitToast("取消排队成功");
        idleUntil(() -> "排队".equals(text(inUse, R.id.tv_device_preform)));

        DeviceDetailActivity mine = openDevice(list, 8);
        assertEquals("结束运动", text(mine, R.id.tv_device_preform));
        int orderId = server.device(8).getIntValue("running_by_order_id");
        click(mine, R.id.tv_device_preform);
        awaitToast("结束运动成功");
        assertEquals(orderId, follow(OrderDetailActivity.class).getIntent().getIntExtra("order_id", 0));
        // After finishing, device 8's server status is back to 0.
        assertEquals(0, server.device(8).getIntValue("status"));
    }

    @Test
    public void leavesTheQueueOfADeviceInUseFromItsScreen() {
        ShopDetailActivity shop = openShop("13700137000", SHOP_1); // 排队2号，2号有人在用
        DeviceDetailActivity device = openDevice(shop.findViewById(R.id.rv_snail_shop), 2);
        assertEquals("取消排队", text(device, R.id.tv_device_preform));
        click(device, R.id.tv_device_preform);
        awaitToast("取消排队成功");
        idleUntil(() -> "排队".equals(text(device, R.id.tv_device_preform)));
        click(device, R.id.tv_device_preform); // 服务器已不在队列中：可以再排
        awaitToast("排队成功");
    }

    @Test
    public void eachDeviceStateOffersItsOwnAction() {
        ShopDetailActivity shop = openShop("13700137000", SHOP_1); // 预约了3号，排队2号
        RecyclerView list = shop.findViewById(R.id.rv_snail_shop);
        // Device 8 is in use by another member, so it offers 排队 rather than 结束.
        assertEquals("空闲 预约|排队中 取消|预约中 取消|维护中 维护|运动中 排队", state(list, 1) + "|" + state(list, 2)
                + "|" + state(list, 3) + "|" + state(list, 4) + "|" + state(list, 8));

        // The toast count is taken before tapping the device under maintenance, so any toast the
        // tap shows would raise it.
        int toasts = ShadowToast.shownToastCount();
        tap(list, 4); // 维护中：什么都不做
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        tap(list, 2);
        awaitToast("取消排队成功");
        idleUntil(() -> "运动中 排队".equals(state(list, 2)));
        tap(list, 8);
        awaitToast("排队成功");
        idleUntil(() -> "排队中 取消".equals(state(list, 8)));
    }

    @Test
    public void actionsOnAStaleStateFailWithTheServersReason() throws Exception {
        ShopDetailActivity shop = openShop("13800138000", SHOP_1);
        RecyclerView list = shop.findViewById(R.id.rv_snail_shop);

        // The list still shows device 1 as free, so the tap reaches the server and fails with its
        // reason as a second toast.
        reserveAs("13600136000", 1); // 别人先约了1号
        tap(list, 1);
        awaitToast("预约失败");
        assertTrue(ShadowToast.showedToast("设备当前不可预约"));

        tap(list, 5);
        awaitToast("预约成功");
        idleUntil(() -> "预约中 取消".equals(state(list, 5)));
        // Moves the server clock 900,001 ms, past the reservations' lifetime, while the list still
        // shows the old states.
        server.advanceTime(15 * 60 * 1000L + 1000); // 预约都过期了
        tap(list, 5);
        awaitToast("取消预约失败");
        assertTrue(ShadowToast.showedToast("您没有预约该设备"));
        tap(list, 3); // 3号已空闲
        awaitToast("排队失败");
        assertTrue(ShadowToast.showedToast("设备空闲，无需排队"));

        server.expireSession("13800138000"); // 令牌失效：回到登录
        tap(list, 6);
        // Waits for any started activity, then expects it to be the login screen marked as an
        // expired session.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(follow(LoginActivity.class).getIntent().getBooleanExtra("is_expire", false));
    }

    DeviceDetailActivity openDevice(RecyclerView list, int position) {
        // The row may not be laid out yet after the list loads, so the test waits for it before
        // clicking.
        idleUntil(() -> rowOrNull(list, position) != null);
        click(row(list, position));
        DeviceDetailActivity device = follow(DeviceDetailActivity.class);
        // A non-empty action text means the device's details have loaded.
        idleUntil(() -> text(device, R.id.tv_device_preform).length() > 0);
        return device;
    }

    /** Another member's phone reserves the device, signed as the app signs its requests. */
    static void reserveAs(String mobile, int deviceId) throws Exception {
        JSONObject session = server.loginAs(mobile);
        long ts = System.currentTimeMillis();
        String user = session.getString("user");
        // The token is the app's signature: CipherUtils.encrypt then encode of
        // "[WOPAO-user-token-ts]". For user 7, token abc and ts 1000 the plain text is
        // "[WOPAO-7-abc-1000]".
        String token = CipherUtils.encode(CipherUtils.encrypt("[WOPAO-" + user + "-" + session.getString("token") + "-" + ts + "]"));
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "api/branch/device/reserve/?user="
                + user + "&token=" + token + "&ts=" + ts + "&id=" + deviceId).openConnection();
        // A POST with every parameter in the query string and no body.
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; the request must
            // report success 1.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("\"success\":1"));
        }
    }
}
