// Stand-in for MobSDK (the base of ShareSDK): nothing to initialise here; init does nothing.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context) {
    }
}
