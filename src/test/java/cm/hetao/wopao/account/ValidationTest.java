/*
 * Checks the input rules of each account screen and how it handles refusals. Each test first types
 * bad values and expects a toast. It then gets real codes through smsCode and submits a wrong SMS
 * code or a taken mobile, so the server refuses. refused waits for the screen's failure toast and
 * checks that the server's reason was also shown.
 */
package cm.hetao.wopao.account;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.BindMobileActivity;
import cm.hetao.wopao.activity.ChangeMobileCheckActivity;
import cm.hetao.wopao.activity.ChangeMobileNewActivity;
import cm.hetao.wopao.activity.ForgetPasswordActivity;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.PersonInfoActivity;
import cm.hetao.wopao.activity.ResetPasswordActivity;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The checks of the account screens and their answers to refused codes. */
public class ValidationTest extends AccountTestBase {

    /** Waits for the failure toast of a refused request and checks the server's reason came first. */
    private void refused(String reason, String failure) {
        awaitToast(failure);
        assertTrue(ShadowToast.showedToast(reason));
    }

    @Test
    public void loginScreen() {
        LoginActivity login = (LoginActivity) launchApp();
        // With empty fields the login button starts disabled.
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        // Ten digits, one short of a mobile number, so the format check fails on tap.
        type(login, R.id.et_mobile, "1380013800");
        type(login, R.id.et_password, "abc#");
        // The password field rejects '#' at once: it shows a toast and keeps only letters and
        // digits, so 'abc#' becomes 'abc'.
        assertTrue(ShadowToast.showedToast("请输入数字或字母"));
        assertEquals("abc", text(login, R.id.et_password));
        tapShows(login, R.id.btn_login, "请输入正确的手机号！");

        tap(login, R.id.tv_change_to_message_login);
        assertFalse(login.findViewById(R.id.btn_get_message_code).isEnabled());
        // Typing an image code enables the SMS button, but the mobile still has ten digits, so the
        // tap only shows a toast.
        type(login, R.id.et_image_code, "x1");
        tapShows(login, R.id.btn_get_message_code, "请输入正确的手机号！");
        type(login, R.id.et_mobile, "13800138000");
        tap(login, R.id.btn_get_message_code);
        // 'x1' is not the captcha answer, so the server refuses and the button stays enabled for
        // another try.
        refused("图形验证码错误", "请求短信验证码失败");
        assertTrue(login.findViewById(R.id.btn_get_message_code).isEnabled());

        smsCode(login, "13800138000");
        // Once a code has been sent, the button is disabled.
        assertFalse(login.findViewById(R.id.btn_get_message_code).isEnabled());
        // '0' overwrites the real SMS code, so the server refuses the login.
        type(login, R.id.et_message_code, "0");
        tap(login, R.id.btn_login);
        refused("短信验证码错误", "登录失败");
        assertNull(follow());
    }

    @Test
    public void passwordResetScreens() {
        LoginActivity login = (LoginActivity) launchApp();
        type(login, R.id.et_mobile, "1380013800");
        tap(login, R.id.tv_forget_password);
        ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class);
        // Unlike a valid mobile, a malformed one is not carried over to the forgot-password
        // screen.
        assertEquals("", text(forget, R.id.et_mobile));
        type(forget, R.id.et_mobile, "1380013800");
        type(forget, R.id.et_image_code, "x1");
        tapShows(forget, R.id.btn_get_message_code, "请输入正确的手机号！");
        smsCode(forget, "13800138000");
        type(forget, R.id.et_message_code, "0");
        tap(forget, R.id.btn_forget_password_next);
        refused("短信验证码错误", "验证失败");

        // The code already sent still works after a refused attempt.
        type(forget, R.id.et_message_code, server.lastSmsCode("13800138000"));
        tap(forget, R.id.btn_forget_password_next);
        awaitToast("验证成功");
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
        assertFalse(reset.findViewById(R.id.btn_affirm).isEnabled());
        // '#' is stripped here too. That leaves 'ab1', three characters, below the six-character
        // minimum.
        type(reset, R.id.et_set_password, "ab1#");
        assertEquals("ab1", text(reset, R.id.et_set_password));
        type(reset, R.id.et_repeat_password, "ab1");
        tapShows(reset, R.id.btn_affirm, "密码至少为6位!");
        // Six characters now, but they differ from the repeated 'ab1', so the mismatch toast
        // shows.
        type(reset, R.id.et_set_password, "abc123");
        tapShows(reset, R.id.btn_affirm, "两次密码不一致!");
    }

    @Test
    public void bindMobileScreen() {
        // The finally block clears the WeChat account so later tests start without one.
        ShareSDK.setAccount(Wechat.NAME, "WX-UNIONID-0099");
        try {
            LoginActivity login = (LoginActivity) launchApp();
            tap(login, R.id.iv_we_chat_login);
            awaitToast("请绑定手机号");
            BindMobileActivity bind = follow(BindMobileActivity.class);
            assertFalse(bind.findViewById(R.id.btn_bind_and_login).isEnabled());
            type(bind, R.id.et_mobile, "1350013500");
            type(bind, R.id.et_image_code, "x1");
            // All three fields are filled so the button is enabled, which lets the mobile check
            // run on tap.
            type(bind, R.id.et_message_code, "1");
            tapShows(bind, R.id.btn_bind_and_login, "请输入正确的手机号！");
            smsCode(bind, "13500135000");
            type(bind, R.id.et_message_code, "0");
            tap(bind, R.id.btn_bind_and_login);
            refused("短信验证码错误", "绑定失败，请重试");
            assertNull(follow());
        } finally {
            ShareSDK.setAccount(Wechat.NAME, null);
        }
    }

    @Test
    public void changeMobileScreens() {
        signIn("13800138000");
        Activity home = launchApp();
        click(home, R.id.ll_mine);
        click(follow(MineActivity.class), R.id.ll_person_info);
        PersonInfoActivity person = follow(PersonInfoActivity.class);
        idleUntil(() -> text(person, R.id.tv_mobile).equals("138****8000"));
        click(person, R.id.ll_mobile);
        ChangeMobileCheckActivity check = follow(ChangeMobileCheckActivity.class);
        // The current mobile cannot be edited here; smsCode still works because the field already
        // shows that number.
        assertFalse(check.findViewById(R.id.et_mobile).isEnabled());
        smsCode(check, "13800138000");
        type(check, R.id.et_message_code, "0");
        tap(check, R.id.btn_change_check);
        refused("短信验证码错误", "验证失败");

        type(check, R.id.et_message_code, server.lastSmsCode("13800138000"));
        tap(check, R.id.btn_change_check);
        awaitToast("验证成功");
        ChangeMobileNewActivity change = follow(ChangeMobileNewActivity.class);
        type(change, R.id.et_mobile, "1390013900");
        type(change, R.id.et_image_code, "x1");
        tapShows(change, R.id.btn_get_message_code, "请输入正确的手机号！");
        smsCode(change, "13900139000");
        tap(change, R.id.btn_change_new);
        // 13900139000 already belongs to a member, so the binding is refused and the screen stays
        // open.
        refused("该手机号已被注册", "绑定失败");
        assertFalse(change.isFinishing());
    }
}
