/*
 * Checks whether the GPS location provider is enabled, and opens the system location settings
 * screen.
 */
package cm.hetao.wopao.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * GPS 工具
 */
public class GpsUtils {

    /**
     * GPS 是否已开启
     */
    public static boolean isGpsOpen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS off.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 打开系统定位设置
     */
    public static void openGpsSettings(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the caller's context should be an Activity.
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
