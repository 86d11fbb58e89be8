/*
 * Shows the user's orders on three swipeable tabs (all, unpaid and paid) and marks the unpaid tab
 * with a small red dot when unpaid orders exist. Each tab is an OrderListPager whose root view the
 * pager adapter adds and removes. A page loads its data the first time it is selected, and
 * loadData loads the first one directly. A separate request for unpaid orders drives the dot. An
 * ORDER_STATE_CHANGE broadcast refreshes the pages and the dot; its receiver is registered once
 * and unregistered in onDestroy.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cm.hetao.wopao.R;
import cm.hetao.wopao.album.OrderListPager;
import cm.hetao.wopao.entity.OrderInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.SkinUtils;

import com.alibaba.fastjson.JSON;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.flyco.tablayout.widget.MsgView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_order)
public class OrderActivity extends BaseActivity {

    @ViewInject(R.id.tl_my_order_indicate)
    private SegmentTabLayout tabLayout;
    @ViewInject(R.id.vp_my_order_page)
    private ViewPager viewPager;

    private MsgView unpaidBadge;
    private List<OrderListPager> tabPages;
    /**
     * Titles are in tab order and must match the order of tabPages built in initView.
     */
    private String[] tabTitles = new String[]{"全部", "待付款", "已付款"};
    private OrderPagerAdapter pagerAdapter;
    private OrderStateReceiver stateReceiver;

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("订单");
        tabLayout.setTabData(tabTitles);
        SkinUtils.applyTabSkin(context, tabLayout);
        // Index 1 is the unpaid tab; its badge is restyled as a 7dp red dot with a white stroke
        // rather than a count.
        unpaidBadge = tabLayout.getMsgView(1);
        // 默认不显示未处理订单图标
        tabLayout.hideMsg(1);
        // Hidden until OrderListCallback reports at least one unpaid order.
        unpaidBadge.setVisibility(View.INVISIBLE);
        unpaidBadge.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
        unpaidBadge.setStrokeWidth(1);
        unpaidBadge.setStrokeColor(ContextCompat.getColor(context, R.color.white));
        ViewGroup.LayoutParams layoutParams = unpaidBadge.getLayoutParams();
        layoutParams.width = DensityUtil.dip2px(7);
        layoutParams.height = DensityUtil.dip2px(7);
        unpaidBadge.setLayoutParams(layoutParams);

        tabPages = new ArrayList<>();
        // Each pager gets the status filter of its tab: "2" for all, "0" for unpaid and "1" for
        // paid, matching tabTitles by index.
        OrderListPager total = new OrderListPager(this, "2");
        OrderListPager unpaid = new OrderListPager(this, "0");
        OrderListPager paid = new OrderListPager(this, "1");
        tabPages.add(total);
        tabPages.add(unpaid);
        tabPages.add(paid);

        viewPager.setOffscreenPageLimit(0);
        pagerAdapter = new OrderPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

    }

    @Override
    protected void initListener() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tab clicks and page swipes update each other, so either control keeps both in
                // step.
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            // 停留在页面时被调用
            public void onPageSelected(int position) {
                // Loading is lazy: reloadIfEmpty loads a page the first time it is shown and
                // leaves pages that already hold orders alone.
                tabLayout.setCurrentTab(position);
                // 刷新页面
                tabPages.get(position).reloadIfEmpty();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The null check keeps a repeated initListener call from registering a second receiver.
        if (stateReceiver == null) {
            stateReceiver = new OrderStateReceiver();
            BroadcastUtils.registerReceiver(context, stateReceiver, "wopao.intent.action.ORDER_STATE_CHANGE");
        }
    }

    /**
     * Only the first page is loaded here; the other two load when first selected.
     */
    @Override
    protected void loadData() {
        // 加载全部订单的数据
        tabPages.get(0).reloadIfEmpty();
        // 获取未处理订单列表
        requestOrderList();
    }

    /**
     * 获取未支付订单列表
     */
    private void requestOrderList() {
        String url = ApiUtils.buildSignedUrl("api/order/list/");
        Map<String, String> params = new HashMap<>();
        // Status "0" asks only for unpaid orders, whose count decides the dot.
        params.put("payment_status", "0");
        HttpClient.getInstance().postMultipart(url, params, null, new OrderListCallback());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stateReceiver != null) {
            BroadcastUtils.unregisterReceiver(context, stateReceiver);
            stateReceiver = null;
        }
    }

    private class OrderStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The visible page always reloads. A hidden page reloads only if it already holds
            // orders; an empty one waits until it is selected, when reloadIfEmpty loads it.
            for (int i = 0; i < tabPages.size(); i++) {
                OrderListPager pager = tabPages.get(i);
                if (i == viewPager.getCurrentItem()) {
                    pager.refresh();
                } else {
                    // 如果没有数据，先不进行刷新
                    if (pager.getOrderCount() != 0 )  {
                        pager.refresh();
                    }
                }
            }

            // Rechecks unpaid orders so the dot follows the state change.
            requestOrderList();
        }
    }

    private class OrderPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Returns 0 while tabPages has not been built yet.
            return tabPages == null ? 0 : tabPages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Pages are not recreated. Each pager's prebuilt root view is attached and also serves
            // as the key object, which is why isViewFromObject compares identity.
            OrderListPager tabPager = tabPages.get(position);
            View rootView = tabPager.getRootView();
            container.addView(rootView);

            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    private class OrderListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String ret) {
            List<OrderInfo> list = null;
            try {
                String data = ApiUtils.parseData(ret);
                list = JSON.parseArray(data, OrderInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty list hides the dot; a null list from a parse failure, or a network error,
            // leaves it as it was.
            if (list != null && list.size() > 0) {
                unpaidBadge.setVisibility(View.VISIBLE);
            } else if (list != null) {
                unpaidBadge.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }
    }
}
