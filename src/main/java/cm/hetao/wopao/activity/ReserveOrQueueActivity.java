/*
 * Shows the member's device reservations, queue places, own running sessions and service rows as a
 * paged, pull-to-refresh list, and lets the user act on each row. loadQueueList posts the current
 * page number, and LoadListCallback filters the returned rows, appends them through the adapter
 * and settles the refresh or load-more animation, the loading state and the page counter. Row taps
 * open shop or device detail; the state button cancels a reservation, leaves a queue or finishes
 * the member's own sport. Each successful action broadcasts a device-state change, which
 * DeviceStateReceiver answers by clearing the list and reloading from page 1. The receiver is
 * registered in initListener and unregistered in onDestroy.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.ReserveQueueAdapter;
import cm.hetao.wopao.entity.SportDeviceInfo;
import cm.hetao.wopao.helper.ActivityLauncher;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.service.DeviceReserveService;
import cm.hetao.wopao.util.ProcessUtils;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_reserve_queue)
public class ReserveOrQueueActivity extends BaseActivity {

    @ViewInject(R.id.rfl_reserve_list)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.rv_reserve_list)
    private RecyclerView recyclerView;

    /**
     * After the first response this field holds the last parsed page rather than the list the
     * adapter was built with; rows reach the adapter only through addDevices.
     */
    private List<SportDeviceInfo> deviceList;
    private ReserveQueueAdapter adapter;
    private DeviceStateReceiver receiver;

    /**
     * One-based page number sent with every list request. Load-more raises it, while refresh and
     * the receiver reset it to 1. The callback lowers it again when a later page yields no kept
     * rows or fails, so after each response it names the last page that produced rows, or 1.
     */
    private int page = 1;

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("我的设备");
        initLoadingViews();
        initRefreshLayout();
        initRecyclerView();
    }

    private void initRefreshLayout() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // The footer text is a static field on ClassicsFooter, so this assignment changes the
        // no-more-data text for every ClassicsFooter in the process, not only this screen's.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    private void initRecyclerView() {
        RecyclerViewUtils.setupLinearLayout(recyclerView);

        deviceList = new ArrayList<>();
        // The adapter starts empty; rows are appended later by LoadListCallback and removed by
        // clearDevices.
        adapter = new ReserveQueueAdapter(this, deviceList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload keeps the current page value; after a first-page failure that value is
                // still 1, so the first page is asked again.
                setLoadState(0);
                loadQueueList();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                // Rows are cleared before the request so the page-1 response replaces the list
                // instead of being appended to it, and the no-more-data flag is reset so load-more
                // works again after an earlier end of list.
                adapter.clearDevices();
                adapter.notifyDataSetChanged();
                refreshLayout.setNoMoreData(false);
                page = 1;
                loadQueueList();
            }
        });
        // Load-more asks for the next page; the callback steps page back when that page yields
        // nothing or fails.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout layout) {
                page++;
                loadQueueList();
            }
        });
        adapter.setListener(new ReserveQueueAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceItemClick(int position) {
                // A position with no device behind it ends the tap without action.
                SportDeviceInfo device = adapter.getDevice(position);
                if (device == null) {
                    return;
                }
                // SERVICE rows open shop detail keyed by branch, and DEVICE rows open device
                // detail keyed by device id; any other row type is ignored.
                switch (device.getRow_type()) {
                    case "SERVICE":
                        Intent shopIntent = new Intent(context, ShopDetailActivity.class);
                        shopIntent.putExtra("shop_id", device.getBranch());
                        startActivity(shopIntent);
                        break;
                    case "DEVICE":
                        Intent deviceIntent = new Intent(context, DeviceDetailActivity.class);
                        deviceIntent.putExtra("device_id", device.getId());
                        startActivity(deviceIntent);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDeviceStateClick(int position) {
                SportDeviceInfo item = adapter.getDevice(position);
                if (item == null) {
                    return;
                }
                // SERVICE rows open the scanner; DEVICE rows pick their action from the status
                // code, and other row types do nothing.
                switch (item.getRow_type()) {
                    case "SERVICE":
                        ActivityLauncher.startActivity(context, ScanCodeActivity.class);
                        break;
                    case "DEVICE":
                        switch (item.getStatus()) {
                            case 1:
                                // Status 1: when this member is running the device, its running
                                // order is finished; otherwise, if the member is in the queue, the
                                // queue is left. Otherwise nothing happens.
                                if (LoginSession.getMemberId() == item.getRunning_by_member_id()) {
                                    int orderId = item.getRunning_by_order_id();
                                    finishSport(orderId);
                                } else if (item.isInline()) {
                                    int deviceId = item.getId();
                                    leaveQueue(deviceId);
                                }
                                break;
                            case 2:
                                // Status 2: a reservation takes precedence, so a row that is both
                                // reserved and inline only has its reservation cancelled.
                                boolean isReserve = item.isReserve();
                                int deviceId = item.getId();
                                if (isReserve) {
                                    cancelReserve(deviceId);
                                } else if (item.isInline()) {
                                    leaveQueue(deviceId);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // The null check registers the receiver at most once per instance, even if initListener
        // runs again; onDestroy unregisters it and clears the field.
        if (receiver == null) {
            receiver = new DeviceStateReceiver();
            BroadcastUtils.registerReceiver(context, receiver, "wopao.intent.action.DEVICE_STATE_CHANGE");
        }
    }

    @Override
    protected void loadData() {
        setLoadState(0);
        loadQueueList();
    }

    private void loadQueueList() {
        // Every list request carries only the page number, and its response goes to
        // LoadListCallback, which also ends whichever refresh or load-more animation started it.
        String url = ApiUtils.buildSignedUrl("api/member/queue_and_reserve/");
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        HttpClient.getInstance().postMultipart(url, params, null, new LoadListCallback());
    }

    private void cancelReserve(int deviceId) {
        String url = ApiUtils.buildSignedUrl("api/branch/device/reserve/cancel/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(deviceId));
        // The reservation is cancelled by device id. CancelReserveCallback reports the outcome
        // and, on success, triggers a reload through the broadcast.
        HttpClient.getInstance().postMultipart(url, params, null, new CancelReserveCallback());
    }

    private void leaveQueue(int deviceId) {
        String url = ApiUtils.buildSignedUrl("api/branch/device/queue/leave/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(deviceId));
        // The queue is left by device id, the same parameter cancelReserve sends, but to a
        // different endpoint.
        HttpClient.getInstance().postMultipart(url, params, null, new CancelQueueCallback());
    }

    private void finishSport(int orderId) {
        String url = ApiUtils.buildSignedUrl("api/order/sport/finish/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(orderId));
        // The order id goes both to the request and to the callback, which needs it to open that
        // order's detail after success.
        HttpClient.getInstance().postMultipart(url, params, null, new FinishSportCallback(orderId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter recycles every row, which stops the rows' timers.
        recyclerView.setAdapter(null);
        if (receiver != null) {
            BroadcastUtils.unregisterReceiver(context, receiver);
            receiver = null;
        }
    }

    /**
     * Turns a list response into rows and UI state. It tells a failed parse (deviceList null)
     * apart from an empty page (empty list), and tells a first page apart from load-more (page
     * above 1).
     */
    private class LoadListCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // Any exception while unwrapping or parsing sets deviceList to null, and the
                // branches below treat that as a failure rather than as an empty page.
                deviceList = JSON.parseArray(data, SportDeviceInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                deviceList = null;
            }
            if (deviceList != null && deviceList.size() > 0) {
                // 只需要预约和排队的信息
                List<SportDeviceInfo> ReserveOrQueueList = new ArrayList<>();
                // Only some rows are kept. DEVICE rows with status 2 are kept when reserved or
                // inline, and DEVICE rows with status 1 when run by this member or inline. SERVICE
                // rows are always kept, and everything else is dropped. A page of ten rows where
                // none qualifies ends with an empty list and is handled like an empty page.
                for (SportDeviceInfo item : deviceList) {
                    switch (item.getRow_type()) {
                        case "DEVICE":
                            switch (item.getStatus()) {
                                case 2:
                                    if (item.isReserve() ||
                                            item.isInline()) {
                                        ReserveOrQueueList.add(item);
                                    }
                                    break;
                                case 1:
                                    if (LoginSession.getMemberId() == item.getRunning_by_member_id() ||
                                            item.isInline()) {
                                        ReserveOrQueueList.add(item);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "SERVICE":
                            ReserveOrQueueList.add(item);
                            break;
                        default:
                            break;
                    }
                }
                adapter.addDevices(ReserveOrQueueList);
                adapter.notifyDataSetChanged();
                // On a later page with no kept rows, load-more ends as successful with no more
                // data, and page steps back. For example, page 3 filtered to nothing leaves page
                // at 2.
                if (page > 1) {
                    if (ReserveOrQueueList.size() > 0) {
                        refreshLayout.finishLoadMore(true);
                    } else {
                        refreshLayout.finishLoadMore(0, true, true);
                        page--;
                    }
                } else {
                    // On the first page, rows give load state 1 and a filtered-to-nothing page
                    // gives load state 3; the refresh ends as successful either way.
                    if (ReserveOrQueueList.size() > 0) {
                        setLoadState(1);
                        refreshLayout.finishRefresh(true);
                    } else {
                        setLoadState(3);
                        refreshLayout.finishRefresh(true);
                    }
                }
            } else {
                // When the raw list is null or empty on a later page, a null list ends load-more
                // as failed and an empty one ends it with no more data; in both cases page steps
                // back.
                if (page > 1) {
                    if (deviceList == null) {
                        refreshLayout.finishLoadMore(false);
                    } else {
                        refreshLayout.finishLoadMore(0, true, true);
                    }
                    page--;
                } else {
                    // 若请求当页数据时，不存在数据的情况
                    if (deviceList == null) {
                        setLoadState(2);
                        refreshLayout.finishRefresh(false);
                    } else {
                        setLoadState(3);
                        refreshLayout.finishRefresh(true);
                    }
                }
            }
        }

        /**
         * Network failure follows the same page rule as a failed parse. For example, if page 3
         * fails, page returns to 2, so the next load-more asks for page 3 again.
         */
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // 当页数大于1时，加载失败页码需要-1，回到上一页
            if (page > 1) {
                refreshLayout.finishLoadMore(false);
                page--;
            } else {
                setLoadState(2);
                refreshLayout.finishRefresh(false);
            }
        }
    }

    /**
     * Any non-empty unwrapped data counts as success; a parse exception, empty data or a network
     * error shows the failure toast.
     */
    private class CancelReserveCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                data = null;
            }
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("取消成功");
                // A cancelled reservation also stops DeviceReserveService when it is running,
                // before the broadcast makes this screen reload.
                if (ProcessUtils.isServiceRunning(context, DeviceReserveService.class.getName())) {
                    Intent stopIntent = new Intent(context, DeviceReserveService.class);
                    stopService(stopIntent);
                }
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else {
                ToastUtils.showToast("取消失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("取消失败");
        }
    }

    /**
     * It has the same success test as CancelReserveCallback, but success only broadcasts the
     * device-state change and leaves the service alone.
     */
    private class CancelQueueCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                data = null;
            }
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("取消排队成功");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else {
                ToastUtils.showToast("取消排队失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("取消排队失败");
        }
    }

    private class FinishSportCallback implements HttpClient.ResponseCallback {

        /**
         * This is the order passed to finishSport; it is kept so that success can open that
         * order's detail page.
         */
        private int orderId;

        FinishSportCallback(int orderId) {
            this.orderId = orderId;
        }

        @Override
        public void onSuccess(String result) {
            String data;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                data = null;
            }
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("结束运动成功");
                // 需要刷新订单列表页
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_STATE_CHANGE");
                // 跳转至订单详情页
                Intent orderIntent = new Intent(context, OrderDetailActivity.class);
                orderIntent.putExtra("order_id", orderId);
                startActivity(orderIntent);
            } else {
                ToastUtils.showToast("结束运动失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("结束运动失败");
        }
    }

    /**
     * It also receives the broadcasts sent by this screen's own callbacks, so a successful cancel,
     * leave or finish redraws the list from page 1. It takes the same steps as pull-to-refresh and
     * also shows load state 0 while loading.
     */
    private class DeviceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 如果设备状态改变，刷新设备列表
            setLoadState(0);
            adapter.clearDevices();
            adapter.notifyDataSetChanged();
            refreshLayout.setNoMoreData(false);
            page = 1;
            loadQueueList();
        }
    }
}
