/*
 * Reports whether a service with a given class name is listed among the running services.
 */
package cm.hetao.wopao.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * APP进程操作工具
 */

public class ProcessUtils {
    /**
     * 判断服务是否已经运行
     * @param context 上下文
     * @param serviceClass 服务类名
     */
    public static boolean isServiceRunning(Context context, String serviceClass) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Integer.MAX_VALUE asks for every entry. Since Android 8.0 the system lists only
                // the calling app's own services here.
                List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
                if (runningServiceInfos != null) {
                    for (int i = 0; i < runningServiceInfos.size(); i++) {
                        // serviceClass must be the fully qualified class name, because it is
                        // matched exactly against getClassName.
                        if (runningServiceInfos.get(i).service.getClassName().equals(serviceClass)) {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception is logged and the method falls through to false.
            e.printStackTrace();
        }
        return false;
    }
}
