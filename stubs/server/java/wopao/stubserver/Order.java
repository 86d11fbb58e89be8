// Backend stand-in: an order: a device session (row type DEVICE, from sport start to finish) or a shop
// visit (row type SERVICE, from going in to going out), priced when it ends and paid through a payment.
package wopao.stubserver;

import java.math.BigDecimal;

final class Order {
    int id;
    String no;
    int memberId;
    /** "DEVICE" or "SERVICE". */
    String rowType;
    int branch;
    /** 0 for SERVICE. */
    int device;
    long startTime;
    /** 0 while running. */
    long endTime;
    BigDecimal fee = BigDecimal.ZERO;
    int paymentStatus;
    /** "wxpay" / "alipay" once paid. */
    String paymentMode = "";
    long paymentTime;
    String tradeNo = "";

    boolean finished() {
        return endTime != 0;
    }

    /** Seconds from start to end, once finished. */
    int duration() {
        return (int) Math.max(0, (endTime - startTime) / 1000);
    }
}
