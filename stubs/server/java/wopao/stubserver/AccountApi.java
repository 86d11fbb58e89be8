// Backend stand-in, account area: image captcha, SMS codes, password / SMS / third-party login,
// binding third-party accounts, phone check, password reset, mobile change, and member profiles.
package wopao.stubserver;

import com.alibaba.fastjson.JSONObject;

final class AccountApi implements Api {

    static final String CAPTCHA_COOKIE = "wopao_captcha";
    private static final String MOBILE_PATTERN = "1\\d{10}";
    private static final String PASSWORD_PATTERN = "[A-Za-z0-9]{6,}";

    @Override
    public void register(Router router) {
        router.add("api/verifycode/", req -> verifyCode(req));
        router.add("api/mobile_vcode/", req -> mobileCode(req));
        router.add("api/auth/", req -> passwordLogin(req));
        router.add("api/auth/mobile/", req -> mobileLogin(req));
        router.add("api/auth/openapi/", req -> thirdPartyLogin(req));
        router.add("api/member/bind/", req -> bind(req));
        router.add("api/member/unbind/", req -> unbind(req));
        router.add("api/mobile/check/", req -> checkMobile(req));
        router.add("api/reset_password/", req -> resetPassword(req));
        router.add("api/mobile/change/", req -> changeMobile(req));
        router.add("api/member/profile/", req -> profile(req));
    }

    /** A new captcha for the request's cookie (a new cookie when it has none), as a PNG. */
    private Reply verifyCode(Request req) {
        String session = req.cookie(CAPTCHA_COOKIE);
        if (session == null || session.isEmpty()) {
            session = State.randomHex(16);
        }
        String code = req.state.newCaptcha(session);
        return Reply.bytes("image/png", Images.captcha(code))
                .header("Set-Cookie", CAPTCHA_COOKIE + "=" + session + "; Path=/");
    }

    /** Checks mobile and the captcha of the request's cookie, then sends an SMS code to the mobile. */
    private Reply mobileCode(Request req) {
        String mobile = req.require("mobile");
        if (!mobile.matches(MOBILE_PATTERN)) {
            return Reply.error("手机号格式不正确");
        }
        String pvcode = req.require("pvcode");
        if (!req.state.captchaMatches(req.cookie(CAPTCHA_COOKIE), pvcode)) {
            return Reply.error("图形验证码错误");
        }
        req.state.newSmsCode(mobile);
        return Reply.ok(true);
    }

    private Reply passwordLogin(Request req) {
        String username = req.require("username");
        String password = req.str("password", "");
        Member member = req.state.memberByUsername(username);
        if (member == null) {
            return Reply.unregistered();
        }
        if (member.password.isEmpty() || !member.password.equals(password)) {
            return Reply.error("用户名或密码错误");
        }
        req.state.login(member);
        return Reply.ok(Views.userInfo(req.state, member));
    }

    /** SMS code login; a new mobile is registered here. */
    private Reply mobileLogin(Request req) {
        String mobile = req.require("mobile");
        checkSmsCode(req, mobile, req.require("vcode"));
        req.state.consumeSmsCode(mobile);
        Member member = req.state.memberByUsername(mobile);
        if (member == null) {
            member = req.state.register(mobile);
        }
        req.state.login(member);
        return Reply.ok(Views.userInfo(req.state, member));
    }

    private Reply thirdPartyLogin(Request req) {
        String type = thirdPartyType(req);
        String id = req.require("id");
        Member member = req.state.memberByBind(type, id);
        if (member == null) {
            JSONObject unbound = new JSONObject(true);
            unbound.put("user", 0);
            unbound.put("token", "");
            unbound.put("bind", false);
            return Reply.ok(unbound);
        }
        req.state.login(member);
        return Reply.ok(Views.userInfo(req.state, member));
    }

    private Reply bind(Request req) {
        Member member = req.member();
        String type = thirdPartyType(req);
        String id = req.require("id");
        Member owner = req.state.memberByBind(type, id);
        if (owner != null && owner != member) {
            return Reply.error("该账号已绑定其他用户");
        }
        member.binds.put(type, id);
        return Reply.ok(true);
    }

    private Reply unbind(Request req) {
        Member member = req.member();
        String type = thirdPartyType(req);
        if (member.binds.remove(type) == null) {
            return Reply.error("未绑定该账号");
        }
        return Reply.ok(true);
    }

    /** Checks the SMS code of a registered mobile; the code stays valid for reset_password. */
    private Reply checkMobile(Request req) {
        String mobile = req.require("mobile");
        checkSmsCode(req, mobile, req.require("vcode"));
        if (req.state.memberByUsername(mobile) == null) {
            return Reply.unregistered();
        }
        return Reply.ok(true);
    }

    private Reply resetPassword(Request req) {
        String username = req.require("username");
        String vcode = req.require("vcode");
        String password = req.require("new_password");
        checkSmsCode(req, username, vcode);
        Member member = req.state.memberByUsername(username);
        if (member == null) {
            return Reply.unregistered();
        }
        if (!password.matches(PASSWORD_PATTERN)) {
            return Reply.error("密码至少为6位数字或字母");
        }
        member.password = password;
        req.state.consumeSmsCode(username);
        return Reply.ok(true);
    }

    /** The signed-in member's login name becomes the new mobile, checked by its SMS code. */
    private Reply changeMobile(Request req) {
        Member member = req.member();
        String mobile = req.require("mobile");
        String vcode = req.require("vcode");
        if (!mobile.matches(MOBILE_PATTERN)) {
            return Reply.error("手机号格式不正确");
        }
        checkSmsCode(req, mobile, vcode);
        Member owner = req.state.memberByUsername(mobile);
        if (owner != null && owner != member) {
            return Reply.error("该手机号已被注册");
        }
        member.username = mobile;
        req.state.consumeSmsCode(mobile);
        return Reply.ok(true);
    }

    /** The caller's own profile, or with member_id another member's. */
    private Reply profile(Request req) {
        Member viewer = req.member();
        Member member = viewer;
        if (req.has("member_id") && !req.str("member_id").trim().isEmpty()) {
            member = req.state.members.get(req.requireInt("member_id"));
            if (member == null) {
                return Reply.error("用户不存在");
            }
        }
        return Reply.ok(Views.member(req.state, member, viewer));
    }

    /** An answer of success 0 unless vcode is the SMS code last sent to the mobile (and not expired). */
    private static void checkSmsCode(Request req, String mobile, String vcode) {
        if (!req.state.smsCodeMatches(mobile, vcode)) {
            throw Reply.fail("短信验证码错误");
        }
    }

    private static String thirdPartyType(Request req) {
        String type = req.require("type");
        if (!"qq".equals(type) && !"weibo".equals(type) && !"weixin".equals(type)) {
            throw Reply.fail("不支持的登录方式");
        }
        return type;
    }
}
