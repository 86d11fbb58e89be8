/*
 * Starts an app update check through the AllenVersionChecker library: it requests the version
 * endpoint, hands the response to a VersionCheckListener built from the caller's context and
 * optional dialog, and shows any offered update in the app's own VersionUpdateDialog. Downloaded
 * packages go under FileUtils.getFileDir().
 */
package cm.hetao.wopao.helper;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.util.FileUtils;
import cm.hetao.wopao.view.VersionUpdateDialog;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;

/**
 * 检查APP的更新
 */
public class UpdateChecker {

    public static void checkUpdate(Context context) {
        // The one-argument form passes no dialog to VersionCheckListener.
        checkUpdate(context, null);
    }

    public static void checkUpdate(Context context, AlertDialog dialog) {
        AllenVersionChecker.getInstance()
                .requestVersion()
                .setRequestUrl(ApiUtils.buildUrl("api/version/app/"))
                .request(new VersionCheckListener(context, dialog))
                .setCustomVersionDialogListener(createUpdateDialogListener())
                .setDownloadAPKPath(FileUtils.getFileDir())
                .setForceRedownload(true)
                .setShowDownloadingDialog(false)
                .excuteMission(context);
    }

    private static CustomVersionDialogListener createUpdateDialogListener() {
        // Fills the title and content text views from the version bundle, and a tap outside the
        // dialog closes it.
        return (context, versionBundle) -> {
            VersionUpdateDialog dialog = new VersionUpdateDialog(context, R.style.VersionUpdateDialog, R.layout.custom_dialog_version_update);
            dialog.setCanceledOnTouchOutside(true);
            ((TextView)dialog.findViewById(R.id.tv_version_update_title)).setText(versionBundle.getTitle());
            ((TextView)dialog.findViewById(R.id.tv_version_update_content)).setText(versionBundle.getContent());
            return dialog;
        };
    }
}
