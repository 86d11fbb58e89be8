/*
 * Runs the first step of changing the account's mobile number by proving the user controls the
 * current one. A captcha page is loaded into a WebView, and the user types its code to request an
 * SMS code. The user then submits that SMS code for checking. On a verified response it opens
 * ChangeMobileNewActivity for a result and passes a matching result back to its own caller. The
 * codeSending flag is shared by both text watchers, the resend countdown and the send callback.
 * loadingDialog is shown before each request and dismissed on each success and error path.
 */
package cm.hetao.wopao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ToastUtils;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_change_mobile)
public class ChangeMobileCheckActivity extends BaseActivity{
    @ViewInject(R.id.et_mobile)
    private EditText mobileEditText;
    @ViewInject(R.id.et_image_code)
    private EditText imageCodeEditText;
    @ViewInject(R.id.iv_clean_image_code)
    private ImageView cleanImageCodeButton;
    @ViewInject(R.id.wv_image_code)
    private WebView imageCodeWebView;
    @ViewInject(R.id.et_message_code)
    private EditText messageCodeEditText;
    @ViewInject(R.id.iv_clean_message_code)
    private ImageView cleanMessageCodeButton;
    @ViewInject(R.id.btn_get_message_code)
    private Button getMessageCodeButton;
    @ViewInject(R.id.btn_change_check)
    private Button changeCheckButton;
    /**
     * True from a successful SMS send until the countdown ends. While it is set, neither text
     * watcher re-enables the request button.
     */
    private boolean codeSending = false;
    /**
     * Filled from the "mobile" intent extra in initData, then overwritten with the trimmed field
     * text each time submitMobileCheck runs.
     */
    private String mobile = "";
    private String messageCode = "";
    private ResendTimer resendTimer;
    private AlertDialog loadingDialog;

    @Override
    protected void initData() {
        // Counts down 60 seconds and ticks about once per second, driving the label and disabled
        // state of the SMS request button.
        resendTimer = new ResendTimer(60 * 1000, 1000);
        loadingDialog = DialogUtil.createLoadingDialog(this);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and TextView.setText(null) then
        // shows an empty field.
        mobile = intent.getStringExtra("mobile");
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("1/2验证当前账户");
        mobileEditText.setText(mobile);
        // Needed so the javascript: URL loaded in onPageFinished actually runs its script.
        imageCodeWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initListener() {
        imageCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields must be non-empty to enable the SMS button, and only when no
                // countdown is running. Submit additionally needs a message code. For example, a
                // mobile, image code "ab" and an empty message code enable only the SMS button.
                String mobile = mobileEditText.getText().toString().trim();
                String imageCode = s.toString().trim();
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                    getMessageCodeButton.setEnabled(false);
                    changeCheckButton.setEnabled(false);
                } else {
                    if (!codeSending) {
                        getMessageCodeButton.setEnabled(true);
                    }
                    String phoneCode = messageCodeEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(phoneCode)) {
                        changeCheckButton.setEnabled(false);
                    } else {
                        changeCheckButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //没有输入内容的时候不显示“清除”按钮
                if (!TextUtils.isEmpty(s) && cleanImageCodeButton.getVisibility() == View.GONE) {
                    cleanImageCodeButton.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanImageCodeButton.setVisibility(View.GONE);
                }
                if (s.toString().isEmpty()) {
                    return;
                }
                // matches tests the whole string, so one symbol anywhere fails it. Only the final
                // character is removed, and the cursor is placed at the end.
                if (!s.toString().matches("[A-Za-z0-9]+")) {
                    String temp = s.toString();
                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    // Editing the Editable calls this watcher again with the shorter text. For
                    // example, "ab#" becomes "ab", which passes and stops the cycle.
                    s.delete(temp.length() - 1, temp.length());
                    imageCodeEditText.setSelection(s.length());
                }
            }
        });
        messageCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = mobileEditText.getText().toString().trim();
                String imageCode = imageCodeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                    getMessageCodeButton.setEnabled(false);
                    changeCheckButton.setEnabled(false);
                } else {
                    if (!codeSending) {
                        getMessageCodeButton.setEnabled(true);
                    }
                    // Same enabling rules as the image-code watcher, except the message code comes
                    // from the changed text and the image code is read from its field.
                    String phoneCode = s.toString().trim();
                    if (TextUtils.isEmpty(phoneCode)) {
                        changeCheckButton.setEnabled(false);
                    } else {
                        changeCheckButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //没有输入内容的时候不显示“清除”按钮
                if (!TextUtils.isEmpty(s) && cleanMessageCodeButton.getVisibility() == View.GONE) {
                    cleanMessageCodeButton.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanMessageCodeButton.setVisibility(View.GONE);
                }

            }
        });
        imageCodeWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Stretches every img on the loaded page to 100% width and height so the captcha
                // image fills the WebView.
                String js =
                        "javascript:(function(){" +
                                "var objs = document.getElementsByTagName('img'); " +
                                "for(var i=0;i<objs.length;i++) " +
                                " {" +
                                "var img = objs[i]; " +
                                "      img.style.width = '100%'; " +
                                "      img.style.height = '100%'; " +
                                "  }" +
                                "})()";
                imageCodeWebView.loadUrl(js);

                // Runs after every captcha page load, so each reload replaces
                // AppUrls.cookie with the cookies set for that URL.
                AppUrls.cookie = CookieManager.getInstance().getCookie(url);
            }
        });
    }

    @Override
    protected void loadData() {
        loadImageCode();
    }

    private void loadImageCode() {
        // The random number makes each request URL differ. Together with clearing the cache, this
        // stops a repeat load from being answered with the previous image.
        String url = ApiUtils.buildUrl("api/verifycode/?" + Math.random());
        imageCodeWebView.clearCache(true);
        imageCodeWebView.loadUrl(url);
    }

    /**
     * xUtils routes clicks on these five view ids to this method, which switches on the clicked
     * id.
     */
    @Event({R.id.iv_clean_image_code, R.id.iv_clean_message_code, R.id.btn_get_image_code, R.id.btn_get_message_code, R.id.btn_change_check})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clean_image_code:
                imageCodeEditText.setText("");
                break;
            case R.id.iv_clean_message_code:
                messageCodeEditText.setText("");
                break;
            case R.id.btn_get_image_code:
                loadImageCode();
                break;
            case R.id.btn_get_message_code:
                requestMessageCode();
                break;
            case R.id.btn_change_check:
                // Hides the soft keyboard using each input field's window token before validation
                // and submission start.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mobileEditText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(imageCodeEditText.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(messageCodeEditText.getWindowToken(), 0);
                }
                submitMobileCheck();
                break;
            default:
                break;
        }
    }

    private void requestMessageCode() {
        String mobile = mobileEditText.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        // Rejects anything shorter than 11 characters and accepts 11 or more. For example, a
        // 10-digit entry shows the toast and sends nothing.
        if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = imageCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }
        // Shown only after every check has passed, so an early return never leaves the dialog up.
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("pvcode", imageCode);
        // Sends the mobile number and the typed image code as query parameters. The reply goes to
        // SendCodeCallback.
        HttpClient.getInstance().getWithCookie(ApiUtils.buildUrl("api/mobile_vcode/"), params, new SendCodeCallback());
    }

    private void submitMobileCheck() {
        // Trimmed as in requestMessageCode, so the number checked is the one the code was sent to.
        mobile = mobileEditText.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = imageCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }
        // Kept in a field, like mobile, after trimming. An empty result stops submission with a
        // toast.
        messageCode = messageCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(messageCode)) {
            ToastUtils.showToast("请输入短信验证码！");
            return;
        }

        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("vcode", messageCode);
        // Posts only mobile and vcode; the image code is validated locally but not included in
        // these params. VerifyCallback handles the reply.
        HttpClient.getInstance().postMultipart(ApiUtils.buildUrl("api/mobile/check/"), params, null, new VerifyCallback());
    }

    /**
     * Inner class, so its callbacks change the activity's button and codeSending directly.
     */
    class ResendTimer extends CountDownTimer {
        ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            codeSending = false;
            getMessageCodeButton.setText("请求验证码");
            String phone = mobileEditText.getText().toString().trim();
            String code = imageCodeEditText.getText().toString().trim();
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                getMessageCodeButton.setEnabled(false);
            } else {
                getMessageCodeButton.setEnabled(true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            codeSending = true;
            getMessageCodeButton.setEnabled(false);
            getMessageCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    private class SendCodeCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // A send counts as successful only when parseData returns non-empty data. If it
            // throws, data stays null and the failure toast is shown.
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("短信验证码已发送，请注意查收");
                // Set before the timer starts, so neither watcher re-enables the button in the gap
                // before the first tick.
                codeSending = true;
                resendTimer.start();
            } else {
                ToastUtils.showToast("请求短信验证码失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("请求短信验证码失败");
        }
    }

    private class VerifyCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // Same success rule as SendCodeCallback: an exception or empty parsed data is reported
            // as a failed check.
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();

            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("验证成功");
                Intent intent = new Intent(context, ChangeMobileNewActivity.class);
                // Request code 1001 is the one onActivityResult looks for when the next step
                // returns.
                startActivityForResult(intent, 1001);
            } else {
                ToastUtils.showToast("验证失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("验证失败");
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown, so it no longer ticks on this screen's views once it is gone.
        resendTimer.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 1002 result that carries data is passed on unchanged to this screen's caller, and
        // then this screen closes. Any other result keeps the user here.
        if (requestCode == 1001 && resultCode == 1002 && data != null) {
            setResult(1002, data);
            finish();
        }
    }
}
