// Backend stand-in, content area: the member's album (photos type 0, videos type 1) and its files,
// events (my messages) with their read marks, news items and the agreement pages, profile changes
// (name; gender and birthday set once; avatar upload), invisibility, the latest app version,
// feedback with its replies, and the terminal visit logs. Its data: stubs/server/data/content.json.
package wopao.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ContentApi implements Api {

    private static final String EARLIEST_BIRTHDAY = "1960-01-01";

    private static JSONObject data;

    @Override
    public void register(StubServer server, Router router) {
        router.add("api/member/album/list/", req -> album(req));
        router.prefix("media/album/", req -> albumFile(req));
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
        // The own profile counts the member's album media.
        server.addMemberDecorator((member, viewer, json) -> {
            if (json.containsKey("album_count")) {
                json.put("album_count", content(server.state()).albumOf(member.memberId, -1).size());
            }
        });
    }

    static ContentState content(State state) {
        return state.extension(ContentState.class, () -> new ContentState(state));
    }

    // ---- album ----

    private Reply album(Request req) {
        Member member = req.member();
        int type = req.requireInt("type");
        JSONArray rows = new JSONArray();
        for (Media media : Views.page(content(req.state).albumOf(member.memberId, type), req.page())) {
            JSONObject row = new JSONObject(true);
            row.put("file", media.file);
            row.put("create_time", State.time(media.time));
            rows.add(row);
        }
        return Reply.ok(rows);
    }

    /** The files the album names: a picture for a photo, an MP4 header (no frames) for a video. */
    private Reply albumFile(Request req) {
        for (Media media : content(req.state).album) {
            if (media.file.equals(req.path)) {
                return media.type == 1 ? Reply.bytes("video/mp4", videoFile(media.file))
                        : Reply.bytes("image/png", Images.placeholder(media.file));
            }
        }
        return Reply.notFound();
    }

    private static byte[] videoFile(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1));
        box(out, "free", name.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) {
        int size = 8 + body.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(body, 0, body.length);
    }

    // ---- events and news ----

    /** The member's events (own and to all members), newest first, with the member's read marks. */
    private Reply events(Request req) {
        Member member = req.member();
        JSONArray rows = new JSONArray();
        for (Event event : Views.page(content(req.state).eventsOf(member.memberId), req.page())) {
            JSONObject row = new JSONObject(true);
            row.put("id", event.id);
            row.put("type_str", event.typeStr);
            row.put("type_text", event.typeText);
            row.put("target_id", event.targetId);
            row.put("is_read", event.readBy.contains(member.memberId));
            row.put("push_time", State.time(event.time));
            row.put("content", event.content);
            rows.add(row);
        }
        return Reply.ok(rows);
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
        for (Object o : data().getJSONArray("news")) {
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
        String content = data().getJSONObject("pages").getString(req.require("title"));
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
            String fileName = head.fileName.toLowerCase(Locale.US);
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
            String path = "media/avatar/" + member.memberId + "-" + req.state.nextId("avatar") + ext;
            req.state.files.put(path, head.data);
            member.headImg = path;
        }
        return Reply.ok(Views.member(req.server, member, member));
    }

    /** y-M-d between 1960-01-01 and today, as yyyy-MM-dd; null otherwise. */
    private static String date(String text, long now) {
        SimpleDateFormat in = new SimpleDateFormat("y-M-d");
        in.setLenient(false);
        try {
            String day = new SimpleDateFormat("yyyy-MM-dd").format(in.parse(text.trim()));
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
            return day.compareTo(EARLIEST_BIRTHDAY) < 0 || day.compareTo(today) > 0 ? null : day;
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
        ContentState content = content(req.state);
        JSONObject version = new JSONObject(true);
        version.put("version", content.version);
        version.put("title", content.versionTitle);
        version.put("content", content.versionContent);
        return Reply.ok(version);
    }

    private Reply submitFeedback(Request req) {
        Member member = req.member();
        String text = req.require("content");
        ContentState content = content(req.state);
        Feedback feedback = new Feedback();
        feedback.id = req.state.nextId("feedback");
        feedback.member = member.memberId;
        feedback.type = req.str("type", "1");
        feedback.content = text;
        feedback.reply = "";
        feedback.time = req.state.now();
        content.feedback.add(feedback);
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
        JSONArray rows = new JSONArray();
        for (Feedback feedback : Views.page(mine, req.page())) {
            JSONObject row = new JSONObject(true);
            row.put("id", feedback.id);
            row.put("type", feedback.type);
            row.put("content", feedback.content);
            row.put("reply_content", feedback.reply);
            row.put("create_time", State.time(feedback.time));
            rows.add(row);
        }
        return Reply.ok(rows);
    }

    /** Stores a terminal visit log (app start to leaving the home screen) with the signing member, if any. */
    private Reply visit(Request req) {
        Member member = req.signedMember();
        req.require("start_time");
        req.require("end_time");
        req.require("platform");
        JSONObject log = new JSONObject(true);
        log.put("id", req.state.nextId("visit_log"));
        log.put("member_id", member == null ? 0 : member.memberId);
        for (String key : req.params.keySet()) {
            if (!"user".equals(key) && !"token".equals(key) && !"ts".equals(key)) {
                log.put(key, req.params.get(key));
            }
        }
        log.put("received_time", State.time(req.state.now()));
        content(req.state).visitLogs.add(log);
        return Reply.ok(true);
    }

    // ---- data and state ----

    private static synchronized JSONObject data() {
        if (data == null) {
            try {
                data = JSON.parseObject(new String(Files.readAllBytes(StubServer.dataFile("content.json").toPath()),
                        StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }

    /** The area's state, made from content.json on first use after a reset. */
    static final class ContentState {
        final List<Media> album = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
        final List<Feedback> feedback = new ArrayList<>();
        final List<JSONObject> visitLogs = new ArrayList<>();
        String version;
        String versionTitle;
        String versionContent;

        ContentState(State state) {
            long now = state.now();
            JSONObject data = data();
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
                    for (int i = 0; i < readBy.size(); i++) {
                        event.readBy.add(readBy.getInteger(i));
                    }
                }
                events.add(event);
            }
            for (Object o : data.getJSONArray("feedback")) {
                JSONObject f = (JSONObject) o;
                Feedback row = new Feedback();
                row.id = state.nextId("feedback");
                row.member = f.getIntValue("member");
                row.type = f.getString("type");
                row.content = f.getString("content");
                row.reply = f.getString("reply_content") == null ? "" : f.getString("reply_content");
                row.time = now - f.getLongValue("minutes_ago") * 60000L;
                feedback.add(row);
            }
            JSONObject latest = data.getJSONObject("version");
            version = latest.getString("version");
            versionTitle = latest.getString("title");
            versionContent = latest.getString("content");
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
