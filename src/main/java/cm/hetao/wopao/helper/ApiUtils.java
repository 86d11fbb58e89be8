/*
 * Builds API URLs from AppUrls.apiBaseUrl and reads the server's JSON envelope, where the integer
 * success field picks the outcome. A value of 1 returns the data string and 0 toasts the errors
 * text. Values 2 and 3 finish all activities and open LoginActivity, with extras that tell it why.
 * parseDataWithRelogin also logs out of IM, and for 3 it clears the stored session as well. The
 * class also reports the active network as a numeric code and a display name, and HttpClient uses
 * that code to word its error toasts.
 */
package cm.hetao.wopao.helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.ImUtils;
import cm.hetao.wopao.util.PrefsUtils;
import cm.hetao.wopao.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class ApiUtils {

    public static String buildUrl(String relativeUrl) {
        return String.format("%s%s", AppUrls.apiBaseUrl, relativeUrl);
    }

    /**
     * The same millis value feeds both buildEncryptedTag and the ts parameter, so the signature
     * and its timestamp always match.
     */
    public static String buildSignedUrl(String relativeUrl) {
        long millis = DateUtils.currentMillis();
        return String.format("%s%s?user=%s&token=%s&ts=%s", AppUrls.apiBaseUrl, relativeUrl,
                LoginSession.getUserId(), LoginSession.buildEncryptedTag(millis), millis);
    }
    /**
     * Returns null for every outcome except success 1 with a data key, and also for malformed
     * JSON, so callers must null-check the result.
     */
    public static String parseData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") == 1) {
                if (jsonObject.has("data"))
                    return jsonObject.getString("data");
            } else if (jsonObject.getInt("success") == 0) {
                ToastUtils.showToast(jsonObject.getString("errors"));
            } else if (jsonObject.getInt("success") == 2) {
                // Code 2 is handled as an expired session: the activity stack is cleared before
                // LoginActivity opens in a new task with is_expire set to true.
                MyApplication.getInstance().finishAllActivities();
                navigateToExpiredLogin();
            } else if (jsonObject.getInt("success") == 3) {
                MyApplication.getInstance().finishAllActivities();
                ToastUtils.showToast("账号未注册，请通过短信验证码登录");
                // An empty mobile extra is sent here, whereas parseDataWithRelogin forwards the
                // caller's number.
                navigateToLoginWithMobile("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String parseDataWithRelogin(String response, String mobile) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("success") == 1) {
                if (jsonObject.has("data"))
                    return jsonObject.getString("data");
            } else if (jsonObject.getInt("success") == 0) {
                ToastUtils.showToast(jsonObject.getString("errors"));
            } else if (jsonObject.getInt("success") == 2) {
                ImUtils.logout();
                MyApplication.getInstance().finishAllActivities();
                navigateToExpiredLogin();
            } else if (jsonObject.getInt("success") == 3) {
                // Unlike parseData, an unregistered account here also wipes the saved login and
                // disconnects IM before the login screen opens.
                LoginSession.clearUserInfo();
                ImUtils.logout();
                MyApplication.getInstance().finishAllActivities();
                ToastUtils.showToast("账号未注册，请通过短信验证码登录");
                navigateToLoginWithMobile(mobile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void navigateToExpiredLogin() {
        Intent intent = new Intent();
        intent.setClass(x.app(), LoginActivity.class);
        intent.putExtra("is_expire", true);
        intent.putExtra("login_type", 0);
        // Prefills the number last stored under the mobile preference, which
        // LogoutHelper.handleLogin writes on each login.
        intent.putExtra("mobile", PrefsUtils.getString("mobile", ""));
        // x.app() is the application context, not an Activity, so the new-task flag is needed to
        // start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        x.app().startActivity(intent);
    }

    private static void navigateToLoginWithMobile(String mobile) {
        Intent intent = new Intent();
        intent.setClass(x.app(), LoginActivity.class);
        intent.putExtra("is_expire", false);
        intent.putExtra("login_type", 1);
        intent.putExtra("mobile", mobile);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        x.app().startActivity(intent);
    }

    /**
     * 网络类型
     */
    public static int getNetworkType(Context context) {
        // Returns -1 when there is no active or connected network, 0 for mobile, 1 for Wi-Fi and 2
        // for any other transport.
        int netType = -1;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            netType = 0;
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
        } else {
            netType = 2;
        }
        return netType;
    }

    public static String getNetworkTypeName(Context context) {
        String netName;
        // The 2 and default branches yield the same name; default only matters for codes
        // getNetworkType does not return.
        switch (getNetworkType(context)) {
            case 0:
                netName = "2G/3G";
                break;
            case 1:
                netName = "WIFI";
                break;
            case -1:
                netName = "无网络";
                break;
            case 2:
                netName = "UNKNOW";
                break;
            default:
                netName = "UNKNOW";
                break;
        }
        return netName;
    }
}
