// Backend stand-in, sport area: the outdoor workouts the app records and uploads, with their per-day
// history; the indoor history, built from the member's finished device orders; body records; and the
// sport rankings (nearby, among friends) by sport time. The seed history (stubs/server/data/sport.json)
// makes up the seed members' outdoor_sport_meters. Durations are seconds throughout.
package wopao.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

final class SportApi implements Api {

    private static final long DAY_MS = 24 * 3600 * 1000L;
    private static final String[] HEALTH_KEYS = {"height", "weight", "fat_rate", "BMI", "blood_high", "blood_low"};

    static final class Workout {
        int memberId;
        long start;
        long end;
        int walk;
        int run;
        int ride;
    }

    static final class Health {
        int id;
        int memberId;
        long time;
        /** HEALTH_KEYS -> value as text; "0" = not given. */
        final Map<String, String> values = new TreeMap<>();
    }

    static final class SportState {
        final List<Workout> workouts = new ArrayList<>();
        final List<Health> health = new ArrayList<>();
    }

    @Override
    public void register(Router router) {
        router.add("api/member/sport/submit/", req -> submit(req));
        router.add("api/member/sport/outdoor/list/", req -> outdoorList(req));
        router.add("api/member/sport/indoor/list/", req -> indoorList(req));
        router.add("api/member/helath/list/", req -> healthList(req));
        router.add("api/member/helath/submit/", req -> healthSubmit(req));
        router.add("api/member/ranking/nearby/", req -> nearbyRanking(req));
        router.add("api/member/ranking/friend/", req -> friendRanking(req));
    }

    private static SportState sport(State state) {
        return state.extension(SportState.class, () -> seeded(state));
    }

    private static SportState seeded(State state) {
        JSONObject seed = StubServer.data("sport.json");
        SportState sport = new SportState();
        long now = state.now();
        for (Object o : seed.getJSONArray("workouts")) {
            JSONObject w = (JSONObject) o;
            Workout workout = new Workout();
            workout.memberId = w.getIntValue("member");
            workout.end = now - w.getLongValue("days_ago") * DAY_MS;
            workout.start = workout.end - w.getLongValue("minutes") * 60000L;
            workout.walk = w.getIntValue("walk_meters");
            workout.run = w.getIntValue("run_meters");
            workout.ride = w.getIntValue("ride_meters");
            sport.workouts.add(workout);
        }
        for (Object o : seed.getJSONArray("health")) {
            JSONObject h = (JSONObject) o;
            Health health = new Health();
            health.id = state.nextId("health");
            health.memberId = h.getIntValue("member");
            health.time = now - h.getLongValue("days_ago") * DAY_MS;
            for (String key : HEALTH_KEYS) {
                health.values.put(key, h.getString(key));
            }
            sport.health.add(health);
        }
        return sport;
    }

    // ---- outdoor workouts ----

    /** walk/run/ride_meters (0 = under 100 m), start_time, end_time; adds to outdoor_sport_meters and sport_duration. */
    private Reply submit(Request req) {
        Member member = req.member();
        Workout workout = new Workout();
        workout.memberId = member.memberId;
        workout.walk = meters(req, "walk_meters");
        workout.run = meters(req, "run_meters");
        workout.ride = meters(req, "ride_meters");
        workout.start = time(req, "start_time");
        workout.end = time(req, "end_time");
        if (workout.end < workout.start) {
            return Reply.error("参数错误：end_time");
        }
        if (workout.walk + workout.run + workout.ride == 0) {
            return Reply.error("运动距离不足100米");
        }
        sport(req.state).workouts.add(workout);
        member.outdoorSportMeters += workout.walk + workout.run + workout.ride;
        member.sportDuration += (int) ((workout.end - workout.start) / 1000);
        JSONObject json = new JSONObject(true);
        json.put("walk_meters", workout.walk);
        json.put("run_meters", workout.run);
        json.put("ride_meters", workout.ride);
        json.put("start_time", State.time(workout.start));
        json.put("end_time", State.time(workout.end));
        return Reply.ok(json);
    }

    private static int meters(Request req, String name) {
        int meters = req.requireInt(name);
        if (meters < 0) {
            throw Reply.fail("参数错误：" + name);
        }
        return meters;
    }

    private static long time(Request req, String name) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(req.require(name)).getTime();
        } catch (ParseException e) {
            throw Reply.fail("参数错误：" + name);
        }
    }

    /** The member's workouts summed per day (SportRecordInfo), newest day first; total_meters of all beside data. */
    private Reply outdoorList(Request req) {
        Member member = req.member();
        Map<String, JSONObject> days = new TreeMap<>(Comparator.reverseOrder());
        int total = 0;
        for (Workout workout : sport(req.state).workouts) {
            if (workout.memberId != member.memberId) {
                continue;
            }
            JSONObject day = days.computeIfAbsent(State.date(workout.start), SportApi::outdoorDay);
            add(day, "walk_meters", workout.walk);
            add(day, "run_meters", workout.run);
            add(day, "ride_meters", workout.ride);
            add(day, "total_meters", workout.walk + workout.run + workout.ride);
            add(day, "outdoor_duration", (int) ((workout.end - workout.start) / 1000));
            total += workout.walk + workout.run + workout.ride;
        }
        return Reply.ok(Views.page(new ArrayList<>(days.values()), req.page()), "total_meters", total);
    }

    private static JSONObject outdoorDay(String date) {
        JSONObject day = new JSONObject(true);
        day.put("date", date);
        day.put("walk_meters", 0);
        day.put("run_meters", 0);
        day.put("ride_meters", 0);
        day.put("total_meters", 0);
        day.put("outdoor_duration", 0);
        return day;
    }

    /**
     * The member's finished device orders per day (IndoorRecordInfo: date, duration, details of device_text,
     * device_icon, duration), newest first. total_minutes holds seconds like the durations: the app rounds
     * it up to minutes as it does theirs.
     */
    private Reply indoorList(Request req) {
        Member member = req.member();
        List<Order> orders = new ArrayList<>();
        for (Order order : req.state.orders.values()) {
            if (order.memberId == member.memberId && "DEVICE".equals(order.rowType) && order.finished()) {
                orders.add(order);
            }
        }
        orders.sort((a, b) -> Long.compare(b.startTime, a.startTime));
        Map<String, JSONObject> days = new TreeMap<>(Comparator.reverseOrder());
        int total = 0;
        for (Order order : orders) {
            JSONObject day = days.computeIfAbsent(State.date(order.startTime), date -> {
                JSONObject json = new JSONObject(true);
                json.put("date", date);
                json.put("duration", 0);
                json.put("details", new JSONArray());
                return json;
            });
            Device device = req.state.devices.get(order.device);
            JSONObject detail = new JSONObject(true);
            detail.put("device_text", device == null ? "" : device.name);
            detail.put("device_icon", device == null ? "" : device.categoryIcon);
            detail.put("duration", order.duration());
            day.getJSONArray("details").add(detail);
            add(day, "duration", order.duration());
            total += order.duration();
        }
        return Reply.ok(Views.page(new ArrayList<>(days.values()), req.page()), "total_minutes", total);
    }

    private static void add(JSONObject json, String key, int value) {
        json.put(key, json.getIntValue(key) + value);
    }

    // ---- body records ----

    /** The member's body records (BodyHeathInfo), newest first. */
    private Reply healthList(Request req) {
        Member member = req.member();
        List<Health> mine = new ArrayList<>();
        for (Health health : sport(req.state).health) {
            if (health.memberId == member.memberId) {
                mine.add(health);
            }
        }
        mine.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        return Reply.ok(Views.rows(Views.page(mine, req.page()), SportApi::health));
    }

    /** height, weight, fat_rate, BMI, blood_high, blood_low: numbers (as text or 0 = not given). */
    private Reply healthSubmit(Request req) {
        Member member = req.member();
        Health health = new Health();
        for (String key : HEALTH_KEYS) {
            String value = req.str(key, "0").trim();
            double number;
            try {
                number = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return Reply.error("参数错误：" + key);
            }
            health.values.put(key, number == 0 ? "0" : value);
        }
        health.id = req.state.nextId("health");
        health.memberId = member.memberId;
        health.time = req.state.now();
        sport(req.state).health.add(health);
        return Reply.ok(health(health));
    }

    private static JSONObject health(Health health) {
        JSONObject json = new JSONObject(true);
        json.put("id", health.id);
        json.put("create_date", State.date(health.time));
        for (String key : HEALTH_KEYS) {
            json.put(key, health.values.get(key));
        }
        return json;
    }

    // ---- rankings ----

    /** lat, lng: the caller's position (kept as last_lat/last_lng); ranks the caller and the visible members near it. */
    private Reply nearbyRanking(Request req) {
        Member me = req.member();
        return ranking(req, me, SocialApi.membersNear(req, me));
    }

    /** Ranks the caller and the caller's friends (the social area's friendships). */
    private Reply friendRanking(Request req) {
        Member me = req.member();
        List<Member> ranked = new ArrayList<>();
        ranked.add(me);
        for (int id : SocialApi.social(req.state).friendsOf(me.memberId)) {
            ranked.add(req.state.members.get(id));
        }
        return ranking(req, me, ranked);
    }

    /** RankInfo: mine (with its ranking) and the page's rows, by sport_duration, most first. */
    private Reply ranking(Request req, Member me, List<Member> ranked) {
        ranked.sort((a, b) -> a.sportDuration != b.sportDuration
                ? Integer.compare(b.sportDuration, a.sportDuration) : a.memberId - b.memberId);
        Function<Member, JSONObject> row = member -> {
            JSONObject json = Views.member(req.state, member, me);
            json.put("ranking", ranked.indexOf(member) + 1);
            return json;
        };
        JSONObject data = new JSONObject(true);
        data.put("mine", row.apply(me));
        data.put("rows", Views.rows(Views.page(ranked, req.page()), row));
        return Reply.ok(data);
    }
}
