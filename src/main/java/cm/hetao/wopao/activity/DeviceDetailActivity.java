/*
 * Shows one sport device's detail page: photo banner, name, price, description, fee, notes and a
 * single action button whose label and effect depend on the device status and the user's own
 * reservation or queue state. initData loads the detail, and DetailCallback stores it in
 * deviceInfo and redraws every view from it. onClick reads deviceInfo to choose which POST to send
 * (reserve, cancel reservation, join or leave the queue, finish sport), each with its own
 * callback. Every successful action broadcasts a device-state change that DeviceStateReceiver
 * catches to reload the detail, so the button is always redrawn from server data rather than
 * changed locally.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ProcessUtils;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.PriceInfo;
import cm.hetao.wopao.entity.SportDeviceInfo;
import cm.hetao.wopao.service.DeviceReserveService;

import com.alibaba.fastjson.JSON;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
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
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_device_detail)
public class DeviceDetailActivity extends BaseActivity {

    @ViewInject(R.id.rfl_device_detail)
    private SmartRefreshLayout refreshLayout;
    @ViewInject(R.id.ban_sport_device)
    private ConvenientBanner banner;
    @ViewInject(R.id.tv_banner_count)
    private TextView bannerCountView;
    @ViewInject(R.id.tv_device_name)
    private TextView deviceNameView;
    @ViewInject(R.id.tv_device_price)
    private TextView devicePriceView;
    @ViewInject(R.id.tv_device_preform)
    private TextView performButton;
    @ViewInject(R.id.tv_device_description)
    private TextView descriptionView;
    @ViewInject(R.id.tv_device_fee)
    private TextView feeView;
    @ViewInject(R.id.tv_device_attention)
    private TextView attentionView;

    /**
     * Registered in initListener and unregistered in onDestroy; kept as a field so onDestroy can
     * tell whether there is a registration to undo.
     */
    private DeviceStateReceiver receiver;
    /**
     * One shared progress dialog: every request path shows it and both callback methods dismiss
     * it.
     */
    private AlertDialog dialog;
    /**
     * Device id from the launching intent; only loadDetail reads it. Actions use the id inside the
     * loaded detail instead.
     */
    private int deviceId;
    /**
     * Last parsed detail; null until the first load succeeds. onClick and the button rendering
     * both branch on it.
     */
    private SportDeviceInfo deviceInfo;
    /**
     * Photo list of the current detail, kept so the page listener can show "n/total" without
     * reparsing.
     */
    private List<MediaInfo> photos;

    /**
     * Called at the start of initData, so the dialog exists before initData shows it and
     * loadDetail has the id.
     */
    protected void initParams() {
        dialog = DialogUtil.create(this);
        // A missing extra yields 0, which is then sent as the "id" field of the detail request.
        deviceId = getIntent().getIntExtra("device_id", 0);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setupRefresh();
        setupBanner();
    }

    private void setupRefresh() {
        SkinUtils.applyRefreshSkin(context, refreshLayout);
        // This static field sets the footer text shown once "no more data" is reached, which the
        // load-more handler below always triggers.
        ClassicsFooter.REFRESH_FOOTER_NOTHING = "────── 我是有底线的 ──────";
    }

    private void setupBanner() {
        // Looping lets the banner wrap from the last photo back to the first.
        banner.setCanLoop(true);
    }

    @Override
    protected void initListener() {
        // Pull-to-refresh reloads the whole detail; DetailCallback ends the refresh with success
        // or failure.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadDetail();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page has no paging, so load-more finishes at once (no delay, success, no
                // more data) and the footer shows its end text.
                DeviceDetailActivity.this.refreshLayout.finishLoadMore(0, true, true);
            }
        });

        // 设置点击监听事件
        banner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            }
        });
        // Keeps the "current/total" counter in step with the banner page, e.g. page position 2 of
        // 5 photos shows "3/5".
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Guard keeps the counter unchanged before photos load or when the list is empty,
                // avoiding a "1/0" label.
                if (photos != null && photos.size() > 0) {
                    bannerCountView.setText((position + 1) + "/" + photos.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The null check prevents a second registration if initListener runs again; onDestroy
        // clears the field after unregistering.
        if (receiver == null) {
            receiver = new DeviceStateReceiver();
            BroadcastUtils.registerReceiver(context, receiver, "wopao.intent.action.DEVICE_STATE_CHANGE");
        }
    }

    /**
     * xUtils routes clicks on the action button to this method; the id check below keeps it
     * limited to that view.
     */
    @Event(R.id.tv_device_preform)
    private void onClick(View v) {
        if (v.getId() == R.id.tv_device_preform) {
            // With no detail yet there is no status to act on, so the click only retries the load.
            if (deviceInfo == null) {
                dialog.show();
                loadDetail();
                return;
            }
            int status = deviceInfo.getStatus();
            // Uses the id from the loaded detail, which shadows the intent-derived field of the
            // same name.
            int deviceId = deviceInfo.getId();
            // The status values here match the cases DetailCallback uses to label the button, so
            // each click does what the label shows; status 3 and any other value do nothing.
            switch (status) {
                case 0:
                    int branch = deviceInfo.getBranch();
                    int timeout = deviceInfo.getDevice_reserve_timeout();
                    int seconds = deviceInfo.getDevice_reserve_confirm_seconds();
                    dialog.show();
                    // The service is handed the timeout minus the confirmation seconds, e.g.
                    // timeout 300 and confirm 60 give 240.
                    reserveDevice(branch, deviceId, timeout - seconds);
                    break;
                case 1:
                    // Compared against the running member id from the detail to decide whether
                    // this user is the one on the device.
                    int currentId = LoginSession.getMemberId();
                    int runningId = deviceInfo.getRunning_by_member_id();
                    dialog.show();
                    // Only the member currently running on the device can finish it, using the
                    // order id from the detail. Anyone else leaves or joins the queue.
                    if (currentId == runningId) {
                        finishSport(deviceInfo.getRunning_by_order_id());
                    } else if (deviceInfo.isInline()) {
                        leaveQueue(deviceId);
                    } else {
                        joinQueue(deviceId);
                    }
                    break;
                case 2:
                    // When this user holds the reservation the click cancels it; otherwise it
                    // toggles queue membership via isInline.
                    boolean reserve = deviceInfo.isReserve();
                    dialog.show();
                    if (reserve) {
                        cancelReserve(deviceId);
                    } else {
                        if (deviceInfo.isInline()) {
                            leaveQueue(deviceId);
                        } else {
                            joinQueue(deviceId);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 页面初始化数据
     */
    @Override
    protected void initData() {
        // Must run before dialog.show, because initParams creates the dialog.
        initParams();
        dialog.show();
        loadDetail();
    }

    /**
     * 加载详情
     */
    private void loadDetail() {
        // Every request in this class builds a signed URL and posts a multipart form with a single
        // "id" field.
        String url = ApiUtils.buildSignedUrl("api/branch/device/detail/");
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(deviceId));
        // The response arrives in DetailCallback, which fills deviceInfo and refreshes every view.
        HttpClient.getInstance().postMultipart(url, param, null, new DetailCallback());
    }

    /**
     * 预约设备
     */
    private void reserveDevice(int branch, int id, int seconds) {
        // Branch id and seconds are not sent; they ride in ReserveCallback for starting the
        // reservation service after success.
        String url = ApiUtils.buildSignedUrl("api/branch/device/reserve/");
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(id));
        HttpClient.getInstance().postMultipart(url, param, null, new ReserveCallback(branch, id, seconds));
    }

    /**
     * 取消预约
     */
    private void cancelReserve(int id) {
        String url = ApiUtils.buildSignedUrl("api/branch/device/reserve/cancel/");
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(id));
        HttpClient.getInstance().postMultipart(url, param, null, new CancelReserveCallback());
    }

    /**
     * 加入排队
     */
    private void joinQueue(int id) {
        String url = ApiUtils.buildSignedUrl("api/branch/device/queue/join/");
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(id));
        HttpClient.getInstance().postMultipart(url, param, null, new JoinQueueCallback());
    }

    /**
     * 取消排队
     */
    private void leaveQueue(int id) {
        String url = ApiUtils.buildSignedUrl("api/branch/device/queue/leave/");
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(id));
        HttpClient.getInstance().postMultipart(url, param, null, new LeaveQueueCallback());
    }

    /**
     * 结束运动
     */
    private void finishSport(int id) {
        String url = ApiUtils.buildSignedUrl("api/order/sport/finish/");
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(id));
        // The order id is also passed to the callback so it can open that order's detail page
        // afterwards.
        HttpClient.getInstance().postMultipart(url, param, null, new FinishSportCallback(id));
    }

    /**
     * 加载详情
     */
    private class DetailCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // Any parse failure is only logged; deviceInfo then keeps whatever value it held
            // before this response.
            try {
                result = ApiUtils.parseData(result);
                deviceInfo = JSON.parseObject(result, SportDeviceInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            // Dismissed before the null check so the dialog closes on both outcomes.
            dialog.dismiss();
            if (deviceInfo != null) {
                refreshLayout.finishRefresh(true);
                // 更新轮播图
                photos = deviceInfo.getPhotos();
                // A null photo list leaves the banner and counter as they were; an empty list
                // resets them to show "0/0".
                if (photos != null) {
                    List<String> urls = new ArrayList<String>();
                    for (int i = 0; i < photos.size(); i++) {
                        urls.add(photos.get(i).getImage());
                    }
                    // The banner receives image paths, not MediaInfo objects; each BannerHolder
                    // turns a path into a full URL when displayed.
                    banner.setPages(new CBViewHolderCreator() {
                        @Override
                        public Object createHolder() {
                            return new BannerHolder();
                        }
                    }, urls);
                    // Resets the counter to the first page, matching where setPages starts.
                    if (photos.size() > 0) {
                        bannerCountView.setText("1/" + photos.size());
                    } else {
                        bannerCountView.setText("0/0");
                    }
                }
                // 更新数据
                deviceNameView.setText(deviceInfo.getName());
                descriptionView.setText(Html.fromHtml(deviceInfo.getDescription()));
                feeView.setText(Html.fromHtml(deviceInfo.getFee()));
                attentionView.setText(Html.fromHtml(deviceInfo.getAttention()));
                // Price shows the lower fee followed by the lower minutes, e.g. fee 5 and minutes
                // 30 give "5元30分钟"; no price object gives "无".
                PriceInfo priceInfo = deviceInfo.getPrice();
                if (priceInfo != null) {
                    devicePriceView.setText(priceInfo.getFee_lower() + "元" + priceInfo.getMinutes_lower() + "分钟");
                } else {
                    devicePriceView.setText("无");
                }
                // 更新按钮
                int status = deviceInfo.getStatus();
                // The price background follows the button colour: red for reserve actions, green
                // for finishing, orange for queue actions, blue for status 3. Any other status
                // leaves the previous label and colours.
                switch (status) {
                    case 0:
                        performButton.setText("预约");
                        devicePriceView.setBackgroundResource(R.drawable.rectangle_red_bg_border);
                        performButton.setBackgroundResource(R.drawable.rectangle_right_red_bg);
                        break;
                    case 1:
                        int currentId = LoginSession.getMemberId();
                        int runningId = deviceInfo.getRunning_by_member_id();
                        // Only the running member sees the finish action; everyone else sees join
                        // or leave queue depending on isInline.
                        if (currentId == runningId) {
                            performButton.setText("结束运动");
                            devicePriceView.setBackgroundResource(R.drawable.rectangle_green_bg_border);
                            performButton.setBackgroundResource(R.drawable.rectangle_right_green_bg);
                        } else {
                            if (deviceInfo.isInline()) {
                                performButton.setText("取消排队");
                                devicePriceView.setBackgroundResource(R.drawable.rectangle_orange_bg_border);
                                performButton.setBackgroundResource(R.drawable.rectangle_right_orange_bg);
                            } else {
                                performButton.setText("排队");
                                devicePriceView.setBackgroundResource(R.drawable.rectangle_orange_bg_border);
                                performButton.setBackgroundResource(R.drawable.rectangle_right_orange_bg);
                            }
                        }
                        break;
                    case 2:
                        // isReserve is checked first, so a user holding the reservation never sees
                        // queue actions here.
                        if (deviceInfo.isReserve()) {
                            performButton.setText("取消预约");
                            devicePriceView.setBackgroundResource(R.drawable.rectangle_red_bg_border);
                            performButton.setBackgroundResource(R.drawable.rectangle_right_red_bg);
                        } else {
                            if (deviceInfo.isInline()) {
                                performButton.setText("取消排队");
                                devicePriceView.setBackgroundResource(R.drawable.rectangle_orange_bg_border);
                                performButton.setBackgroundResource(R.drawable.rectangle_right_orange_bg);
                            } else {
                                performButton.setText("排队");
                                devicePriceView.setBackgroundResource(R.drawable.rectangle_orange_bg_border);
                                performButton.setBackgroundResource(R.drawable.rectangle_right_orange_bg);
                            }
                        }
                        break;
                    case 3:
                        performButton.setText("维护中");
                        devicePriceView.setBackgroundResource(R.drawable.rectangle_blue_bg_border);
                        performButton.setBackgroundResource(R.drawable.rectangle_right_blue_bg);
                        break;
                }
            } else {
                // No detail parsed yet, so the refresh is marked failed and the views keep their
                // layout defaults.
                refreshLayout.finishRefresh(false);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Network or server error: the dialog closes and the refresh is reported as failed,
            // with no toast.
            dialog.dismiss();
            refreshLayout.finishRefresh(false);
        }

    }

    /**
     * 预约设备
     */
    private class ReserveCallback implements HttpClient.ResponseCallback {

        /**
         * Kept only to hand to DeviceReserveService as intent extras after a successful
         * reservation.
         */
        private int branchId;
        private int deviceId;
        /**
         * Holds the already reduced value from onClick (timeout minus confirm seconds), not the
         * raw device timeout.
         */
        private int reserveTimeout;

        ReserveCallback(int branch, int id, int seconds) {
            branchId = branch;
            deviceId = id;
            reserveTimeout = seconds;
        }

        @Override
        public void onSuccess(String result) {
            try {
                result = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                result = null;
            }
            dialog.dismiss();
            // An empty or unparsable body counts as failure, the same rule every action callback
            // below follows.
            if (!TextUtils.isEmpty(result)) {
                ToastUtils.showToast("预约成功");
                // The service is started only when not already running, so an existing reservation
                // service keeps its original extras.
                if (!ProcessUtils.isServiceRunning(context, "cm.hetao.wopao.service.DeviceReserveService")) {
                    Intent intent = new Intent(context, DeviceReserveService.class);
                    intent.putExtra("branch_id", branchId);
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("reserve_timeout", reserveTimeout);
                    startService(intent);
                }
                // This broadcast also reaches this activity's own receiver, which reloads the
                // detail and redraws the button.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else {
                ToastUtils.showToast("预约失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Toast comes before dismissing here; the order has no effect on the result.
            ToastUtils.showToast("预约失败");
            dialog.dismiss();
        }

    }

    /**
     * 取消预约
     */
    private class CancelReserveCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                result = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                result = null;
            }
            dialog.dismiss();
            // Success stops a running reservation service so it no longer acts on a reservation
            // that was cancelled.
            if (!TextUtils.isEmpty(result)) {
                ToastUtils.showToast("取消成功");
                // 若预约服务还在运行，则停止
                if (ProcessUtils.isServiceRunning(context, "cm.hetao.wopao.service.DeviceReserveService")) {
                    Intent intent = new Intent(context, DeviceReserveService.class);
                    stopService(intent);
                }
                // 设备状态
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else {
                ToastUtils.showToast("取消失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("取消失败");
            dialog.dismiss();
        }

    }

    /**
     * 加入排队
     */
    private class JoinQueueCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                result = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                result = null;
            }
            dialog.dismiss();
            // Success only broadcasts; the button updates through the reload that
            // DeviceStateReceiver triggers.
            if (!TextUtils.isEmpty(result)) {
                ToastUtils.showToast("排队成功");
                // 设备状态
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else {
                ToastUtils.showToast("排队失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("排队失败");
            dialog.dismiss();
        }

    }

    /**
     * 取消排队
     */
    private class LeaveQueueCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                result = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                result = null;
            }
            dialog.dismiss();
            // Same flow as joining: success broadcasts, and the reload shows the queue action
            // again.
            if (!TextUtils.isEmpty(result)) {
                ToastUtils.showToast("取消排队成功");
                // 设备状态
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
            } else {
                ToastUtils.showToast("取消排队失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("取消排队失败");
            dialog.dismiss();
        }

    }

    /**
     * 结束运动
     */
    private class FinishSportCallback implements HttpClient.ResponseCallback {

        /**
         * Order id sent with the finish request, reused to open that order's detail page.
         */
        private int orderId;

        FinishSportCallback(int orderId) {
            this.orderId = orderId;
        }

        @Override
        public void onSuccess(String result) {
            try {
                result = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                result = null;
            }
            dialog.dismiss();
            if (!TextUtils.isEmpty(result)) {
                ToastUtils.showToast("结束运动成功");
                // 设备状态
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.DEVICE_STATE_CHANGE");
                // 订单状态
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_STATE_CHANGE");
                // 跳转到订单详情页
                Intent intent = new Intent(context, OrderDetailActivity.class);
                // The order page gets the same id that was sent to the finish endpoint.
                intent.putExtra("order_id", orderId);
                // This activity is not finished here, so returning from the order page shows the
                // detail reloaded by the broadcasts above.
                startActivity(intent);
            } else {
                ToastUtils.showToast("结束运动失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            dialog.dismiss();
            ToastUtils.showToast("结束运动失败");
        }

    }

    /**
     * 图片轮播适配器
     */
    private class BannerHolder implements Holder {

        /**
         * Set in createView and used by loadImage, so createView must run before UpdateUI for a
         * holder.
         */
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            // FIT_CENTER shows each whole photo inside the banner without cropping.
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, Object data) {
            // Data is one of the path strings passed to setPages in DetailCallback.
            loadImage(context, position, (String) data);
        }

        public void loadImage(Context context, int position, String url) {
            HttpClient httpClient = HttpClient.getInstance();
            // Paths from the detail are relative and get the web base URL prepended; the
            // def_advertising image is passed as the fallback.
            url = AppUrls.webBaseUrl + url;
            httpClient.loadImage(url, R.mipmap.def_advertising, imageView);
        }

    }

    /**
     * 设备状态变化广播接收器
     */
    private class DeviceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any device-state broadcast, including ones sent by this page's own callbacks, shows
            // the dialog and reloads the detail.
            dialog.show();
            loadDetail();
        }

    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        // Unregistering and nulling the field stops later broadcasts from reaching this destroyed
        // activity's views.
        super.onDestroy();
        if (receiver != null) {
            BroadcastUtils.unregisterReceiver(context, receiver);
            receiver = null;
        }
    }

}
