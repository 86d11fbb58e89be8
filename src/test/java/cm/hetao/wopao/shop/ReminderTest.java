/*
 * Reserves device 1 in the first shop, lets the reservation service count down on the main looper
 * and checks each way the reminder screen can end: starting the session, cancelling, closing it,
 * and logging out with a second reservation. The fields carry the shop screen and the running
 * service from reserve into the checks. reserve must run before remindWhenDue, and every ending is
 * checked through closed and stopReserveService.
 */
package cm.hetao.wopao.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.DeviceReserveRemindActivity;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.SettingActivity;
import cm.hetao.wopao.activity.ShopDetailActivity;
import cm.hetao.wopao.service.DeviceReserveService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class ReminderTest extends ShopTestBase {

    private ShopDetailActivity shop;
    /**
     * Controller of the service started by the latest reservation; the logout test reassigns it so
     * the second stop check targets the second service.
     */
    private ServiceController<DeviceReserveService> service;

    /** Reserves device 1 from the shop's list; the reservation service runs. */
    private void reserve(String mobile) {
        shop = openShop(mobile, SHOP_1);
        tap((RecyclerView) shop.findViewById(R.id.rv_snail_shop), 1);
        awaitToast("预约成功");
        service = runReserveService();
    }

    /** The reminder the service opens when the reserve time (900 s less 60 s to confirm) is up. */
    private ActivityController<DeviceReserveRemindActivity> remindWhenDue() {
        // 900 s less 60 s gives 840 s; idling 839 s stops one second short, so the empty queue
        // shows the reminder does not start early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(839));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // The 840th second is when the service starts the reminder activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Both extras default to 0 when absent, so "1 1" holds only when branch 1 and device 1
        // were both passed.
        assertEquals("1 1", intent.getIntExtra("branch_id", 0) + " " + intent.getIntExtra("device_id", 0));
        // setup runs create, start and resume, so the reminder's dialog is showing when the tests
        // look for it.
        return Robolectric.buildActivity(DeviceReserveRemindActivity.class, intent).setup();
    }

    /** The host's part of finish(): the finished reminder is destroyed. */
    private void closed(ActivityController<DeviceReserveRemindActivity> remind) {
        // Checking isFinishing first shows the app itself called finish; the controller then
        // drives the lifecycle down to destroy.
        assertTrue(remind.get().isFinishing());
        remind.pause().stop().destroy();
    }

    @Test
    public void reminderStartsTheReservedSession() {
        reserve("13800138000");
        ActivityController<DeviceReserveRemindActivity> remind = remindWhenDue();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.btn_start_sport));
        awaitToast("开启运动成功");
        closed(remind);
        // Starting the session must also make the app stop the reservation service.
        assertTrue(stopReserveService(service));
        JSONObject device = server.device(1);
        // The server record must show status 1 with member 1 running it, joined into one string
        // for a single assertion.
        assertEquals("1 1", device.getIntValue("status") + " " + device.getIntValue("running_by_member_id"));
        // state gives "" while the list reloads, so polling continues until the row shows the
        // running status and its end action.
        idleUntil(() -> "运动中 结束".equals(state((RecyclerView) shop.findViewById(R.id.rv_snail_shop), 1)));
    }

    @Test
    public void reminderCancelsTheReservation() {
        reserve("13800138000");
        ActivityController<DeviceReserveRemindActivity> remind = remindWhenDue();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_reserve));
        awaitToast("取消成功");
        closed(remind);
        assertTrue(stopReserveService(service));
        // After cancelling, the server's device status goes back to 0.
        assertEquals(0, server.device(1).getIntValue("status"));
    }

    @Test
    public void serviceStopsWhenTheReminderIsClosedAndOnLogout() {
        reserve("13800138000");
        ActivityController<DeviceReserveRemindActivity> remind = remindWhenDue();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.iv_close_alert));
        closed(remind);
        assertTrue(stopReserveService(service));
        // Closing with the close icon stops the service but keeps the reservation, so the status
        // stays 2.
        assertEquals(2, server.device(1).getIntValue("status")); // 预约仍在

        // A second reservation, on device row 5, starts a new service for the logout check.
        tap((RecyclerView) shop.findViewById(R.id.rv_snail_shop), 5);
        awaitToast("预约成功");
        service = runReserveService();
        // 我的 → 设置 → 退出登录
        click(launchApp(), R.id.ll_mine);
        click(follow(MineActivity.class), R.id.ll_setting);
        click(follow(SettingActivity.class), R.id.btn_exit);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_affirm));
        // Confirming logout must stop the running reservation service.
        assertTrue(stopReserveService(service));
        follow(LoginActivity.class);
    }
}
