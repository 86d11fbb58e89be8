/*
 * Shows one order's details and, for an unpaid order, sends the user to payment. The order id from
 * the intent is posted to the detail endpoint. OrderDetailCallback stores the parsed order and
 * fills the views, choosing colors, labels and the image by payment status and row type. The
 * button handler reads that stored order. An ORDER_STATE_CHANGE broadcast fetches the order again,
 * so the page follows payment updates; the receiver is registered once in initListener and
 * unregistered in onDestroy.
 */
package cm.hetao.wopao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.MediaInfo;
import cm.hetao.wopao.entity.OrderDetailInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.view.SelectableRoundedImageView;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_order_detail)
public class OrderDetailActivity extends BaseActivity {

    @ViewInject(R.id.tv_order_number)
    private TextView tvOrderNumber;
    @ViewInject(R.id.tv_shop_name)
    private TextView tvShopName;
    @ViewInject(R.id.tv_sport_device)
    private TextView tvSportDevice;
    @ViewInject(R.id.tv_order_state_des)
    private TextView tvOrderStateDesc;
    @ViewInject(R.id.tv_order_state)
    private TextView tvOrderState;
    @ViewInject(R.id.siv_device_icon)
    private SelectableRoundedImageView sivDeviceIcon;
    @ViewInject(R.id.tv_start_time)
    private TextView tvStartTime;
    @ViewInject(R.id.tv_stop_time)
    private TextView tvStopTime;
    @ViewInject(R.id.tv_time_des)
    private TextView tvTimeDesc;
    @ViewInject(R.id.tv_sport_duration)
    private TextView tvSportDuration;
    @ViewInject(R.id.tv_pay_mode)
    private TextView tvPayMode;
    @ViewInject(R.id.tv_pay_time)
    private TextView tvPayTime;
    @ViewInject(R.id.tv_pay_number)
    private TextView tvPayNumber;
    @ViewInject(R.id.tv_pay_amount)
    private TextView tvPayAmount;
    @ViewInject(R.id.btn_perform_order)
    private Button btnPerformOrder;

    private AlertDialog loadingDialog;
    private int orderId;
    private OrderDetailInfo orderDetail;
    private OrderDetailStateReceiver stateReceiver;

    @Override
    protected void initData() {
        loadingDialog = DialogUtil.createLoadingDialog(context);
        // A missing extra gives 0, which is still sent as the id.
        orderId = getIntent().getIntExtra("order_id", 0);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("详情");
    }

    @Override
    protected void initListener() {
        if (stateReceiver == null) {
            stateReceiver = new OrderDetailStateReceiver();
            BroadcastUtils.registerReceiver(context, stateReceiver, "wopao.intent.action.ORDER_STATE_CHANGE");
        }
    }

    @Override
    protected void loadData() {
        loadingDialog.show();
        requestOrderDetail();
    }

    /**
     * Called on first load, on a button tap before data arrives, and on each state-change
     * broadcast; it does not show the loading dialog itself.
     */
    private void requestOrderDetail() {
        String url = ApiUtils.buildSignedUrl("api/order/detail/");
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(orderId));
        HttpClient.getInstance().postMultipart(url, params, null, new OrderDetailCallback());
    }

    @Event(R.id.btn_perform_order)
    private void onClick(View view) {
        if (view.getId() == R.id.btn_perform_order) {
            // Before any detail has been parsed, a tap only retries the fetch.
            if (orderDetail == null) {
                requestOrderDetail();
                return;
            }

            // Paid orders (status 1) do nothing on tap; the button then only displays "已完成".
            if (orderDetail.getPayment_status() == 0) {
                // 如果是未付款订单，则跳转到支付页面
                Intent intent = new Intent(context, PayActivity.class);
                // Any row type other than "SERVICE", including null, is paid as a device order.
                String rowType = orderDetail.getRow_type();
                if ("SERVICE".equals(rowType)) {
                    intent.putExtra("order_type", "SERVICE");
                } else {
                    intent.putExtra("order_type", "DEVICE");
                }
                // Fee, order id and duration are passed unchanged from the loaded order to
                // PayActivity.
                intent.putExtra("total_fee", orderDetail.getFee());
                intent.putExtra("order_id", orderDetail.getId());
                intent.putExtra("sport_duration", orderDetail.getDuration());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stateReceiver != null) {
            BroadcastUtils.unregisterReceiver(context, stateReceiver);
            stateReceiver = null;
        }
    }

    private class OrderDetailStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestOrderDetail();
        }
    }

    private class OrderDetailCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String ret) {
            try {
                String data = ApiUtils.parseData(ret);
                // A parse error is logged and leaves orderDetail at its previous value, so a page
                // that loaded once renders its last data again.
                orderDetail = JSON.parseObject(data, OrderDetailInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            loadingDialog.dismiss();
            if (orderDetail != null) {
                tvOrderNumber.setText(orderDetail.getNo());
                tvShopName.setText(orderDetail.getBranch_text());
                tvStartTime.setText(orderDetail.getStart_time());
                tvStopTime.setText(orderDetail.getEnd_time());
                int minutes = orderDetail.getDuration();
                // Rounds up to whole hours: 61 gives 1 + 1 = 2, 120 gives exactly 2, and 59 gives
                // 0 + 1 = 1.
                minutes = minutes % 60 > 0 ? minutes / 60 + 1 : minutes / 60;
                tvSportDuration.setText(DateUtils.formatMinutes(minutes));

                // 支付信息
                String payMode = orderDetail.getPayment_mode_text();
                // Empty or null payment fields show "无" instead of a blank line.
                if (TextUtils.isEmpty(payMode)) {
                    tvPayMode.setText("无");
                } else {
                    tvPayMode.setText(payMode);
                }

                String time = orderDetail.getPayment_time();
                if (TextUtils.isEmpty(time)) {
                    tvPayTime.setText("无");
                } else {
                    tvPayTime.setText(time);
                }

                String number = orderDetail.getTrade_no();
                if (TextUtils.isEmpty(number)) {
                    tvPayNumber.setText("无");
                } else {
                    tvPayNumber.setText(number);
                }

                String amount = orderDetail.getFee();
                if (TextUtils.isEmpty(amount)) {
                    // Example: a fee of "12.5" shows as "12.5元", and an empty fee shows "0元".
                    tvPayAmount.setText("0元");
                } else {
                    tvPayAmount.setText(amount + "元");
                }

                // The button is made visible only once a detail has been parsed.
                btnPerformOrder.setVisibility(View.VISIBLE);

                // 付款状态
                int paymentStatus = orderDetail.getPayment_status();
                // Only statuses 0 and 1 restyle the page; any other value leaves the state text,
                // colors and button as they were.
                switch (paymentStatus) {
                    default:
                        break;
                    case 0:
                        tvOrderStateDesc.setTextColor(ContextCompat.getColor(context, R.color.red_shallow));
                        tvOrderState.setTextColor(ContextCompat.getColor(context, R.color.red_shallow));
                        tvOrderState.setText("未付款");
                        btnPerformOrder.setBackgroundResource(R.drawable.unpay_order);
                        btnPerformOrder.setText("去付款");
                        break;
                    case 1:
                        tvOrderStateDesc.setTextColor(ContextCompat.getColor(context, R.color.green));
                        tvOrderState.setTextColor(ContextCompat.getColor(context, R.color.green));
                        tvOrderState.setText("已完成");
                        btnPerformOrder.setBackgroundResource(R.drawable.finished_order);
                        btnPerformOrder.setText("已完成");
                        break;
                }

                String rowType = orderDetail.getRow_type();
                if ("SERVICE".equals(rowType)) {
                    // 非器械的门禁订单
                    tvSportDevice.setText("蜗跑店门禁");
                    // With no photos the image URL is just the base URL; the placeholder resource
                    // is passed in either case.
                    String imgUrl = AppUrls.webBaseUrl;
                    List<MediaInfo> photos = orderDetail.getPhotos();
                    if (photos != null && photos.size() > 0) {
                        imgUrl += photos.get(0).getImage();
                    }
                    HttpClient.getInstance().loadImage(imgUrl, R.mipmap.header_icon_machine, sivDeviceIcon);
                    tvTimeDesc.setText("进店时长：");
                } else {
                    // 器械运动的订单
                    tvSportDevice.setText(orderDetail.getDevice_category_text()
                            + "-" + orderDetail.getDevice_text());
                    // Device orders read as "category-device" (e.g. "Treadmill" and "A1" give
                    // "Treadmill-A1") and use the category image.
                    String imgUrl = AppUrls.webBaseUrl + orderDetail.getDevice_category_image();
                    HttpClient.getInstance().loadImage(imgUrl, R.mipmap.header_icon_machine, sivDeviceIcon);
                    tvTimeDesc.setText("运动时长：");
                }
            } else {
                ToastUtils.showToast("获取数据失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            // A network failure dismisses the dialog and shows the same message as a reply that
            // never parsed.
            ToastUtils.showToast("获取数据失败");
        }
    }
}
