/*
 * Second step of a password reset: it collects a new password twice, allowing only ASCII letters
 * and digits, and posts it with the mobile number and message code taken from the launching
 * Intent. Two text watchers keep the confirm button enabled only while both fields hold non-blank
 * text, toggle each field's clear icon and strip a disallowed character as it is typed. onClick
 * handles the clear and show-password icons and the confirm button. submitNewPassword validates
 * locally before posting, and ResetPasswordCallback dismisses the loading dialog and logs the user
 * out on success. initData must run before any submit, because it creates the dialog and reads the
 * extras.
 */
package cm.hetao.wopao.activity;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.LogoutHelper;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ToastUtils;

import java.util.HashMap;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_reset_password)
public class ResetPasswordActivity extends BaseActivity {
    @ViewInject(R.id.et_set_password)
    private EditText setPasswordEdit;
    @ViewInject(R.id.iv_clean_set_password)
    private ImageView cleanSetPasswordIcon;
    @ViewInject(R.id.iv_show_set_password)
    private ImageView showSetPasswordIcon;
    @ViewInject(R.id.et_repeat_password)
    private EditText repeatPasswordEdit;
    @ViewInject(R.id.iv_clean_repeat_password)
    private ImageView cleanRepeatPasswordIcon;
    @ViewInject(R.id.iv_show_repeat_password)
    private ImageView showRepeatPasswordIcon;
    @ViewInject(R.id.btn_affirm)
    private Button confirmButton;


    private AlertDialog loadingDialog;

    /**
     * These defaults are replaced in initData by the Intent extras, which are null when the
     * launcher did not supply them.
     */
    private String mobile = "";
    private String messageCode = "";

    @Override
    protected void initData() {
        // The dialog is created once here and is shown by submitNewPassword and dismissed on both
        // callback paths.
        loadingDialog = DialogUtil.createLoadingDialog(this);
        mobile = getIntent().getStringExtra("mobile");
        messageCode = getIntent().getStringExtra("message_code");
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("2/2重置密码");
    }

    @Override
    protected void initListener() {
        setPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both values are trimmed, so a field holding only spaces counts as empty and
                // keeps confirm disabled.
                String password = s.toString().trim();
                String repeatPassword = repeatPasswordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(password) || TextUtils.isEmpty(repeatPassword)) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown as soon as text appears and hidden when the field
                // empties.
                if (!TextUtils.isEmpty(s) &&
                        cleanSetPasswordIcon.getVisibility() == View.GONE) {
                    cleanSetPasswordIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanSetPasswordIcon.setVisibility(View.GONE);
                }
                if (s.toString().isEmpty()) {
                    return;
                }
                // Only the last character is removed. Deleting from s fires this watcher again, so
                // the check repeats until the text passes. For example, pasting "a#b" removes "b",
                // then "#", and leaves "a", with a toast each time.
                if (!s.toString().matches("[A-Za-z0-9]+")) {
                    String temp = s.toString();
                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    s.delete(temp.length() - 1, temp.length());
                    setPasswordEdit.setSelection(s.length());
                }
            }
        });
        // This watcher mirrors the one above for the repeat field; the enable check reads both
        // fields, so typing in either updates the button.
        repeatPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = setPasswordEdit.getText().toString().trim();
                String repeatPassword = s.toString().trim();
                if (TextUtils.isEmpty(password) || TextUtils.isEmpty(repeatPassword)) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) &&
                        cleanRepeatPasswordIcon.getVisibility() == View.GONE) {
                    cleanRepeatPasswordIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanRepeatPasswordIcon.setVisibility(View.GONE);
                }
                if (s.toString().isEmpty()) {
                    return;
                }
                if (!s.toString().matches("[A-Za-z0-9]+")) {
                    String temp = s.toString();
                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    s.delete(temp.length() - 1, temp.length());
                    repeatPasswordEdit.setSelection(s.length());
                }
            }
        });
    }

    @Event(value = {
            R.id.iv_clean_set_password,
            R.id.iv_show_set_password,
            R.id.iv_clean_repeat_password,
            R.id.iv_show_repeat_password,
            R.id.btn_affirm
    })
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clean_set_password:
                setPasswordEdit.setText("");
                break;
            case R.id.iv_show_set_password:
                // Any input type other than the visible-password one switches to it; from there it
                // goes back to a hidden text password, and the eye icon follows.
                if (setPasswordEdit.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    setPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showSetPasswordIcon.setImageResource(R.mipmap.pass_visuable);
                } else {
                    setPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showSetPasswordIcon.setImageResource(R.mipmap.pass_gone);
                }
                // After the input type changes, the cursor is placed back at the end of any
                // existing text.
                String setPassword = setPasswordEdit.getText().toString();
                if (!TextUtils.isEmpty(setPassword)) {
                    setPasswordEdit.setSelection(setPassword.length());
                }
                break;
            case R.id.iv_clean_repeat_password:
                repeatPasswordEdit.setText("");
                break;
            case R.id.iv_show_repeat_password:
                // This toggle works the same way as the first field's: any type other than
                // visible-password switches to visible, and otherwise it switches back to a hidden
                // text password.
                if (repeatPasswordEdit.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    repeatPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showRepeatPasswordIcon.setImageResource(R.mipmap.pass_visuable);
                } else {
                    repeatPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showRepeatPasswordIcon.setImageResource(R.mipmap.pass_gone);
                }
                String repeatPassword = repeatPasswordEdit.getText().toString();
                if (!TextUtils.isEmpty(repeatPassword)) {
                    repeatPasswordEdit.setSelection(repeatPassword.length());
                }
                break;
            case R.id.btn_affirm:
                // The keyboard is closed for both fields before validation runs.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(setPasswordEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(repeatPasswordEdit.getWindowToken(), 0);
                }
                submitNewPassword();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order (empty password, fewer than 6 characters, empty repeat, mismatch),
     * and the first failure shows a toast and stops. All are measured on trimmed text, so " abc12
     * " fails as five characters.
     */
    private void submitNewPassword() {
        String password = setPasswordEdit.getText().toString().trim();
        String repeatPassword = repeatPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast("请输入密码!");
            return;
        }
        if (password.length() < 6) {
            ToastUtils.showToast("密码至少为6位!");
            return;
        }
        if (TextUtils.isEmpty(repeatPassword)) {
            ToastUtils.showToast("请再次输入密码!");
            return;
        }
        if (!password.equals(repeatPassword)) {
            ToastUtils.showToast("两次密码不一致!");
            return;
        }
        // The dialog stays up until a callback dismisses it; the request sends the Intent's mobile
        // number as username together with the message code.
        loadingDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", mobile);
        params.put("vcode", messageCode);
        params.put("new_password", password);
        HttpClient.getInstance().postJson(ApiUtils.buildUrl("api/reset_password/"), params, new ResetPasswordCallback());
    }

    private class ResetPasswordCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // A parse exception is logged and treated like empty data, which means failure.
            String data;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
                data = null;
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("重置密码成功");
                // On success the user is logged out through LogoutHelper, so the new password has
                // to be used to sign in again.
                LogoutHelper.logout(context);
            } else {
                ToastUtils.showToast("重置密码失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("重置密码失败");
        }
    }
}
