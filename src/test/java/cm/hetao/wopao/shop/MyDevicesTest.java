/*
 * Covers the member's own reserve-and-queue screen against the test server. openMyDevices signs
 * in, opens the screen from home and waits until the list holds the given number of rows. entry
 * joins a row's device name, shop name, status and action label. The tests list and cancel a
 * reservation and a queue place, load a second page, stop the row timers once the screen is
 * destroyed, and follow the rows of a running session and a shop visit to their screens.
 */
package cm.hetao.wopao.shop;

import static cm.hetao.wopao.TestSupport.row;
import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.DeviceDetailActivity;
import cm.hetao.wopao.activity.OrderDetailActivity;
import cm.hetao.wopao.activity.ReserveOrQueueActivity;
import cm.hetao.wopao.activity.ScanCodeActivity;
import cm.hetao.wopao.activity.ShopDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MyDevicesTest extends ShopTestBase {

    ReserveOrQueueActivity openMyDevices(String mobile, int rows) {
        signIn(mobile);
        click(launchApp(), R.id.btn_reserve_queue);
        ReserveOrQueueActivity mine = follow(ReserveOrQueueActivity.class);
        RecyclerView list = mine.findViewById(R.id.rv_reserve_list);
        // Waits on the adapter count, since the rows arrive after the screen opens.
        idleUntil(() -> list.getAdapter().getItemCount() == rows);
        return mine;
    }

    static String entry(RecyclerView list, int position) {
        View row = row(list, position);
        return text(row, R.id.tv_device_name) + " " + text(row, R.id.tv_shop_name) + " "
                + text(row, R.id.tv_device_status) + " " + text(row, R.id.tv_state_perform);
    }

    @Test
    public void myReservationAndQueueAreListedAndCancelled() {
        ReserveOrQueueActivity mine = openMyDevices("13700137000", 2); // 排队2号，预约了3号
        RecyclerView list = mine.findViewById(R.id.rv_reserve_list);
        assertEquals("跑步机：2号跑步机 蜗跑福田中心店 排队中 取消排队", entry(list, 0));
        assertEquals("跑步机：3号跑步机 蜗跑福田中心店 预约中 取消预约", entry(list, 1));
        // Both rows carry ticking timers, a reservation countdown and a queue wait, so their texts
        // are awaited rather than read once.
        idleUntil(() -> text(row(list, 1), R.id.tv_device_time).startsWith("预约倒计时 1")
                && text(row(list, 0), R.id.tv_device_time).startsWith("已等待 00:0"));

        click(row(list, 1).findViewById(R.id.tv_state_perform));
        awaitToast("取消成功");
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Cancelling the reservation sets device 3's server status back to 0 and removes its row.
        assertEquals(0, server.device(3).getIntValue("status"));
        click(row(list, 0).findViewById(R.id.tv_state_perform));
        awaitToast("取消排队成功");
        // With the last entry cancelled, the empty view is shown.
        idleUntil(() -> mine.findViewById(R.id.load_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pullingUpLoadsTheNextPageOfMyDevices() throws Exception {
        for (int id : new int[] {1, 5, 6, 7, 9, 10, 11, 12, 13}) {
            DeviceTest.reserveAs("13700137000", id); // 再预约9台：共11行，第2页是13号
        }
        // The first page holds 10 rows, so the eleventh only appears after loading more.
        ReserveOrQueueActivity mine = openMyDevices("13700137000", 10);
        RecyclerView list = mine.findViewById(R.id.rv_reserve_list);
        ((SmartRefreshLayout) mine.findViewById(R.id.rfl_reserve_list)).autoLoadMore();
        idleUntil(() -> list.getAdapter().getItemCount() == 11);
        assertEquals("跑步机：1号跑步机 蜗跑华强北店 预约中 取消预约", entry(list, 10));
    }

    @Test
    public void leavingMyDevicesStopsTheRowTimers() throws Exception {
        signIn("13700137000");
        // Built directly so the controller can take the screen through pause, stop and destroy.
        ActivityController<ReserveOrQueueActivity> mine = Robolectric.buildActivity(ReserveOrQueueActivity.class).setup();
        RecyclerView list = mine.get().findViewById(R.id.rv_reserve_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 2
                && text(row(list, 0), R.id.tv_device_time).startsWith("已等待"));
        TextView time = row(list, 0).findViewById(R.id.tv_device_time);

        // The sleeps are real time. After the teardown, a row timer still running on the wall
        // clock would have written into the cleared view within 1.5 s.
        mine.pause().stop().destroy();
        Thread.sleep(100);
        idle();
        time.setText("");
        Thread.sleep(1500); // 计时器每秒一跳
        idle();
        assertEquals("", time.getText().toString());
    }

    @Test
    public void mySessionAndShopVisitLeadOnAndTheSessionIsFinished() {
        ReserveOrQueueActivity mine = openMyDevices("13600136000", 2); // 用着8号，在店里
        RecyclerView list = mine.findViewById(R.id.rv_reserve_list);
        assertEquals("椭圆机：2号椭圆机 蜗跑福田中心店 运动中 结束运动", entry(list, 0));
        assertEquals("店铺门禁 蜗跑福田中心店 进行中 扫码结束", entry(list, 1));
        // The shop visit shows time since entering, here between ten and nineteen seconds.
        idleUntil(() -> text(row(list, 1), R.id.tv_device_time).startsWith("已进店 00:1"));

        click(row(list, 1));
        assertEquals(1, follow(ShopDetailActivity.class).getIntent().getIntExtra("shop_id", 0));
        click(row(list, 1).findViewById(R.id.tv_state_perform));
        // The visit row's action starts the scan screen, so the visit is ended by scanning the
        // door again.
        assertEquals(ScanCodeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        click(row(list, 0));
        assertEquals(8, follow(DeviceDetailActivity.class).getIntent().getIntExtra("device_id", 0));

        int orderId = server.device(8).getIntValue("running_by_order_id");
        click(row(list, 0).findViewById(R.id.tv_state_perform));
        awaitToast("结束运动成功");
        assertEquals(orderId, follow(OrderDetailActivity.class).getIntent().getIntExtra("order_id", 0));
        // Finishing the session removes its row, leaving only the shop visit.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
    }
}
