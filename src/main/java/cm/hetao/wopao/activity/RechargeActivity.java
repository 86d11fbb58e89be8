/*
 * Lists energy cards in a two-column grid and two locally built payment modes, loads the cards
 * from the server, and starts a payment for the selected card. initView creates the adapters that
 * EnergyCardCallback fills, so it has to run before the card response arrives. The pay button
 * posts the card's amount and id to a WeChat or Alipay create endpoint chosen by the selected
 * mode. PaymentCallback then hands the returned data to the Alipay SDK or WechatPayManager, and
 * both routes report through a PayResultCallback bound to this activity, which picks one of three
 * dialogs.
 */
package cm.hetao.wopao.activity;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import cm.hetao.wopao.R;
import cm.hetao.wopao.adapter.EnergyCardAdapter;
import cm.hetao.wopao.adapter.PayModeAdapter;
import cm.hetao.wopao.entity.EnergyCardInfo;
import cm.hetao.wopao.entity.PayModeInfo;
import cm.hetao.wopao.entity.WxPayInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.RecyclerViewUtils;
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
 * 充能支付页面
 */
@ContentView(R.layout.activity_recharge)
public class RechargeActivity extends BaseActivity {

    @ViewInject(R.id.rv_energy_card_list)
    private RecyclerView energyCardListView;    //捐赠列表

    @ViewInject(R.id.rv_pay_mode)
    private RecyclerView payModeListView;        //支付方式列表

    private List<EnergyCardInfo> energyCards;   //捐赠数据
    private EnergyCardAdapter energyCardAdapter;    //捐赠适配器

    private List<PayModeInfo> payModes;     //支付方式数据
    private PayModeAdapter payModeAdapter;   //支付方式

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("充能");

        //初始化捐赠列表
        GridLayoutManager cardLayoutManager = new GridLayoutManager(context, 2);
        energyCardListView.setLayoutManager(cardLayoutManager);
        // The adapter starts with this empty list; EnergyCardCallback later reassigns the field to
        // the parsed list and passes it on through addCards, so onClick scans whichever list the
        // field holds at click time.
        energyCards = new ArrayList<>();
        energyCardAdapter = new EnergyCardAdapter(context, energyCards);
        energyCardListView.setAdapter(energyCardAdapter);

        //初始化支付方式列表
        payModes = new ArrayList<>();
        // Payment modes are built here, not fetched. Insertion order fixes positions: 0 is
        // wxPayMode and 1 is aliPayMode.
        PayModeInfo wxPayMode = new PayModeInfo();
        wxPayMode.setMode_type(1);
        PayModeInfo aliPayMode = new PayModeInfo();
        aliPayMode.setMode_type(2);
        payModes.add(wxPayMode);
        payModes.add(aliPayMode);
        RecyclerViewUtils.setupLinearLayout(payModeListView);
        payModeAdapter = new PayModeAdapter(context, payModes);
        payModeListView.setAdapter(payModeAdapter);
        // Preselects position 0, the WeChat mode (mode_type 1), so WeChat is the default route.
        payModeAdapter.selectMode(0);
    }

    @Override
    protected void loadData() {
        loadEnergyCards();//加载捐赠列表
    }

    private void loadEnergyCards() {
        // Sends no form parameters; the signed URL alone identifies the request, and
        // EnergyCardCallback handles the reply.
        HttpClient.getInstance().postMultipart(ApiUtils.buildSignedUrl("api/member/energy/card/"), null, null,
                new EnergyCardCallback());
    }

    /**
     * 支付选中的充能卡：在服务器创建支付，再交给微信（mode_type 1）或支付宝（mode_type 2）
     */
    @Event(R.id.btn_pay)
    private void onClick(View view) {
        EnergyCardInfo card = null;
        if (energyCards != null) {
            // The loop does not break, so if several cards report selected, the last one wins.
            for (EnergyCardInfo info : energyCards) {
                if (info.isSelected()) {
                    card = info;
                }
            }
        }
        // Null when the list is empty or nothing is selected, for example after the card load
        // failed.
        if (card == null) {
            ToastUtils.showToast("未获取到捐赠选项，请退出页面重试!");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("total_fee", card.getAmount());
        params.put("card_id", card.getId());
        // Stays false when no mode is selected, which routes the payment to Alipay. With the
        // default selection at position 0 (mode_type 1) it becomes true.
        boolean wechat = false;
        for (PayModeInfo mode : payModes) {
            if (mode.isSelected()) {
                wechat = mode.getMode_type() == 1;
            }
        }
        // Example: the WeChat mode selected gives the signed "api/pay/create/wxpay/" URL; anything
        // else gives the Alipay one.
        String url = ApiUtils.buildSignedUrl(wechat ? "api/pay/create/wxpay/" : "api/pay/create/alipay/");
        // The flag travels with the callback so the response is handed to the matching payment
        // SDK.
        HttpClient.getInstance().postJson(url, params, new PaymentCallback(wechat));
    }

    /**
     * Gives the custom layout a transparent window background so only the inflated view's own
     * background shows; the same pattern is used by the fail and cancel dialogs.
     */
    final void showPaySuccessDialog() {
        View layout = getLayoutInflater().inflate(R.layout.pay_success_alert, null);
        AlertDialog alertSuccessDialog = new AlertDialog.Builder(this)
                .setView(layout)
                .create();
        Window window = alertSuccessDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        // Back press and outside touches cannot close this dialog; the fail and cancel dialogs
        // keep the default and can be dismissed that way.
        alertSuccessDialog.setCancelable(false);
        alertSuccessDialog.show();
        alertSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
    }

    final void showPayFailDialog() {
        View layout = getLayoutInflater().inflate(R.layout.pay_fail_alert, null);
        AlertDialog alertFailDialog = new AlertDialog.Builder(this)
                .setView(layout)
                .create();
        Window window = alertFailDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        alertFailDialog.show();
    }

    final void showPayCancelDialog() {
        View layout = getLayoutInflater().inflate(R.layout.pay_cancel_alert, null);
        AlertDialog alertCancelDialog = new AlertDialog.Builder(this)
                .setView(layout)
                .create();
        Window window = alertCancelDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
        }
        alertCancelDialog.show();
    }

    /**
     * 创建支付的回调：微信拿到支付参数，支付宝拿到订单串
     */
    private class PaymentCallback implements HttpClient.ResponseCallback {
        /**
         * Fixed at click time; a later change of the selected mode does not affect a request
         * already sent.
         */
        private boolean wechat;

        PaymentCallback(boolean wechat) {
            this.wechat = wechat;
        }

        @Override
        public void onSuccess(String content) {
            String data = null;
            try {
                // Any parse exception is swallowed and leaves data null, which falls into the same
                // empty check as an empty payload.
                data = ApiUtils.parseData(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(data)) {
                ToastUtils.showToast("支付失败，请重试!");
                return;
            }
            // One result object serves both routes, so both Alipay and WeChat outcomes reach the
            // same dialogs on this activity.
            final PayResultCallback result = new PayResultCallback();
            result.activity = RechargeActivity.this;
            if (!wechat) {
                // For Alipay the response data string is passed to the SDK unchanged as the order
                // string.
                new Alipay(context, data, result).doPay();
                return;
            }
            // For WeChat the data is JSON whose fields become the arguments of the pay request.
            WxPayInfo order = JSON.parseObject(data, WxPayInfo.class);
            // Initialised with the order's appid before getInstance is used.
            WechatPayManager.init(context, order.getAppid());
            WechatPayManager.getInstance().sendPayRequest(order.getAppid(), order.getPartnerid(),
                    order.getPrepayid(), order.getWx_package(), order.getNoncestr(), order.getTimestamp(),
                    order.getSign(), new WechatPayManager.PayResultListener() {
                        @Override
                        public void onSuccess() {
                            result.onSuccess();
                        }

                        @Override
                        public void onError(int error) {
                            // Maps 1 to "WeChat not installed or too old", 2 to "parameter error"
                            // and any other code to a generic failure, then opens the fail dialog
                            // directly instead of going through PayResultCallback.onError.
                            ToastUtils.showToast(error == 1 ? "未安装微信或微信版本过低" : error == 2 ? "参数错误" : "支付失败");
                            showPayFailDialog();
                        }

                        @Override
                        public void onCancel() {
                            result.onCancel();
                        }
                    });
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A failed create request only toasts; no result dialog is shown.
            ToastUtils.showToast("支付失败，请重试!");
        }
    }

    /**
     * 捐赠选项
     */
    private class EnergyCardCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // If parsing throws, the field keeps the empty list from initView, so the size
                // check below reports the failure.
                energyCards = JSON.parseArray(data, EnergyCardInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (energyCards != null && energyCards.size() > 0) {
                // After the cards are added and the view refreshed, the first card is selected by
                // default so the pay button has a card to use.
                energyCardAdapter.addCards(energyCards);
                energyCardAdapter.notifyDataSetChanged();
                //默认选择
                energyCardAdapter.selectCard(0);
            } else {
                ToastUtils.showToast("未获取到捐赠选项，请退出页面重试!");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallBack) {
            // Same message as an empty result, so the user cannot tell a network failure from an
            // empty card list.
            ToastUtils.showToast("未获取到捐赠选项，请退出页面重试!");
        }
    }
}
