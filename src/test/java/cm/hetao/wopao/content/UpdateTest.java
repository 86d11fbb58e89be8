/*
 * Checks the version check on the settings screen. checkForUpdate taps the check row and waits for
 * either the "already the newest" toast or a new VersionUpdateDialog. It returns the dialog, or
 * null after the toast. The first test follows an offer through the APK download and compares the
 * file with the published one. The second runs through several published versions to pin down the
 * comparison rules, first with 1.0 installed and then with 1.9.
 */
package cm.hetao.wopao.content;

import static cm.hetao.wopao.TestSupport.fetchBytes;
import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.SettingActivity;
import cm.hetao.wopao.util.FileUtils;
import cm.hetao.wopao.view.VersionUpdateDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends ContentTestBase {

    @Test
    public void aNewerVersionIsOfferedAndDownloadedOtherwiseTheAppIsTheNewest() throws Exception {
        SettingActivity settings = openSettings(openMine("13800138000"));
        assertEquals("1.0", text(settings, R.id.tv_version_name));

        Dialog offer = checkForUpdate(settings);
        assertEquals("发现新版本 1.1", ((TextView) offer.findViewById(R.id.tv_version_update_title)).getText().toString());
        File apk = new File(FileUtils.getFileDir(), "wopao.apk");
        click(offer.findViewById(R.id.versionchecklib_version_dialog_commit));
        byte[] published = fetchBytes(server.baseUrl() + "media/upgrade/wopao.apk");
        // The download finishes in the background; waiting until the file reaches the published
        // length keeps a partial file out of the byte comparison.
        idleUntil(() -> apk.length() == published.length);
        assertArrayEquals(published, Files.readAllBytes(apk.toPath()));

        // Once the installed version is published again, the next check finds nothing newer.
        server.publishVersion("1.0", "1.0", "");
        assertNull(checkForUpdate(settings));
    }

    @Test
    public void versionsWithADotCompareWithTheVersionNameOthersWithTheVersionCode() {
        SettingActivity settings = openSettings(openMine("13800138000"));
        // With 1.0 installed, 1.0.1 has a dot and is newer by name. Without a dot, 2 is offered
        // but 1, 0 and an empty value are not.
        String[] offered = {"1.0.1", "2"};
        String[] notOffered = {"1", "0", ""};
        for (String version : offered) {
            server.publishVersion(version, "v" + version, "");
            Dialog offer = checkForUpdate(settings);
            assertNotNull(version, offer);
            // Cancelling closes the offer, so the next round starts from the settings screen with
            // no dialog open.
            offer.cancel();
        }
        for (String version : notOffered) {
            server.publishVersion(version, "v" + version, "");
            assertNull(version, checkForUpdate(settings));
        }

        // 装的是1.9时，1.10是新版
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionName = "1.9";
        // 1.10 is offered over 1.9, so dotted parts compare as numbers; compared as text, "1.10"
        // would sort before "1.9".
        server.publishVersion("1.10", "v1.10", "");
        assertNotNull(checkForUpdate(settings));
    }

    /** Taps 检查更新: the update dialog shown, or null after the "already the newest" toast. */
    private Dialog checkForUpdate(SettingActivity settings) {
        // Clearing earlier toasts keeps an "already the newest" toast from a previous check from
        // ending this wait.
        ShadowToast.reset();
        // An offer from an earlier check is still the latest dialog, so it is remembered and not
        // taken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        click(settings, R.id.ll_check_version);
        idleUntil(() -> "已经是最新版".equals(ShadowToast.getTextOfLatestToast())
                || ShadowDialog.getLatestDialog() instanceof VersionUpdateDialog && ShadowDialog.getLatestDialog() != before);
        Dialog shown = ShadowDialog.getLatestDialog();
        // Repeats the dialog half of the wait condition to tell which outcome ended the wait.
        if (shown instanceof VersionUpdateDialog && shown != before) {
            assertTrue(shown.isShowing());
            return shown;
        }
        return null;
    }
}
