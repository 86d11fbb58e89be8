// Backend stand-in: renders the state as the JSON the app's entities read (UserInfo, MemberInfo,
// ShopInfo, SportDeviceInfo, OrderInfo/OrderDetailInfo, MediaInfo, log rows), with exact key names.
package wopao.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

final class Views {

    static final int PAGE_SIZE = 10;

    private Views() {
    }

    /** Rows of the 1-based page; an empty list past the end. */
    static <T> List<T> page(List<T> all, int page) {
        int from = (page - 1) * PAGE_SIZE;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    /** A JSON array of the items, each rendered by view. */
    static <T> JSONArray rows(Collection<T> items, Function<? super T, ?> view) {
        JSONArray rows = new JSONArray();
        for (T item : items) {
            rows.add(view.apply(item));
        }
        return rows;
    }

    /** UserInfo of a bound account (a login's answer). */
    static JSONObject userInfo(State state, Member member) {
        JSONObject json = new JSONObject(true);
        json.put("user", member.userId);
        json.put("token", member.token);
        json.put("bind", true);
        json.put("member", member(state, member, member));
        return json;
    }

    /**
     * MemberInfo as the viewer sees it: is_friend and remark_name are the viewer's own (social area);
     * the viewer's own profile adds the account fields and counts the album media (content area).
     */
    static JSONObject member(State state, Member member, Member viewer) {
        boolean own = viewer.memberId == member.memberId;
        SocialApi.Social social = SocialApi.social(state);
        String remark = social.remarkOf(viewer.memberId, member.memberId);
        JSONObject json = new JSONObject(true);
        json.put("member_id", member.memberId);
        json.put("id", member.memberId);
        json.put("username", member.username);
        json.put("name", member.name);
        json.put("remark_name", own || remark == null ? "" : remark);
        json.put("head_img", member.headImg);
        json.put("gid", member.gid());
        json.put("level", member.level);
        json.put("level_text", "LV" + member.level);
        json.put("gender", member.gender);
        json.put("gender_text", "1".equals(member.gender) ? "男" : "2".equals(member.gender) ? "女" : "");
        json.put("birthday", member.birthday);
        json.put("age", age(member.birthday, state.now()));
        json.put("sport_duration", member.sportDuration);
        json.put("outdoor_sport_meters", member.outdoorSportMeters);
        json.put("ranking", 0);
        json.put("is_friend", !own && social.friendsOf(viewer.memberId).contains(member.memberId));
        json.put("last_logintime", State.time(member.lastLoginTime));
        json.put("last_lat", member.lastLat);
        json.put("last_lng", member.lastLng);
        if (own) {
            json.put("point", LedgerEntry.balance(member.pointLog));
            json.put("energy", LedgerEntry.balance(member.energyLog));
            json.put("album_count", ContentApi.content(state).albumOf(member.memberId, -1).size());
            json.put("inivisble", member.invisible);
            json.put("password_is_blank", member.password.isEmpty());
            json.put("weixin_binded", member.binds.containsKey("weixin"));
            json.put("qq_binded", member.binds.containsKey("qq"));
            json.put("weibo_binded", member.binds.containsKey("weibo"));
            json.put("rcound_token", member.rongToken);
        }
        return json;
    }

    private static int age(String birthday, long now) {
        if (birthday == null || birthday.isEmpty()) {
            return 0;
        }
        try {
            Calendar born = Calendar.getInstance();
            born.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(now);
            int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return Math.max(0, age);
        } catch (ParseException e) {
            return 0;
        }
    }

    static JSONArray photos(List<String> paths) {
        JSONArray array = new JSONArray();
        for (String path : paths) {
            JSONObject media = new JSONObject(true);
            media.put("image", path);
            array.add(media);
        }
        return array;
    }

    /** 0 open, 1 closed (outside on_time..off_time), 2 suspended. */
    static int shopStatus(Shop shop, long now) {
        if (shop.status == 2) {
            return 2;
        }
        String current = new SimpleDateFormat("HH:mm").format(new Date(now));
        boolean open = shop.onTime.compareTo(shop.offTime) <= 0
                ? current.compareTo(shop.onTime) >= 0 && current.compareTo(shop.offTime) <= 0
                : current.compareTo(shop.onTime) >= 0 || current.compareTo(shop.offTime) <= 0;
        return open ? shop.status : 1;
    }

    static JSONObject shop(State state, Shop shop) {
        JSONObject json = new JSONObject(true);
        json.put("id", shop.id);
        json.put("type", shop.type);
        json.put("name", shop.name);
        json.put("address", shop.address);
        json.put("tel", shop.tel);
        json.put("lat", shop.lat);
        json.put("lng", shop.lng);
        json.put("category_icon", shop.categoryIcon);
        json.put("category_text", shop.categoryText);
        json.put("status", shopStatus(shop, state.now()));
        json.put("on_time", shop.onTime);
        json.put("off_time", shop.offTime);
        json.put("photos", photos(shop.photos));
        return json;
    }

    /** SportDeviceInfo; reserve / inline / join_time are the viewer's own. */
    static JSONObject device(State state, Device device, Member viewer) {
        JSONObject json = new JSONObject(true);
        json.put("row_type", "DEVICE");
        json.put("id", device.id);
        json.put("branch", device.branch);
        json.put("branch_text", state.shops.get(device.branch).name);
        json.put("name", device.name);
        json.put("category_text", device.categoryText);
        json.put("category_image", device.categoryImage);
        json.put("photos", photos(device.photos));
        JSONObject price = new JSONObject(true);
        price.put("description", device.priceDescription);
        price.put("fee_lower", device.feeLower.stripTrailingZeros().toPlainString());
        price.put("minutes_lower", device.minutesLower);
        json.put("price", price);
        json.put("status", device.status());
        json.put("running_by_member_id", device.runningBy());
        json.put("running_by_order_id", device.running == null ? 0 : device.running.id);
        if (device.running != null) {
            json.put("running_start_time", State.time(device.running.startTime));
        }
        boolean reserve = viewer != null && device.reservedBy == viewer.memberId;
        json.put("reserve", reserve);
        if (device.reservedBy != 0) {
            json.put("reserve_time", State.time(device.reserveTime));
        }
        Device.QueueEntry queued = viewer == null ? null : device.queued(viewer.memberId);
        json.put("inline", queued != null);
        if (queued != null) {
            json.put("join_time", State.time(queued.joinTime));
        }
        json.put("device_reserve_timeout", state.configs.getIntValue("device_reserve_timeout"));
        json.put("device_reserve_confirm_seconds", state.configs.getIntValue("device_reserve_confirm_seconds"));
        json.put("description", device.description);
        json.put("fee", device.fee);
        json.put("attention", device.attention);
        return json;
    }

    /** A SERVICE row of member/queue_and_reserve: a shop visit in progress. */
    static JSONObject visit(State state, Visit visit) {
        Shop shop = state.shops.get(visit.branch);
        JSONObject json = new JSONObject(true);
        json.put("row_type", "SERVICE");
        json.put("id", visit.id);
        json.put("branch", visit.branch);
        json.put("branch_text", shop.name);
        json.put("start_time", State.time(visit.startTime));
        json.put("photos", photos(shop.photos));
        return json;
    }

    /** OrderInfo / OrderDetailInfo. */
    static JSONObject order(State state, Order order) {
        Shop shop = state.shops.get(order.branch);
        Device device = state.devices.get(order.device);
        boolean service = "SERVICE".equals(order.rowType);
        JSONObject json = new JSONObject(true);
        json.put("id", order.id);
        json.put("no", order.no);
        json.put("row_type", order.rowType);
        json.put("type_text", service ? "门禁服务" : "设备运动");
        json.put("branch_text", shop.name);
        json.put("device_text", device == null ? "" : device.name);
        json.put("device_mac", device == null ? "" : device.mac);
        json.put("device_category_text", device == null ? "" : device.categoryText);
        json.put("device_category_image", device == null ? "" : device.categoryImage);
        json.put("device_category_icon", device == null ? "" : device.categoryIcon);
        json.put("photos", photos(service ? shop.photos : device.photos));
        json.put("create_time", State.time(order.startTime));
        json.put("start_time", State.time(order.startTime));
        if (order.finished()) {
            json.put("end_time", State.time(order.endTime));
        }
        json.put("duration", order.finished() ? order.duration() : (int) ((state.now() - order.startTime) / 1000));
        json.put("status_text", order.finished() ? "已结束" : "进行中");
        json.put("fee", order.fee.setScale(2).toPlainString());
        json.put("payment_status", order.paymentStatus);
        json.put("payment_status_text", order.paymentStatus == 1 ? "已付款" : "未付款");
        if (order.paymentStatus == 1) {
            json.put("payment_mode", order.paymentMode);
            json.put("payment_mode_text", "wxpay".equals(order.paymentMode) ? "微信支付" : "alipay".equals(order.paymentMode) ? "支付宝" : order.paymentMode);
            json.put("payment_time", State.time(order.paymentTime));
            json.put("trade_no", order.tradeNo);
        }
        return json;
    }

    /** A point or energy log row (CreditDetailInfo / EnergyDetailInfo). */
    static JSONObject ledger(LedgerEntry entry) {
        JSONObject json = new JSONObject(true);
        json.put("id", entry.id);
        json.put("description", entry.description);
        json.put("value", entry.value);
        json.put("balance", entry.balance);
        json.put("create_time", State.time(entry.time));
        return json;
    }
}
