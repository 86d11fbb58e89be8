// Backend stand-in, social area: friends (list, remark names, delete), friend requests (ask, list,
// answer), member search, nearby members, and groups (list, create with an icon, detail, add and remove
// members, rename / new icon, dismiss, quit). Starting friendships, remarks, requests and groups come from
// stubs/server/data/social.json. Other places read friendships and remark names (is_friend and remark_name
// of every MemberInfo) through SocialApi.social(state).
package wopao.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SocialApi implements Api {

    static final String PENDING = "等待验证";
    static final String ACCEPTED = "已同意";

    @Override
    public void register(Router router) {
        router.add("api/im/friend/list/", req -> friendList(req));
        router.add("api/im/friend/remark_name/", req -> remarkName(req));
        router.add("api/im/friend/delete/", req -> deleteFriend(req));
        router.add("api/im/friendrequest/ask/", req -> ask(req));
        router.add("api/im/friendrequest/list/", req -> requestList(req));
        router.add("api/im/friendrequest/answer/", req -> answer(req));
        router.add("api/member/search/", req -> search(req));
        router.add("api/lbs/member/nearby/", req -> nearby(req));
        router.add("api/im/group/list/", req -> groupList(req));
        router.add("api/im/group/add/", req -> addGroup(req));
        router.add("api/im/group/detail/", req -> groupDetail(req));
        router.add("api/im/group/member/add/", req -> addGroupMembers(req));
        router.add("api/im/group/member/remove/", req -> removeGroupMembers(req));
        router.add("api/im/group/edit/", req -> editGroup(req));
        router.add("api/im/group/dismiss/", req -> dismissGroup(req));
        router.add("api/im/group/quit/", req -> quitGroup(req));
    }

    /** The social state of the server (made from social.json on first use after a reset). */
    static Social social(State state) {
        return state.extension(Social.class, () -> new Social(state, StubServer.data("social.json")));
    }

    // ---------------------------------------------------------------- friends

    private Reply friendList(Request req) {
        Member viewer = req.member();
        return Reply.ok(Views.rows(social(req.state).friendsOf(viewer.memberId),
                id -> Views.member(req.state, req.state.members.get(id), viewer)));
    }

    /** The caller's own name for another member, shown wherever the caller sees that member. */
    private Reply remarkName(Request req) {
        Member viewer = req.member();
        Member member = otherMember(req, "member_id", viewer);
        social(req.state).remark(viewer.memberId, member.memberId, req.require("name"));
        return Reply.ok(true);
    }

    /** Ends the friendship both ways (with both remark names). */
    private Reply deleteFriend(Request req) {
        Member viewer = req.member();
        Member member = otherMember(req, "member_id", viewer);
        Social social = social(req.state);
        if (!social.friendsOf(viewer.memberId).contains(member.memberId)) {
            return Reply.error("对方不是您的好友");
        }
        social.unfriend(viewer.memberId, member.memberId);
        return Reply.ok(true);
    }

    /** A pending request to another member who is not a friend yet; asking again renews it. */
    private Reply ask(Request req) {
        Member viewer = req.member();
        Member member = otherMember(req, "to_member_id", viewer);
        String hello = req.require("hello");
        Social social = social(req.state);
        if (social.friendsOf(viewer.memberId).contains(member.memberId)) {
            return Reply.error("对方已经是您的好友");
        }
        FriendRequest request = null;
        for (FriendRequest r : social.requests.values()) {
            if (r.from == viewer.memberId && r.to == member.memberId && PENDING.equals(r.status)) {
                request = r;
            }
        }
        if (request == null) {
            request = social.newRequest(viewer.memberId, member.memberId, req.state.now());
        }
        request.hello = hello;
        request.time = req.state.now();
        return Reply.ok(requestView(req, request, viewer));
    }

    /** Requests addressed to the caller, newest first. */
    private Reply requestList(Request req) {
        Member viewer = req.member();
        List<FriendRequest> list = new ArrayList<>();
        for (FriendRequest r : social(req.state).requests.values()) {
            if (r.to == viewer.memberId) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparingLong((FriendRequest r) -> r.time).reversed());
        return Reply.ok(Views.rows(list, r -> requestView(req, r, viewer)));
    }

    /** The addressee accepts a pending request: both become friends. */
    private Reply answer(Request req) {
        Member viewer = req.member();
        Social social = social(req.state);
        FriendRequest request = social.requests.get(req.requireInt("id"));
        if (request == null || request.to != viewer.memberId) {
            return Reply.error("好友请求不存在");
        }
        if (!PENDING.equals(request.status)) {
            return Reply.error("该请求已处理");
        }
        if (!"accept".equals(req.require("action"))) {
            return Reply.error("参数错误：action");
        }
        request.status = ACCEPTED;
        social.befriend(request.from, request.to);
        return Reply.ok(requestView(req, request, viewer));
    }

    private static JSONObject requestView(Request req, FriendRequest request, Member viewer) {
        JSONObject json = new JSONObject(true);
        json.put("id", request.id);
        json.put("status", request.status);
        json.put("hello", request.hello);
        json.put("from_member", Views.member(req.state, req.state.members.get(request.from), viewer));
        json.put("to_member", Views.member(req.state, req.state.members.get(request.to), viewer));
        return json;
    }

    // ---------------------------------------------------------------- finding members

    /** Members whose nickname, login name or ID contains the keyword. */
    private Reply search(Request req) {
        Member viewer = req.member();
        String keyword = req.require("keyword").toLowerCase();
        List<Member> found = new ArrayList<>();
        for (Member member : req.state.members.values()) {
            if (member.name.toLowerCase().contains(keyword) || member.username.contains(keyword)
                    || member.gid().toLowerCase().contains(keyword)) {
                found.add(member);
            }
        }
        return Reply.ok(memberRows(req, Views.page(found, req.page()), viewer));
    }

    /** Keeps the caller's position (and the time as last_logintime), then lists the members near it, nearest first. */
    private Reply nearby(Request req) {
        Member viewer = req.member();
        List<Member> near = membersNear(req, viewer);
        viewer.lastLoginTime = req.state.now();
        return Reply.ok(memberRows(req, Views.page(near, req.page()), viewer));
    }

    /**
     * Keeps lat, lng as the caller's last position; then the caller and the visible members whose last
     * position is near it, nearest first.
     */
    static List<Member> membersNear(Request req, Member viewer) {
        double lat = req.requireDouble("lat");
        double lng = req.requireDouble("lng");
        viewer.lastLat = req.require("lat");
        viewer.lastLng = req.require("lng");
        return ShopApi.nearest(req.state.members.values(), lat, lng,
                member -> (member.invisible && member != viewer) || member.lastLat.isEmpty() || member.lastLng.isEmpty()
                        ? null : new double[] {Double.parseDouble(member.lastLat), Double.parseDouble(member.lastLng)});
    }

    private static JSONArray memberRows(Request req, List<Member> members, Member viewer) {
        return Views.rows(members, member -> Views.member(req.state, member, viewer));
    }

    // ---------------------------------------------------------------- groups

    private Reply groupList(Request req) {
        Member viewer = req.member();
        List<Group> mine = new ArrayList<>();
        for (Group group : social(req.state).groups.values()) {
            if (group.members.contains(viewer.memberId)) {
                mine.add(group);
            }
        }
        return Reply.ok(Views.rows(Views.page(mine, req.page()), group -> groupView(req, group, viewer, false)));
    }

    /** A new group of the caller (its master) and the given members, with the uploaded icon if any. */
    private Reply addGroup(Request req) {
        Member viewer = req.member();
        String name = req.require("name");
        Group group = social(req.state).newGroup(name, viewer.memberId, memberIds(req));
        Request.Upload icon = req.files.get("icon");
        group.icon = icon == null ? "" : saveIcon(req, group, icon);
        return Reply.ok(groupView(req, group, viewer, true));
    }

    private Reply groupDetail(Request req) {
        Member viewer = req.member();
        return Reply.ok(groupView(req, myGroup(req, viewer), viewer, true));
    }

    /** Any member of the group may bring others in. */
    private Reply addGroupMembers(Request req) {
        Member viewer = req.member();
        Group group = myGroup(req, viewer);
        List<Integer> ids = memberIds(req);
        if (ids.isEmpty()) {
            return Reply.error("请选择群成员");
        }
        group.members.addAll(ids);
        return Reply.ok(true);
    }

    /** Only the master removes members (not the master). */
    private Reply removeGroupMembers(Request req) {
        Member viewer = req.member();
        Group group = masterGroup(req, viewer);
        List<Integer> ids = memberIds(req);
        if (ids.isEmpty()) {
            return Reply.error("请选择群成员");
        }
        if (ids.contains(group.master)) {
            return Reply.error("不能移除群主");
        }
        group.members.removeAll(ids);
        return Reply.ok(true);
    }

    /** Only the master renames the group or gives it a new icon. */
    private Reply editGroup(Request req) {
        Member viewer = req.member();
        Group group = masterGroup(req, viewer);
        Request.Upload icon = req.files.get("icon");
        if (!req.has("name") && icon == null) {
            return Reply.error("没有要修改的内容");
        }
        if (req.has("name")) {
            group.name = req.require("name");
        }
        if (icon != null) {
            group.icon = saveIcon(req, group, icon);
        }
        return Reply.ok(true);
    }

    private Reply dismissGroup(Request req) {
        Member viewer = req.member();
        Group group = masterGroup(req, viewer);
        social(req.state).groups.remove(group.id);
        return Reply.ok(true);
    }

    /** A member leaves; the master dismisses the group instead. */
    private Reply quitGroup(Request req) {
        Member viewer = req.member();
        Group group = myGroup(req, viewer);
        if (group.master == viewer.memberId) {
            return Reply.error("群主不能退出群组，请解散群组");
        }
        group.members.remove(viewer.memberId);
        return Reply.ok(true);
    }

    private static JSONObject groupView(Request req, Group group, Member viewer, boolean withMembers) {
        JSONObject json = new JSONObject(true);
        json.put("id", group.id);
        json.put("name", group.name);
        json.put("icon", group.icon);
        json.put("master_id", group.master);
        if (withMembers) {
            json.put("members", Views.rows(group.members, id -> Views.member(req.state, req.state.members.get(id), viewer)));
        }
        return json;
    }

    /** The group of parameter id (from the form or the URL) that the caller belongs to. */
    private static Group myGroup(Request req, Member viewer) {
        Group group = social(req.state).groups.get(req.requireInt("id"));
        if (group == null || !group.members.contains(viewer.memberId)) {
            throw Reply.fail("群组不存在");
        }
        return group;
    }

    private static Group masterGroup(Request req, Member viewer) {
        Group group = myGroup(req, viewer);
        if (group.master != viewer.memberId) {
            throw Reply.fail("只有群主可以操作");
        }
        return group;
    }

    private static String saveIcon(Request req, Group group, Request.Upload icon) {
        return req.state.keepFile("media/group/" + group.id + "/" + State.randomHex(6), icon);
    }

    /** member_ids "12,7,30" (may be empty), each an existing member. */
    private static List<Integer> memberIds(Request req) {
        List<Integer> ids = new ArrayList<>();
        for (String part : req.str("member_ids", "").split(",")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                throw Reply.fail("参数错误：member_ids");
            }
            if (!req.state.members.containsKey(id)) {
                throw Reply.fail("用户不存在");
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** An existing member other than the caller. */
    private static Member otherMember(Request req, String param, Member viewer) {
        Member member = req.state.members.get(req.requireInt(param));
        if (member == null) {
            throw Reply.fail("用户不存在");
        }
        if (member == viewer) {
            throw Reply.fail("不能对自己操作");
        }
        return member;
    }

    // ---------------------------------------------------------------- state

    /** Friendships (both ways), each member's remark names, friend requests and groups. */
    static final class Social {
        private final State state;
        private final Map<Integer, Set<Integer>> friends = new HashMap<>();
        /** viewer -> member -> the viewer's name for that member. */
        private final Map<Integer, Map<Integer, String>> remarks = new HashMap<>();
        final Map<Integer, FriendRequest> requests = new LinkedHashMap<>();
        final Map<Integer, Group> groups = new LinkedHashMap<>();

        Social(State state, JSONObject seed) {
            this.state = state;
            long now = state.now();
            for (Object o : seed.getJSONArray("friends")) {
                JSONArray pair = (JSONArray) o;
                befriend(pair.getIntValue(0), pair.getIntValue(1));
            }
            for (Object o : seed.getJSONArray("remarks")) {
                JSONObject r = (JSONObject) o;
                remark(r.getIntValue("member"), r.getIntValue("friend"), r.getString("name"));
            }
            for (Object o : seed.getJSONArray("friend_requests")) {
                JSONObject r = (JSONObject) o;
                FriendRequest request = newRequest(r.getIntValue("from"), r.getIntValue("to"),
                        now - r.getLongValue("minutes_ago") * 60000L);
                request.hello = r.getString("hello");
                request.status = r.getString("status");
            }
            for (Object o : seed.getJSONArray("groups")) {
                JSONObject g = (JSONObject) o;
                Group group = newGroup(g.getString("name"), g.getIntValue("master"),
                        g.getJSONArray("members").toJavaList(Integer.class));
                group.icon = g.getString("icon");
            }
        }

        /** The member's friends, in the order the friendships began. */
        Set<Integer> friendsOf(int memberId) {
            return friends.getOrDefault(memberId, Collections.emptySet());
        }

        /** The viewer's own name for the member, or null. */
        String remarkOf(int viewerId, int memberId) {
            return remarks.getOrDefault(viewerId, Collections.emptyMap()).get(memberId);
        }

        void remark(int viewerId, int memberId, String name) {
            remarks.computeIfAbsent(viewerId, k -> new HashMap<>()).put(memberId, name);
        }

        void befriend(int a, int b) {
            friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
            friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
        }

        void unfriend(int a, int b) {
            for (int[] pair : new int[][] {{a, b}, {b, a}}) {
                Set<Integer> set = friends.get(pair[0]);
                if (set != null) {
                    set.remove(pair[1]);
                }
                Map<Integer, String> names = remarks.get(pair[0]);
                if (names != null) {
                    names.remove(pair[1]);
                }
            }
        }

        FriendRequest newRequest(int from, int to, long time) {
            FriendRequest request = new FriendRequest();
            request.id = state.nextId("friend_request");
            request.from = from;
            request.to = to;
            request.status = PENDING;
            request.time = time;
            requests.put(request.id, request);
            return request;
        }

        /** A new group of the master and the members (the master first). */
        Group newGroup(String name, int master, Collection<Integer> members) {
            Group group = new Group();
            group.id = state.nextId("group");
            group.name = name;
            group.master = master;
            group.members.add(master);
            group.members.addAll(members);
            groups.put(group.id, group);
            return group;
        }
    }

    static final class FriendRequest {
        int id;
        int from;
        int to;
        String hello;
        String status;
        long time;
    }

    static final class Group {
        int id;
        String name;
        String icon;
        int master;
        /** Member ids, the master first, in the order they joined. */
        final Set<Integer> members = new LinkedHashSet<>();
    }
}
