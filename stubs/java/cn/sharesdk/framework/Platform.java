// Stand-in for ShareSDK's Platform (QQ, Sina Weibo, WeChat sign-in): there are no such apps or
// services here. showUser signs in with the account a test has made available for this platform
// (ShareSDK.setAccount) and reports onComplete with that account; with none it reports onCancel,
// as when the user backs out. Results come on the main thread. isAuthValid is true while signed in;
// removeAccount signs out.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
    private static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        final String userId = ShareSDK.accounts.get(name);
        final PlatformActionListener actionListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    if (actionListener != null) {
                        actionListener.onCancel(Platform.this, ACTION_USER_INFOR);
                    }
                    return;
                }
                db.userId = userId;
                if (actionListener != null) {
                    HashMap<String, Object> res = new HashMap<>();
                    res.put("id", userId);
                    actionListener.onComplete(Platform.this, ACTION_USER_INFOR, res);
                }
            }
        });
    }

    public boolean isAuthValid() {
        return db.userId != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.userId = null;
    }

    public PlatformDb getDb() {
        return db;
    }
}
