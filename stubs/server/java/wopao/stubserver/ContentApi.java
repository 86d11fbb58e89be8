// Backend stand-in, content area: the member's album (photos type 0, videos type 1; StaticApi serves
// the files), events (my messages) with their read marks, news items and the agreement pages, profile
// changes (name; gender and birthday set once; avatar upload), invisibility, the latest app version,
// feedback with its replies, and the terminal visit logs. Its data: stubs/server/data/content.json.
package wopao.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ContentApi implements Api {

    private static final String EARLIEST_BIRTHDAY = "1960-01-01";

    @Override
    public void register(Router router) {
        router.add("api/member/album/list/", req -> album(req));
        router.add("api/event/list/", req -> events(req));
        router.add("api/event/read/", req -> readEvent(req));
        router.prefix("api/news/", req -> news(req));
        router.add("api/news/single/", req -> page(req));
        router.add("api/member/change/", req -> change(req));
        router.add("api/member/inivisble/", req -> invisible(req));
        router.add("api/version/app/", req -> version(req));
        router.add("api/feedback/submit/", req -> submitFeedback(req));
        router.add("api/feedback/mine/", req -> myFeedback(req));
        router.add("api/visit/", req -> visit(req));
    }

    static ContentState content(State state) {
        return state.extension(ContentState.class, () -> new ContentState(state));
    }

    // ---- album ----

    private Reply album(Request req) {
        Member member = req.member();
        int type = req.requireInt("type");
        return Reply.ok(Views.rows(Views.page(content(req.state).albumOf(member.memberId, type), req.page()), media -> {
            JSONObject row = new JSONObject(true);
            row.put("file", media.file);
            row.put("create_time", State.time(media.time));
            return row;
        }));
    }

    // ---- events and news ----

    /** The member's events (own and to all members), newest first, with the member's read marks. */
    private Reply events(Request req) {
        Member member = req.member();
        return Reply.ok(Views.rows(Views.page(content(req.state).eventsOf(member.memberId), req.page()), event -> {
            JSONObject row = new JSONObject(true);
            row.put("id", event.id);
            row.put("type_str", event.typeStr);
            row.put("type_text", event.typeText);
            row.put("target_id", event.targetId);
            row.put("is_read", event.readBy.contains(member.memberId));
            row.put("push_time", State.time(event.time));
            row.put("content", event.content);
            return row;
        }));
    }

    private Reply readEvent(Request req) {
        Member member = req.member();
        int id = req.requireInt("id");
        for (Event event : content(req.state).eventsOf(member.memberId)) {
            if (event.id == id) {
                event.readBy.add(member.memberId);
                return Reply.ok(true);
            }
        }
        return Reply.error("消息不存在");
    }

    /** api/news/{id}/ */
    private Reply news(Request req) {
        req.member();
        String id = req.path.substring("api/news/".length()).replace("/", "");
        for (Object o : content(req.state).data.getJSONArray("news")) {
            JSONObject news = (JSONObject) o;
            if (news.getString("id").equals(id)) {
                JSONObject detail = new JSONObject(true);
                detail.put("id", news.getIntValue("id"));
                detail.put("title", news.getString("title"));
                detail.put("content", news.getString("content"));
                return Reply.ok(detail);
            }
        }
        return Reply.error("资讯不存在");
    }

    /** A page by its key (TCP: user agreement, Privacy); open to logged-out callers. */
    private Reply page(Request req) {
        String content = content(req.state).data.getJSONObject("pages").getString(req.require("title"));
        if (content == null) {
            return Reply.error("页面不存在");
        }
        JSONObject page = new JSONObject(true);
        page.put("content", content);
        return Reply.ok(page);
    }

    // ---- profile ----

    /** Changes the fields sent: name, gender (1 male, 2 female) and birthday once each, the head_img file. */
    private Reply change(Request req) {
        Member member = req.member();
        String name = req.str("name");
        String gender = req.str("gender");
        String birthday = req.str("birthday");
        Request.Upload head = req.files.get("head_img");
        if (name == null && gender == null && birthday == null && head == null) {
            return Reply.error("没有要修改的资料");
        }
        if (name != null && name.trim().isEmpty()) {
            return Reply.error("昵称不能为空");
        }
        if (gender != null) {
            if (!member.gender.isEmpty()) {
                return Reply.error("性别无法修改");
            }
            if (!"1".equals(gender.trim()) && !"2".equals(gender.trim())) {
                return Reply.error("性别参数错误");
            }
        }
        if (birthday != null) {
            if (!member.birthday.isEmpty()) {
                return Reply.error("出生日期无法修改");
            }
            birthday = date(birthday, req.state.now());
            if (birthday == null) {
                return Reply.error("出生日期不正确");
            }
        }
        if (head != null && head.data.length == 0) {
            return Reply.error("头像文件为空");
        }
        if (name != null) {
            member.name = name.trim();
        }
        if (gender != null) {
            member.gender = gender.trim();
        }
        if (birthday != null) {
            member.birthday = birthday;
        }
        if (head != null) {
            member.headImg = req.state.keepFile("media/avatar/" + member.memberId + "-" + req.state.nextId("avatar"), head);
        }
        return Reply.ok(Views.member(req.state, member, member));
    }

    /** y-M-d between 1960-01-01 and today, as yyyy-MM-dd; null otherwise. */
    private static String date(String text, long now) {
        SimpleDateFormat in = new SimpleDateFormat("y-M-d");
        in.setLenient(false);
        try {
            String day = State.date(in.parse(text.trim()).getTime());
            return day.compareTo(EARLIEST_BIRTHDAY) < 0 || day.compareTo(State.date(now)) > 0 ? null : day;
        } catch (ParseException e) {
            return null;
        }
    }

    private Reply invisible(Request req) {
        Member member = req.member();
        String value = req.require("value");
        if (!"true".equals(value) && !"false".equals(value)) {
            return Reply.error("参数错误：value");
        }
        member.invisible = Boolean.parseBoolean(value);
        return Reply.ok(true);
    }

    // ---- version, feedback, visit logs ----

    /** The latest version of the app (not signed: the version checker sends a plain GET). */
    private Reply version(Request req) {
        return Reply.ok(content(req.state).version);
    }

    private Reply submitFeedback(Request req) {
        Member member = req.member();
        content(req.state).addFeedback(member.memberId, req.str("type", "1"), req.require("content"), "",
                req.state.now());
        return Reply.ok(true);
    }

    /** The member's feedback, newest first; reply_content is "" until answered. */
    private Reply myFeedback(Request req) {
        Member member = req.member();
        List<Feedback> mine = new ArrayList<>();
        for (Feedback feedback : content(req.state).feedback) {
            if (feedback.member == member.memberId) {
                mine.add(0, feedback);
            }
        }
        return Reply.ok(Views.rows(Views.page(mine, req.page()), feedback -> {
            JSONObject row = new JSONObject(true);
            row.put("id", feedback.id);
            row.put("type", feedback.type);
            row.put("content", feedback.content);
            row.put("reply_content", feedback.reply);
            row.put("create_time", State.time(feedback.time));
            return row;
        }));
    }

    /** Stores a terminal visit log (app start to leaving the home screen) with the signing member, if any. */
    private Reply visit(Request req) {
        Member member = req.signedMember();
        req.require("start_time");
        req.require("end_time");
        req.require("platform");
        content(req.state).visitLogs.add(req.record(member));
        return Reply.ok(true);
    }

    // ---- state ----

    /** The area's state, made from content.json on first use after a reset. */
    static final class ContentState {
        private final State state;
        /** content.json: news and pages are read from it as they are. */
        final JSONObject data = StubServer.data("content.json");
        final List<Media> album = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
        final List<Feedback> feedback = new ArrayList<>();
        final List<JSONObject> visitLogs = new ArrayList<>();
        /** The latest version of the app: version, title, content. */
        final JSONObject version = new JSONObject(true);

        ContentState(State state) {
            this.state = state;
            long now = state.now();
            for (Object o : data.getJSONArray("album")) {
                JSONObject m = (JSONObject) o;
                Media media = new Media();
                media.member = m.getIntValue("member");
                media.type = m.getIntValue("type");
                media.file = m.getString("file");
                media.time = now - m.getLongValue("minutes_ago") * 60000L;
                album.add(media);
            }
            for (Object o : data.getJSONArray("events")) {
                JSONObject e = (JSONObject) o;
                Event event = new Event();
                event.id = e.getIntValue("id");
                event.member = e.getIntValue("member");
                event.typeStr = e.getString("type_str");
                event.typeText = e.getString("type_text");
                event.targetId = e.getIntValue("target_id");
                event.content = e.getString("content");
                event.time = now - e.getLongValue("minutes_ago") * 60000L;
                JSONArray readBy = e.getJSONArray("read_by");
                if (readBy != null) {
                    event.readBy.addAll(readBy.toJavaList(Integer.class));
                }
                events.add(event);
            }
            for (Object o : data.getJSONArray("feedback")) {
                JSONObject f = (JSONObject) o;
                addFeedback(f.getIntValue("member"), f.getString("type"), f.getString("content"),
                        f.getString("reply_content"), now - f.getLongValue("minutes_ago") * 60000L);
            }
            version.putAll(data.getJSONObject("version"));
        }

        void addFeedback(int member, String type, String content, String reply, long time) {
            Feedback row = new Feedback();
            row.id = state.nextId("feedback");
            row.member = member;
            row.type = type;
            row.content = content;
            row.reply = reply;
            row.time = time;
            feedback.add(row);
        }

        /** The member's media of a type (-1: all), newest first. */
        List<Media> albumOf(int memberId, int type) {
            List<Media> list = new ArrayList<>();
            for (Media media : album) {
                if (media.member == memberId && (type < 0 || media.type == type)) {
                    list.add(media);
                }
            }
            list.sort((a, b) -> Long.compare(b.time, a.time));
            return list;
        }

        /** Events to this member or to all members (member 0), newest first. */
        List<Event> eventsOf(int memberId) {
            List<Event> list = new ArrayList<>();
            for (Event event : events) {
                if (event.member == 0 || event.member == memberId) {
                    list.add(event);
                }
            }
            list.sort((a, b) -> Long.compare(b.time, a.time));
            return list;
        }
    }

    static final class Media {
        int member;
        int type;
        String file;
        long time;
    }

    static final class Event {
        int id;
        /** 0: to all members. */
        int member;
        String typeStr;
        String typeText;
        int targetId;
        String content;
        long time;
        final Set<Integer> readBy = new HashSet<>();
    }

    static final class Feedback {
        int id;
        int member;
        String type;
        String content;
        String reply;
        long time;
    }
}
