// Backend stand-in, payment area: creates the WeChat Pay request (the PayReq fields) and the Alipay order
// string for an unpaid order or an energy card. Creating a payment pays nothing: an order turns paid, or
// the card's energy is added to the member, only when the provider notifies the server
// (api/pay/notify/alipay/ with out_trade_no and trade_status), which the Alipay stand-in does when a
// test has approved the payment.
package wopao.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class PayApi implements Api {

    @Override
    public void register(Router router) {
        router.add("api/pay/create/wxpay/", req -> createWxPay(req));
        router.add("api/pay/create/alipay/", req -> createAlipay(req));
        router.add("api/pay/notify/alipay/", req -> notifyAlipay(req));
    }

    private Reply createWxPay(Request req) {
        State.Payment payment = payment(req, "wxpay");
        String prepayId = "wx" + State.stamp(req.state.now()) + State.randomHex(10);
        req.state.payments.put(prepayId, payment);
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

    /**
     * The order string of the Alipay app payment, passed verbatim to the Alipay SDK: biz_content with the
     * out_trade_no of this payment, and the notify_url the provider posts to once paid.
     */
    private Reply createAlipay(Request req) {
        State.Payment payment = payment(req, "alipay");
        String tradeNo = (payment.buyer == null ? req.state.orders.get(payment.orderId).no
                : State.stamp(req.state.now())) + State.randomDigits(4);
        req.state.payments.put(tradeNo, payment);
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", tradeNo);
        return Reply.ok("biz_content=" + encode(biz.toJSONString())
                + "&notify_url=" + encode(req.server.baseUrl() + "api/pay/notify/alipay/"));
    }

    private Reply notifyAlipay(Request req) {
        String tradeNo = req.require("out_trade_no");
        State.Payment payment = req.state.payments.get(tradeNo);
        if (payment == null || !"alipay".equals(payment.mode)) {
            return Reply.error("支付请求不存在");
        }
        String status = req.require("trade_status");
        if (!"TRADE_SUCCESS".equals(status) && !"TRADE_FINISHED".equals(status)) {
            return Reply.error("交易未成功");
        }
        if (payment.buyer != null) {
            req.state.payments.remove(tradeNo);
            req.state.addLedger(payment.buyer.energyLog, "充能", payment.energy, req.state.now());
            return Reply.ok(true);
        }
        Order order = req.state.orders.get(payment.orderId);
        if (order.paymentStatus == 1) {
            return Reply.error("订单已支付");
        }
        req.state.markPaid(order, payment.mode, req.state.now());
        return Reply.ok(true);
    }

    /** The payment of the energy card named by card_id, or else of the caller's order named by id. */
    private static State.Payment payment(Request req, String mode) {
        if (!req.has("card_id")) {
            return new State.Payment(mode, payableOrder(req).id, null, 0);
        }
        int cardId = req.requireInt("card_id");
        for (Object o : req.state.energyCards) {
            JSONObject card = (JSONObject) o;
            if (card.getIntValue("id") == cardId) {
                return new State.Payment(mode, 0, req.member(), card.getIntValue("nums"));
            }
        }
        throw Reply.fail("充能卡不存在");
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
