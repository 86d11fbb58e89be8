/*
 * Wraps RongCloud IM: connect starts a session with a token through RongIM, and logout ends it.
 * The connect callbacks are empty, so a bad token, success and errors are not passed back to the
 * caller.
 */
package cm.hetao.wopao.util;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/**
 * 融云IM相关操作
 */

public class ImUtils {
    public static void connect(String token) {
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {

            }

            @Override
            public void onSuccess(String userId) {

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    public static void logout() {
        RongIM.getInstance().logout();
    }
}
