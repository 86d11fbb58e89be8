// Backend stand-in, door and device-login area: system configs (charges), logging in on a device by QR
// (type 0), opening a shop door by QR (types 1 in / 2 out: the command waits for the lock, which takes it
// over the unlock WebSocket, see DoorSocket), and the lock log.
package wopao.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

final class DoorApi implements Api {

    @Override
    public void register(Router router) {
        router.add("api/system/configs/", req -> configs(req));
        router.add("api/device/connect/confirm/", req -> confirmDeviceLogin(req));
        router.add("api/door/open/", req -> openDoor(req));
        router.add("api/door/locker/log/add/", req -> addLockLog(req));
    }

    private Reply configs(Request req) {
        req.member();
        return Reply.ok(req.state.configs);
    }

    /** request_id = the value of a device's login QR; the caller is logged in on that device (its session starts). */
    private Reply confirmDeviceLogin(Request req) {
        Member member = req.member();
        String requestId = req.require("request_id");
        State.DeviceLogin login = req.state.deviceLogins.get(requestId);
        if (login == null) {
            return Reply.error("二维码已失效，请重新扫码");
        }
        Device device = req.state.devices.get(login.device);
        if (device.runningBy() != member.memberId) {
            String refusal = OrderApi.startRefusal(device, member);
            if (refusal != null) {
                return Reply.error(refusal);
            }
            req.state.startSession(member, device, req.state.now());
        }
        req.state.deviceLogins.remove(requestId);
        return Reply.ok(Views.userInfo(req.state, member));
    }

    /**
     * data = the scanned QR text. With unpaid orders the answer names them and nothing opens; otherwise
     * the door's lock imei is returned and the command waits for the lock.
     */
    private Reply openDoor(Request req) {
        Member member = req.member();
        JSONObject qr = QrCodes.decode(req.str("data"));
        String type = qr == null ? null : qr.getString("type");
        Door door = null;
        if ("1".equals(type) || "2".equals(type)) {
            try {
                door = req.state.doors.get(Integer.parseInt(qr.getString("value").trim()));
            } catch (NumberFormatException e) {
                door = null;
            }
        }
        if (door == null) {
            return Reply.error("二维码无效");
        }
        JSONObject result = new JSONObject(true);
        JSONArray unpaid = new JSONArray();
        List<Order> orders = req.state.unpaidOrders(member);
        for (int i = orders.size() - 1; i >= 0; i--) {
            unpaid.add(String.valueOf(orders.get(i).id));
        }
        result.put("unpay_order_ids", unpaid);
        if (unpaid.isEmpty()) {
            req.state.doorCommands.put(door.imei, new State.DoorCommand(member.memberId, door.id, "1".equals(type),
                    req.state.now() + State.DOOR_COMMAND_VALID_MS));
            result.put("imei", door.imei);
        }
        return Reply.ok(result);
    }

    /** Keeps the row (action and status numbers, notes, IMEI, mobile_UUID) with the signing member. */
    private Reply addLockLog(Request req) {
        Member member = req.member();
        req.requireInt("action");
        req.requireInt("status");
        req.state.lockLogs.add(req.record(member));
        return Reply.ok(true);
    }

    /**
     * The lock of imei opened: runs its waiting command (going in opens a visit, going out ends it and
     * makes its SERVICE order). False when no command waits, so the lock stays shut.
     */
    static boolean lockOpened(State state, String imei) {
        State.DoorCommand command = state.doorCommands.remove(imei);
        if (command == null) {
            return false;
        }
        Member member = state.members.get(command.memberId);
        Visit visit = state.openVisitOf(member);
        if (command.enter) {
            if (visit == null) {
                state.openVisit(member, state.doors.get(command.door), state.now());
            }
        } else if (visit != null) {
            state.closeVisit(visit);
        }
        return true;
    }
}
