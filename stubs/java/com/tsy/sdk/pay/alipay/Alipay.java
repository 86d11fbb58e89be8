// Stand-in for the tsy PayAndroid Alipay wrapper: there is no Alipay here, so doPay answers unpaid
// through onError(ERROR_PAY) on the main thread. Alipay.approveNextPayment() is for tests only (the
// app does not call it): it makes the next doPay report onSuccess instead.
package com.tsy.sdk.pay.alipay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Alipay {
    public static final int ERROR_RESULT = 1;
    public static final int ERROR_PAY = 2;
    public static final int ERROR_NETWORK = 3;

    private static boolean nextPaymentApproved;

    private final String params;
    private final AlipayResultCallBack callback;

    public interface AlipayResultCallBack {
        void onSuccess();

        void onDealing();

        void onError(int error_code);

        void onCancel();
    }

    public Alipay(Context context, String params, AlipayResultCallBack callback) {
        this.params = params;
        this.callback = callback;
    }

    public void doPay() {
        final boolean paid = nextPaymentApproved;
        nextPaymentApproved = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onSuccess();
                } else {
                    callback.onError(ERROR_PAY);
                }
            }
        });
    }

    /** For tests only: the next doPay reports the payment as made. */
    public static void approveNextPayment() {
        nextPaymentApproved = true;
    }
}
