// Stand-in for the tsy PayAndroid Alipay wrapper: there is no Alipay here, so doPay answers unpaid
// through onError(ERROR_PAY) on the main thread. Alipay.approveNextPayment() is for tests only (the
// app does not call it): it makes the next doPay pay. Then, as the provider does, it first posts the
// paid notice (out_trade_no of the order string's biz_content, trade_status=TRADE_SUCCESS) to the
// order string's notify_url, and reports onSuccess (onError(ERROR_NETWORK) when the notice fails).
package com.tsy.sdk.pay.alipay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Alipay {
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
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = paid ? notifyPaid() : ERROR_PAY;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onError(result);
                        }
                    }
                });
            }
        }).start();
    }

    /** Posts the paid notice to the order's notify_url: 0 when the server took it, else ERROR_NETWORK. */
    private int notifyPaid() {
        try {
            String notifyUrl = null;
            String tradeNo = null;
            for (String pair : params.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if ("notify_url".equals(key)) {
                    notifyUrl = value;
                } else if ("biz_content".equals(key)) {
                    tradeNo = new JSONObject(value).getString("out_trade_no");
                }
            }
            String body = "out_trade_no=" + URLEncoder.encode(tradeNo, "UTF-8") + "&trade_status=TRADE_SUCCESS";
            HttpURLConnection connection = (HttpURLConnection) new URL(notifyUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            return status == 200 ? 0 : ERROR_NETWORK;
        } catch (Exception e) {
            return ERROR_NETWORK;
        }
    }

    /** For tests only: the next doPay reports the payment as made. */
    public static void approveNextPayment() {
        nextPaymentApproved = true;
    }
}
