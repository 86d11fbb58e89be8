/*
 * Decides, for a list of permissions, whether to ask the system for them or to show a dialog that
 * sends the user to a settings page. checkPermissions drops the granted ones and splits the rest
 * by shouldShowRequestPermissionRationale. It requests the rationale group with request code 0; if
 * that group is empty, it builds a non-cancelable dialog for the first remaining permission. The
 * dialog's confirm button opens a settings screen chosen by manufacturer, and for one maker by a
 * version read from build.prop, falling back to the standard app details page. Its cancel button
 * exits the app.
 */
package cm.hetao.wopao.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cm.hetao.wopao.MyApplication;
import cm.hetao.wopao.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 权限辅助类
 */
public class PermissionHelper {

    private static PermissionHelper instance;

    private PermissionHelper() {

    }

    /**
     * The instance is created on the first call. The class holds no other state, so all callers
     * share one stateless helper.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                if (instance == null) {
                    instance = new PermissionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 申请权限
     */
    public AlertDialog checkPermissions(Activity activity, List<String> permissions) {
        // If the list is empty or everything is already granted, nothing is requested and null is
        // returned.
        List<String> ungrantedPermissions = findUngranted(activity, permissions);
        if (ungrantedPermissions.size() > 0) {
            List<String> needRequestPermissions = new ArrayList<>();
            List<String> needOpenPermissions = new ArrayList<>();
            for (String permission : ungrantedPermissions) {
                // The platform also returns false for a permission that has never been asked, so
                // on a first run such a permission goes to needOpenPermissions and leads to the
                // dialog instead of the system prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // 可以提示用户为什么需要申请权限
                    needRequestPermissions.add(permission);
                } else {
                    // 不能提示用户为什么需要申请权限
                    needOpenPermissions.add(permission);
                }
            }
            // A system request takes priority. With CAMERA showing a rationale and RECORD_AUDIO
            // not, only CAMERA is requested and no dialog is returned; RECORD_AUDIO waits for a
            // later call.
            if (needRequestPermissions.size() > 0) {
                // 开始申请权限
                ActivityCompat.requestPermissions(activity, needRequestPermissions.toArray(new String[0]), 0);
            } else if (needOpenPermissions.size() > 0) {
                // 提示用户权限不可用并以GUide方式引导打开权限设置页面
                return createReasonDialog(activity, needOpenPermissions.get(0));
            }
        }
        // The returned dialog is not shown here; the caller must call show() on it, and null means
        // there is nothing to show.
        return null;
    }

    /**
     * 查找未授予的权限
     */
    private List<String> findUngranted(Context context, List<String> permissions) {
        List<String> ungrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                ungrantedPermissions.add(permission);
            }
        }
        return ungrantedPermissions;
    }

    /**
     * 是否已获得指定权限
     */
    private boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 创建无法申请权限的提示原因对话框
     */
    private AlertDialog createReasonDialog(final Activity activity, String permission) {
        // Inflated with a null parent because the AlertDialog provides the container through
        // setView.
        View layout = activity.getLayoutInflater().inflate(R.layout.permission_reason_alert, null);
        TextView tvPermissionName = (TextView) layout.findViewById(R.id.tv_permission_name);
        TextView tvPermissionReason = (TextView) layout.findViewById(R.id.tv_permission_reason);
        TextView tvAffirm = (TextView) layout.findViewById(R.id.tv_affirm);
        TextView tvCancel = (TextView) layout.findViewById(R.id.tv_cancel);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only the inflated layout's own background show
            // around the content.
            window.setBackgroundDrawable(new ColorDrawable(
                    ContextCompat.getColor(activity, R.color.transparent)));
        }
        dialog.setCancelable(false); // 当前对话框不许用户取消

        // 设置文本显示
        int style = -1;
        // Maps the permission to an internal code for the text switch below. Any permission not
        // listed keeps -1, so the layout's default texts stay in place.
        switch (permission) {
            case Manifest.permission.CAMERA:
                style = 4;
                break;
            case Manifest.permission.RECORD_AUDIO:
                style = 5;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                style = 2;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                style = 3;
                break;
            case Manifest.permission.READ_PHONE_STATE:
                style = 6;
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                style = 1;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                style = 0;
                break;
        }
        // Codes 2 and 3 share the storage text and codes 0 and 1 share the location text. Example:
        // READ_EXTERNAL_STORAGE gives 2, which shows the storage message.
        switch (style) {
            case 6:
                tvPermissionName.setText("未开启电话权限！");
                tvPermissionReason.setText("该权限用于扫码开锁，是否去设置？");
                break;
            case 4:
                tvPermissionName.setText("未开启相机权限！");
                tvPermissionReason.setText("该权限用于扫码、视频聊天等服务，是否去设置？");
                break;
            case 5:
                tvPermissionName.setText("未开启录音权限！");
                tvPermissionReason.setText("该权限用于语音聊天等服务，是否去设置？");
                break;
            case 2:
            case 3:
                tvPermissionName.setText("未开启存储权限！");
                tvPermissionReason.setText("该权限用于应用数据的存储，是否去设置？");
                break;
            case 0:
            case 1:
                tvPermissionName.setText("未开启定位权限！");
                tvPermissionReason.setText("该权限用于附近店铺等服务，是否去设置？");
                break;
        }

        // 设置控件事件
        tvAffirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before leaving the activity so it is not left open
                // behind the settings screen.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // 打开权限设置页面
                openPermissionSettings(activity);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog can't be cancelled, so this button and the confirm button are the
                // only ways out of it; this one ends the app.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // 退出程序
                MyApplication.getInstance().exitApp();
            }
        });

        return dialog;
    }

    /**
     * 打开权限设置页面
     */
    private void openPermissionSettings(Context context) {
        // The manufacturer name is lower-cased before matching against the two vendor strings;
        // every other maker gets the standard app details page.
        String brand = Build.MANUFACTURER.toLowerCase();
        switch (brand) {
            case "xiaomi":
                openMiuiSettings(context);
                break;
            case "meizu":
                openMeizuSettings(context);
                break;
            default:
                openAppDetailsSettings(context);
        }
    }

    /**
     * 打开MIUI设置
     */
    private void openMiuiSettings(Context context) {
        // The version is null when build.prop can't be read or has no such property, and that
        // leads to the standard page.
        String version = getMiuiVersion();
        if (!TextUtils.isEmpty(version)) {
            // "V5" uses the standard page, "V6" and "V7" target the editor by ComponentName, and
            // any other version uses a different editor activity. If a vendor screen fails to
            // start, the code falls back to the standard page.
            switch (version) {
                case "V5":
                    openAppDetailsSettings(context);
                    break;
                case "V6":
                case "V7":
                    Intent v7MIUI = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    v7MIUI.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
                    v7MIUI.putExtra("extra_pkgname", context.getPackageName());
                    // NEW_TASK is set because the context passed in need not be an Activity.
                    v7MIUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(v7MIUI);
                    } catch (Exception e) {
                        e.printStackTrace();
                        openAppDetailsSettings(context);
                    }
                    break;
                default:
                    Intent defaultMIUI = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    defaultMIUI.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    defaultMIUI.putExtra("extra_pkgname", context.getPackageName());
                    defaultMIUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(defaultMIUI);
                    } catch (Exception e) {
                        e.printStackTrace();
                        openAppDetailsSettings(context);
                    }
                    break;
            }
        } else {
            openAppDetailsSettings(context);
        }
    }

    /**
     * 打开Meizu设置
     */
    private void openMeizuSettings(Context context) {
        // If the vendor security screen can't be started, the code falls back to the standard page
        // like the other vendor paths.
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.putExtra("packageName", context.getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openAppDetailsSettings(context);
        }
    }

    /**
     * 以Android Guide方式打开指定应用权限设置页面
     */
    private void openAppDetailsSettings(Context context) {
        // Every branch ends here as its last resort. There is no try-catch, so a failure to start
        // this screen propagates to the click handler.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 获取MIUI版本信息
     */
    private String getMiuiVersion() {
        String propName = "ro.miui.ui.version.name";
        FileInputStream input = null;
        try {
            Properties properties = new Properties();
            // Reads the system partition's build.prop as a Java properties file to get the vendor
            // UI version name.
            File file = new File(Environment.getRootDirectory(), "build.prop");
            input = new FileInputStream(file);
            properties.load(input);
            // null is returned when the property is absent, just as it is when reading fails.
            return properties.getProperty(propName, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
