// Stand-in for ImageSelector's log helper: writes a message to the error log.
package com.yuyh.library.imgsel.utils;

import android.util.Log;

public class LogUtils {
    public static void e(String msg) {
        Log.e("ImageSelector", msg);
    }
}
