/*
 * Tests login through QQ, WeChat and Weibo via ShareSDK. setAccount gives a platform an account id
 * before the tap, and null leaves it with none. The After method resets all three, so no test
 * inherits another test's account.
 */
package cm.hetao.wopao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.BindMobileActivity;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.SnailSportActivity;
import cm.hetao.wopao.helper.LoginSession;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ThirdPartyLoginTest extends AccountTestBase {

    @After
    public void signOutPlatforms() {
        ShareSDK.setAccount(QQ.NAME, null);
        ShareSDK.setAccount(SinaWeibo.NAME, null);
        ShareSDK.setAccount(Wechat.NAME, null);
    }

    /** J3: a QQ account bound to a member logs that member in; with no account, sign-in is cancelled. */
    @Test
    public void boundQqAccountLogsIn() {
        LoginActivity login = (LoginActivity) launchApp();
        // WeChat has no account set, so authorization is cancelled and the user stays on login.
        tap(login, R.id.iv_we_chat_login);
        awaitToast("授权取消");

        ShareSDK.setAccount(QQ.NAME, "QQ-OPENID-0002");
        tap(login, R.id.iv_qq_login);
        awaitToast("登录成功");
        // The authorization-success toast came before the login toast; showedToast looks through
        // every toast shown.
        assertTrue(ShadowToast.showedToast("授权成功"));
        follow(SnailSportActivity.class);
        assertEquals("13900139000", LoginSession.getUserInfo().getMember().getUsername());
    }

    /** J3 + J7: an unbound Weibo account binds a mobile by SMS code and logs in. */
    @Test
    public void unboundWeiboAccountBindsMobile() {
        ShareSDK.setAccount(SinaWeibo.NAME, "WB-UID-77");
        LoginActivity login = (LoginActivity) launchApp();
        tap(login, R.id.iv_wei_bo_login);
        // This Weibo id belongs to no member, so the app asks for a mobile and opens the bind
        // screen.
        awaitToast("请绑定手机号");
        BindMobileActivity bind = follow(BindMobileActivity.class);
        smsCode(bind, "13700137000");
        tap(bind, R.id.btn_bind_and_login);
        awaitToast("登录成功");
        follow(SnailSportActivity.class);
        assertEquals("13700137000", LoginSession.getUserInfo().getMember().getUsername());
        // The server now marks the new member as bound to Weibo.
        assertTrue(server.loginAs("13700137000").getJSONObject("member").getBooleanValue("weibo_binded"));
    }
}
