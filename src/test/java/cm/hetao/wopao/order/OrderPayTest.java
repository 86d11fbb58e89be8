/*
 * Covers the order list with its three tabs, the unpaid-count badge on the second tab, the order
 * detail page and paying an unpaid order. openOrders signs in and opens the list from the Mine
 * tab. badge, selectTab, list and actions read the tab layout and the pager's pages, so tests can
 * wait on what is actually shown. The payment test goes from a failing WeChat attempt to an Alipay
 * payment that is first refused and then approved, then checks the server's order record and the
 * list.
 */
package cm.hetao.wopao.order;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.OrderActivity;
import cm.hetao.wopao.activity.OrderDetailActivity;
import cm.hetao.wopao.activity.PayActivity;

import com.alibaba.fastjson.JSONObject;
import com.flyco.tablayout.SegmentTabLayout;
import com.tsy.sdk.pay.alipay.Alipay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4–5: my orders by payment state with the unpaid badge, an order's detail, paying an order. */
public class OrderPayTest extends OrderTestBase {

    private OrderActivity openOrders(String mobile) {
        signIn(mobile);
        Activity home = launchApp();
        click(mine(home), R.id.ll_order);
        return follow(OrderActivity.class);
    }

    private static View badge(OrderActivity orders) {
        // getMsgView(1) is the badge drawn on tab index 1, the unpaid tab.
        return ((SegmentTabLayout) orders.findViewById(R.id.tl_my_order_indicate)).getMsgView(1);
    }

    private void selectTab(OrderActivity orders, int tab) {
        click(((ViewGroup) orders.findViewById(R.id.tl_my_order_indicate)).getChildAt(tab));
    }

    /** The order list of the page at this child index of the pager. */
    private static RecyclerView list(OrderActivity orders, int child) {
        // Pager children are the pages the pager currently holds, not tab positions: after tab 2
        // is selected, the paid list is found at child 1.
        ViewGroup page = (ViewGroup) ((ViewPager) orders.findViewById(R.id.vp_my_order_page)).getChildAt(child);
        return page.findViewById(R.id.rv_order_list);
    }

    /** The action of each row a list shows (去付款 / 已完成). */
    private static List<String> actions(RecyclerView list) {
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads tv_order_preform from each laid-out row, so only rows attached to the
            // RecyclerView are counted.
            actions.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_order_preform)).getText().toString());
        }
        return actions;
    }

    @Test
    public void myOrdersAllUnpaidAndPaidWithTheUnpaidBadgeAndAnOrdersDetail() {
        OrderActivity orders = openOrders("13900139000");
        // The badge and the all-orders list fill in separately, so both are awaited; this member
        // has one unpaid and one completed order.
        idleUntil(() -> badge(orders).getVisibility() == View.VISIBLE && list(orders, 0).getChildCount() == 2);
        assertEquals(Arrays.asList("去付款", "已完成"), actions(list(orders, 0)));

        selectTab(orders, 1);
        idleUntil(() -> list(orders, 1).getChildCount() > 0);
        assertEquals(Arrays.asList("去付款"), actions(list(orders, 1)));
        selectTab(orders, 2);
        // Waiting on child 1's content rather than its presence tells the paid page apart from the
        // unpaid page that was there before.
        idleUntil(() -> actions(list(orders, 1)).equals(Arrays.asList("已完成")));

        click(list(orders, 1).getChildAt(0));
        OrderDetailActivity detail = follow(OrderDetailActivity.class);
        idleUntil(() -> text(detail, R.id.tv_order_state).equals("已完成"));
        // The shown fields are checked against the server's record of the order found by the
        // order_id extra.
        JSONObject order = server.order(detail.getIntent().getIntExtra("order_id", 0));
        assertEquals(order.getString("no"), text(detail, R.id.tv_order_number));
        assertEquals(order.getString("fee") + "元", text(detail, R.id.tv_pay_amount));
        assertEquals("支付宝", text(detail, R.id.tv_pay_mode));
        assertEquals(order.getString("trade_no"), text(detail, R.id.tv_pay_number));
        assertEquals("运动时长：", text(detail, R.id.tv_time_des));
    }

    @Test
    public void withoutUnpaidOrdersTheBadgeStaysHiddenAndTheUnpaidTabIsEmpty() {
        OrderActivity orders = openOrders("13800138000");
        idleUntil(() -> list(orders, 0).getChildCount() == 2);
        selectTab(orders, 1);
        ViewGroup unpaid = (ViewGroup) ((ViewPager) orders.findViewById(R.id.vp_my_order_page)).getChildAt(1);
        idleUntil(() -> unpaid.findViewById(R.id.load_empty).getVisibility() == View.VISIBLE);
        // INVISIBLE rather than GONE: the badge keeps its space but is not drawn.
        assertEquals(View.INVISIBLE, badge(orders).getVisibility());
    }

    @Test
    public void payingFailsUntilAlipayIsApprovedThenTheOrderTurnsPaid() {
        OrderActivity orders = openOrders("13900139000");
        idleUntil(() -> list(orders, 0).getChildCount() == 2);
        // Tapping the action of the first row, the unpaid order, opens the payment screen for it.
        click(list(orders, 0).getChildAt(0).findViewById(R.id.tv_order_preform));
        PayActivity pay = follow(PayActivity.class);
        int orderId = pay.getIntent().getIntExtra("order_id", 0);
        assertEquals("¥" + server.order(orderId).getString("fee"), text(pay, R.id.tv_pay_amount));
        assertEquals("蜗跑运动20分钟", text(pay, R.id.tv_sport_duration));

        // WeChat is the pay mode chosen at first, and its failure shows both a toast and a failure
        // dialog.
        click(pay, R.id.btn_pay);
        awaitToast("未安装微信或微信版本过低");
        assertTrue(dialogShown("支付失败"));

        idle();
        View alipay = ((RecyclerView) pay.findViewById(R.id.rv_pay_mode)).getChildAt(1);
        alipay.performClick();
        click(alipay); // tapped again before the list lays out the new selection
        click(pay, R.id.btn_pay);
        awaitToast("支付失败:支付码支付失败");
        // A failed payment leaves payment_status at 0.
        assertEquals(0, server.order(orderId).getIntValue("payment_status"));

        Alipay.approveNextPayment();
        click(pay, R.id.btn_pay);
        awaitToast("支付成功");
        assertEquals("alipay", server.order(orderId).getString("payment_mode"));
        assertTrue(dialogShown("支付成功"));
        // Dismissing the success dialog and idling lets the payment screen finish.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(pay.isFinishing());

        // With the order now paid, the badge hides because no unpaid order remains, and both rows
        // read 已完成.
        idleUntil(() -> badge(orders).getVisibility() == View.INVISIBLE
                && actions(list(orders, 0)).equals(Arrays.asList("已完成", "已完成")));
    }
}
