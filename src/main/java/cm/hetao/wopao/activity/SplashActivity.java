/*
 * Decides where the app goes at startup: with no stored user it hands off to LogoutHelper.logout;
 * otherwise it connects the IM client with the stored token and opens SnailSportActivity.
 */
package cm.hetao.wopao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.R;
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.helper.LoginSession;
import cm.hetao.wopao.helper.LogoutHelper;
import cm.hetao.wopao.util.ImUtils;

import org.xutils.view.annotation.ContentView;

/**
 * 闪屏界面
 */
@ContentView(R.layout.activity_splash)
public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the application's activity list.
        MyApplication.getInstance().addActivity(this);

        checkLoginState();
    }

    // 检查登录状态
    private void checkLoginState() {
        UserInfo userInfo = LoginSession.getUserInfo();
        if (userInfo == null) {     // 未登录
            LogoutHelper.logout(this);
        } else {                    // 登录状态
            ImUtils.connect(LoginSession.getRongToken());

            // 进入主界面
            startActivity(new Intent(SplashActivity.this,
                    SnailSportActivity.class));
            // Closing the splash keeps it out of the back stack.
            finish();
        }
    }
}
