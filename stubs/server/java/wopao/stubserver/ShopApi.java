// Backend stand-in, shop area: nearby shops (nearest() also finds the members near a caller), a shop's
// detail and devices, reserving a device, cancelling, joining and leaving its queue, and the member's
// reservations, queues, sessions and shop visits.
package wopao.stubserver;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class ShopApi implements Api {

    /** Shops and members farther than this from the caller's position are not "nearby". */
    private static final double NEARBY_METERS = 10000;

    @Override
    public void register(Router router) {
        router.add("api/lbs/nearby/", req -> nearby(req));
        router.add("api/branch/detail/", req -> detail(req));
        router.add("api/branch/device/list/", req -> deviceList(req));
        router.add("api/branch/device/detail/", req -> deviceDetail(req));
        router.add("api/branch/device/reserve/", req -> reserve(req));
        router.add("api/branch/device/reserve/cancel/", req -> cancelReserve(req));
        router.add("api/branch/device/queue/join/", req -> joinQueue(req));
        router.add("api/branch/device/queue/leave/", req -> leaveQueue(req));
        router.add("api/member/queue_and_reserve/", req -> queueAndReserve(req));
    }

    private Reply nearby(Request req) {
        req.member();
        List<Shop> near = nearest(req.state.shops.values(), req.requireDouble("lat"), req.requireDouble("lng"),
                shop -> new double[] {shop.lat, shop.lng});
        return Reply.ok(Views.rows(near, shop -> Views.shop(req.state, shop)));
    }

    private Reply detail(Request req) {
        req.member();
        Shop shop = req.state.shops.get(req.requireInt("id"));
        if (shop == null || !"branch".equals(shop.type)) {
            return Reply.error("店铺不存在");
        }
        return Reply.ok(Views.shop(req.state, shop));
    }

    private Reply deviceList(Request req) {
        Member member = req.member();
        int branch = req.requireInt("branch_id");
        if (!req.state.shops.containsKey(branch)) {
            return Reply.error("店铺不存在");
        }
        List<Device> list = new ArrayList<>();
        for (Device device : req.state.devices.values()) {
            if (device.branch == branch) {
                list.add(device);
            }
        }
        return Reply.ok(Views.rows(Views.page(list, req.page()), device -> Views.device(req.state, device, member)));
    }

    private Reply deviceDetail(Request req) {
        Member member = req.member();
        return Reply.ok(Views.device(req.state, device(req), member));
    }

    /** A free device becomes reserved by the caller until device_reserve_timeout. */
    private Reply reserve(Request req) {
        Member member = req.member();
        Device device = device(req);
        if (device.status() != 0) {
            return Reply.error(device.status() == 3 ? "设备维护中" : "设备当前不可预约");
        }
        device.reservedBy = member.memberId;
        device.reserveTime = req.state.now();
        return Reply.ok(Views.device(req.state, device, member));
    }

    private Reply cancelReserve(Request req) {
        Member member = req.member();
        Device device = device(req);
        if (device.reservedBy != member.memberId) {
            return Reply.error("您没有预约该设备");
        }
        req.state.endReservation(device);
        return Reply.ok(true);
    }

    /** Only a device in use or reserved by someone else has a queue to join. */
    private Reply joinQueue(Request req) {
        Member member = req.member();
        Device device = device(req);
        int status = device.status();
        if (status == 0) {
            return Reply.error("设备空闲，无需排队");
        }
        if (status == 3) {
            return Reply.error("设备维护中");
        }
        if (device.runningBy() == member.memberId || device.reservedBy == member.memberId) {
            return Reply.error("您正在使用或已预约该设备");
        }
        if (device.queued(member.memberId) != null) {
            return Reply.error("您已在排队中");
        }
        device.queue.add(new Device.QueueEntry(member.memberId, req.state.now()));
        return Reply.ok(true);
    }

    private Reply leaveQueue(Request req) {
        Member member = req.member();
        Device device = device(req);
        Device.QueueEntry entry = device.queued(member.memberId);
        if (entry == null) {
            return Reply.error("您没有在排队");
        }
        device.queue.remove(entry);
        return Reply.ok(true);
    }

    /** Devices the caller runs, has reserved or queues for (DEVICE rows), then the caller's shop visit (SERVICE row). */
    private Reply queueAndReserve(Request req) {
        Member member = req.member();
        List<Object> rows = new ArrayList<>();
        for (Device device : req.state.devices.values()) {
            if (device.runningBy() == member.memberId || device.reservedBy == member.memberId
                    || device.queued(member.memberId) != null) {
                rows.add(Views.device(req.state, device, member));
            }
        }
        for (Visit visit : req.state.visits.values()) {
            if (visit.memberId == member.memberId) {
                rows.add(Views.visit(req.state, visit));
            }
        }
        return Reply.ok(new JSONArray(Views.page(rows, req.page())));
    }

    private static Device device(Request req) {
        Device device = req.state.devices.get(req.requireInt("id"));
        if (device == null) {
            throw Reply.fail("设备不存在");
        }
        return device;
    }

    /** The items whose position (lat, lng; null for none) is within NEARBY_METERS of lat, lng, nearest first. */
    static <T> List<T> nearest(Collection<T> items, double lat, double lng, Function<T, double[]> position) {
        Map<T, Double> distances = new LinkedHashMap<>();
        for (T item : items) {
            double[] at = position.apply(item);
            double distance = at == null ? Double.MAX_VALUE : distance(lat, lng, at[0], at[1]);
            if (distance <= NEARBY_METERS) {
                distances.put(item, distance);
            }
        }
        List<T> near = new ArrayList<>(distances.keySet());
        near.sort(Comparator.comparingDouble(distances::get));
        return near;
    }

    /** Metres between two positions (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
