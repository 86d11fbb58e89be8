/*
 * Turns the Alipay SDK's payment outcome into a toast and a result dialog on the owning
 * RechargeActivity. On success it also broadcasts the PERSON_INFO_CHANGE action before showing the
 * success dialog. Error codes 1 to 3 get specific messages and any other code gets a generic one,
 * then the fail dialog appears.
 */
package cm.hetao.wopao.activity;

import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.util.ToastUtils;

import com.tsy.sdk.pay.alipay.Alipay;

class PayResultCallback implements Alipay.AlipayResultCallBack {
    /**
     * Assigned by PaymentCallback right after construction; onSuccess, onError and onCancel
     * dereference it, so it must be set before the SDK reports.
     */
    RechargeActivity activity;

    @Override
    public void onSuccess() {
        ToastUtils.showToast("支付成功");
        BroadcastUtils.sendBroadcast(activity, "wopao.intent.action.PERSON_INFO_CHANGE");
        activity.showPaySuccessDialog();
    }

    @Override
    public void onDealing() {
        ToastUtils.showToast("支付处理中...");
    }

    @Override
    public void onError(int error_code) {
        switch (error_code) {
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
        activity.showPayFailDialog();
    }

    @Override
    public void onCancel() {
        ToastUtils.showToast("支付取消");
        activity.showPayCancelDialog();
    }
}
