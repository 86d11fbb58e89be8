// Stand-in for the Baidu Map SDK's SDKInitializer: the map renderer is not rebuilt, so there is
// nothing to initialise; both calls do nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType coordType) {
    }
}
