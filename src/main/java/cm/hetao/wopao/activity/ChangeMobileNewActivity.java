/*
 * Second step of rebinding the account to a new mobile number. The screen loads a captcha image
 * into a WebView, lets the user request an SMS code for the typed number, and then submits the
 * number with that code. Three text watchers keep the SMS button and the submit button enabled
 * only when the right fields are filled. The shared isCounting flag, set by the SMS callback and
 * the countdown timer, keeps the watchers from re-enabling the SMS button during the 60-second
 * wait. Each captcha load records its page cookies in AppUrls.cookie, and the SMS request is sent
 * with getWithCookie. On success the screen returns the new number to its caller with result code
 * 1002.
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

@ContentView(R.layout.activity_change_mobile_new)
public class ChangeMobileNewActivity extends BaseActivity {
    @ViewInject(R.id.et_mobile) private EditText mobileInput;
    @ViewInject(R.id.iv_clean_mobile) private ImageView clearMobileIcon;
    @ViewInject(R.id.et_image_code) private EditText imageCodeInput;
    @ViewInject(R.id.iv_clean_image_code) private ImageView clearImageCodeIcon;
    @ViewInject(R.id.wv_image_code) private WebView imageCodeWebView;
    @ViewInject(R.id.et_message_code) private EditText messageCodeInput;
    @ViewInject(R.id.iv_clean_message_code) private ImageView clearMessageCodeIcon;
    @ViewInject(R.id.btn_get_message_code) private Button messageCodeButton;
    @ViewInject(R.id.btn_change_new) private Button changeButton;

    private AlertDialog loadingDialog;
    private SmsCountDownTimer countDownTimer;
    /**
     * True while the SMS countdown runs. The three watchers and onFinish read it, so typing cannot
     * re-enable the SMS button mid-countdown.
     */
    private boolean isCounting = false;
    /**
     * Filled by submitMobileChange, so ChangeMobileCallback returns the number that was actually
     * submitted even if the field is edited while the request is in flight.
     */
    private String newMobile = "";

    @Override
    protected void initData() { // 业务
        // 60000 ms in total with 1000 ms ticks. onTick shows millisUntilFinished / 1000 with
        // integer division, so 59400 ms left is shown as 59秒.
        countDownTimer = new SmsCountDownTimer(60000, 1000);
        loadingDialog = DialogUtil.createLoadingDialog(this);
    }

    @Override
    protected void initView() { // UI
        setPageState(stateTitleBack);
        setTitleText("2/2绑定新账户");

        // JavaScript must be on for the script injected in onPageFinished to resize the captcha
        // image.
        imageCodeWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initListener() { // 监听
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobileInputText = s.toString().trim();
                String imageCode = imageCodeInput.getText().toString().trim();
                // Both buttons need the mobile number and the image code, and submit also needs
                // the SMS code. The other two watchers repeat this rule, each reading its own
                // field from s and the other two from the views.
                if (TextUtils.isEmpty(mobileInputText) || TextUtils.isEmpty(imageCode)) {
                    messageCodeButton.setEnabled(false);
                    changeButton.setEnabled(false);
                } else {
                    // During a countdown the SMS button stays disabled whatever is typed.
                    if (! isCounting) {
                        messageCodeButton.setEnabled(true);
                    }
                    String messageCode = messageCodeInput.getText().toString().trim();
                    if (! TextUtils.isEmpty(messageCode)) {
                        changeButton.setEnabled(true);
                    } else {
                        changeButton.setEnabled(false);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear icon when text appears and hides it when the field is emptied.
                // The same pattern is used for the other two fields.
                if (! TextUtils.isEmpty(s) && clearMobileIcon.getVisibility() == View.GONE) {
                    clearMobileIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    clearMobileIcon.setVisibility(View.GONE);
                }
            }
        });
        imageCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobileInputText = mobileInput.getText().toString().trim();
                String imageCode = s.toString().trim();
                if (TextUtils.isEmpty(mobileInputText) || TextUtils.isEmpty(imageCode)) {
                    messageCodeButton.setEnabled(false);
                    changeButton.setEnabled(false);
                } else {
                    if (! isCounting) {
                        messageCodeButton.setEnabled(true);
                    }
                    String messageCode = messageCodeInput.getText().toString().trim();
                    if (! TextUtils.isEmpty(messageCode)) {
                        changeButton.setEnabled(true);
                    } else {
                        changeButton.setEnabled(false);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (! TextUtils.isEmpty(s) && clearImageCodeIcon.getVisibility() == View.GONE) {
                    clearImageCodeIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    clearImageCodeIcon.setVisibility(View.GONE);
                }
                // An empty field has nothing to check, and returning here also keeps delete()
                // below from running on an empty Editable.
                if (s.toString().isEmpty()) {
                    return;
                }
                // Only the last character is removed and the cursor is moved to the end. The
                // deletion fires this watcher again, so the check repeats until the text matches
                // or is empty. For example, a pasted "a#b" shrinks to "a#" and then to "a".
                if (!s.toString().matches("[A-Za-z0-9]+")) {
                    String temp = s.toString();
                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    s.delete(temp.length() - 1, temp.length());
                    imageCodeInput.setSelection(s.length());
                }
            }
        });
        messageCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobileInputText = mobileInput.getText().toString().trim();
                String imageCode = imageCodeInput.getText().toString().trim();
                if (TextUtils.isEmpty(mobileInputText) || TextUtils.isEmpty(imageCode)) {
                    messageCodeButton.setEnabled(false);
                    changeButton.setEnabled(false);
                } else {
                    if (! isCounting) {
                        messageCodeButton.setEnabled(true);
                    }
                    String messageCode = s.toString().trim();
                    if (! TextUtils.isEmpty(messageCode)) {
                        changeButton.setEnabled(true);
                    } else {
                        changeButton.setEnabled(false);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (! TextUtils.isEmpty(s) && clearMessageCodeIcon.getVisibility() == View.GONE) {
                    clearMessageCodeIcon.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    clearMessageCodeIcon.setVisibility(View.GONE);
                }
            }
        });
        imageCodeWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Stretches every img element in the loaded page to 100% width and height, so the
                // captcha fills the WebView.
                imageCodeWebView.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName('img'); " + "for(var i=0;i<objs.length;i++) " + " {" + "var img = objs[i]; " + "      img.style.width = '100%'; " + "      img.style.height = '100%'; " + "  }" + "})()");
                // Each finished load overwrites AppUrls.cookie with the cookies for that
                // URL, so refreshing the image code replaces the stored value.
                AppUrls.cookie = CookieManager.getInstance().getCookie(url);
            }
        });
    }

    @Override
    protected void loadData() { // 数据
        loadImageCode();
    }

    /*
     * ================================================ UI处理模块 ================================================
     */

    /**
     * 获取图形码
     */
    private void loadImageCode() {
        // The random query value makes each captcha URL different, and clearCache drops the old
        // copy, so each call fetches a new image instead of reusing a cached one.
        String url = ApiUtils.buildUrl("api/verifycode/?" + Math.random());
        imageCodeWebView.clearCache(true);
        imageCodeWebView.loadUrl(url);
    }

    /**
     * xUtils binds this handler to the six listed ids. btn_get_image_code has no injected field
     * and is wired only here.
     */
    @Event(value = {R.id.iv_clean_mobile, R.id.iv_clean_image_code, R.id.iv_clean_message_code, R.id.btn_get_image_code, R.id.btn_get_message_code, R.id.btn_change_new}) private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clean_mobile: // 清空手机号
                mobileInput.setText("");
                break;
            case R.id.iv_clean_image_code: // 清空图像验证码
                imageCodeInput.setText("");
                break;
            case R.id.iv_clean_message_code: // 清空短信验证码
                messageCodeInput.setText("");
                break;
            case R.id.btn_get_image_code: // 获取图形验证码
                loadImageCode();
                break;
            case R.id.btn_get_message_code: // 获取短信验证码
                requestSmsCode();
                break;
            case R.id.btn_change_new: // 绑定新账号
                // Hides the keyboard for all three fields, so it closes whichever of them has
                // focus before the request starts.
                InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(mobileInput.getWindowToken(), 0);
                    im.hideSoftInputFromWindow(imageCodeInput.getWindowToken(), 0);
                    im.hideSoftInputFromWindow(messageCodeInput.getWindowToken(), 0);
                }
                submitMobileChange();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown, so it no longer ticks on this screen's views once it is gone.
        countDownTimer.cancel();
    }

    /**
     * 计时器
     */
    class SmsCountDownTimer extends CountDownTimer {
        SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clears the flag and re-enables the button only if the mobile number and image code
            // are still filled, which is the same rule the watchers use.
            isCounting = false;
            messageCodeButton.setText("请求验证码");
            String mobile = mobileInput.getText().toString().trim();
            String imageCode = imageCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                messageCodeButton.setEnabled(false);
            } else {
                messageCodeButton.setEnabled(true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Setting the flag on every tick, as well as in SendSmsCallback, keeps it true for the
            // whole run.
            isCounting = true;
            messageCodeButton.setEnabled(false);
            messageCodeButton.setText((millisUntilFinished / 1000) + "秒");
        }
    }

    /**
     * 发送短信回调
     */
    private class SendSmsCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            // A parse exception leaves json null, and a null or empty json counts as failure. The
            // loading dialog is dismissed on both paths.
            String json = null;
            try {
                json = ApiUtils.parseData(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog.dismiss();
            if (! TextUtils.isEmpty(json)) {
                ToastUtils.showToast("短信验证码已发送，请注意查收");
                // The flag is set before start(), so a watcher that fires before the first tick
                // does not re-enable the button.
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

    /*
     * ================================================ 网络请求模块 ================================================
     */

    /**
     * 获取短信验证码
     */
    private void requestSmsCode() {
        String mobile = mobileInput.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        // Only a minimum length of 11 is checked, so longer input or input with non-digits passes
        // here.
        if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = imageCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }

        // The dialog is shown only after every check passes, and both callback methods dismiss it.
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        // The typed captcha text is sent as pvcode along with the mobile number.
        params.put("pvcode", imageCode);
        HttpClient.getInstance().getWithCookie(ApiUtils.buildUrl("api/mobile_vcode/"), params, new SendSmsCallback());
    }

    /**
     * 绑定新手机回调
     */
    private class ChangeMobileCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String json = null;
            try {
                json = ApiUtils.parseData(result);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            if (! TextUtils.isEmpty(json)) {
                ToastUtils.showToast("绑定成功");
                Intent intent = new Intent();
                intent.putExtra("mobile", newMobile);
                // Result code 1002, with the number in the "mobile" extra, hands the new number
                // back to the activity that started this one, and finish() then closes this
                // screen.
                setResult(1002, intent);
                finish();
            } else {
                ToastUtils.showToast("绑定失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("绑定失败");
        }
    }

    /**
     * 提交手机号码更新
     */
    private void submitMobileChange() {
        newMobile = mobileInput.getText().toString().trim();
        if (TextUtils.isEmpty(newMobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        // The same checks as in requestSmsCode, plus a required SMS code. Any failed check shows a
        // toast and returns before the dialog is shown.
        if (newMobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = imageCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }
        String messageCode = messageCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(messageCode)) {
            ToastUtils.showToast("请输入短信验证码！");
            return;
        }

        loadingDialog.show();
        // This request goes through a signed URL and postMultipart. Only the mobile and the SMS code
        // are sent, and the image code is checked locally only.
        String url = ApiUtils.buildSignedUrl("api/mobile/change/");
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", newMobile);
        params.put("vcode", messageCode);
        HttpClient.getInstance().postMultipart(url, params, null, new ChangeMobileCallback());
    }

}
