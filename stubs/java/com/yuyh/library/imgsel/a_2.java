// Stand-in for ImageSelector's ISNav under its obfuscated name (a, renamed a_2 by the decompiler),
// as GroupDetailActivity calls it; it hands each call to ISNav.
package com.yuyh.library.imgsel;

import android.app.Activity;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

public class a_2 {

    private static final a_2 instance = new a_2();

    /** getInstance */
    public static a_2 a() {
        return instance;
    }

    /** init */
    public void a(ImageLoader loader) {
        ISNav.getInstance().init(loader);
    }

    /** toListActivity */
    public void a(Activity source, ISListConfig config, int requestCode) {
        ISNav.getInstance().toListActivity(source, config, requestCode);
    }
}
