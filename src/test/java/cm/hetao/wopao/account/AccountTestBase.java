package cm.hetao.wopao.account;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cm.hetao.wopao.AppTestBase;
import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.ShadowToast;

/** Helpers of the account tests: typing, tapping enabled buttons, and the captcha + SMS code steps. */
abstract class AccountTestBase extends AppTestBase {

    static final String SENT = "短信验证码已发送，请注意查收";


    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a button a user can tap (an enabled one). */
    void tap(Activity activity, int id) {
        assertTrue("disabled: " + activity.getResources().getResourceEntryName(id),
                activity.findViewById(id).isEnabled());
        click(activity, id);
    }

    /** Taps and checks the toast the tap shows at once. */
    void tapShows(Activity activity, int id, String toast) {
        ShadowToast.reset();
        tap(activity, id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The WebView's part of the image code (Robolectric's WebView fetches nothing): loads the
     * captcha page and keeps its cookie where the screens read it. Returns the code the image shows.
     */
    String captcha() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/verifycode/?0.5").openConnection();
            c.getInputStream().close();
            AppUrls.cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            return server.captchaAnswer(AppUrls.cookie);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Types the mobile (unless the screen shows it already) and the image code, asks for the SMS
     * code and types the code the server sent.
     */
    void smsCode(Activity activity, String mobile) {
        if (!text(activity, R.id.et_mobile).equals(mobile)) {
            type(activity, R.id.et_mobile, mobile);
        }
        type(activity, R.id.et_image_code, captcha());
        tap(activity, R.id.btn_get_message_code);
        awaitToast(SENT);
        type(activity, R.id.et_message_code, server.lastSmsCode(mobile));
    }
}
