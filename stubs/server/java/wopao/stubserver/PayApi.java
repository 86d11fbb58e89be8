// Backend stand-in, payment area: creates the WeChat Pay request (the PayReq fields) and the Alipay order
// string for an unpaid order. Creating a payment pays nothing: an order turns paid only when the provider
// notifies the server (api/pay/notify/wxpay/ with prepayid, api/pay/notify/alipay/ with out_trade_no and
// trade_status), which the payment stand-ins' "paid" path (or StubServer.confirmPayment) does.
package wopao.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

final class PayApi implements Api {

    @Override
    public void register(StubServer server, Router router) {
        router.add("api/pay/create/wxpay/", req -> createWxPay(req));
        router.add("api/pay/create/alipay/", req -> createAlipay(req));
        router.add("api/pay/notify/wxpay/", req -> notifyWxPay(req));
        router.add("api/pay/notify/alipay/", req -> notifyAlipay(req));
    }

    private Reply createWxPay(Request req) {
        Order order = payableOrder(req);
        String prepayId = "wx" + State.stamp(req.state.now()) + State.randomHex(10);
        req.state.payments.put(prepayId, new State.Payment(prepayId, "wxpay", order.id));
        String appId = req.state.pay.getString("wx_appid");
        String partnerId = req.state.pay.getString("wx_partnerid");
        String nonce = State.randomHex(16);
        String timestamp = String.valueOf(req.state.now() / 1000);
        String signSource = "appid=" + appId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerId
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + req.state.pay.getString("wx_key");
        JSONObject info = new JSONObject(true);
        info.put("appid", appId);
        info.put("partnerid", partnerId);
        info.put("prepayid", prepayId);
        info.put("wx_package", "Sign=WXPay");
        info.put("noncestr", nonce);
        info.put("timestamp", timestamp);
        info.put("sign", StubCipher.md5Hex(signSource).toUpperCase());
        return Reply.ok(info);
    }

    /** The signed order string of the Alipay app payment, passed verbatim to the Alipay SDK. */
    private Reply createAlipay(Request req) {
        Order order = payableOrder(req);
        String tradeNo = order.no + State.randomDigits(4);
        req.state.payments.put(tradeNo, new State.Payment(tradeNo, "alipay", order.id));
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", tradeNo);
        biz.put("total_amount", order.fee.setScale(2).toPlainString());
        biz.put("subject", "SERVICE".equals(order.rowType) ? "门禁服务" : "设备运动");
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        biz.put("timeout_express", "30m");
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", req.state.pay.getString("alipay_app_id"));
        params.put("biz_content", biz.toJSONString());
        params.put("charset", "utf-8");
        params.put("format", "JSON");
        params.put("method", "alipay.trade.app.pay");
        params.put("notify_url", req.server.baseUrl() + "api/pay/notify/alipay/");
        params.put("sign_type", "RSA2");
        params.put("timestamp", State.time(req.state.now()));
        params.put("version", "1.0");
        StringBuilder content = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (content.length() > 0) {
                content.append('&');
                encoded.append('&');
            }
            content.append(entry.getKey()).append('=').append(entry.getValue());
            encoded.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        encoded.append("&sign=").append(encode(StubCipher.rsaSign(content.toString())));
        return Reply.ok(encoded.toString());
    }

    private Reply notifyWxPay(Request req) {
        State.Payment payment = req.state.payments.get(req.require("prepayid"));
        if (payment == null || !"wxpay".equals(payment.mode)) {
            return Reply.error("支付请求不存在");
        }
        return confirm(req, payment);
    }

    private Reply notifyAlipay(Request req) {
        State.Payment payment = req.state.payments.get(req.require("out_trade_no"));
        if (payment == null || !"alipay".equals(payment.mode)) {
            return Reply.error("支付请求不存在");
        }
        String status = req.require("trade_status");
        if (!"TRADE_SUCCESS".equals(status) && !"TRADE_FINISHED".equals(status)) {
            return Reply.error("交易未成功");
        }
        return confirm(req, payment);
    }

    private static Reply confirm(Request req, State.Payment payment) {
        if (!req.state.confirmPayment(payment)) {
            return Reply.error("订单已支付");
        }
        return Reply.ok(true);
    }

    /** The caller's finished, unpaid order named by id. */
    private static Order payableOrder(Request req) {
        Member member = req.member();
        Order order = req.state.orders.get(req.requireInt("id"));
        if (order == null || order.memberId != member.memberId || !order.finished()) {
            throw Reply.fail("订单不存在");
        }
        if (order.paymentStatus == 1) {
            throw Reply.fail("订单已支付");
        }
        return order;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
