/*
 * Drives the login screen against the test server: a password login failing and then succeeding,
 * an unregistered mobile sent to SMS login, an SMS login that creates a member, and switching
 * between the two modes. Each test starts at launchApp with no session. Each checks the result
 * through toasts, the screen follow gives back, and the user LoginSession stores.
 */
package cm.hetao.wopao.account;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.SnailSportActivity;
import cm.hetao.wopao.helper.LoginSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AccountTestBase {

    /** J1: a wrong password keeps the user on the login screen; the right one opens home. */
    @Test
    public void passwordLogin() {
        LoginActivity login = (LoginActivity) launchApp();
        type(login, R.id.et_mobile, "13800138000");
        type(login, R.id.et_password, "abc124");
        tap(login, R.id.btn_login);
        // Waits for the final failure toast. showedToast then searches every toast shown, not just
        // the latest, for the server's reason.
        awaitToast("登录失败");
        assertTrue(ShadowToast.showedToast("用户名或密码错误"));
        // A failed login must open no new screen and store no user.
        assertNull(follow());
        assertNull(LoginSession.getUserInfo());

        // The mobile keeps its value from the first try, so only the password is typed again.
        type(login, R.id.et_password, "abc123");
        tap(login, R.id.btn_login);
        awaitToast("登录成功");
        follow(SnailSportActivity.class);
        assertEquals("13800138000", LoginSession.getUserInfo().getMember().getUsername());
        assertTrue(login.isFinishing());
    }

    /** J1, answer 3: an unregistered mobile reopens the login screen in SMS mode with that mobile. */
    @Test
    public void unregisteredMobileTurnsToSmsLogin() {
        LoginActivity login = (LoginActivity) launchApp();
        type(login, R.id.et_mobile, "13500135000");
        type(login, R.id.et_password, "abc123");
        tap(login, R.id.btn_login);
        // This path has no fixed closing toast, so the test idles until the redirect message
        // appears. The screen then finishes and a new LoginActivity opens in its place.
        idleUntil(() -> ShadowToast.showedToast("账号未注册，请通过短信验证码登录"));
        assertTrue(login.isFinishing());
        LoginActivity sms = follow(LoginActivity.class);
        assertEquals("13500135000", text(sms, R.id.et_mobile));
        // The new screen is in SMS mode, with the password row hidden and the SMS code row shown,
        // and it carries the mobile over.
        assertEquals(View.GONE, sms.findViewById(R.id.ll_password).getVisibility());
        assertEquals(View.VISIBLE, sms.findViewById(R.id.ll_message_code).getVisibility());
    }

    /** J2: image code, SMS code, and a new mobile is registered and logged in. */
    @Test
    public void smsLoginRegistersNewMobile() {
        LoginActivity login = (LoginActivity) launchApp();
        // SMS mode comes first; smsCode then fills in the mobile, the captcha answer from the
        // server and the SMS code the server sent.
        tap(login, R.id.tv_change_to_message_login);
        smsCode(login, "13500135000");
        tap(login, R.id.btn_login);
        awaitToast("登录成功");
        follow(SnailSportActivity.class);
        assertEquals("13500135000", LoginSession.getUserInfo().getMember().getUsername());
    }

    /** J4: the links switch between the password fields and the image + SMS code fields. */
    @Test
    public void switchLoginMode() {
        LoginActivity login = (LoginActivity) launchApp();
        type(login, R.id.et_mobile, "13800138000");
        type(login, R.id.et_password, "abc123");
        tap(login, R.id.tv_change_to_message_login);
        assertEquals(View.GONE, login.findViewById(R.id.ll_password).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_image_code).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_message_code).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_change_to_message_login).getVisibility());
        // Switching clears the password typed before, and with no codes entered the login button
        // stays disabled.
        assertEquals("", text(login, R.id.et_password));
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());

        tap(login, R.id.tv_change_to_password_login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_password).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_image_code).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_message_code).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.tv_change_to_password_login).getVisibility());
        // The first switch cleared the password, so it is typed again before logging in.
        type(login, R.id.et_password, "abc123");
        tap(login, R.id.btn_login);
        awaitToast("登录成功");
    }
}
