/*
 * Binds a mobile number to a third-party login and then signs the user in. The user fills in the
 * number, an image captcha shown in a WebView and an SMS code; text watchers enable the send and
 * bind buttons, and the shared counting flag keeps the send button disabled while ResendTimer
 * runs. Binding is two chained requests: the mobile and SMS code are posted to api/auth/mobile/,
 * and the returned UserInfo is kept in userInfo. Its user and token then sign the api/member/bind/
 * request that carries the third-party type and id, and only a reply with data there hands the
 * login to LogoutHelper.
 */
package cm.hetao.wopao.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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
import cm.hetao.wopao.entity.UserInfo;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LogoutHelper;
import cm.hetao.wopao.util.CipherUtils;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_bind_mobile)
public class BindMobileActivity extends BaseActivity {

    // 手机号

    @ViewInject(R.id.et_mobile)
    private EditText mobileEdit;

    @ViewInject(R.id.iv_clean_mobile)
    private ImageView cleanMobileIcon;

    // 图形验证码

    @ViewInject(R.id.et_image_code)
    private EditText imageCodeEdit;

    @ViewInject(R.id.iv_clean_image_code)
    private ImageView cleanImageCodeIcon;

    @ViewInject(R.id.wv_image_code)
    private WebView imageCodeWebView;

    // 短信验证码

    @ViewInject(R.id.et_message_code)
    private EditText messageCodeEdit;

    @ViewInject(R.id.iv_clean_message_code)
    private ImageView cleanMessageCodeIcon;

    @ViewInject(R.id.btn_get_message_code)
    private Button messageCodeButton;

    // 操作按钮

    @ViewInject(R.id.btn_bind_and_login)
    private Button bindButton;

    // 定时器

    private ResendTimer resendTimer;
    /**
     * True from a successful SMS request or the first tick until onFinish; the text watchers check
     * it so typing cannot re-enable the send button mid-countdown.
     */
    private boolean counting = false;

    /**
     * Shown when the bind request starts and dismissed only by BindCallback's failure paths or by
     * LoginCallback, so it stays up across both chained requests.
     */
    private AlertDialog loadingDialog;

    // 用户信息

    private String mobile;
    /**
     * Read from the field once, at bind time, not on each keystroke.
     */
    private String messageCode;

    // 第三方账号参数

    private String thirdType;
    private String thirdId = "";

    /**
     * Filled by BindCallback; buildSignedUrl and createSignContent read its user and token, so
     * bindThirdAccount must run only after it is set.
     */
    private UserInfo userInfo = null;

    @Override
    protected void initData() {
        // Sixty seconds in one-second ticks; onTick turns the remaining time into the button
        // label.
        resendTimer = new ResendTimer(60 * 1000, 1000);
        loadingDialog = DialogUtil.createDialog(this);
        // Both extras come from the launching Intent and are forwarded unchanged as type and id in
        // bindThirdAccount; a missing extra gives null.
        thirdType = getIntent().getStringExtra("third_type");
        thirdId = getIntent().getStringExtra("third_id");
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("绑定手机并登陆");
        // JavaScript must be on for the script injected in onPageFinished to resize the captcha
        // image.
        imageCodeWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initListener() {
        mobileEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The three watchers share one rule: the send-code button needs mobile and image code
            // both non-empty and no countdown running, and the bind button also needs a non-empty
            // SMS code. Each watcher reads its own field from s and the other two from their
            // EditTexts.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = s.toString().trim();
                String imageCode = imageCodeEdit.getText().toString().trim();
                boolean canSend = !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(imageCode);
                if (canSend) {
                    if (!counting) {
                        messageCodeButton.setEnabled(true);
                    }
                    String messageCode = messageCodeEdit.getText().toString().trim();
                    bindButton.setEnabled(!TextUtils.isEmpty(messageCode));
                } else {
                    messageCodeButton.setEnabled(false);
                    bindButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes the clear icon only when needed: shown once text appears, hidden when
                // the field becomes empty.
                if (!TextUtils.isEmpty(s) && cleanMobileIcon.getVisibility() == View.GONE) {
                    cleanMobileIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanMobileIcon.setVisibility(View.GONE);
                }
            }
        });
        imageCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = mobileEdit.getText().toString().trim();
                String imageCode = s.toString().trim();
                boolean canSend = !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(imageCode);
                if (canSend) {
                    if (!counting) {
                        messageCodeButton.setEnabled(true);
                    }
                    String messageCode = messageCodeEdit.getText().toString().trim();
                    bindButton.setEnabled(!TextUtils.isEmpty(messageCode));
                } else {
                    messageCodeButton.setEnabled(false);
                    bindButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && cleanImageCodeIcon.getVisibility() == View.GONE) {
                    cleanImageCodeIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanImageCodeIcon.setVisibility(View.GONE);
                }
                // Without this return an emptied field would reach the regex, fail it because "+"
                // needs at least one character, and then delete from an empty buffer.
                if (s.toString().isEmpty()) {
                    return;
                }
                //只允许字母和数字，否则删掉最后输入的字符
                String regex = "[A-Za-z0-9]+";
                // Example: typing "ab#" fails the match, so the last character is removed, leaving
                // "ab". Changing s here runs this watcher again, this time on "ab", which passes.
                // The cursor is then put back at the end.
                if (!s.toString().matches(regex)) {
                    String text = s.toString();
                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    s.delete(text.length() - 1, text.length());
                    imageCodeEdit.setSelection(s.length());
                }
            }
        });
        messageCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = mobileEdit.getText().toString().trim();
                String imageCode = imageCodeEdit.getText().toString().trim();
                boolean canSend = !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(imageCode);
                if (canSend) {
                    if (!counting) {
                        messageCodeButton.setEnabled(true);
                    }
                    String messageCode = s.toString().trim();
                    bindButton.setEnabled(!TextUtils.isEmpty(messageCode));
                } else {
                    messageCodeButton.setEnabled(false);
                    bindButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && cleanMessageCodeIcon.getVisibility() == View.GONE) {
                    cleanMessageCodeIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanMessageCodeIcon.setVisibility(View.GONE);
                }
            }
        });
        imageCodeWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Sets each img in the loaded page to 100% width and height, so the captcha image
                // is stretched to the WebView's size.
                String js =
                        "javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++) " +
                                " {var img = objs[i]; " +
                                "      img.style.width = '100%'; " +
                                "      img.style.height = '100%'; " +
                                "  }})()";
                imageCodeWebView.loadUrl(js);
                // After each captcha page load, the cookie for that URL is kept in
                // AppUrls.cookie.
                AppUrls.cookie = CookieManager.getInstance().getCookie(url);
            }
        });
    }

    @Override
    protected void loadData() {
        loadImageCode();
    }


    private void loadImageCode() {
        // The random number gives each captcha request its own URL, and the cache is cleared as
        // well, so a new image is fetched each time instead of a stored one.
        String url = ApiUtils.buildUrl("api/verifycode/?" + Math.random());
        imageCodeWebView.clearCache(true);
        imageCodeWebView.loadUrl(url);
    }

    @Event({R.id.btn_bind_and_login, R.id.btn_get_image_code, R.id.btn_get_message_code,
            R.id.iv_clean_mobile, R.id.iv_clean_image_code, R.id.iv_clean_message_code})
    private void onClick(View view) {
        InputMethodManager imm;
        switch (view.getId()) {
            case R.id.btn_bind_and_login:
                // A null service skips hiding the keyboard but the bind still goes ahead.
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mobileEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(imageCodeEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(messageCodeEdit.getWindowToken(), 0);
                }
                bindMobile();
                break;
            case R.id.btn_get_image_code:
                loadImageCode();
                break;
            case R.id.btn_get_message_code:
                requestMessageCode();
                break;
            case R.id.iv_clean_mobile:
                mobileEdit.setText("");
                break;
            case R.id.iv_clean_image_code:
                imageCodeEdit.setText("");
                break;
            case R.id.iv_clean_message_code:
                messageCodeEdit.setText("");
                break;
        }
    }

    /**
     * Uses the same checks as bindMobile. The number must be non-empty and at least 11 characters,
     * so "1380013" (7) is rejected, while any string of 11 or more passes because only length is
     * checked. The captcha text is sent as pvcode, and the reply goes to SendCodeCallback, which
     * starts the countdown.
     */
    private void requestMessageCode() {
        String mobile = mobileEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        } else if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = imageCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("pvcode", imageCode);
        String url = ApiUtils.buildUrl("api/mobile_vcode/");
        HttpClient.getInstance().getWithCookie(url, params, new SendCodeCallback());
    }


    /**
     * Saves mobile and messageCode in fields and validates all three inputs, then posts only
     * mobile and vcode as JSON. The image code must be non-empty here but is not part of this
     * request. The reply goes to BindCallback.
     */
    private void bindMobile() {
        mobile = mobileEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        } else if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = imageCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }
        messageCode = messageCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(messageCode)) {
            ToastUtils.showToast("请输入短信验证码！");
            return;
        }
        loadingDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("vcode", messageCode);
        String url = ApiUtils.buildUrl("api/auth/mobile/");
        HttpClient.getInstance().postJson(url, params, new BindCallback());
    }


    /**
     * An inner, non-static class, so onTick and onFinish can reach the activity's button, fields
     * and counting flag; onDestroy cancels it.
     */
    class ResendTimer extends CountDownTimer {

        ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables the button only if mobile and image code are still filled in, the same
            // rule the text watchers use.
            counting = false;
            messageCodeButton.setText("请求验证码");
            String mobile = mobileEdit.getText().toString().trim();
            String imageCode = imageCodeEdit.getText().toString().trim();
            boolean canSend = !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(imageCode);
            if (canSend) {
                messageCodeButton.setEnabled(true);
            } else {
                messageCodeButton.setEnabled(false);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            counting = true;
            messageCodeButton.setEnabled(false);
            // Whole seconds by integer division: 42500 ms left shows 42 followed by the seconds
            // unit.
            messageCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }


    private class SendCodeCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // A parse exception leaves data null, which gets the same failure toast as an empty
            // result.
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("短信验证码已发送，请注意查收");
                // Set before start, so a watcher that fires before the first tick already sees the
                // countdown as running.
                counting = true;
                resendTimer.start();
            } else {
                ToastUtils.showToast("请求短信验证码失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            ToastUtils.showToast("请求短信验证码失败");
        }
    }


    private class BindCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            try {
                String data = ApiUtils.parseData(result);
                // A parse exception is logged and leaves userInfo unchanged; the null check below
                // then decides whether to continue or fail.
                userInfo = JSON.parseObject(data, UserInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            if (userInfo != null) {
                // The dialog stays up while the second request, bindThirdAccount, runs.
                loadingDialog.show();
                bindThirdAccount();
            } else {
                loadingDialog.dismiss();
                ToastUtils.showToast("绑定失败，请重试");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("绑定失败，请重试");
        }
    }


    private class LoginCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // The content of the data is not inspected; any non-empty value counts as success.
            String flag = null;
            try {
                flag = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(flag)) {
                // Passes the userInfo that BindCallback stored earlier in this same flow.
                LogoutHelper.handleLogin(context, userInfo);
                ToastUtils.showToast("登录成功");
            } else {
                ToastUtils.showToast("登录失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("登录失败");
        }
    }


    /**
     * Signed with this class's own buildSignedUrl, which takes user and token from userInfo, so it
     * requires BindCallback to have set userInfo first.
     */
    private void bindThirdAccount() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", thirdType);
        params.put("id", thirdId);
        String url = buildSignedUrl("api/member/bind/");
        HttpClient.getInstance().postJson(url, params, new LoginCallback());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown, so it no longer ticks on this screen's views once it is gone.
        resendTimer.cancel();
    }

    /**
     * Example: apiBaseUrl + "api/member/bind/" + "?user=<user>&token=<sign>&ts=<millis>". The
     * token parameter carries the computed signature, not the raw token, and the same ts is used
     * in both the signature and the query.
     */
    private String buildSignedUrl(String urlPart) {
        long ts = DateUtils.currentMillis();
        return String.format("%s%s?user=%s&token=%s&ts=%s",
                AppUrls.apiBaseUrl, urlPart, userInfo.getUser(), createSign(ts), ts);
    }

    /**
     * The content is hashed first and the hash is then encoded by CipherUtils; the signature
     * changes with every ts.
     */
    private String createSign(long time) {
        String encryptContent = createSignContent(time);
        return CipherUtils.encode(CipherUtils.hash(encryptContent));
    }

    private String createSignContent(long time) {
        // Example with user "u1", token "t1" and time 1000: "[WOPAO-u1-t1-1000]".
        return "[WOPAO-" + userInfo.getUser() + "-" + userInfo.getToken() + "-" + time + "]";
    }
}
