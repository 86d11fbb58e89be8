/*
 * Walks the forgot-password path. The mobile typed on login carries into the verification screen.
 * The image and SMS codes unlock the reset screen, and the new password then logs in.
 */
package cm.hetao.wopao.account;

import static cm.hetao.wopao.TestSupport.text;
import static org.junit.Assert.assertEquals;

import cm.hetao.wopao.R;
import cm.hetao.wopao.activity.ForgetPasswordActivity;
import cm.hetao.wopao.activity.LoginActivity;
import cm.hetao.wopao.activity.ResetPasswordActivity;
import cm.hetao.wopao.activity.SnailSportActivity;

import org.junit.Test;

public class PasswordResetTest extends AccountTestBase {

    /** J5, J8, J9: verify the phone, set a new password, log in with it. */
    @Test
    public void forgotPassword() {
        LoginActivity login = (LoginActivity) launchApp();
        type(login, R.id.et_mobile, "13800138000");
        tap(login, R.id.tv_forget_password);
        ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class);
        assertEquals("13800138000", text(forget, R.id.et_mobile));
        // The mobile is already shown, so smsCode does not retype it.
        smsCode(forget, "13800138000");
        tap(forget, R.id.btn_forget_password_next);
        awaitToast("验证成功");
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
        type(reset, R.id.et_set_password, "newpw88");
        type(reset, R.id.et_repeat_password, "newpw88");
        tap(reset, R.id.btn_affirm);
        awaitToast("重置密码成功");

        // After the reset a fresh login screen opens, and the test types the mobile again.
        login = follow(LoginActivity.class);
        type(login, R.id.et_mobile, "13800138000");
        type(login, R.id.et_password, "newpw88");
        tap(login, R.id.btn_login);
        awaitToast("登录成功");
        follow(SnailSportActivity.class);
    }
}
