/*
 * First step of a password reset: the user proves ownership of a mobile number. A captcha image is
 * loaded in a WebView, and its cookie is kept in AppUrls.cookie after each page load. The SMS code
 * request then goes through getWithCookie with the mobile number and the typed captcha. Three text
 * watchers keep the SMS and next buttons enabled or disabled from the three fields plus the
 * isCounting flag, which the 60-second SmsCountDownTimer sets and clears. Pressing next validates
 * the fields locally, asks the server to check the mobile and SMS code, and on success opens
 * ResetPasswordActivity with both values.
 */
package cm.hetao.wopao.activity;

import android.annotation.SuppressLint;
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

/**
 * 忘记密码页面
 */

@ContentView(R.layout.activity_forget_password)
public class ForgetPasswordActivity extends BaseActivity {
    
    @ViewInject(R.id.et_mobile)
    private EditText mobileEdit;

    @ViewInject(R.id.iv_clean_mobile)
    private ImageView cleanMobileView;

    @ViewInject(R.id.et_image_code)
    private EditText imageCodeEdit;

    @ViewInject(R.id.iv_clean_image_code)
    private ImageView cleanImageCodeView;

    @ViewInject(R.id.wv_image_code)
    private WebView imageCodeWebView;

    @ViewInject(R.id.et_message_code)
    private EditText messageCodeEdit;

    @ViewInject(R.id.iv_clean_message_code)
    private ImageView cleanMessageCodeView;

    @ViewInject(R.id.btn_get_message_code)
    private Button getMessageCodeButton;

    @ViewInject(R.id.btn_forget_password_next)
    private Button nextButton;

    private AlertDialog loadingDialog;
    /**
     * Started only after a successful SMS request, and cancelled in onDestroy.
     */
    private SmsCountDownTimer countDownTimer;        // 验证码请求倒计时
    /**
     * True from a successful SMS request until the timer finishes. While it is true, the watchers
     * never re-enable the SMS button.
     */
    private boolean isCounting = false;
    /**
     * Starts as the intent extra, which may be null. checkMobileCode overwrites it with the
     * trimmed input, and CheckCodeCallback then reads it.
     */
    private String mobile = "";
    /**
     * Set only by checkMobileCode and forwarded to the next screen on success.
     */
    private String messageCode = "";
    /**
     * Defaults to true when the launching intent does not supply the extra, leaving the mobile
     * field editable.
     */
    private boolean mobileEnabled;

    @Override
    protected void initData() {
        // 60000 ms in 1000 ms steps gives a roughly one-minute countdown; the button label shows
        // millisUntilFinished / 1000, for example 59000 / 1000 = 59 seconds.
        countDownTimer = new SmsCountDownTimer(60000, 1000);
        loadingDialog = DialogUtil.createLoadingDialog(this);

        mobile = getIntent().getStringExtra("mobile");
        mobileEnabled = getIntent().getBooleanExtra("mobile_enable", true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("1/2验证手机");
         
        // Guards against a null or empty extra before prefilling the field.
        if (!TextUtils.isEmpty(mobile)) {
            mobileEdit.setText(mobile);
            // Puts the cursor after the prefilled number.
            mobileEdit.setSelection(mobile.length());    // 光标位置
        }
        
        if (mobileEnabled) {
            mobileEdit.setEnabled(true);
        } else {
            mobileEdit.setEnabled(false);
        }

        // JavaScript is needed because onPageFinished injects a script that resizes the captcha
        // image.
        imageCodeWebView.getSettings().setJavaScriptEnabled(true);
    }
 
    @Override
    protected void initListener() {
        // All three watchers apply one rule. The SMS button is enabled only when the mobile and
        // image-code fields are both non-empty and no countdown is running; next additionally
        // needs a non-empty SMS code. For example, with mobile and image code filled in during a
        // countdown, next turns on as soon as an SMS code is typed, but the SMS button stays off.
        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This local shadows the mobile field; watchers never change the stored value.
                String mobile = s.toString().trim();
                String imageCode = imageCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                    getMessageCodeButton.setEnabled(false);
                    nextButton.setEnabled(false);
                } else {
                    if (!isCounting) {
                        getMessageCodeButton.setEnabled(true);
                    }
                    String messageCode = messageCodeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(messageCode)) {
                        nextButton.setEnabled(false);
                    } else {
                        nextButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon appears on the first non-empty text and hides again when the
                // field becomes empty.
                if (!TextUtils.isEmpty(s) && cleanMobileView.getVisibility() == View.GONE) {
                    cleanMobileView.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanMobileView.setVisibility(View.GONE);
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
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                    getMessageCodeButton.setEnabled(false);
                    nextButton.setEnabled(false);
                } else {
                    if (!isCounting) {
                        getMessageCodeButton.setEnabled(true);
                    }
                    String messageCode = messageCodeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(messageCode)) {
                        nextButton.setEnabled(false);
                    } else {
                        nextButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && cleanImageCodeView.getVisibility() == View.GONE) {
                    cleanImageCodeView.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanImageCodeView.setVisibility(View.GONE);
                }
                // Stops here on empty text; this also ends the re-entrant calls caused by the
                // delete below.
                if (s.toString().isEmpty()) {
                    return;
                }

                // Only the last character is removed, and s.delete fires this watcher again, so
                // trimming repeats until the text is all letters and digits or empty. Example:
                // pasting "a#b" becomes "a#", then "a", with a toast on each pass.
                if (!s.toString().matches("[A-Za-z0-9]+")) {
                    String temp = s.toString();

                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    s.delete(temp.length() - 1, temp.length());
                    // Keeps the cursor at the end after trimming.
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
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                    getMessageCodeButton.setEnabled(false);
                    nextButton.setEnabled(false);
                } else {
                    if (!isCounting) {
                        getMessageCodeButton.setEnabled(true);
                    }
                    String messageCode = s.toString().trim();
                    if (TextUtils.isEmpty(messageCode)) {
                        nextButton.setEnabled(false);
                    } else {
                        nextButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && cleanMessageCodeView.getVisibility() == View.GONE) {
                    cleanMessageCodeView.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    cleanMessageCodeView.setVisibility(View.GONE);
                }
            }
        });

        imageCodeWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // 设置样式以适应宽高
                imageCodeWebView.loadUrl("javascript:(function(){"
                        + "var objs = document.getElementsByTagName('img'); "
                        + "for(var i=0;i<objs.length;i++)  " + "{"
                        + "var img = objs[i];       "
                        + "img.style.width = '100%';       "
                        + "img.style.height = '100%';   "
                        + "}" + "})()");
                // The cookie for the just-loaded captcha URL is kept in AppUrls.cookie.
                AppUrls.cookie = CookieManager.getInstance().getCookie(url);
            }
        });
    }
    
    @Override
    protected void loadData() {
        loadImageCode();
    }

    // 加载图形验证码
    private void loadImageCode() {
        // Math.random() makes each URL unique; together with clearCache, this forces a fresh
        // captcha instead of a cached one.
        String url = ApiUtils.buildUrl("api/verifycode/?" + Math.random());
        imageCodeWebView.clearCache(true);
        imageCodeWebView.loadUrl(url);
    }

    @Event({R.id.iv_clean_mobile, R.id.iv_clean_image_code, R.id.iv_clean_message_code,
            R.id.btn_get_image_code, R.id.btn_get_message_code, R.id.btn_forget_password_next})
    private void onClick(View v) {
        // One handler serves all six clickable ids; clear icons empty their field, which in turn
        // fires that field's watcher.
        switch (v.getId()) {
            case R.id.iv_clean_mobile:
                mobileEdit.setText("");
                break;
            case R.id.iv_clean_image_code:
                imageCodeEdit.setText("");
                break;
            case R.id.iv_clean_message_code:
                messageCodeEdit.setText("");
                break;
            case R.id.btn_get_image_code:
                loadImageCode();
                break;
            case R.id.btn_get_message_code:
                requestMessageCode();
                break;
            case R.id.btn_forget_password_next:
                // Hides the keyboard from each of the three fields before validation and the
                // request.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mobileEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(imageCodeEdit.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(messageCodeEdit.getWindowToken(), 0);
                }
                
                checkMobileCode();
                break;
        }
    }

    // 请求短信验证码
    private void requestMessageCode() {
        String mobile = mobileEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        // A number shorter than 11 characters is rejected here; for example, a 10-digit entry
        // stops with a toast.
        if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = imageCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }

        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("pvcode", imageCode);
        // The typed captcha travels as pvcode. The URL comes from buildUrl, not buildSignedUrl,
        // and goes through getWithCookie.
        HttpClient.getInstance().getWithCookie(ApiUtils.buildUrl("api/mobile_vcode/"), params, new SendCodeCallback());
    }

    private class SendCodeCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String response) {
            String data = null;
            try {
                data = ApiUtils.parseData(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("短信验证码已发送，请注意查收");

                // Set before start so the watchers keep the SMS button disabled from this moment;
                // onTick sets it again on every tick.
                isCounting = true;
                countDownTimer.start();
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

    private void checkMobileCode() {
        // Written into the fields rather than locals because CheckCodeCallback reads mobile and
        // messageCode later.
        mobile = mobileEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }

        // The image code is only checked for being non-empty here; the check request sends just
        // mobile and vcode.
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

        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("vcode", messageCode);
        HttpClient.getInstance().get(ApiUtils.buildUrl("api/mobile/check/"), params, new CheckCodeCallback());
    }

    private class CheckCodeCallback implements HttpClient.ResponseCallback {
        @Override
        public void onSuccess(String response) {
            String data = null;
            try {
                // Parsed with parseDataWithRelogin, which also receives the mobile number; an
                // exception is logged and leaves data null, which counts as failure.
                data = ApiUtils.parseDataWithRelogin(response, mobile);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("验证成功");

                // This screen is not finished, so it stays in the back stack behind the reset
                // screen.
                Intent intent = new Intent(context, ResetPasswordActivity.class);
                intent.putExtra("mobile", mobile);
                intent.putExtra("message_code", messageCode);
                startActivity(intent);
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
        countDownTimer.cancel();
    }

    // 请求验证码计时器
    class SmsCountDownTimer extends CountDownTimer {
 
        /**
         * Both values are in milliseconds: total duration and tick interval.
         */
        SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Also disables the SMS button on each tick, which overrides anything a watcher
            // enabled.
            isCounting = true;
            getMessageCodeButton.setEnabled(false);
            getMessageCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
        
        @Override
        public void onFinish() {
            // When the countdown ends, the SMS button is re-enabled only if the mobile and
            // image-code fields are both filled, the same rule the watchers use.
            isCounting = false;
            getMessageCodeButton.setText("请求验证码");
            String mobile = mobileEdit.getText().toString().trim();
            String imageCode = imageCodeEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(imageCode)) {
                getMessageCodeButton.setEnabled(true);
            } else {
                getMessageCodeButton.setEnabled(false);
            }
        }
    }

}
