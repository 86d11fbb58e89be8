// Stand-in for ImageSelector's log helper (obfuscated as utils.c): writes a message to the error log.
package com.yuyh.library.imgsel.utils;

import android.util.Log;

public class c {
    public static void a(String msg) {
        Log.e("ImageSelector", msg);
    }
}
