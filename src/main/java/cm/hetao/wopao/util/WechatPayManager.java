/*
 * Wraps the WeChat open SDK for payment. init registers the app id and replaces the shared
 * instance. sendPayRequest checks that WeChat can pay and that every parameter is present, then
 * sends a PayReq. onPayResult maps the SDK result code to one call on the listener stored by the
 * latest request, then clears it, so each request is answered at most once.
 */
package cm.hetao.wopao.util;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付：发起支付请求，并把回调结果转给监听器
 */
public class WechatPayManager {

    /**
     * 未安装微信或版本过低
     */
    private static final int NO_OR_LOW_WX = 1;
    /**
     * 支付参数错误
     */
    private static final int ERROR_PAY_PARAM = 2;
    /**
     * 支付失败
     */
    private static final int ERROR_PAY = 3;

    /**
     * Each init call replaces this instance, and it is null until the first call.
     */
    private static WechatPayManager instance;

    private IWXAPI api;
    /**
     * Set by sendPayRequest and cleared by onPayResult after one dispatch.
     */
    private PayResultListener listener;

    private WechatPayManager(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    /**
     * 用微信 appId 初始化（每次支付前调用）
     */
    public static void init(Context context, String appId) {
        instance = new WechatPayManager(context, appId);
    }

    /**
     * 未 init 时为 null
     */
    public static WechatPayManager getInstance() {
        return instance;
    }

    public IWXAPI getApi() {
        return api;
    }

    /**
     * 发起微信支付
     */
    public void sendPayRequest(String appId, String partnerId, String prepayId, String packageValue,
                               String nonceStr, String timeStamp, String sign, PayResultListener listener) {
        this.listener = listener;
        // The WeChat check runs before the parameter check, so a missing WeChat reports error 1
        // even when parameters are also bad.
        if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            listener.onError(NO_OR_LOW_WX);
            return;
        }
        // Any null or empty parameter reports error 2, and nothing is sent.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(prepayId)
                || TextUtils.isEmpty(packageValue) || TextUtils.isEmpty(nonceStr)
                || TextUtils.isEmpty(timeStamp) || TextUtils.isEmpty(sign)) {
            listener.onError(ERROR_PAY_PARAM);
            return;
        }
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        // The result arrives later from outside this class and must be passed to onPayResult.
        api.sendReq(req);
    }

    /**
     * 微信支付结果：0 成功，-2 取消，其他失败
     */
    public void onPayResult(int errCode) {
        // A result with no pending request is ignored, as is a repeated result for the same
        // request.
        if (listener == null) {
            return;
        }
        if (errCode == 0) {
            listener.onSuccess();
        } else if (errCode == -2) {
            listener.onCancel();
        } else {
            listener.onError(ERROR_PAY);
        }
        // Clearing the listener after dispatch makes a repeated callback do nothing.
        listener = null;
    }

    public interface PayResultListener {
        void onSuccess();

        void onError(int error);

        void onCancel();
    }
}
