/*
 * Runs the session transitions. handleLogin saves the returned user and records its username as
 * the last mobile number. It then connects IM with the member token, opens SnailSportActivity and
 * finishes every activity except the main one. logout stops the reserve service if it is running,
 * revokes third-party authorizations, clears the session, logs out of IM and shows the login
 * screen. In both methods the new screen is started before the activity stack is trimmed.
 */
package cm.hetao.wopao.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.SnailSportActivity;
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.service.DeviceReserveService;

import cm.hetao.wopao.util.ImUtils;
import cm.hetao.wopao.util.PrefsUtils;
import cm.hetao.wopao.util.ProcessUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class LogoutHelper {

    public static void handleLogin(Context context, UserInfo userInfo) {
        LoginSession.saveUserInfo(userInfo);
        // This stored number later fills the login screen's mobile extra after a logout or an
        // expiry.
        PrefsUtils.putString("mobile", userInfo.getMember().getUsername());

        //请求融云服务器连接
        ImUtils.connect(userInfo.getMember().getRcound_token());

        //跳转至首页
        ActivityLauncher.startActivity(context, SnailSportActivity.class);
        MyApplication.getInstance().finishAllExceptMain();
    }

    public static void logout(Context context) {
        //停止Service
        if (ProcessUtils.isServiceRunning(context, "cm.hetao.wopao.service.DeviceReserveService")) {
            Intent stopIntent = new Intent(context, DeviceReserveService.class);
            context.stopService(stopIntent);
        }

        //移除所有第三方平台的账号授权
        removeThirdPartyAccounts();

        //清除本地用户信息
        LoginSession.clearUserInfo();

        //注销融云连接
        ImUtils.logout();

        startLoginActivity(context);
        MyApplication.getInstance().finishAllExceptLogin();
    }

    private static void removeThirdPartyAccounts() {
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        // Each of the three ShareSDK platforms is cleared only when it holds a valid
        // authorization.
        if (wechat.isAuthValid()) {
            wechat.removeAccount(true);
        }
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        if (qq.isAuthValid()) {
            qq.removeAccount(true);
        }
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        if (weibo.isAuthValid()) {
            weibo.removeAccount(true);
        }
    }

    private static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("is_expire", false);
        intent.putExtra("login_type", 0);
        intent.putExtra("mobile", PrefsUtils.getString("mobile", ""));
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
