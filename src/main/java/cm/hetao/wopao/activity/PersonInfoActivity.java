/*
 * Shows and edits the signed-in member's profile: avatar, nickname, gender, birthday, password,
 * mobile, and links to WeChat, QQ and Weibo accounts. loadData fetches the profile into
 * memberInfo, and ProfileLoadCallback fills every row from it. Most click branches need that
 * object and retry the fetch instead while it is still null. Each edit shows loadingDialog and
 * sends one request, and a per-request callback dismisses the dialog and updates the affected row.
 * Account linking runs through the shared fields platformType and platformUserId, which the click
 * handler sets, the ShareSDK listener fills and the bind and unbind callbacks read.
 */
package cm.hetao.wopao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cm.hetao.wopao.AppUrls;
import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.DateUtils;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;
import cm.hetao.wopao.entity.MemberInfo;

import cn.qqtheme.framework.picker.DatePicker;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 个人资料
 */
@ContentView(R.layout.activity_person_info)
public class PersonInfoActivity extends BaseActivity {

    /**
     * Views below are injected by xUtils from activity_person_info; each label shows one profile
     * value, and the two icon views mark rows that can still be set.
     */
    @ViewInject(R.id.iv_header_icon)
    private ImageView avatarView;
    @ViewInject(R.id.tv_nickname)
    private TextView nicknameView;
    @ViewInject(R.id.tv_gender)
    private TextView genderView;
    @ViewInject(R.id.iv_gender)
    private ImageView genderIconView;
    @ViewInject(R.id.tv_birthday)
    private TextView birthdayView;
    @ViewInject(R.id.iv_birthday)
    private ImageView birthdayIconView;
    @ViewInject(R.id.tv_password)
    private TextView passwordView;
    @ViewInject(R.id.tv_mobile)
    private TextView mobileView;
    @ViewInject(R.id.tv_we_chat)
    private TextView weChatView;
    @ViewInject(R.id.tv_qq)
    private TextView qqView;
    @ViewInject(R.id.tv_wei_bo)
    private TextView weiboView;
    /**
     * Last profile parsed from the server, or null until the first successful load. Callbacks
     * write accepted edits back into it, so later checks such as the one-time gender and birthday
     * rules see the new values.
     */
    private MemberInfo memberInfo = null;
    /**
     * One progress dialog shared by every request path; each callback dismisses it in both its
     * success and error branch.
     */
    private AlertDialog loadingDialog;
    /**
     * Kept in a field so a dismissed birthday dialog can be shown again with its picker instead of
     * being rebuilt.
     */
    private AlertDialog birthdayDialog;

    @Override
    protected void initData() {
        // Registers the Glide-backed loader the image selector uses to draw images; it has to be
        // in place before openAvatarPicker launches the selector.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
        // Created here because every request path, starting with loadData, shows it.
        loadingDialog = DialogUtil.createLoadingDialog(this);
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("个人资料");
    }

    @Override
    protected void loadData() {
        // Dismissed by ProfileLoadCallback on both success and error.
        loadingDialog.show();
        fetchProfile();
    }

    private void fetchProfile() {
        // Profile GET with no parameters; ProfileLoadCallback replaces memberInfo with the parsed
        // result.
        String url = ApiUtils.buildSignedUrl("api/member/profile/");
        HttpClient.getInstance().get(url, null, new ProfileLoadCallback());
    }

    /**
     * Single xUtils click handler for all nine profile rows, dispatched on the clicked view's id.
     */
    @Event({R.id.ll_header_icon, R.id.ll_nickname, R.id.ll_gender, R.id.ll_birthday, R.id
            .ll_password, R.id.ll_mobile, R.id.ll_we_chat, R.id.ll_qq, R.id.ll_wei_bo})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_header_icon:
                openAvatarPicker();
                break;
            case R.id.ll_nickname:
                showNicknameDialog();
                break;
            case R.id.ll_gender:
                // Without a loaded profile this row cannot be judged, so a tap only retries the
                // fetch, and the user taps again once the data has arrived.
                if (memberInfo == null) {
                    fetchProfile();
                    return;
                }
                // Gender can be set only once: a non-empty label, whether from the server or from
                // an earlier successful edit, blocks the dialog.
                if (!TextUtils.isEmpty(memberInfo.getGender_text())) {
                    ToastUtils.showToast("性别无法修改！");
                    return;
                }
                showGenderDialog();
                break;
            case R.id.ll_birthday:
                if (memberInfo == null) {
                    fetchProfile();
                    return;
                }
                // Same one-time rule as gender, keyed on a non-empty birthday.
                if (!TextUtils.isEmpty(memberInfo.getBirthday())) {
                    ToastUtils.showToast("出生日期无法修改！");
                    return;
                }
                showBirthdayDialog();

                break;
            case R.id.ll_password:
                if (memberInfo == null) {
                    fetchProfile();
                    return;
                }
                // The password row opens the reset screen with the current username passed as the
                // mobile and mobile_enable set to false.
                Intent intent = new Intent(context, ForgetPasswordActivity.class);
                intent.putExtra("mobile", memberInfo.getUsername());
                intent.putExtra("mobile_enable", false);
                startActivity(intent);
                break;
            case R.id.ll_mobile:
                if (memberInfo == null) {
                    fetchProfile();
                    return;
                }
                Intent changeMobileIntent = new Intent(context, ChangeMobileCheckActivity.class);
                changeMobileIntent.putExtra("mobile", memberInfo.getUsername());
                // Request code 1001 pairs with result code 1002 in onActivityResult, which carries
                // the new number back.
                startActivityForResult(changeMobileIntent, 1001);
                break;
            case R.id.ll_we_chat:
                if (memberInfo == null) {
                    fetchProfile();
                    return;
                }
                // The dialog is shown before either branch; the authorization path has
                // platformListener dismiss it, and it is shown again only for the bind request.
                loadingDialog.show();
                boolean weixin_binded = memberInfo.isWeixin_binded();
                // platformType is read by bindPlatform, unbindPlatform and both of their
                // callbacks, so it has to be set before either branch runs. platformUserId is
                // filled later by platformListener.
                platformType = "weixin";
                platformUserId = "";
                // An account that is already linked goes straight to unlinking, with no platform
                // authorization.
                if (weixin_binded) {
                    unbindPlatform();
                    return;
                }

                Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
                weChat.setPlatformActionListener(platformListener);
                // showUser(null) starts authorization with the platform, and the outcome comes
                // back through platformListener.
                weChat.showUser(null);

                break;
            case R.id.ll_qq:
                if (memberInfo == null) {
                    fetchProfile();
                    return;
                }
                loadingDialog.show();
                boolean qq_binded = memberInfo.isQq_binded();
                // Same flow as the WeChat row, using the QQ platform and the qq type string.
                platformType = "qq";
                platformUserId = "";
                if (qq_binded) {
                    unbindPlatform();
                    return;
                }

                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(platformListener);
                qq.showUser(null);

                break;
            case R.id.ll_wei_bo:
                if (memberInfo == null) {
                    fetchProfile();
                    return;
                }
                loadingDialog.show();
                boolean weibo_binded = memberInfo.isWeibo_binded();
                // Same flow again, using the Weibo platform and the weibo type string.
                platformType = "weibo";
                platformUserId = "";
                if (weibo_binded) {
                    unbindPlatform();
                    return;
                }

                Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                weibo.setPlatformActionListener(platformListener);
                weibo.showUser(null);

                break;
        }
    }

    private void openAvatarPicker() {
        // The selector's status bar and title bar take the current skin color.
        int themeColor = SkinUtils.getSkinColor(context);
        // Single selection with a 1:1 crop to 600 by 600, so each pick returns one square image;
        // the camera entry is enabled.
        ISListConfig config = new ISListConfig.Builder()
                // 是否多选
                .multiSelect(false).btnText("确定")
                .btnTextColor(Color.WHITE)
                .statusBarColor(themeColor)
                .titleBgColor(themeColor)
                .backResId(R.mipmap.ico_top_left).title("图片")
                .titleColor(Color.WHITE)// 标题文字颜色
                .allImagesText("所有图片").needCrop(true)
                .cropSize(1, 1, 600, 600).needCamera(true).maxNum(9).build();

        // Request code 1000 routes the picked result to the upload branch of onActivityResult.
        ISNav.getInstance().toListActivity(PersonInfoActivity.this, config, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The selector returns its paths under the "result" extra. Each path is uploaded as the
        // head_img file part of its own request, with its own callback.
        if (requestCode == 1000 && resultCode == RESULT_OK) {

            if (data != null) {
                ArrayList<String> pathList = data.getStringArrayListExtra("result");
                for (String path : pathList) {
                    // Every upload shows the same dialog, and the first callback to finish
                    // dismisses it.
                    loadingDialog.show();
                    File file = new File(path);
                    String url = ApiUtils.buildSignedUrl("api/member/change/");

                    Map<String, File> fileMap = new HashMap<>();
                    fileMap.put("head_img", file);
                    // The callback keeps the local path so the avatar can be drawn from disk on
                    // success.
                    HttpClient.getInstance().postMultipart(url, null, fileMap, new AvatarUploadCallback
                            (path));
                }
            }
        }

        // A changed number is masked in the same format as the profile row: the first three
        // characters, four asterisks, then everything from index 7 on. For example, 12345678901
        // becomes 123****8901.
        if (requestCode == 1001 && resultCode == 1002 && data != null) {
            String mobile = data.getStringExtra("mobile");
            if (!TextUtils.isEmpty(mobile)) {
                memberInfo.setUsername(mobile);
                mobileView.setText(mobile.substring(0, 3) + "****" + mobile.substring(7));
                // Uses the same change action that the avatar and field edits broadcast.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.PERSON_INFO_CHANGE");
            }
        }

    }

    private void showNicknameDialog() {
        View v = getLayoutInflater().inflate(R.layout.change_nickname_alert, null);
        final EditText nicknameEditText = (EditText) v.findViewById(R.id.et_input_nickname);
        TextView affirmTextView = (TextView) v.findViewById(R.id.tv_affirm);
        TextView cancelTextView = (TextView) v.findViewById(R.id.tv_cancel);

        // The dialog window is given a transparent background so only the inflated layout's own
        // drawing is visible; the gender and birthday dialogs do the same.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color
                    .transparent)));
        }
        dialog.show();
        affirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input is trimmed, so a name made only of spaces counts as empty and the dialog
                // stays open.
                String nickname = nicknameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtils.showToast("昵称不能为空");
                    return;
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                loadingDialog.show();
                // The key is the server field name, and ModifyInfoCallback uses it again to choose
                // which row to update.
                submitChange("name", nickname);
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void showGenderDialog() {
        View v = getLayoutInflater().inflate(R.layout.set_sex_alert, null);
        final RadioGroup selectGender = (RadioGroup) v.findViewById(R.id.rg_gender);
        TextView affirmTextView = (TextView) v.findViewById(R.id.tv_affirm);
        TextView cancelTextView = (TextView) v.findViewById(R.id.tv_cancel);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color
                    .transparent)));
        }
        dialog.show();

        affirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The default is "1", so confirming with no button checked submits the same value
                // as the male button.
                String gender = "1";
                switch (selectGender.getCheckedRadioButtonId()) {
                    case R.id.rb_male:
                        gender = "1";
                        break;
                    case R.id.rb_female:
                        // The codes "1" and "2" are mapped back to display labels in
                        // ModifyInfoCallback.
                        gender = "2";
                        break;
                }
                loadingDialog.show();
                submitChange("gender", gender);
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void showBirthdayDialog() {
        // A dialog that was already built but is not showing is reused along with its picker and
        // listeners.
        if (birthdayDialog != null && !birthdayDialog.isShowing()) {
            birthdayDialog.show();
            return;
        }
        View v = getLayoutInflater().inflate(R.layout.set_birday_alert, null);
        LinearLayout childLayout = (LinearLayout) v.findViewById(R.id.ll_birthday_pick);
        TextView affirmTextView = (TextView) v.findViewById(R.id.tv_affirm);
        TextView cancelTextView = (TextView) v.findViewById(R.id.tv_cancel);
        birthdayDialog = new AlertDialog.Builder(this)
                .setView(v)
                .create();

        Window window = birthdayDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color
                    .transparent)));
        }

        // Year, month and day are cut from fixed positions 0–4, 5–7 and 8–10. That requires
        // currentDateTime to start with a four-digit year, a two-digit month and a two-digit day,
        // each separated by one character. The result becomes the picker's upper bound.
        String dateTime = DateUtils.currentDateTime();
        int year = Integer.parseInt(dateTime.substring(0, 4));
        int month = Integer.parseInt(dateTime.substring(5, 7));
        int day = Integer.parseInt(dateTime.substring(8, 10));

        int themeColor = SkinUtils.getSkinColor(context);
        final DatePicker picker =
                new DatePicker(this, DatePicker.YEAR_MONTH_DAY);
        picker.setOffset(2);
        picker.setTextColor(themeColor);
        picker.setDividerColor(themeColor);
        picker.setLabelTextColor(themeColor);
        picker.setRangeStart(1960, 1, 1);
        picker.setRangeEnd(year, month, day);
        picker.setSelectedItem(1998, 8, 8);
        // The picker's view is inserted as the first child of the layout's container, ahead of
        // anything the layout already holds.
        childLayout.addView(picker.getContentView(), 0);

        birthdayDialog.show();
        affirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (birthdayDialog.isShowing()) {
                    birthdayDialog.dismiss();
                }
                String selectYear = picker.getSelectedYear();
                String selectMonth = picker.getSelectedMonth();
                String selectDay = picker.getSelectedDay();
                loadingDialog.show();
                // The picker getters return strings, so the submitted value is year, month and day
                // joined with hyphens in the picker's own formatting. ModifyInfoCallback later
                // shows this same string as the birthday.
                submitChange("birthday", selectYear + '-' + selectMonth + '-' + selectDay);
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (birthdayDialog != null && birthdayDialog.isShowing()) {
                    birthdayDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends one form field as multipart with no files. The callback keeps the key and value so the
     * row can be updated without refetching the profile.
     */
    private void submitChange(String key, String value) {
        String url = ApiUtils.buildSignedUrl("api/member/change/");
        Map<String, String> params = new HashMap<>();
        params.put(key, value);

        HttpClient.getInstance().postMultipart(url, params, null,
                new ModifyInfoCallback(key, value));
    }

    /**
     * platformType holds the server type string (weixin, qq or weibo) and also decides which row
     * BindCallback and UnbindCallback update.
     */
    private String platformType;
    private String platformUserId = "";

    /**
     * Every outcome dismisses loadingDialog. On success the listener reads the authorized user id
     * from the platform's local data and, only if that id is non-empty, starts the bind request
     * with the dialog shown again.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
            // Each handler posts its work with runOnUiThread before touching dialogs, views or
            // toasts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast("授权成功");
                    loadingDialog.dismiss();
                    platformUserId = platform.getDb().getUserId();
                    // An empty id ends the flow after the success toast, with no request sent.
                    if (!TextUtils.isEmpty(platformUserId)) {
                        loadingDialog.show();
                        bindPlatform();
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

    private void bindPlatform() {
        // Sends the type and platform id as JSON; BindCallback then sets the matching linked flag
        // in memberInfo.
        String url = ApiUtils.buildSignedUrl("api/member/bind/");
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", platformType);
        params.put("id", platformUserId);
        HttpClient.getInstance().postJson(url, params, new BindCallback());
    }

    private void unbindPlatform() {
        // Unlinking sends only the type string, with no platform id.
        String url = ApiUtils.buildSignedUrl("api/member/unbind/");
        Map<String, Object> params = new HashMap<>();
        params.put("type", platformType);
        HttpClient.getInstance().postJson(url, params, new UnbindCallback());
    }

    /**
     * A parse failure is only logged and leaves memberInfo as it was. So with no earlier profile
     * the failure toast shows, and with one the old values are redrawn.
     */
    private class ProfileLoadCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String response) {
            try {

                String data = ApiUtils.parseData(response);
                memberInfo = JSON.parseObject(data, MemberInfo.class);

            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            loadingDialog.dismiss();
            if (memberInfo != null) {
                String headImg = memberInfo.getHead_img();
                // head_img is treated as a path appended to AppUrls.webBaseUrl, with header_icon
                // passed as the default image.
                HttpClient.getInstance().loadCircleImage(AppUrls.webBaseUrl + headImg, R.mipmap
                        .header_icon, avatarView);

                String nickname = memberInfo.getName();
                if (TextUtils.isEmpty(nickname)) {
                    nicknameView.setText("未设置");
                } else {
                    nicknameView.setText(nickname);
                }

                String gender = memberInfo.getGender_text();
                if (TextUtils.isEmpty(gender)) {
                    genderView.setText("未设置");
                    // The icon is visible only while gender is unset, matching the one-time rule
                    // in onClick.
                    genderIconView.setVisibility(View.VISIBLE);
                } else {
                    genderView.setText(gender);
                    genderIconView.setVisibility(View.INVISIBLE);
                }

                String birthday = memberInfo.getBirthday();
                if (TextUtils.isEmpty(birthday)) {
                    birthdayView.setText("未设置");
                } else {
                    birthdayView.setText(birthday);
                    birthdayIconView.setVisibility(View.INVISIBLE);
                }

                // The password row shows either a set prompt or a change prompt, depending on the
                // server's blank-password flag.
                boolean isPasswordBlank = memberInfo.isPassword_is_blank();
                if (isPasswordBlank) {
                    passwordView.setText("未设置");
                } else {
                    passwordView.setText("修改密码");
                }

                String mobile = memberInfo.getUsername();
                if (TextUtils.isEmpty(mobile)) {
                    mobileView.setText("未设置");
                } else {
                    // Uses the same masking as the mobile result in onActivityResult.
                    mobileView.setText(mobile.substring(0, 3) + "****" + mobile.substring(7));
                }

                // Linked rows show the unlink label, matching the unlink branch onClick takes for
                // them.
                boolean weixinBinded = memberInfo.isWeixin_binded();
                if (!weixinBinded) {
                    weChatView.setText("未绑定");
                } else {
                    weChatView.setText("解绑");
                }

                boolean qqBinded = memberInfo.isQq_binded();
                if (!qqBinded) {
                    qqView.setText("未绑定");
                } else {
                    qqView.setText("解绑");
                }

                boolean weiboBinded = memberInfo.isWeibo_binded();
                if (!weiboBinded) {
                    weiboView.setText("未绑定");
                } else {
                    weiboView.setText("解绑");
                }

            } else {
                ToastUtils.showToast("获取数据失败");
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("获取数据失败");
        }
    }

    /**
     * Success is any non-empty parsed data. The local file is then shown as the avatar instead of
     * reloading the server image.
     */
    private class AvatarUploadCallback implements HttpClient.ResponseCallback {

        private String filePath;

        AvatarUploadCallback(String filePath) {
            this.filePath = filePath;
        }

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
                HttpClient.getInstance().loadCircleImage(filePath, R.mipmap.header_icon,
                        avatarView);
                ToastUtils.showToast("修改成功");
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.PERSON_INFO_CHANGE");
            } else {
                ToastUtils.showToast("修改失败，请重试");
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("修改失败，请重试");
        }
    }

    private class ModifyInfoCallback implements HttpClient.ResponseCallback {

        private String key;
        private String value;

        ModifyInfoCallback(String key, String value) {
            this.key = key;
            this.value = value;
        }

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
                ToastUtils.showToast("修改成功");
                if ("name".equals(key)) {
                    nicknameView.setText(value);
                } else if ("gender".equals(key)) {
                    // Any gender value other than "1" or "2" leaves the label unchanged but still
                    // hides the icon.
                    switch (value) {
                        case "1":
                            genderView.setText("男");
                            memberInfo.setGender_text("男");
                            break;
                        case "2":
                            genderView.setText("女");
                            memberInfo.setGender_text("女");
                            break;
                    }
                    genderIconView.setVisibility(View.INVISIBLE);
                } else if ("birthday".equals(key)) {
                    birthdayView.setText(value);
                    memberInfo.setBirthday(value);
                    birthdayIconView.setVisibility(View.INVISIBLE);
                }

                // Broadcast for every successful key, name included.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.PERSON_INFO_CHANGE");
            } else {
                ToastUtils.showToast("修改失败，请重试");
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("修改失败，请重试");
        }
    }

    /**
     * Reads platformType when the response arrives, marks the matching account as linked and
     * relabels its row to unlink; any other type string changes nothing.
     */
    private class BindCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String response) {
            String data = null;
            try {
                data = ApiUtils.parseData(response);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }

            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("绑定成功");
                switch (platformType) {
                    case "qq":
                        memberInfo.setQq_binded(true);
                        qqView.setText("解绑");
                        break;
                    case "weixin":
                        memberInfo.setWeixin_binded(true);
                        weChatView.setText("解绑");
                        break;
                    case "weibo":
                        memberInfo.setWeibo_binded(true);
                        weiboView.setText("解绑");
                        break;
                }
            } else {
                ToastUtils.showToast("绑定失败");
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("绑定失败");
        }
    }

    /**
     * Mirrors BindCallback: marks the account as unlinked and restores the unlinked label on its
     * row.
     */
    private class UnbindCallback implements HttpClient.ResponseCallback {

        @Override
        public void onSuccess(String response) {
            String data = null;
            try {
                data = ApiUtils.parseData(response);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            loadingDialog.dismiss();
            if (!TextUtils.isEmpty(data)) {
                ToastUtils.showToast("解绑成功");
                switch (platformType) {
                    case "qq":
                        memberInfo.setQq_binded(false);
                        qqView.setText("未绑定");
                        break;
                    case "weixin":
                        memberInfo.setWeixin_binded(false);
                        weChatView.setText("未绑定");
                        break;
                    case "weibo":
                        memberInfo.setWeibo_binded(false);
                        weiboView.setText("未绑定");
                        break;
                }
            } else {
                ToastUtils.showToast("解绑失败");
            }
        }

        @Override
        public void onError(Throwable throwable, boolean isOnCallback) {
            loadingDialog.dismiss();
            ToastUtils.showToast("解绑失败");
        }
    }
}
