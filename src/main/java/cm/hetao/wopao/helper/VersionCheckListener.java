/*
 * Handles the versionchecklib response for an update check. It closes the optional progress
 * dialog, unwraps the server envelope with ApiUtils.parseData and maps the data to VersionInfo. It
 * then returns UIData describing the update, or null when there is no newer version. A non-null
 * dialog also marks a check the user started, and only then does the up-to-date toast appear.
 */
package cm.hetao.wopao.helper;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import cm.hetao.wopao.entity.VersionInfo;
import cm.hetao.wopao.util.DeviceUtils;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

public class VersionCheckListener implements RequestVersionListener {

    private Context context;
    private AlertDialog dialog;

    /**
     * Package-private, so instances are created from within this helper package; dialog may be
     * null.
     */
    VersionCheckListener(Context context, AlertDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Nullable
    @Override
    public UIData onRequestVersionSuccess(String result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        VersionInfo versionInfo = null;
        try {
            // A null data string from an error envelope, or a parse exception, leaves versionInfo
            // null, which resolveVersionUpdate treats as up to date.
            versionInfo = JSON.parseObject(ApiUtils.parseData(result), VersionInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resolveVersionUpdate(context, versionInfo);
    }

    @Override
    public void onRequestVersionFailure(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private UIData resolveVersionUpdate(Context context, VersionInfo versionInfo) {
        if (versionInfo != null) {
            String newVersion = versionInfo.getVersion();
            // An empty version or the value 0 means no update is offered.
            if (!TextUtils.isEmpty(newVersion) && !newVersion.equals("0")) {
                // Dotted versions are compared with the installed version name part by part as
                // numbers. Other versions are parsed as integers and compared with the version code.
                if (newVersion.contains(".")) {
                    String originVersion = DeviceUtils.getVersionName(context);
                    if (compareVersionNames(newVersion, originVersion) > 0) {
                        return createUIData(versionInfo);
                    }
                } else {
                    int originVersion = DeviceUtils.getVersionCode(context);
                    // A dotless version that is not numeric makes parseInt throw out of this
                    // callback.
                    if (Integer.parseInt(newVersion) > originVersion) {
                        return createUIData(versionInfo);
                    }
                }
            }
        }
        // With no dialog the check counts as silent, so nothing is shown when the app is already
        // current.
        if (dialog != null) {
            ToastUtils.showToast("已经是最新版");
        }
        return null;
    }

    /**
     * Compares dotted version names part by part as numbers, so 1.10 is newer than 1.9; a missing
     * part counts as 0.
     */
    private static int compareVersionNames(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // For example, 1.10 against 1.9 compares 1 with 1, then 10 with 9, and returns 1; 1.2
        // against 1.2.0 pads the missing part with 0 and returns 0.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return 0;
    }

    private static UIData createUIData(VersionInfo versionInfo) {
        UIData uiData = UIData.create();
        uiData.setTitle(versionInfo.getTitle());
        // The download URL is always the fixed APK path under the API base, never a link taken
        // from the response.
        uiData.setDownloadUrl(ApiUtils.buildUrl("media/upgrade/wopao.apk"));
        uiData.setContent(versionInfo.getContent());
        return uiData;
    }
}
