/*
 * Checks the settings screen. The invisibility switch is saved on the server and makes the Mine
 * tab reload the profile. The do-not-disturb switch sets and clears RongIM notification quiet
 * hours. Clearing the cache deletes files from the external cache folder. Each agreement page
 * loads its HTML. Further tests open the user agreement from the login screen without a session,
 * and show that an expired session flips the invisibility switch back and returns to login with an
 * expiry flag. pageText and quietHours both wait for their callbacks through idleUntil.
 */
package cm.hetao.wopao.content;

import static cm.hetao.wopao.TestSupport.latestDialog;
import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.MineActivity;
import cm.hetao.wopao.activity.ProtocolActivity;
import cm.hetao.wopao.activity.SettingActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends ContentTestBase {

    @Test
    public void invisibilityNotificationsClearCacheAndTheAgreementPages() throws Exception {
        // A 4096-byte file in the external cache gives the size label a KB value and gives
        // clearing something to delete.
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "map-tiles.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        MineActivity mine = openMine("13800138000");
        SettingActivity settings = openSettings(mine);

        TextView name = mine.findViewById(R.id.tv_name);
        // Blanking the name lets the test notice the Mine tab's reload, because only a reload
        // fills the name in again.
        name.setText("");
        toggle(settings.findViewById(R.id.sw_invisible));
        awaitToast("开启隐身功能成功");
        assertTrue(profile().getBooleanValue("inivisble"));
        // The mine tab reloads the profile on the change broadcast.
        idleUntil(() -> name.getText().length() > 0);

        toggle(settings.findViewById(R.id.sw_message_ignore));
        // Turning message notifications off sets quiet hours that start at 00:00 and last 1439
        // minutes, one minute short of a full day, so they end at 23:59.
        assertEquals("00:00:00 1439", quietHours());
        // Opened again, both switches keep their state.
        settings = openSettings(mine);
        assertTrue(((Switch) settings.findViewById(R.id.sw_invisible)).isChecked());
        // The switch reads unchecked while the quiet hours are set, so checked means notifications
        // are allowed.
        assertFalse(((Switch) settings.findViewById(R.id.sw_message_ignore)).isChecked());
        toggle(settings.findViewById(R.id.sw_message_ignore));
        // Toggling back removes the quiet hours, so the callback reports a null start time and a
        // span of 0.
        assertEquals("null 0", quietHours());

        assertTrue(text(settings, R.id.tv_cache_size).endsWith("KB"));
        click(settings, R.id.ll_clear_cache);
        click(latestDialog().findViewById(R.id.tv_affirm));
        awaitToast("删除成功");
        assertFalse(cached.exists());
        // Once the file is deleted, the size is measured again and shown as 0KB.
        assertEquals("0KB", text(settings, R.id.tv_cache_size));

        click(settings, R.id.tv_register_protocol);
        assertTrue(pageText(follow(ProtocolActivity.class)).contains("蜗跑用户协议"));
        click(settings, R.id.tv_privacy_protocol);
        assertTrue(pageText(follow(ProtocolActivity.class)).contains("蜗跑隐私政策"));
    }

    @Test
    public void theAgreementOpensFromTheLoginScreenWithoutASession() {
        Activity login = launchApp();
        assertTrue(login instanceof LoginActivity);
        click(login, R.id.tv_wo_protocol);
        assertTrue(pageText(follow(ProtocolActivity.class)).contains("蜗跑用户协议"));
    }

    @Test
    public void anExpiredSessionRevertsTheInvisibilitySwitch() {
        SettingActivity settings = openSettings(openMine("13800138000"));
        server.expireSession("13800138000");
        toggle(settings.findViewById(R.id.sw_invisible));
        awaitToast("开启隐身功能失败");
        assertFalse(((Switch) settings.findViewById(R.id.sw_invisible)).isChecked());
        // false is the fallback for is_expire, so the assertion fails if login opens without the
        // flag.
        assertTrue(settings.isFinishing());
        assertTrue(follow(LoginActivity.class).getIntent().getBooleanExtra("is_expire", false));
    }

    private String pageText(Activity page) {
        // getView() gives the platform WebView behind the SDK view, so its shadow can report the
        // last loadDataWithBaseURL call.
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.wv_register_protocol)).getView();
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private String quietHours() {
        // A one-element array lets the anonymous callback store a result that the method can read,
        // since captured locals must be effectively final.
        String[] hours = new String[1];
        RongIM.getInstance().getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
            @Override
            public void onSuccess(String startTime, int spanMinutes) {
                hours[0] = startTime + " " + spanMinutes;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        idleUntil(() -> hours[0] != null);
        return hours[0];
    }
}
