/*
 * Drives the settings screen: invisibility and notification switches, theme name, cache size and
 * clearing, update check, agreement pages, feedback and logout. initData seeds the two switch
 * states from the launching intent and stored preferences, and initView copies them onto the
 * switches. The invisibility switch posts the change to the server, and InvisibleCallback either
 * confirms it into the shared invisible field or puts the switch back. The notification switch
 * adds or removes chat quiet hours and saves the result only when the chat client reports success.
 * Cache size is measured in loadData and cleared on a worker thread.
 */
package cm.hetao.wopao.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cm.hetao.wopao.R;
import cm.hetao.wopao.helper.ActivityLauncher;
import cm.hetao.wopao.helper.ApiUtils;
import cm.hetao.wopao.helper.BroadcastUtils;
import cm.hetao.wopao.helper.HttpClient;
import cm.hetao.wopao.helper.LogoutHelper;
import cm.hetao.wopao.helper.UpdateChecker;
import cm.hetao.wopao.util.CacheUtils;
import cm.hetao.wopao.util.DeviceUtils;
import cm.hetao.wopao.util.DialogUtil;
import cm.hetao.wopao.util.FileUtils;
import cm.hetao.wopao.util.PrefsUtils;
import cm.hetao.wopao.util.SkinUtils;
import cm.hetao.wopao.util.ToastUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 设置页面
 */

@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {
    @ViewInject(R.id.tv_current_skin)
    private TextView skinNameView; // 当前主题名称
    @ViewInject(R.id.sw_invisible)
    private Switch invisibleSwitch; // 是否隐身
    @ViewInject(R.id.sw_message_ignore)
    private Switch messageIgnoreSwitch; // 消息提醒开关
    @ViewInject(R.id.tv_cache_size)
    private TextView cacheSizeView; // 缓存大小
    @ViewInject(R.id.tv_version_name)
    private TextView versionNameView; // 版本号

    private AlertDialog progressDialog; // 进度条
    /**
     * Last state the server accepted; it changes only in InvisibleCallback.onSuccess and is what
     * the switch listener compares against.
     */
    private boolean invisible; // 是否隐身
    private boolean openDisturb; // 是否接收消息提醒(未设置免打扰时段)
    private long cacheSize; // 缓存文件大小

    @Override
    protected void initData() {
        progressDialog = DialogUtil.createLoadingDialog(context);
        // Defaults to visible when the launching intent carries no "invisible" extra.
        invisible = getIntent().getBooleanExtra("invisible", false);
        openDisturb = PrefsUtils.getBoolean("is_open_disturb", true); // 默认接收消息提醒
    }

    @Override
    protected void initView() {
        setPageState(stateTitleBack);
        setTitleText("设置");
        refreshSwitches();
    }

    /**
     * 刷新隐身和免打扰开关
     */
    private void refreshSwitches() {
        invisibleSwitch.setChecked(invisible);
        messageIgnoreSwitch.setChecked(openDisturb);
    }

    @Override
    protected void initListener() {
        // 设置隐身开关监听器
        invisibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This guard also stops a revert from looping: with invisible false, turning the
                // switch on sends a request for true; if that fails, setChecked(false) fires this
                // listener again with false, which equals invisible, so no second request goes
                // out.
                if (invisible != isChecked) {
                    progressDialog.show();
                    updateInvisible(isChecked);
                }
            }
        });
        // 设置免打扰监听器
        messageIgnoreSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means messages should alert, so removing the quiet hours is what turns
                // alerts back on.
                if (isChecked) { // 取消免打扰时段
                    RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            // The preference is written only after the chat client confirms, so a
                            // restart reads the last state that succeeded.
                            PrefsUtils.putBoolean("is_open_disturb", true);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }
                    });
                } else {
                    // Quiet hours start at midnight and last 23 * 60 + 59 = 1439 minutes, which
                    // covers the day up to 23:59.
                    RongIM.getInstance().setNotificationQuietHours("00:00:00", 23 * 60 + 59, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            PrefsUtils.putBoolean("is_open_disturb", false);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }
                    });
                }
            }
        });
    }

    /**
     * 更新隐身状态
     *
     * @param invisible 隐身转态,true表示隐身,false表示不隐身
     */
    private void updateInvisible(final boolean invisible) {
        // The body carries one field, "value", as the text "true" or "false"; the callback keeps
        // the requested state so it can report the result or revert.
        String url = ApiUtils.buildSignedUrl("api/member/inivisble/");
        Map<String, String> params = new HashMap<>();
        params.put("value", String.valueOf(invisible));
        HttpClient.getInstance().postMultipart(url, params, null, new InvisibleCallback(invisible));
    }

    @Override
    protected void loadData() {
        updateCacheSize();
        String version = DeviceUtils.getVersionName(context);
        versionNameView.setText(version);
    }

    /**
     * 更新缓存大小
     */
    private void updateCacheSize() {
        // Stored in a field because onClick skips the clear dialog when it is zero.
        cacheSize = CacheUtils.getTotalCacheSize(context);
        String cacheSizeText = FileUtils.formatSize(cacheSize);
        cacheSizeView.setText(cacheSizeText);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so a theme stored while another screen was in front shows here on
        // return.
        super.onResume();
        //更新皮肤名称
        updateSkinName();
    }

    /**
     * 更新皮肤名称
     */
    private void updateSkinName() {
        // With no stored value the label is the green one; a value matching no case leaves the
        // current text in place.
        String currentSkinType = PrefsUtils.getString("current_skin_type", "green");
        switch (currentSkinType) {
            case "blue":
                skinNameView.setText("胖次蓝");
                break;
            case "pink":
                skinNameView.setText("少女粉");
                break;
            case "red":
                skinNameView.setText("烈焰红");
                break;
            case "green":
                skinNameView.setText("早苗绿");
                break;
        }

        // The switch tracks are restyled on each resume along with the label.
        SkinUtils.applySwitchTrack(invisibleSwitch);
        SkinUtils.applySwitchTrack(messageIgnoreSwitch);
    }

    @Event({R.id.ll_change_skin, R.id.ll_clear_cache, R.id.ll_check_version,
            R.id.tv_register_protocol, R.id.tv_privacy_protocol, R.id.ll_suggest_feedback, R.id.btn_exit})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_change_skin: // 选择主题
                ActivityLauncher.startActivity(context, ChangeSkinActivity.class);
                break;
            case R.id.ll_clear_cache: // 清除缓存
                // Nothing to clear, so no dialog is shown.
                if (cacheSize == 0) {
                    break;
                }
                showClearCacheDialog();
                break;
            case R.id.ll_check_version: // 检查更新
                // The same loading dialog is handed to UpdateChecker along with the context.
                progressDialog.show();
                UpdateChecker.checkUpdate(context, progressDialog);
                break;
            case R.id.tv_register_protocol:
                // ProtocolActivity is told which agreement to show through the "title" extra,
                // "TCP" here and "Privacy" below.
                Intent tcpIntent = new Intent(context, ProtocolActivity.class);
                tcpIntent.putExtra("title", "TCP");
                startActivity(tcpIntent);
                break;
            case R.id.tv_privacy_protocol:
                Intent privacyIntent = new Intent(context, ProtocolActivity.class);
                privacyIntent.putExtra("title", "Privacy");
                startActivity(privacyIntent);
                break;
            case R.id.ll_suggest_feedback:
                ActivityLauncher.startActivity(context, SuggestFeedBackActivity.class);
                break;
            case R.id.btn_exit:
                showExitDialog();
                break;
        }
    }

    /**
     * 显示删除缓存对话框
     */
    private void showClearCacheDialog() {
        View view = getLayoutInflater().inflate(R.layout.clear_cache_alert, null);
        TextView affirmView = (TextView) view.findViewById(R.id.tv_affirm);
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);

        // The dialog is built around the inflated layout so its own affirm and cancel views take
        // the clicks.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the inflated layout visible.
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(SettingActivity.this, R.color.transparent)));
        }
        dialog.show();

        affirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check keeps dismiss from running on a dialog already closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                progressDialog.show();
                // Clearing runs off the main thread, and the views are only touched again through
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CacheUtils.clearAllCache(context);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                ToastUtils.showToast("删除成功");
                                // The label is set straight to "0KB" rather than measuring the
                                // cache again.
                                cacheSizeView.setText("0KB");
                            }
                        });
                    }
                }).start();

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }); // 取消按钮单击监听器

    }

    /**
     * 显示退出登录对话框
     */
    private void showExitDialog() {
        View view = getLayoutInflater().inflate(R.layout.exit_login_alert, null);
        TextView affirmView = (TextView) view.findViewById(R.id.tv_affirm);
        TextView cancelView = (TextView) view.findViewById(R.id.tv_cancel);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(SettingActivity.this, R.color.transparent)));
        }
        dialog.show();

        affirmView.setOnClickListener(new View.OnClickListener() { // 确定单击监听器
            @Override
            public void onClick(View v) {
                // Logout runs straight from the confirm click; this dialog is not dismissed first.
                LogoutHelper.logout(context);
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() { // 取消单击监听器
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 隐身请求回调
     */
    private class InvisibleCallback implements HttpClient.ResponseCallback {

        /**
         * The state this request asked for, true meaning invisible.
         */
        private boolean enabled;

        InvisibleCallback(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void onSuccess(String text) {
            String data = null;
            try {
                // If parsing throws, the exception is only logged and data stays null, so the
                // request counts as a failure below.
                data = ApiUtils.parseData(text);
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            // The loading dialog is closed before the result is checked, so it goes away on
            // success and on failure.
            progressDialog.dismiss();
            // A non-empty data part counts as success; an empty or missing one counts as refusal.
            if (!TextUtils.isEmpty(data)) {
                if (enabled) {
                    ToastUtils.showToast("开启隐身功能成功");
                } else {
                    ToastUtils.showToast("关闭隐身功能成功");
                }
                // Only now does the activity's confirmed state move, so later toggles compare
                // against it.
                invisible = enabled;
                // Broadcast so other listeners for PERSON_INFO_CHANGE can pick up the new
                // invisibility.
                BroadcastUtils.sendBroadcast(context, "wopao.intent.action.PERSON_INFO_CHANGE");
            } else {
                if (enabled) {
                    ToastUtils.showToast("开启隐身功能失败");
                } else {
                    ToastUtils.showToast("关闭隐身功能失败");
                }
                // Putting the switch back fires its listener, but the guard there sees the value
                // equal to invisible and sends nothing.
                invisibleSwitch.setChecked(!enabled);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // A transport error is handled like a refused change: dialog closed, failure toast
            // shown, switch put back.
            progressDialog.dismiss();
            if (enabled) {
                ToastUtils.showToast("开启隐身功能失败");
            } else {
                ToastUtils.showToast("关闭隐身功能失败");
            }
            invisibleSwitch.setChecked(!enabled);
        }
    }
}
