/*
 * Shows the fee and rounded-up duration of an order passed in by the previous screen, lets the
 * user pick WeChat Pay or Alipay, and pays the order. A tap on the pay button shows a loading
 * dialog and posts the order id and fee to the server to create a payment order. The response
 * callback dismisses that dialog and hands the returned data to the chosen payment SDK. Both SDK
 * flows end in one of three outcomes. Success broadcasts two order actions and shows a dialog
 * whose dismissal closes the page; failure and cancel only show a dialog. initView builds the
 * adapter that initListener then hooks.
 */
package cm.hetao.wopao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.PayModeAdapter;
import cm.hetao.wopao.entity.PayModeInfo;
import cm.hetao.wopao.entity.WxPayInfo;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.RecyclerViewUtils;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.util.WechatPayManager;

import com.alibaba.fastjson.JSON;
import com.tsy.sdk.pay.alipay.Alipay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能：订单支付页面
 */
@ContentView(R.layout.activity_pay)
public class PayActivity extends BaseActivity {
    @ViewInject(R.id.tv_pay_amount)
    private TextView payAmountView;
    @ViewInject(R.id.tv_sport_duration)
    private TextView sportDurationView;
    @ViewInject(R.id.rv_pay_mode)
    private RecyclerView payModeView;

    private PayModeAdapter payModeAdapter;
    /**
     * Holds the adapter position of the chosen row. Rows are added WeChat first, so positions 0
     * and 1 match the switch in onClick, even though the rows carry mode_type 1 and 2.
     */
    private int selectedPayMode = 0;    //选中的支付方式，0为微信，1为支付宝
    private List<PayModeInfo> payModes;

    /**
     * Shared by both payment flows: it is shown on click and dismissed in each server callback,
     * whether the request succeeds or fails.
     */
    private AlertDialog payDialog;//支付等待框

    //上页Action传过来的数据
    private String orderType;   //订单类型
    /**
     * Kept as the string received from the intent; it is shown after the currency sign and sent
     * unchanged as total_fee.
     */
    private String totalFee;
    /**
     * Duration in seconds, 0 when the extra is absent; initView rounds it up to whole minutes.
     */
    private int sportDuration;
    /**
     * 0 when the extra is absent; sent as id when either kind of payment order is created.
     */
    private int orderId;

    @Override
    protected void initData() {
        //初始化等待对话框/点击支付按钮->显示等待框->创建微信或者支付宝订单
        payDialog = DialogUtil.genLoadingDialog(context);

        //接受上页传过来的数据
        Intent intent = getIntent();
        orderType = intent.getStringExtra("order_type");
        totalFee = intent.getStringExtra("total_fee");
        sportDuration = intent.getIntExtra("sport_duration", 0);
        orderId = intent.getIntExtra("order_id", 0);
    }

    @Override
    protected void initView() {
        //初始化页面布局，如果sport_duration是99秒，则转化为2分钟
        setPageState(stateTitleBack);
        setTitleText("支付订单");
        payAmountView.setText("¥" + totalFee);
        // Rounds up to whole minutes. For 61 s the remainder is 1, so the result is 1 + 1 = 2. For
        // 120 s there is no remainder and it stays 2. For 0 s it gives 0.
        int duration = sportDuration % 60 > 0 ? (sportDuration / 60 + 1) : (sportDuration / 60);
        // Putting the constant first keeps a missing order_type from throwing; any other type gets
        // the exercise label.
        if ("SERVICE".equals(orderType)) {
            sportDurationView.setText("进店" + DateUtils.formatMinutes(duration));    //显示进店多久
        } else {
            sportDurationView.setText("蜗跑运动" + DateUtils.formatMinutes(duration));   //显示运动多久
        }

        // The order of this list fixes the positions that selectedPayMode and onClick rely on:
        // WeChat at 0, Alipay at 1.
        payModes = new ArrayList<>();
        PayModeInfo wechat = new PayModeInfo();
        wechat.setMode_type(1);
        payModes.add(wechat);
        PayModeInfo alipay = new PayModeInfo();
        alipay.setMode_type(2);
        payModes.add(alipay);
        RecyclerViewUtils.setupLinearLayout(payModeView);
        payModeAdapter = new PayModeAdapter(context, payModes);
        payModeView.setAdapter(payModeAdapter);
        // Marks the first row as chosen, matching the starting selectedPayMode of 0.
        payModeAdapter.selectMode(0);
    }

    @Override
    protected void initListener() {
        //监听支付方式选择事件，记录选中的位置
        payModeAdapter.setOnModeSelectedListener(new PayModeAdapter.OnModeSelectedListener() {
            @Override
            public void onModeSelected(int position) {
                // Only records the position; payment starts from the pay button, not from choosing
                // a row.
                selectedPayMode = position;
            }

            @Override
            public void onModeReselected(int position) {
            }
        });
    }

    /**
     * 点击支付按钮：显示等待框，按选中的支付方式创建微信或支付宝订单
     */
    @Event(R.id.btn_pay)
    private void onClick(View view) {
        if (view.getId() == R.id.btn_pay) {
            // Any position other than 0 or 1 matches no case, so no dialog is shown and no request
            // is sent.
            switch (selectedPayMode) {
                case 0:     //微信支付
                    // Shown before the request so it covers the whole network round trip; each
                    // callback dismisses it.
                    payDialog.show();
                    createWxPayOrder();
                    break;
                case 1:     //支付宝支付
                    payDialog.show();
                    createAlipayOrder();
                    break;
            }
        }
    }
    /**************************微信支付开始**************************/
    //创建微信支付订单
    private void createWxPayOrder() {
        String url = ApiUtils.buildSignedUrl("api/pay/create/wxpay/");
        Map<String, Object> params = new HashMap<>();
        params.put("total_fee", totalFee);
        params.put("id", orderId);
        HttpClient.getInstance().postJson(url, params, new WxPayOrderCallback());//请求创建微信订单回调
    }
    //创建微信订单回调
    private class WxPayOrderCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String content) {
            // Stays null if unwrapping or JSON parsing throws, which leads to the retry toast
            // instead of the SDK call.
            WxPayInfo order = null;
            try {
                String data = ApiUtils.parseData(content);
                order = JSON.parseObject(data, WxPayInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dismissed before the branch, so the loading dialog closes whether or not the
            // response parsed.
            payDialog.dismiss();
            if (order != null) {
                // Passes the response fields straight through; wx_package is the field that
                // carries the package value.
                startWxPay(order.getAppid(), order.getPartnerid(), order.getPrepayid(),
                        order.getWx_package(), order.getNoncestr(), order.getTimestamp(),
                        order.getSign());
            } else {
                ToastUtils.showToast("支付失败，请重试!");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            payDialog.dismiss();
            ToastUtils.showToast("支付失败，请重试!");
        }
    }
    //开始支付调用微信API
    private void startWxPay(String appId, String partnerId, String prepayId,
                            String packageValue, String nonceStr, String timeStamp, String sign) {
        // Initialised with this response's app id right before the pay request is sent.
        WechatPayManager.init(context, appId);
        WechatPayManager.getInstance().sendPayRequest(appId, partnerId, prepayId, packageValue,
                nonceStr, timeStamp, sign, new WechatPayManager.PayResultListener() {
                    @Override
                    public void onSuccess() {
                        ToastUtils.showToast("支付成功");
                        // Both broadcasts go out before the dialog appears; dismissing the success
                        // dialog then finishes this page.
                        BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_STATE_CHANGE");
                        BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_PAY_SUCCESS");
                        showSuccessDialog();
                    }

                    @Override
                    public void onError(int error) {
                        // Codes 1 and 2 get specific messages, while 3 and any other code share
                        // the generic failure text. Every error then shows the fail dialog, which
                        // leaves the page open for another try.
                        switch (error) {
                            case 1:
                                ToastUtils.showToast("未安装微信或微信版本过低");
                                break;
                            case 2:
                                ToastUtils.showToast("参数错误");
                                break;
                            case 3:
                                ToastUtils.showToast("支付失败");
                                break;
                            default:
                                ToastUtils.showToast("支付失败");
                                break;
                        }
                        showFailDialog();
                    }

                    @Override
                    public void onCancel() {
                        ToastUtils.showToast("支付取消");
                        // Unlike success, cancel and failure leave the activity running, so the
                        // user can pay again.
                        showCancelDialog();
                    }
                });
    }
    /**************************微信支付结束**************************/
    /**************************支付宝支付开始**************************/
    //创建支付宝订单
    private void createAlipayOrder() {
        String url = ApiUtils.buildSignedUrl("api/pay/create/alipay/");
        Map<String, Object> params = new HashMap<>();
        params.put("total_fee", totalFee);
        params.put("id", orderId);
        HttpClient.getInstance().postJson(url, params, new AlipayOrderCallback());
    }

    //创建支付宝订单回调
    private class AlipayOrderCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String content) {
            // Here the unwrapped data string itself is the order handed to the Alipay SDK. It
            // stays null if unwrapping throws.
            String order = null;
            try {
                order = ApiUtils.parseData(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            payDialog.dismiss();
            // TextUtils.isEmpty covers both null and "", so either one leads to the retry toast.
            if (!TextUtils.isEmpty(order)) {
                startAlipay(order);
            } else {
                ToastUtils.showToast("支付失败，请重试!");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // The toast comes before dismiss here, the reverse of the WeChat callback; either
            // order leaves the dialog closed.
            ToastUtils.showToast("支付失败，请重试!");
            payDialog.dismiss();
        }
    }

    //开始支付调用支付宝API
    private void startAlipay(String order) {
        Alipay alipay = new Alipay(context, order, new Alipay.AlipayResultCallBack() {
            @Override
            public void onSuccess() {
                ToastUtils.showToast("支付成功");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_STATE_CHANGE");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.ORDER_PAY_SUCCESS");
                showSuccessDialog();
            }

            @Override
            public void onDealing() {
                // Only a toast: no dialog is shown and the page stays as it is while the result is
                // pending.
                ToastUtils.showToast("支付处理中...");
            }

            @Override
            public void onError(int error) {
                // Codes 1 to 3 get specific messages and anything else gets the generic one; every
                // case then shows the fail dialog.
                switch (error) {
                    case 1:
                        ToastUtils.showToast("支付失败:支付结果解析错误");
                        break;
                    case 2:
                        ToastUtils.showToast("支付失败:支付码支付失败");
                        break;
                    case 3:
                        ToastUtils.showToast("支付失败:网络连接错误");
                        break;
                    default:
                        ToastUtils.showToast("支付失败");
                        break;
                }
                showFailDialog();
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast("支付取消");
                showCancelDialog();
            }
        });
        // The callback set up above does nothing until doPay starts the payment.
        alipay.doPay();
    }

    /**************************支付宝支付结束********************************/

    /**
     * 功能：显示支付成功界面，弹窗关闭时结束当前页
     */
    private void showSuccessDialog() {
        // The custom layout is shown inside an AlertDialog whose window background is made
        // transparent, so only the layout's own background shows.
        View view = getLayoutInflater().inflate(R.layout.pay_success_alert, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        dialog.show();
        // Set after show(). Any dismissal, including the back key or a touch outside, finishes
        // PayActivity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                PayActivity.this.finish();
            }
        });
    }

    /**
     * 功能：显示支付失败界面
     */
    private void showFailDialog() {
        // Unlike the success dialog, no dismiss listener is set, so closing it returns the user to
        // the pay screen.
        View view = getLayoutInflater().inflate(R.layout.pay_fail_alert, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        dialog.show();
    }

    /**
     * 功能：显示支付取消界面
     */
    private void showCancelDialog() {
        // Built the same way as the fail dialog; closing it leaves the user on the pay screen.
        View view = getLayoutInflater().inflate(R.layout.pay_cancel_alert, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        dialog.show();
    }
}
