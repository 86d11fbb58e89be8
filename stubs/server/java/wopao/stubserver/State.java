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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
    final JSONObject configs;
    final JSONObject pay;
    /** The energy cards on sale: id, amount (yuan) and nums (the energy it buys). */
    final JSONArray energyCards;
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
        configs = seed.getJSONObject("configs");
        pay = seed.getJSONObject("pay");
        energyCards = seed.getJSONArray("energy_cards");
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

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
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

    // ---- reset / seed ----

    void reset() {
        members.clear();
        shops.clear();
        doors.clear();
        devices.clear();
        orders.clear();
        visits.clear();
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

        for (Object o : seed.getJSONArray("members")) {
            JSONObject m = (JSONObject) o;
            Member member = addMember(m.getIntValue("member_id"), m.getIntValue("user"), m.getString("username"));
            member.password = m.getString("password");
            member.name = m.getString("name");
            member.headImg = m.getString("head_img");
            member.level = m.getIntValue("level");
            member.gender = m.getString("gender");
            member.birthday = m.getString("birthday");
            member.sportDuration = m.getIntValue("sport_duration");
            member.outdoorSportMeters = m.getIntValue("outdoor_sport_meters");
            member.lastLat = m.getString("last_lat");
            member.lastLng = m.getString("last_lng");
            member.lastLoginTime = now - m.getLongValue("last_login_minutes_ago") * 60000L;
            JSONObject binds = m.getJSONObject("binds");
            for (String type : binds.keySet()) {
                member.binds.put(type, binds.getString(type));
            }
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
            shop.address = s.getString("address");
            shop.tel = s.getString("tel");
            shop.lat = s.getDoubleValue("lat");
            shop.lng = s.getDoubleValue("lng");
            shop.categoryIcon = s.getString("category_icon");
            shop.categoryText = s.getString("category_text");
            shop.status = s.getIntValue("status");
            shop.onTime = s.getString("on_time");
            shop.offTime = s.getString("off_time");
            shop.photos.addAll(s.getJSONArray("photos").toJavaList(String.class));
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
            device.mac = d.getString("mac");
            device.categoryText = category.getString("text");
            device.categoryImage = category.getString("image");
            device.categoryIcon = category.getString("icon");
            device.description = category.getString("description");
            device.fee = category.getString("fee");
            device.attention = category.getString("attention");
            JSONObject price = category.getJSONObject("price");
            device.priceDescription = price.getString("description");
            device.feeLower = price.getBigDecimal("fee_lower");
            device.minutesLower = price.getIntValue("minutes_lower");
            device.feeOfMinute = price.getBigDecimal("fee_of_minute");
            device.photos.addAll(category.getJSONArray("photos").toJavaList(String.class));
            device.maintenance = d.getBooleanValue("maintenance");
            devices.put(device.id, device);
            // Live state: a session running, a reservation held, a queue.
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
            } else {
                Device device = devices.get(s.getIntValue("device"));
                order = newOrder(member, "DEVICE", device.branch, device.id, start);
            }
            closeOrder(order, end);
            if (s.getString("paid") != null) {
                markPaid(order, s.getString("paid"), end + 60000L);
            }
        }

        for (Object o : seed.getJSONArray("visits")) {
            JSONObject v = (JSONObject) o;
            openVisit(members.get(v.getIntValue("member")), doors.get(v.getIntValue("door")),
                    now - v.getLongValue("minutes_ago") * 60000L);
        }
    }

    private void addLog(List<LedgerEntry> log, JSONArray rows, long now) {
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            addLedger(log, row.getString("description"), row.getIntValue("value"),
                    now - row.getLongValue("minutes_ago") * 60000L);
        }
    }

    /** Appends a row to a point or energy log, with the balance after it. */
    void addLedger(List<LedgerEntry> log, String description, int value, long time) {
        LedgerEntry entry = new LedgerEntry();
        entry.id = nextId("ledger");
        entry.description = description;
        entry.value = value;
        entry.balance = LedgerEntry.balance(log) + value;
        entry.time = time;
        log.add(entry);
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
        for (Member member : members.values()) {
            if (member.username.equals(username)) {
                return member;
            }
        }
        return null;
    }

    Member memberByBind(String type, String id) {
        for (Member member : members.values()) {
            if (id.equals(member.binds.get(type))) {
                return member;
            }
        }
        return null;
    }

    /** A new member for a mobile (no password yet). */
    Member register(String mobile) {
        return addMember(nextId("member"), nextId("user"), mobile);
    }

    private Member addMember(int memberId, int userId, String username) {
        Member member = new Member();
        member.memberId = memberId;
        member.userId = userId;
        member.username = username;
        member.rongToken = memberId + ":" + randomHex(12);
        members.put(memberId, member);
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
        return matches(captchas.get(sessionId), answer);
    }

    String newSmsCode(String mobile) {
        String code = randomDigits(6);
        smsCodes.put(mobile, new Code(code, now() + SMS_CODE_VALID_MS));
        System.out.println("[stub-server] SMS to " + mobile + ": 您的验证码是" + code + "，10分钟内有效。");
        return code;
    }

    boolean smsCodeMatches(String mobile, String vcode) {
        return matches(smsCodes.get(mobile), vcode);
    }

    private boolean matches(Code code, String answer) {
        return code != null && code.expires > now() && code.code.equals(answer);
    }

    void consumeSmsCode(String mobile) {
        smsCodes.remove(mobile);
    }

    // ---- time-driven changes ----

    /** Ends what timed out: reservations past device_reserve_timeout, stale device logins and door commands. */
    void tick() {
        long now = now();
        long timeout = configs.getIntValue("device_reserve_timeout") * 1000L;
        for (Device device : devices.values()) {
            if (device.reservedBy != 0 && now > device.reserveTime + timeout) {
                endReservation(device);
            }
        }
        deviceLogins.values().removeIf(login -> login.expires < now);
        doorCommands.values().removeIf(command -> command.expires < now);
    }

    // ---- devices ----

    /** The device's reservation ends; the device goes to the next in its queue. */
    void endReservation(Device device) {
        device.reservedBy = 0;
        handOver(device);
    }

    /** A freed device goes to the first member in its queue as a reservation, or becomes free. */
    private void handOver(Device device) {
        if (device.running == null && device.reservedBy == 0 && !device.queue.isEmpty()) {
            device.reservedBy = device.queue.remove(0).memberId;
            device.reserveTime = now();
        }
    }

    /** Starts a running session (and its order) of the member on the device. */
    Order startSession(Member member, Device device, long start) {
        Order order = newOrder(member, "DEVICE", device.branch, device.id, start);
        device.running = order;
        device.reservedBy = 0;
        device.queue.removeIf(entry -> entry.memberId == member.memberId);
        return order;
    }

    /** Ends the running session of the order: prices it, frees the device and adds the sport time. */
    void finishSession(Order order) {
        closeOrder(order, now());
        members.get(order.memberId).sportDuration += order.duration();
        Device device = devices.get(order.device);
        device.running = null;
        handOver(device);
    }

    // ---- orders and pricing ----

    private Order newOrder(Member member, String rowType, int branch, int device, long start) {
        Order order = new Order();
        order.id = nextId("order");
        order.no = stamp(start) + String.format("%06d", order.id);
        order.memberId = member.memberId;
        order.rowType = rowType;
        order.branch = branch;
        order.device = device;
        order.startTime = start;
        orders.put(order.id, order);
        return order;
    }

    /**
     * Ends the order and prices it. A device: fee_lower covers minutes_lower, each further started minute
     * costs fee_of_minute. The shop door service: service_fee_lower for service_minutes_lower, then
     * service_price_of_minute, up to service_minutes_upper.
     */
    private void closeOrder(Order order, long end) {
        order.endTime = end;
        if ("SERVICE".equals(order.rowType)) {
            order.fee = price(configs.getBigDecimal("service_fee_lower"), configs.getIntValue("service_minutes_lower"),
                    configs.getBigDecimal("service_price_of_minute"), configs.getIntValue("service_minutes_upper"), order.duration());
        } else {
            Device device = devices.get(order.device);
            order.fee = price(device.feeLower, device.minutesLower, device.feeOfMinute, 0, order.duration());
        }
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

    /** The order is paid by mode ("wxpay" / "alipay") at time, with the provider's trade number. */
    void markPaid(Order order, String mode, long time) {
        order.paymentStatus = 1;
        order.paymentMode = mode;
        order.paymentTime = time;
        order.tradeNo = ("wxpay".equals(mode) ? "4200000" : "") + stamp(time).substring(0, 8) + randomDigits(12);
    }

    // ---- visits, doors, files ----

    Visit openVisitOf(Member member) {
        for (Visit visit : visits.values()) {
            if (visit.memberId == member.memberId) {
                return visit;
            }
        }
        return null;
    }

    void openVisit(Member member, Door door, long start) {
        Visit visit = new Visit();
        visit.id = nextId("visit");
        visit.memberId = member.memberId;
        visit.branch = door.branch;
        visit.startTime = start;
        visits.put(visit.id, visit);
    }

    /** Ends the visit and makes its SERVICE order. */
    void closeVisit(Visit visit) {
        visits.remove(visit.id);
        closeOrder(newOrder(members.get(visit.memberId), "SERVICE", visit.branch, 0, visit.startTime), now());
    }

    Door doorByImei(String imei) {
        for (Door door : doors.values()) {
            if (door.imei.equals(imei)) {
                return door;
            }
        }
        return null;
    }

    /** Keeps an uploaded file at path plus the upload's extension (.jpg when it has none); returns that path. */
    String keepFile(String path, Request.Upload upload) {
        String name = upload.fileName.toLowerCase(Locale.US);
        String full = path + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg");
        files.put(full, upload.data);
        return full;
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
        final int device;
        final long expires;

        DeviceLogin(int device, long expires) {
            this.device = device;
            this.expires = expires;
        }
    }

    static final class DoorCommand {
        final int memberId;
        final int door;
        /** true = going in, false = going out. */
        final boolean enter;
        final long expires;

        DoorCommand(int memberId, int door, boolean enter, long expires) {
            this.memberId = memberId;
            this.door = door;
            this.enter = enter;
            this.expires = expires;
        }
    }

    static final class Payment {
        final String mode;
        final int orderId;
        /** The member buying an energy card (orderId 0), who gets its energy once paid; null for an order. */
        final Member buyer;
        final int energy;

        Payment(String mode, int orderId, Member buyer, int energy) {
            this.mode = mode;
            this.orderId = orderId;
            this.buyer = buyer;
            this.energy = energy;
        }
    }
}
