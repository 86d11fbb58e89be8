// Backend stand-in, order area: starting a device session (from a reservation or on a free device),
// finishing it (which prices its order), and the member's orders (list by payment status, detail).
package wopao.stubserver;

import java.util.ArrayList;
import java.util.List;

final class OrderApi implements Api {

    @Override
    public void register(Router router) {
        router.add("api/order/sport/start/", req -> start(req));
        router.add("api/order/sport/finish/", req -> finish(req));
        router.add("api/order/list/", req -> list(req));
        router.add("api/order/detail/", req -> detail(req));
    }

    /** The caller starts on a device that is free or reserved by the caller. */
    private Reply start(Request req) {
        Member member = req.member();
        Device device = req.state.devices.get(req.requireInt("device_id"));
        if (device == null || (req.has("branch_id") && req.requireInt("branch_id") != device.branch)) {
            return Reply.error("设备不存在");
        }
        String refusal = startRefusal(device, member);
        if (refusal != null) {
            return Reply.error(refusal);
        }
        Order order = req.state.startSession(member, device, req.state.now());
        return Reply.ok(Views.order(req.state, order));
    }

    /** Why the member cannot start on the device now, or null. */
    static String startRefusal(Device device, Member member) {
        switch (device.status()) {
            case 3:
                return "设备维护中";
            case 1:
                return device.runningBy() == member.memberId ? "您已在使用该设备" : "设备正在使用中";
            case 2:
                return device.reservedBy == member.memberId ? null : "设备已被他人预约";
            default:
                return null;
        }
    }

    /** id = the running order (running_by_order_id); ends it with its duration and fee, unpaid. */
    private Reply finish(Request req) {
        Member member = req.member();
        Order order = req.state.orders.get(req.requireInt("id"));
        if (order == null || order.memberId != member.memberId || !"DEVICE".equals(order.rowType)) {
            return Reply.error("订单不存在");
        }
        if (order.finished()) {
            return Reply.error("运动已结束");
        }
        req.state.finishSession(order);
        return Reply.ok(Views.order(req.state, order));
    }

    /** payment_status "0" unpaid, "1" paid, "2" or absent all; newest first; without page all rows. */
    private Reply list(Request req) {
        Member member = req.member();
        String status = req.str("payment_status", "2").trim();
        List<Order> list = new ArrayList<>();
        for (Order order : req.state.orders.values()) {
            if (order.memberId == member.memberId && order.finished()
                    && ("2".equals(status) || String.valueOf(order.paymentStatus).equals(status))) {
                list.add(order);
            }
        }
        list.sort((a, b) -> a.startTime != b.startTime ? Long.compare(b.startTime, a.startTime) : b.id - a.id);
        if (req.has("page")) {
            list = Views.page(list, req.page());
        }
        return Reply.ok(Views.rows(list, order -> Views.order(req.state, order)));
    }

    private Reply detail(Request req) {
        Member member = req.member();
        Order order = req.state.orders.get(req.requireInt("id"));
        if (order == null || order.memberId != member.memberId) {
            return Reply.error("订单不存在");
        }
        return Reply.ok(Views.order(req.state, order));
    }
}
