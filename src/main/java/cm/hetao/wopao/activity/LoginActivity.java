/*
 * Runs the login screen, which offers three ways to sign in: password login, SMS-code login
 * guarded by an image captcha shown in a WebView, and QQ, Weibo or WeChat authorization through
 * ShareSDK. initData reads the intent extras, starts the permission request and builds the dialog
 * and timer. initView applies the requested mode, and initListener attaches text watchers that
 * keep the login and get-code buttons enabled only while the needed fields are filled. onClick
 * dispatches taps. login() validates the input and calls one of the loginWith* methods, whose
 * callbacks dismiss loadingDialog and pass the parsed UserInfo to LogoutHelper.handleLogin. The
 * fields loginType, isCountingDown, mobile, password, messageCode, thirdType and thirdId are
 * shared between the request builders, the watchers and the callbacks.
 */
package cm.hetao.wopao.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LogoutHelper;
import cm.hetao.wopao.helper.PermissionHelper;
import cm.hetao.wopao.rx.text.TextLinkBuilder;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.FileUtils;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.entity.UserInfo;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import permissions.dispatcher.PermissionRequest;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.et_mobile)
    private EditText etMobile;
    @ViewInject(R.id.iv_clean_mobile)
    private ImageView ivCleanMobile;

    /**
     * The password row and its underline are visible only in password mode; toggleLoginMode hides
     * them and clears the text when switching to SMS mode.
     */
    @ViewInject(R.id.ll_password)
    private LinearLayout llPassword;
    @ViewInject(R.id.et_password)
    private EditText etPassword;
    @ViewInject(R.id.iv_clean_password)
    private ImageView ivCleanPassword;
    @ViewInject(R.id.iv_show_pwd)
    private ImageView ivShowPwd;
    @ViewInject(R.id.v_password_line)
    private View vPasswordLine;

    /**
     * The captcha row is shown only in SMS mode, and wvImageCode displays the captcha page that
     * loadImageCode requests.
     */
    @ViewInject(R.id.ll_image_code)
    private LinearLayout llImageCode;
    @ViewInject(R.id.et_image_code)
    private EditText etImageCode;
    @ViewInject(R.id.iv_clean_image_code)
    private ImageView ivCleanImageCode;
    @ViewInject(R.id.wv_image_code)
    private WebView wvImageCode;
    @ViewInject(R.id.v_image_code_line)
    private View vImageCodeLine;

    /**
     * The SMS code row, whose get-code button is disabled by VerifyCodeTimer while the countdown
     * runs.
     */
    @ViewInject(R.id.ll_message_code)
    private LinearLayout llMessageCode;
    @ViewInject(R.id.et_message_code)
    private EditText etMessageCode;
    @ViewInject(R.id.iv_clean_message_code)
    private ImageView ivCleanMessageCode;
    @ViewInject(R.id.btn_get_message_code)
    private Button btnGetMessageCode;
    @ViewInject(R.id.v_message_code_line)
    private View vMessageCodeLine;

    /**
     * Only one of these two switch links is visible at a time: llChangeToMessageLogin in password
     * mode and tvChangeToPasswordLogin in SMS mode.
     */
    @ViewInject(R.id.ll_change_to_message_login)
    private LinearLayout llChangeToMessageLogin;
    @ViewInject(R.id.tv_change_to_password_login)
    private TextView tvChangeToPasswordLogin;
    @ViewInject(R.id.tv_message_login_explain)
    private TextView tvMessageLoginExplain;

    /**
     * Its enabled state is recomputed by each text watcher and by toggleLoginMode, using the rule
     * of the current loginType.
     */
    @ViewInject(R.id.btn_login)
    private Button btnLogin;

    @ViewInject(R.id.tv_wo_protocol)
    private TextView tvWoProtocol;

    // 0为密码登录，1为短信验证码登录
    private int loginType = 0;
    // true表示正在倒计时
    private boolean isCountingDown = false;

    // 需要申请的危险的权限列表
    private List<String> permissionList;
    /**
     * Stays null until showPermissionDialog runs; onResume uses it to decide whether to ask for
     * permissions again.
     */
    private AlertDialog permissionDialog;

    /**
     * Shown before each network or authorization request and dismissed in every callback path,
     * both success and error.
     */
    private AlertDialog loadingDialog;
    /**
     * Read from the "is_expire" extra and used only in initView to tell the user to log in again.
     */
    private boolean isExpire;

    /**
     * Nulled in onDestroy after cancelling, so it must not be started after the activity is
     * destroyed.
     */
    private VerifyCodeTimer countDownTimer;

    /**
     * Starts as the "mobile" extra, which can be null and is checked with TextUtils.isEmpty.
     * login() then overwrites it with the trimmed input, and the request builders and
     * PasswordLoginCallback read that value.
     */
    private String mobile = "";
    private String password = "";
    private String messageCode = "";
    /**
     * Set when a third-party button is tapped, sent by loginWithThirdParty and forwarded to
     * BindMobileActivity when the account has no bound mobile.
     */
    private String thirdType = "";
    private String thirdId = "";

    @Override
    protected void initData() {
        // The list must exist before the permission request starts, because showPermissionDialog
        // hands it to PermissionHelper.checkPermissions.
        permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 请求权限
        LoginPermissionHelper.requestPermissions(this);

        // Missing extras fall back to false and 0, which opens the screen in password mode with no
        // expiry toast.
        isExpire = getIntent().getBooleanExtra("is_expire", false);
        loginType = getIntent().getIntExtra("login_type", 0);
        mobile = getIntent().getStringExtra("mobile");

        // 初始化加载提示弹窗
        loadingDialog = DialogUtil.createLoadingDialog(this);

        // Counts down 60 * 1000 = 60000 ms with a tick every 1000 ms, so onTick updates the button
        // label about once a second for one minute.
        countDownTimer = new VerifyCodeTimer(60 * 1000, 1000);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        if (isExpire) {
            ToastUtils.showToast("您的令牌失效，请重新登录");
        }

        // 如果登录方式为短信验证码，则显示短信方式
        if (loginType == 1) {
            // toggleLoginMode flips according to the current value, so loginType is set to 0
            // first. The toggle then switches to SMS mode (1) and loads a captcha.
            loginType = 0;
            toggleLoginMode();
        }

        // Prefills the number from the intent with the cursor at the end and the clear icon shown.
        if (!TextUtils.isEmpty(mobile)) {
            etMobile.setText(mobile);
            etMobile.setSelection(mobile.length());
            ivCleanMobile.setVisibility(View.VISIBLE);
        }

        // Turns the agreement title into link text in tvWoProtocol; tapping it opens
        // ProtocolActivity through onClick.
        TextLinkBuilder.create("《蜗跑用户注册协议》").build().into(tvWoProtocol);

        // 设置WebView支持JavaScript
        wvImageCode.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void initListener() {

        // Recomputes both buttons on each change to the mobile number, following the rule of the
        // current login mode.
        etMobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Password mode enables login only when both the trimmed mobile and the
                    // trimmed password are non-empty.
                    if (loginType == 0) {
                        if (TextUtils.isEmpty(etPassword.getText().toString().trim())) {
                            btnLogin.setEnabled(false);
                        } else {
                            if (TextUtils.isEmpty(s.toString().trim())) {
                                btnLogin.setEnabled(false);
                            } else {
                                btnLogin.setEnabled(true);
                            }
                        }
                    } else {
                        // SMS mode needs the mobile and the captcha before a code can be
                        // requested, and the message code as well before login. During a countdown
                        // the get-code button is left as the timer set it.
                        String mobile = s.toString().trim();
                        String imageCode = etImageCode.getText().toString().trim();
                        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                            btnGetMessageCode.setEnabled(false);
                            btnLogin.setEnabled(false);
                        } else {
                            if (!isCountingDown) {
                                btnGetMessageCode.setEnabled(true);
                            }
                            String messageCode = etMessageCode.getText().toString().trim();
                            if (TextUtils.isEmpty(messageCode)) {
                                btnLogin.setEnabled(false);
                            } else {
                                btnLogin.setEnabled(true);
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon is shown once text appears and hidden when the field empties;
                    // the visibility check avoids setting it again on each keystroke.
                    if (!TextUtils.isEmpty(s) && ivCleanMobile.getVisibility() == View.GONE) {
                        ivCleanMobile.setVisibility(View.VISIBLE);
                    } else if (TextUtils.isEmpty(s)) {
                        ivCleanMobile.setVisibility(View.GONE);
                    }
                }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The login button is enabled only when both the mobile and the password are
                // non-empty after trimming.
                if (TextUtils.isEmpty(etMobile.getText().toString().trim())) {
                    btnLogin.setEnabled(false);
                } else if (TextUtils.isEmpty(s.toString().trim())) {
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && ivCleanPassword.getVisibility() == View.GONE) {
                    ivCleanPassword.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    ivCleanPassword.setVisibility(View.GONE);
                }
                // This return also keeps the delete below from running on an empty text, which
                // does not match the pattern but has nothing to delete.
                if (s.toString().isEmpty()) return;
                // Only the first disallowed character is removed. The edit then re-enters this
                // watcher, so removal repeats until the whole text matches or becomes empty, e.g.
                // "a!b?c" -> "ab?c" -> "abc".
                if (!s.toString().matches("[A-Za-z0-9]+")) {
                    String temp = s.toString();
                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    // replaceFirst drops everything from the first disallowed character to the
                    // end, so the length of the remaining valid prefix is that character's index.
                    // For example, "ab!c" leaves "ab", length 2, and delete(2, 3) removes "!". The
                    // (?s) flag lets . also match line breaks.
                    int bad = temp.replaceFirst("(?s)[^A-Za-z0-9].*", "").length();
                    s.delete(bad, bad + 1);
                    // Puts the cursor back at the end after the deletion.
                    etPassword.setSelection(s.length());
                }
            }
        });

        // Applies the same SMS-mode enable rules as the mobile watcher, reading the captcha from s
        // and the other fields from their views.
        etImageCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = etMobile.getText().toString().trim();
                String imageCode = s.toString().trim();
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                    btnGetMessageCode.setEnabled(false);
                    btnLogin.setEnabled(false);
                } else {
                    if (!isCountingDown) {
                        btnGetMessageCode.setEnabled(true);
                    }
                    String messageCode = etMessageCode.getText().toString().trim();
                    if (TextUtils.isEmpty(messageCode)) {
                        btnLogin.setEnabled(false);
                    } else {
                        btnLogin.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && ivCleanImageCode.getVisibility() == View.GONE) {
                    ivCleanImageCode.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    ivCleanImageCode.setVisibility(View.GONE);
                }
                // Returns on empty text so that no delete is tried on a string with nothing in it.
                if (s.toString().isEmpty()) return;
                if (!s.toString().matches("[A-Za-z0-9]+")) {
                    String temp = s.toString();
                    Toast.makeText(context, "请输入数字或字母", Toast.LENGTH_SHORT).show();
                    // Deletes the final character. The deletion re-enters this watcher, so
                    // deleting continues while the text still fails the pattern; for example,
                    // "ab!" becomes "ab".
                    s.delete(temp.length() - 1, temp.length());
                    etImageCode.setSelection(s.length());
                }
            }
        });

        // Unlike the other watchers, this one only recomputes the buttons and the clear icon and
        // does not filter characters.
        etMessageCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = etMobile.getText().toString().trim();
                String imageCode = etImageCode.getText().toString().trim();
                if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                    btnGetMessageCode.setEnabled(false);
                    btnLogin.setEnabled(false);
                } else {
                    if (!isCountingDown) {
                        btnGetMessageCode.setEnabled(true);
                    }
                    String messageCode = s.toString().trim();
                    if (TextUtils.isEmpty(messageCode)) {
                        btnLogin.setEnabled(false);
                    } else {
                        btnLogin.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s) && ivCleanMessageCode.getVisibility() == View.GONE) {
                    ivCleanMessageCode.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s)) {
                    ivCleanMessageCode.setVisibility(View.GONE);
                }
            }
        });

        // Runs after the captcha page finishes loading.
        wvImageCode.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                //处理webview中加载的图片
                String js = "javascript:(function(){"
                        +"var objs = document.getElementsByTagName('img'); "
                        +"for(var i=0;i<objs.length;i++)  "
                        +"{"
                        +"var img = objs[i];   " +
                        "    img.style.width = '100%';   " +
                        "    img.style.height = '100%';   " +
                        "}"
                        +"})()";
                // A javascript: URL runs the script in the page already loaded, stretching every
                // img to 100% width and height so the captcha fills the WebView.
                wvImageCode.loadUrl(js);

                // Keeps the cookie string of the image code page in AppUrls.cookie. It is
                // overwritten each time a page finishes loading.
                AppUrls.cookie = CookieManager.getInstance().getCookie(url);
            }
        });
    }

    @Event({R.id.iv_qq_login, R.id.iv_wei_bo_login, R.id.iv_we_chat_login,
            R.id.iv_clean_mobile, R.id.iv_clean_password, R.id.iv_show_pwd,
            R.id.iv_clean_image_code, R.id.btn_get_image_code,
            R.id.iv_clean_message_code, R.id.btn_get_message_code,
            R.id.tv_change_to_message_login, R.id.tv_change_to_password_login,
            R.id.tv_forget_password, R.id.tv_message_login_explain,
            R.id.btn_login, R.id.tv_wo_protocol
    })
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_qq_login:
                // 提示授权中
                loadingDialog.show();
                // 获取第三方id
                thirdType = "qq";
                // Clearing the id first means a failed or cancelled authorization cannot leave the
                // previous account's id to be sent. showUser(null) starts authorization, and the
                // result arrives in platformListener.
                thirdId = "";
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(platformListener);
                qq.showUser(null);
                break;
            case R.id.iv_wei_bo_login:
                // 提示授权中
                loadingDialog.show();
                // 获取第三方id
                thirdType = "weibo";
                thirdId = "";
                Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                sinaWeibo.setPlatformActionListener(platformListener);
                sinaWeibo.showUser(null);
                break;
            case R.id.iv_we_chat_login:
                // 提示授权中
                loadingDialog.show();
                // 获取第三方id
                thirdType = "weixin";
                thirdId = "";
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(platformListener);
                wechat.showUser(null);
                break;
            case R.id.iv_clean_mobile:
                // Clearing the text fires the field's watchers, which hide the clear icon and
                // disable the buttons that depend on the field.
                etMobile.setText("");
                break;
            case R.id.iv_clean_password:
                etPassword.setText("");
                break;
            case R.id.iv_show_pwd:
                // Any input type other than the visible-password one counts as hidden, so the first
                // tap shows the password and the next one hides it again. The icon follows the
                // state.
                if (etPassword.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivShowPwd.setImageResource(R.mipmap.pass_visuable);
                } else {
                    // Hiding restores a text class together with the password variation.
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivShowPwd.setImageResource(R.mipmap.pass_gone);
                }
                // Moves the cursor to the end of the text after the input type has changed.
                String pwd = etPassword.getText().toString();
                if (!TextUtils.isEmpty(pwd)) {
                    etPassword.setSelection(pwd.length());
                }
                break;
            case R.id.iv_clean_image_code:
                etImageCode.setText("");
                break;
            case R.id.btn_get_image_code:
                loadImageCode();
                break;
            case R.id.iv_clean_message_code:
                etMessageCode.setText("");
                break;
            case R.id.btn_get_message_code:
                requestMessageCode();
                break;
            // 点击切换为短信验证码登录
            case R.id.tv_change_to_message_login:
                // 点击切换为密码登录
            case R.id.tv_change_to_password_login:
                toggleLoginMode();
                break;
            case R.id.tv_forget_password:// 忘记密码

                // The number is passed on only when it has exactly 11 characters, while
                // mobile_enable is always sent as true.
                String mobile = etMobile.getText().toString().trim();

                Intent forgetIntent = new Intent(context, ForgetPasswordActivity.class);
                if (!TextUtils.isEmpty(mobile) && mobile.length() == 11) {
                    forgetIntent.putExtra("mobile", mobile);
                }
                forgetIntent.putExtra("mobile_enable", true);
                startActivity(forgetIntent);
                break;
            case R.id.btn_login:
                // Hides the keyboard for both fields' windows before validation starts;
                // getSystemService may return null, so the call is guarded.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(etMobile.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                }

                login();
                break;
            case R.id.tv_wo_protocol:// 蜗跑用户注册协议
                Intent protocolIntent = new Intent(context, ProtocolActivity.class);
                protocolIntent.putExtra("title", "TCP");
                startActivity(protocolIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Flips between the two modes, setting loginType, the visibility of each row and the enabled
     * state of the buttons. Entering SMS mode also loads a new captcha.
     */
    private void toggleLoginMode() {
        if (loginType == 0) {
            loginType = 1;
            // 隐藏密码组件
            llPassword.setVisibility(View.GONE);
            vPasswordLine.setVisibility(View.GONE);
            // Clearing the password fires its watcher, which disables login; the recomputation
            // below runs afterwards, so its result is the one that counts.
            etPassword.setText("");

            // 显示图形验证码等组件
            llImageCode.setVisibility(View.VISIBLE);
            vImageCodeLine.setVisibility(View.VISIBLE);
            llMessageCode.setVisibility(View.VISIBLE);
            vMessageCodeLine.setVisibility(View.VISIBLE);
            tvMessageLoginExplain.setVisibility(View.VISIBLE);
            tvChangeToPasswordLogin.setVisibility(View.VISIBLE);
            llChangeToMessageLogin.setVisibility(View.GONE);

            String mobile = etMobile.getText().toString().trim();
            String imageCode = etImageCode.getText().toString().trim();
            if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                btnGetMessageCode.setEnabled(false);
                btnLogin.setEnabled(false);
            } else {
                // Enables the get-code button without checking isCountingDown, unlike the
                // watchers.
                btnGetMessageCode.setEnabled(true);
                String messageCode = etMessageCode.getText().toString().trim();
                if (TextUtils.isEmpty(messageCode)) {
                    btnLogin.setEnabled(false);
                } else {
                    btnLogin.setEnabled(true);
                }
            }

            loadImageCode();
        } else {
            // Hides the SMS rows and shows the password row again; the message code and captcha
            // text are kept.
            tvMessageLoginExplain.setVisibility(View.GONE);

            llImageCode.setVisibility(View.GONE);
            vImageCodeLine.setVisibility(View.GONE);
            llMessageCode.setVisibility(View.GONE);
            vMessageCodeLine.setVisibility(View.GONE);
            tvChangeToPasswordLogin.setVisibility(View.GONE);

            llPassword.setVisibility(View.VISIBLE);
            vPasswordLine.setVisibility(View.VISIBLE);
            llChangeToMessageLogin.setVisibility(View.VISIBLE);

            loginType = 0;

            String mobile = etMobile.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            // Applies the password-mode rule to the current field contents.
            if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password)) {
                btnLogin.setEnabled(false);
            } else {
                btnLogin.setEnabled(true);
            }
        }
    }

    /**
     * 用户点击换一张时，进行图形验证码的请求和加载显示
     */
    private void loadImageCode() {
        // Appending Math.random() as a query gives a different URL on each request, for example
        // "api/verifycode/?0.42". Together with clearCache(true), this makes the WebView fetch a
        // new captcha instead of showing a stored one.
        String requestUrl = ApiUtils.buildUrl("api/verifycode/?" + Math.random());
        wvImageCode.clearCache(true);
        wvImageCode.loadUrl(requestUrl);
    }

    /**
     * 请求手机验证码
     */
    private void requestMessageCode() {
        // Each validation failure shows a toast and returns before loadingDialog is shown, so no
        // dialog is left open. Only a minimum length of 11 is checked for the mobile.
        String mobile = etMobile.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        String imageCode = etImageCode.getText().toString().trim();
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showToast("请输入图形验证码！");
            return;
        }
        // 显示加载提示
        loadingDialog.show();

        // 构建参数
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("pvcode", imageCode);
        // 根据参数构建链接
        String url = ApiUtils.buildUrl("api/mobile_vcode/");
        // 发送请求
        HttpClient.getInstance().getWithCookie(url, params, new MessageCodeCallback());
    }

    /**
     * 用户点击登录时进行的动作。
     */
    private void login() {

        // The mobile is trimmed like the codes; the password is read as typed.
        mobile = etMobile.getText().toString().trim();
        // The same mobile checks as in requestMessageCode, with a minimum length of 11.
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showToast("请输入手机号！");
            return;
        }
        if (mobile.length() < 11) {
            ToastUtils.showToast("请输入正确的手机号！");
            return;
        }
        if (loginType == 0) {
            // Stored in the field that loginWithPassword reads. The dialog is shown only after
            // every check passes.
            password = etPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast("请输入密码！");
                return;
            }

            loadingDialog.show();
            // 网络请求登录
            loginWithPassword();
        } else {
            // The captcha must be filled in before login, but loginWithMessageCode posts only the
            // mobile and the message code.
            String imageCode = etImageCode.getText().toString().trim();
            if (TextUtils.isEmpty(imageCode)) {
                ToastUtils.showToast("请输入图形验证码！");
                return;
            }

            messageCode = etMessageCode.getText().toString().trim();
            if (TextUtils.isEmpty(messageCode)) {
                ToastUtils.showToast("请输入短信验证码！");
                return;
            }

            loadingDialog.show();
            // 网络请求登录
            loginWithMessageCode();
        }
    }

    /**
     * 使用密码登录
     */
    private void loginWithPassword() {

        // The mobile is sent as the username, and the JSON reply goes to PasswordLoginCallback.
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", mobile);
        params.put("password", password);

        String requestUrl = ApiUtils.buildUrl("api/auth/");
        HttpClient.getInstance().postJson(requestUrl, params, new PasswordLoginCallback());
    }

    /**
     * 使用短信验证码登录
     */
    private void loginWithMessageCode() {

        // Posts the mobile and the SMS code as JSON; MobileLoginCallback handles the reply.
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("vcode", messageCode);

        String requestUrl = ApiUtils.buildUrl("api/auth/mobile/");
        HttpClient.getInstance().postJson(requestUrl, params, new MobileLoginCallback());
    }

    /**
     * 使用快捷登录（第三方授权）
     */
    private void loginWithThirdParty() {

        // Posts the platform type and its user id; ThirdPartyLoginCallback decides between logging
        // in and asking the user to bind a mobile.
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", thirdType);
        params.put("id", thirdId);

        String requestUrl = ApiUtils.buildUrl("api/auth/openapi/");
        HttpClient.getInstance().postJson(requestUrl, params, new ThirdPartyLoginCallback());
    }

    /**
     * Receives ShareSDK authorization results. Each callback moves to the UI thread through
     * runOnUiThread before it touches the dialog or shows a toast.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {
            @Override
            public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast("授权成功");
                        loadingDialog.dismiss();

                        // The user id comes from the platform's local store. When it is empty, no
                        // login request is sent and the dialog stays dismissed.
                        thirdId = platform.getDb().getUserId();
                        if (!TextUtils.isEmpty(thirdId)) {
                            // The dialog is shown again for the login request that follows
                            // authorization.
                            loadingDialog.show();
                            loginWithThirdParty();
                        }
                    }
                });
            }
            @Override
            public void onError(Platform platform, int action, final Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        ToastUtils.showToast("授权失败：" + throwable.getMessage());
                    }
                });
            }
            @Override
            public void onCancel(Platform platform, int action) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        ToastUtils.showToast("授权取消");
                    }
                });
            }
    };

    /**
     * Handles the reply to the SMS code request. A parse exception is only printed and leaves data
     * null, which counts as failure.
     */
    private class MessageCodeCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            String data = null;
            try {
                data = ApiUtils.parseData(result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 隐藏加载提示
            loadingDialog.dismiss();

            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("短信验证码已发送，请注意查收");
                // The flag is set before the timer starts, so the watchers do not re-enable the
                // get-code button during the countdown.
                isCountingDown = true;
                countDownTimer.start();
            } else {
                ToastUtils.showToast("请求短信验证码失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // 隐藏加载提示
            loadingDialog.dismiss();
            ToastUtils.showToast("请求短信验证码失败");
        }
    }

    /**
     * Parses the login reply with parseDataWithRelogin and the mobile used for this attempt, then
     * maps it to UserInfo. Any exception is logged and leaves userInfo null, which is reported as
     * a failed login.
     */
    private class PasswordLoginCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            UserInfo userInfo = null;
            try {
                String data = ApiUtils.parseDataWithRelogin(result, mobile);
                userInfo = JSON.parseObject(data, UserInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            // 隐藏加载提示
            loadingDialog.dismiss();

            // The dialog has already been dismissed in both branches before handleLogin or the
            // failure toast runs.
            if (userInfo != null) {
                // 处理登录后信息
                LogoutHelper.handleLogin(context, userInfo);

                // 显示登录成功
                ToastUtils.showToast("登录成功");
            } else {
                ToastUtils.showToast("登录失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // 隐藏加载提示
            loadingDialog.dismiss();
            ToastUtils.showToast("登录失败");
        }
    }

    /**
     * Works like PasswordLoginCallback but parses with ApiUtils.parseData.
     */
    private class MobileLoginCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            UserInfo userInfo = null;
            try {
                String data = ApiUtils.parseData(result);
                userInfo = JSON.parseObject(data, UserInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            // 隐藏加载提示
            loadingDialog.dismiss();

            if (userInfo != null) {
                // 处理登录后信息
                LogoutHelper.handleLogin(context, userInfo);

                // 显示登录成功
                ToastUtils.showToast("登录成功");
            } else {
                ToastUtils.showToast("登录失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // 隐藏加载提示
            loadingDialog.dismiss();
            ToastUtils.showToast("登录失败");
        }
    }

    /**
     * A parsed user either logs in directly when isBind() is true, or is sent to
     * BindMobileActivity with the same thirdType and thirdId that were authorized.
     */
    private class ThirdPartyLoginCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String result) {
            UserInfo userInfo = null;
            try {
                String data = ApiUtils.parseData(result);
                userInfo = JSON.parseObject(data, UserInfo.class);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            // 隐藏加载提示
            loadingDialog.dismiss();

            if (userInfo != null) {

                // 如果绑定了手机号，则表示可以直接进行登录。否则，跳转到绑定页面进行绑定
                if (userInfo.isBind()) {
                    // 处理登录后信息
                    LogoutHelper.handleLogin(context, userInfo);

                    // 显示登录成功
                    ToastUtils.showToast("登录成功");
                } else {

                    ToastUtils.showToast("请绑定手机号");

                    // The login screen is not finished here, so it stays on the back stack under
                    // the bind screen.
                    Intent intent = new Intent(context, BindMobileActivity.class);
                    intent.putExtra("third_type", thirdType);
                    intent.putExtra("third_id", thirdId);
                    startActivity(intent);
                }

            } else {
                ToastUtils.showToast("登录失败");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // 隐藏加载提示
            loadingDialog.dismiss();
            ToastUtils.showToast("登录失败");
        }
    }

    /**
     * 短信验证码倒计时
     */
    class VerifyCodeTimer extends CountDownTimer{
        VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Ends the countdown and re-enables the get-code button only while both the mobile and
            // the captcha are filled in, matching the watchers' rule.
            isCountingDown = false;
            btnGetMessageCode.setText("请求验证码");

            String mobile = etMobile.getText().toString().trim();
            String imageCode = etImageCode.getText().toString().trim();
            if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(imageCode)) {
                btnGetMessageCode.setEnabled(false);
            } else {
                btnGetMessageCode.setEnabled(true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 45500 ms left shows as "45秒". The button stays
            // disabled on every tick.
            isCountingDown = true;
            btnGetMessageCode.setEnabled(false);
            btnGetMessageCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is sent to exitApp instead of the default behaviour of finishing only this screen.
        exitApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks that would otherwise keep updating views of the destroyed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // permissionDialog is non-null only after showPermissionDialog has run, so the first
        // resume does not ask again. Later resumes ask again while that dialog is not on screen.
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            LoginPermissionHelper.requestPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results to LoginPermissionHelper together with this activity.
        LoginPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void showRationale(PermissionRequest request) {
        // Proceeds with the request at once, without showing any explanation first.
        request.proceed();
    }

    void showPermissionDialog() {
        // 检查是否还有权限没有授予，如果有的话提示
        permissionDialog = PermissionHelper.getInstance().checkPermissions(this, permissionList);
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    void onPermissionGranted() {
        // 初始化目录结构
        FileUtils.createDirs();
    }

    void onPermissionDenied() {
        // 说明有未授予的权限，提示授权
        LoginPermissionHelper.requestPermissions(this);
    }
}
