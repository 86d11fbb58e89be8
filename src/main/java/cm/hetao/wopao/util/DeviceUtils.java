/*
 * Reads device and app facts from Android: screen sizes, status bar height, the app's version, a
 * local IPv4 address, and an install-scoped id kept in preferences through PrefsUtils. It also
 * hashes text with SHA-1 into lowercase hex, using CipherUtils.encode. Lookups that can fail
 * return a fallback (0, an empty string or a newly generated id) instead of throwing, except sha1.
 */
package cm.hetao.wopao.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 设备信息工具
 */
public class DeviceUtils {

    /**
     * 屏幕宽高（不含系统栏）{宽, 高}
     */
    public static int[] getScreenSize(Context context) {
        // Resource metrics describe the app's usable area, which can be smaller than the physical
        // display when system bars take space.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * 屏幕真实宽高 {宽, 高}
     */
    public static int[] getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the area taken by system decorations.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * 状态栏高度（像素）
     */
    public static int getStatusBarHeight(Context context) {
        // The framework dimension is looked up by name; id 0 means it was not found, so the height
        // falls back to 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 版本名称
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * 版本号
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Flags 0 ask only for basic package info. NameNotFoundException becomes null, which the
     * callers turn into "" or 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 设备唯一标识：首次生成后保存在配置中
     */
    public static String getUniqueId(Context context) {
        String id = PrefsUtils.getString("device_unique_id", null);
        // An empty stored value counts as missing, so a new random UUID is generated and saved.
        // The id then stays the same until preferences are cleared.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            PrefsUtils.putString("device_unique_id", id);
        }
        return id;
    }

    /**
     * 本机 IPv4 地址，没有时返回空串
     */
    public static String getIpAddress(Context context) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Returns the first non-loopback IPv4 address in enumeration order, so interface order
            // decides which address wins when there are several. A null enumeration skips the
            // loop.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // Socket errors are only logged, and the method falls through to the empty string.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * SHA-1 小写十六进制（缓存文件名）
     */
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            // A 20-byte SHA-1 digest becomes 40 hex characters.
            return CipherUtils.encode(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
