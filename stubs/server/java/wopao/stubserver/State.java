// Backend stand-in: the in-memory state of the server (members, sessions, captcha and SMS codes, shops,
// doors, devices with reservations and queues, visits, orders, payments, lock logs, uploaded files) and
// the rules that change it. It is loaded from seed.json and reset to it on demand. Every access runs
// under the lock of this object (StubServer and DoorSocket synchronize on it).
package wopao.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class State {

    static final long SMS_CODE_VALID_MS = 10 * 60 * 1000L;
    static final long CAPTCHA_VALID_MS = 10 * 60 * 1000L;
    static final long DEVICE_LOGIN_VALID_MS = 5 * 60 * 1000L;
    static final long DOOR_COMMAND_VALID_MS = 60 * 1000L;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject seed;

    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, Shop> shops = new LinkedHashMap<>();
    final Map<Integer, Door> doors = new LinkedHashMap<>();
    final Map<Integer, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, Visit> visits = new LinkedHashMap<>();
    final Map<String, String> configs = new LinkedHashMap<>();
    final JSONObject pay = new JSONObject(true);
    /** captcha session id (cookie) -> code. */
    final Map<String, Code> captchas = new HashMap<>();
    /** mobile -> SMS code. */
    final Map<String, Code> smsCodes = new HashMap<>();
    /** request id -> pending device login shown as a QR code by a device. */
    final Map<String, DeviceLogin> deviceLogins = new HashMap<>();
    /** lock imei -> door command waiting for the lock (set by door/open, done over the WebSocket). */
    final Map<String, DoorCommand> doorCommands = new HashMap<>();
    /** payment reference (prepayid / out_trade_no) -> payment request. */
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final List<JSONObject> lockLogs = new ArrayList<>();
    /** Files uploaded to the server, served under their path. */
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private long clockOffset;

    State(JSONObject seed) {
        this.seed = seed;
        reset();
    }

    // ---- clock and ids ----

    /** Business time (server clock plus any test offset). Signatures are checked against the real clock. */
    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    void advance(long millis) {
        clockOffset += millis;
        tick();
    }

    int nextId(String kind) {
        Integer last = ids.get(kind);
        int next = (last == null ? 0 : last) + 1;
        ids.put(kind, next);
        return next;
    }

    private void seenId(String kind, int id) {
        Integer last = ids.get(kind);
        if (last == null || last < id) {
            ids.put(kind, id);
        }
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return StubCipher.hex(data);
    }

    static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String stamp(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }

    /** An area's own state object, made on first use and dropped by reset(). */
    @SuppressWarnings("unchecked")
    <T> T extension(Class<T> type, Supplier<T> maker) {
        Object value = extensions.get(type);
        if (value == null) {
            value = maker.get();
            extensions.put(type, value);
        }
        return (T) value;
    }

    /** The seed file's top-level value for key (areas may keep their own sections there). */
    Object seed(String key) {
        return seed.get(key);
    }

    // ---- reset / seed ----

    void reset() {
        members.clear();
        shops.clear();
        doors.clear();
        devices.clear();
        orders.clear();
        visits.clear();
        configs.clear();
        pay.clear();
        captchas.clear();
        smsCodes.clear();
        deviceLogins.clear();
        doorCommands.clear();
        payments.clear();
        lockLogs.clear();
        files.clear();
        extensions.clear();
        ids.clear();
        clockOffset = 0;
        long now = now();

        JSONObject seedConfigs = seed.getJSONObject("configs");
        for (String key : seedConfigs.keySet()) {
            configs.put(key, seedConfigs.getString(key));
        }
        pay.putAll(seed.getJSONObject("pay"));

        for (Object o : seed.getJSONArray("members")) {
            JSONObject m = (JSONObject) o;
            Member member = new Member();
            member.memberId = m.getIntValue("member_id");
            member.userId = m.getIntValue("user");
            member.username = m.getString("username");
            member.password = m.getString("password") == null ? "" : m.getString("password");
            member.name = text(m, "name");
            member.headImg = text(m, "head_img");
            member.gid = text(m, "gid");
            member.level = m.getIntValue("level");
            member.gender = text(m, "gender");
            member.birthday = text(m, "birthday");
            member.sportDuration = m.getIntValue("sport_duration");
            member.outdoorSportMeters = m.getIntValue("outdoor_sport_meters");
            member.lastLat = text(m, "last_lat");
            member.lastLng = text(m, "last_lng");
            member.lastLoginTime = now - m.getLongValue("last_login_minutes_ago") * 60000L;
            JSONObject binds = m.getJSONObject("binds");
            if (binds != null) {
                for (String type : binds.keySet()) {
                    member.binds.put(type, binds.getString(type));
                }
            }
            member.rongToken = member.memberId + ":" + randomHex(12);
            members.put(member.memberId, member);
            seenId("member", member.memberId);
            seenId("user", member.userId);
            addLog(member.pointLog, m.getJSONArray("point_log"), now);
            addLog(member.energyLog, m.getJSONArray("energy_log"), now);
        }

        JSONObject categories = seed.getJSONObject("categories");
        for (Object o : seed.getJSONArray("shops")) {
            JSONObject s = (JSONObject) o;
            Shop shop = new Shop();
            shop.id = s.getIntValue("id");
            shop.type = s.getString("type");
            shop.name = s.getString("name");
            shop.address = text(s, "address");
            shop.tel = text(s, "tel");
            shop.lat = s.getDoubleValue("lat");
            shop.lng = s.getDoubleValue("lng");
            shop.categoryIcon = text(s, "category_icon");
            shop.categoryText = text(s, "category_text");
            shop.status = s.getIntValue("status");
            shop.onTime = s.getString("on_time") == null ? "00:00" : s.getString("on_time");
            shop.offTime = s.getString("off_time") == null ? "23:59" : s.getString("off_time");
            addStrings(shop.photos, s.getJSONArray("photos"));
            shops.put(shop.id, shop);
        }

        for (Object o : seed.getJSONArray("doors")) {
            JSONObject d = (JSONObject) o;
            Door door = new Door();
            door.id = d.getIntValue("id");
            door.branch = d.getIntValue("branch");
            door.imei = d.getString("imei");
            doors.put(door.id, door);
        }

        for (Object o : seed.getJSONArray("devices")) {
            JSONObject d = (JSONObject) o;
            JSONObject category = categories.getJSONObject(d.getString("category"));
            Device device = new Device();
            device.id = d.getIntValue("id");
            device.branch = d.getIntValue("branch");
            device.name = d.getString("name");
            device.mac = text(d, "mac");
            device.categoryText = text(category, "text");
            device.categoryImage = text(category, "image");
            device.categoryIcon = text(category, "icon");
            device.description = text(category, "description");
            device.fee = text(category, "fee");
            device.attention = text(category, "attention");
            JSONObject price = d.getJSONObject("price") != null ? d.getJSONObject("price") : category.getJSONObject("price");
            device.priceDescription = text(price, "description");
            device.feeLower = price.getBigDecimal("fee_lower");
            device.minutesLower = price.getIntValue("minutes_lower");
            device.feeOfMinute = price.getBigDecimal("fee_of_minute");
            addStrings(device.photos, d.getJSONArray("photos") != null ? d.getJSONArray("photos") : category.getJSONArray("photos"));
            device.maintenance = d.getBooleanValue("maintenance");
            devices.put(device.id, device);
        }

        // Live device state of the seed: sessions running, reservations held, queues.
        for (Object o : seed.getJSONArray("devices")) {
            JSONObject d = (JSONObject) o;
            Device device = devices.get(d.getIntValue("id"));
            if (d.containsKey("running_by")) {
                startSession(members.get(d.getIntValue("running_by")), device,
                        now - d.getLongValue("running_minutes_ago") * 60000L);
            }
            if (d.containsKey("reserved_by")) {
                device.reservedBy = d.getIntValue("reserved_by");
                device.reserveTime = now - d.getLongValue("reserved_minutes_ago") * 60000L;
            }
            JSONArray queue = d.getJSONArray("queue");
            if (queue != null) {
                for (int i = 0; i < queue.size(); i++) {
                    device.queue.add(new Device.QueueEntry(queue.getIntValue(i), now - (queue.size() - i) * 60000L));
                }
            }
        }

        for (Object o : seed.getJSONArray("orders")) {
            JSONObject s = (JSONObject) o;
            Member member = members.get(s.getIntValue("member"));
            long start = now - s.getLongValue("minutes_ago") * 60000L;
            long end = start + s.getLongValue("minutes") * 60000L;
            Order order;
            if ("SERVICE".equals(s.getString("row_type"))) {
                order = newOrder(member, "SERVICE", s.getIntValue("branch"), 0, start);
                closeOrder(order, end, serviceFee((int) ((end - start) / 1000)));
            } else {
                Device device = devices.get(s.getIntValue("device"));
                order = newOrder(member, "DEVICE", device.branch, device.id, start);
                closeOrder(order, end, deviceFee(device, (int) ((end - start) / 1000)));
            }
            if (s.getString("paid") != null) {
                markPaid(order, s.getString("paid"), end + 60000L, tradeNo(s.getString("paid"), end + 60000L));
            }
        }

        JSONArray seedVisits = seed.getJSONArray("visits");
        if (seedVisits != null) {
            for (Object o : seedVisits) {
                JSONObject v = (JSONObject) o;
                Door door = doors.get(v.getIntValue("door"));
                openVisit(members.get(v.getIntValue("member")), door, now - v.getLongValue("minutes_ago") * 60000L);
            }
        }
    }

    private static String text(JSONObject json, String key) {
        String value = json == null ? null : json.getString(key);
        return value == null ? "" : value;
    }

    private static void addStrings(List<String> target, JSONArray values) {
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                target.add(values.getString(i));
            }
        }
    }

    private void addLog(List<LedgerEntry> log, JSONArray rows, long now) {
        if (rows == null) {
            return;
        }
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            addLedger(log, row.getString("description"), row.getIntValue("value"),
                    now - row.getLongValue("minutes_ago") * 60000L);
        }
    }

    LedgerEntry addLedger(List<LedgerEntry> log, String description, int value, long time) {
        LedgerEntry entry = new LedgerEntry();
        entry.id = nextId("ledger");
        entry.description = description;
        entry.value = value;
        entry.balance = (log.isEmpty() ? 0 : log.get(log.size() - 1).balance) + value;
        entry.time = time;
        log.add(entry);
        return entry;
    }

    // ---- members and sessions ----

    Member memberByUser(int userId) {
        for (Member member : members.values()) {
            if (member.userId == userId) {
                return member;
            }
        }
        return null;
    }

    Member memberByUsername(String username) {
        if (username == null) {
            return null;
        }
        for (Member member : members.values()) {
            if (username.trim().equals(member.username)) {
                return member;
            }
        }
        return null;
    }

    Member memberByBind(String type, String id) {
        for (Member member : members.values()) {
            if (id != null && id.equals(member.binds.get(type))) {
                return member;
            }
        }
        return null;
    }

    /** A new member for a mobile (no password yet). */
    Member register(String mobile) {
        Member member = new Member();
        member.memberId = nextId("member");
        member.userId = nextId("user");
        member.username = mobile;
        member.gid = "WP" + (100000 + member.memberId);
        member.rongToken = member.memberId + ":" + randomHex(12);
        members.put(member.memberId, member);
        return member;
    }

    /** Issues a new session token (the previous one stops working). */
    void login(Member member) {
        member.token = randomHex(16);
        member.lastLoginTime = now();
    }

    // ---- codes ----

    String newCaptcha(String sessionId) {
        String code = randomDigits(4);
        captchas.put(sessionId, new Code(code, now() + CAPTCHA_VALID_MS));
        return code;
    }

    boolean captchaMatches(String sessionId, String answer) {
        Code code = sessionId == null ? null : captchas.get(sessionId);
        return code != null && answer != null && code.expires > now() && code.code.equalsIgnoreCase(answer.trim());
    }

    String newSmsCode(String mobile) {
        String code = randomDigits(6);
        smsCodes.put(mobile, new Code(code, now() + SMS_CODE_VALID_MS));
        System.out.println("[stub-server] SMS to " + mobile + ": 您的验证码是" + code + "，10分钟内有效。");
        return code;
    }

    boolean smsCodeMatches(String mobile, String vcode) {
        Code code = mobile == null ? null : smsCodes.get(mobile.trim());
        return code != null && vcode != null && code.expires > now() && code.code.equals(vcode.trim());
    }

    void consumeSmsCode(String mobile) {
        smsCodes.remove(mobile.trim());
    }

    // ---- time-driven changes ----

    /** Ends what timed out: reservations past device_reserve_timeout, stale device logins and door commands. */
    void tick() {
        long now = now();
        long timeout = configSeconds("device_reserve_timeout") * 1000L;
        for (Device device : devices.values()) {
            if (device.reservedBy != 0 && device.runningBy == 0 && now > device.reserveTime + timeout) {
                device.reservedBy = 0;
                device.reserveTime = 0;
                handOver(device);
            }
        }
        for (Iterator<DeviceLogin> it = deviceLogins.values().iterator(); it.hasNext(); ) {
            if (it.next().expires < now) {
                it.remove();
            }
        }
        for (Iterator<DoorCommand> it = doorCommands.values().iterator(); it.hasNext(); ) {
            if (it.next().time + DOOR_COMMAND_VALID_MS < now) {
                it.remove();
            }
        }
    }

    int configSeconds(String key) {
        try {
            return (int) Double.parseDouble(configs.get(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    BigDecimal configDecimal(String key) {
        try {
            return new BigDecimal(configs.get(key));
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    // ---- devices ----

    /** A freed device goes to the first member in its queue as a reservation, or becomes free. */
    void handOver(Device device) {
        if (device.runningBy != 0 || device.reservedBy != 0 || device.queue.isEmpty()) {
            return;
        }
        Device.QueueEntry first = device.queue.remove(0);
        device.reservedBy = first.memberId;
        device.reserveTime = now();
    }

    /** The device the member runs now, if any. */
    Device runningDeviceOf(Member member) {
        for (Device device : devices.values()) {
            if (device.runningBy == member.memberId) {
                return device;
            }
        }
        return null;
    }

    /** Starts a running session (and its order) of the member on the device. */
    Order startSession(Member member, Device device, long start) {
        Order order = newOrder(member, "DEVICE", device.branch, device.id, start);
        device.runningBy = member.memberId;
        device.runningOrder = order.id;
        device.runningStart = start;
        device.reservedBy = 0;
        device.reserveTime = 0;
        Device.QueueEntry entry = device.queued(member.memberId);
        if (entry != null) {
            device.queue.remove(entry);
        }
        return order;
    }

    /** Ends the running session of the order: prices it, frees the device and adds the sport time. */
    void finishSession(Order order) {
        Device device = devices.get(order.device);
        long end = now();
        int seconds = (int) Math.max(0, (end - order.startTime) / 1000);
        closeOrder(order, end, deviceFee(device, seconds));
        Member member = members.get(order.memberId);
        if (member != null) {
            member.sportDuration += order.duration;
        }
        if (device != null && device.runningOrder == order.id) {
            device.runningBy = 0;
            device.runningOrder = 0;
            device.runningStart = 0;
            handOver(device);
        }
    }

    // ---- orders and pricing ----

    Order newOrder(Member member, String rowType, int branch, int device, long start) {
        Order order = new Order();
        order.id = nextId("order");
        order.no = stamp(start) + String.format("%06d", order.id);
        order.memberId = member.memberId;
        order.rowType = rowType;
        order.branch = branch;
        order.device = device;
        order.createTime = start;
        order.startTime = start;
        orders.put(order.id, order);
        return order;
    }

    void closeOrder(Order order, long end, BigDecimal fee) {
        order.endTime = end;
        order.duration = (int) Math.max(0, (end - order.startTime) / 1000);
        order.fee = fee;
    }

    /** fee_lower covers minutes_lower; each further started minute costs fee_of_minute. */
    static BigDecimal deviceFee(Device device, int seconds) {
        return price(device.feeLower, device.minutesLower, device.feeOfMinute, 0, seconds);
    }

    /** The shop door service: service_fee_lower for service_minutes_lower, then service_price_of_minute, up to service_minutes_upper. */
    BigDecimal serviceFee(int seconds) {
        return price(configDecimal("service_fee_lower"), configSeconds("service_minutes_lower"),
                configDecimal("service_price_of_minute"), configSeconds("service_minutes_upper"), seconds);
    }

    private static BigDecimal price(BigDecimal lower, int minutesLower, BigDecimal perMinute, int minutesUpper, int seconds) {
        int minutes = (seconds + 59) / 60;
        if (minutesUpper > 0) {
            minutes = Math.min(minutes, minutesUpper);
        }
        BigDecimal fee = lower.add(perMinute.multiply(BigDecimal.valueOf(Math.max(0, minutes - minutesLower))));
        return fee.setScale(2, RoundingMode.HALF_UP);
    }

    List<Order> unpaidOrders(Member member) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.memberId == member.memberId && order.finished() && order.paymentStatus == 0) {
                list.add(order);
            }
        }
        return list;
    }

    void markPaid(Order order, String mode, long time, String tradeNo) {
        order.paymentStatus = 1;
        order.paymentMode = mode;
        order.paymentTime = time;
        order.tradeNo = tradeNo;
    }

    static String tradeNo(String mode, long time) {
        return ("wxpay".equals(mode) ? "4200000" : "") + stamp(time).substring(0, 8) + randomDigits(12);
    }

    /** Marks the order of a created payment paid, as the payment provider's notification does. */
    boolean confirmPayment(Payment payment) {
        if (payment == null || payment.paid) {
            return false;
        }
        Order order = orders.get(payment.orderId);
        if (order == null || order.paymentStatus == 1) {
            return false;
        }
        payment.paid = true;
        long now = now();
        markPaid(order, payment.mode, now, tradeNo(payment.mode, now));
        return true;
    }

    // ---- visits ----

    Visit openVisitOf(Member member) {
        for (Visit visit : visits.values()) {
            if (visit.memberId == member.memberId) {
                return visit;
            }
        }
        return null;
    }

    Visit openVisit(Member member, Door door, long start) {
        Visit visit = new Visit();
        visit.id = nextId("visit");
        visit.memberId = member.memberId;
        visit.branch = door.branch;
        visit.door = door.id;
        visit.startTime = start;
        visits.put(visit.id, visit);
        return visit;
    }

    /** Ends the visit and makes its SERVICE order. */
    Order closeVisit(Visit visit) {
        visits.remove(visit.id);
        long end = now();
        Order order = newOrder(members.get(visit.memberId), "SERVICE", visit.branch, 0, visit.startTime);
        closeOrder(order, end, serviceFee((int) Math.max(0, (end - visit.startTime) / 1000)));
        return order;
    }

    Door doorByImei(String imei) {
        for (Door door : doors.values()) {
            if (door.imei.equals(imei)) {
                return door;
            }
        }
        return null;
    }

    // ---- small records ----

    static final class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    static final class DeviceLogin {
        final String requestId;
        final int device;
        final long expires;

        DeviceLogin(String requestId, int device, long expires) {
            this.requestId = requestId;
            this.device = device;
            this.expires = expires;
        }
    }

    static final class DoorCommand {
        final int memberId;
        final int door;
        /** true = going in, false = going out. */
        final boolean enter;
        final long time;

        DoorCommand(int memberId, int door, boolean enter, long time) {
            this.memberId = memberId;
            this.door = door;
            this.enter = enter;
            this.time = time;
        }
    }

    static final class Payment {
        final String ref;
        final String mode;
        final int orderId;
        boolean paid;

        Payment(String ref, String mode, int orderId) {
            this.ref = ref;
            this.mode = mode;
            this.orderId = orderId;
        }
    }
}
