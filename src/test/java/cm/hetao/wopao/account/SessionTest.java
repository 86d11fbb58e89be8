/*
 * Covers how a session starts and ends: logout from settings, changing the bound mobile from the
 * profile, a stored session the server later expires, and a kick-off reported by the chat service.
 * Tests either log in through the screen or call signIn so that launchApp opens home directly. The
 * mobile change passes results back through two screens with returnResult.
 */
package cm.hetao.wopao.account;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.ChangeMobileCheckActivity;
import cm.hetao.wopao.activity.ChangeMobileNewActivity;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.PersonInfoActivity;
import cm.hetao.wopao.activity.SettingActivity;
import cm.hetao.wopao.activity.SnailSportActivity;
import cm.hetao.wopao.helper.LoginSession;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SessionTest extends AccountTestBase {

    /** J94: log out from settings; the login screen shows the last mobile. */
    @Test
    public void logoutFromSettings() {
        LoginActivity login = (LoginActivity) launchApp();
        type(login, R.id.et_mobile, "13800138000");
        type(login, R.id.et_password, "abc123");
        tap(login, R.id.btn_login);
        awaitToast("登录成功");
        Activity home = follow(SnailSportActivity.class);
        click(home, R.id.ll_mine);
        MineActivity mine = follow(MineActivity.class);
        // Waits until the profile request has filled in the name, so settings is opened from a
        // loaded screen.
        idleUntil(() -> text(mine, R.id.tv_name).equals("小蜗"));
        click(mine, R.id.ll_setting);
        SettingActivity setting = follow(SettingActivity.class);
        click(setting, R.id.btn_exit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The exit button only opens a confirm dialog; the logout itself runs from its affirm
        // button.
        click(dialog.findViewById(R.id.tv_affirm));

        login = follow(LoginActivity.class);
        assertEquals("13800138000", text(login, R.id.et_mobile));
        assertNull(LoginSession.getUserInfo());
        assertTrue(setting.isFinishing() && mine.isFinishing());
    }

    /** J10, J11: home → mine → profile → change mobile: verify the current number, bind a new one. */
    @Test
    public void changeMobile() {
        // signIn stores a session before launch, so launchApp lands on home, not on login.
        signIn("13800138000");
        Activity home = launchApp();
        click(home, R.id.ll_mine);
        MineActivity mine = follow(MineActivity.class);
        click(mine, R.id.ll_person_info);
        PersonInfoActivity person = follow(PersonInfoActivity.class);
        // The profile masks the mobile to its first three and last four digits, e.g. 13800138000
        // shows as 138****8000.
        idleUntil(() -> text(person, R.id.tv_mobile).equals("138****8000"));
        click(person, R.id.ll_mobile);
        ChangeMobileCheckActivity check = follow(ChangeMobileCheckActivity.class);
        assertEquals("13800138000", text(check, R.id.et_mobile));
        smsCode(check, "13800138000");
        tap(check, R.id.btn_change_check);
        awaitToast("验证成功");
        ChangeMobileNewActivity change = follow(ChangeMobileNewActivity.class);
        smsCode(change, "13500135000");
        tap(change, R.id.btn_change_new);
        awaitToast("绑定成功");

        // The new-mobile screen's result goes to the check screen, which passes its own result on
        // to the profile; only after both steps does the profile show 135****5000.
        returnResult(change, check);
        returnResult(check, person);
        assertEquals("135****5000", text(person, R.id.tv_mobile));
        // On the server the old number no longer logs in, and the new one returns a member whose
        // username is the new number.
        assertNull(server.loginAs("13800138000"));
        assertEquals("13500135000", server.loginAs("13500135000").getJSONObject("member").getString("username"));
    }

    /** J8 of the issue: a stored session opens home; when the server answers 2, back to login. */
    @Test
    public void storedSessionOpensHomeUntilItExpires() {
        signIn("13900139000");
        Activity home = launchApp();
        assertTrue(home instanceof SnailSportActivity);
        // the unpaid-order dot: home's own signed request was answered
        idleUntil(() -> home.findViewById(R.id.tv_mine_message_has).getVisibility() == View.VISIBLE);

        // After the expiry, opening mine sends a signed request that the server refuses. Mine and
        // home then both finish, and login opens with the token toast.
        server.expireSession("13900139000");
        click(home, R.id.ll_mine);
        MineActivity mine = follow(MineActivity.class);
        idleUntil(mine::isFinishing);
        assertTrue(home.isFinishing());
        follow(LoginActivity.class);
        awaitToast("您的令牌失效，请重新登录");
    }

    /** The host's part of startActivityForResult: hands the finished screen's result to its caller. */
    private void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // Robolectric's shadow delivers the finished screen's own intent, result code and result
        // data to the caller.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Logged in on another device: the chat service reports it, the app logs out to the login screen. */
    @Test
    public void loginOnAnotherDeviceLogsOut() {
        signIn("13800138000");
        launchApp();
        // Pushes the kicked-offline status through RongIM's changeConnectionStatus. The app
        // answers with a toast, opens login and clears the stored user.
        RongIM.changeConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
        awaitToast("检测到账号在其他设备上登录，请重新登录");
        follow(LoginActivity.class);
        assertNull(LoginSession.getUserInfo());
    }
}
