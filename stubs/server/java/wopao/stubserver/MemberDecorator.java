// Backend stand-in: lets an area add its own fields (e.g. is_friend, remark_name) to every MemberInfo
// the server renders; registered with StubServer.addMemberDecorator from the area's register().
package wopao.stubserver;

import com.alibaba.fastjson.JSONObject;

interface MemberDecorator {
    /** viewer is the signed-in member looking at member (may be the same member). */
    void decorate(Member member, Member viewer, JSONObject json);
}
