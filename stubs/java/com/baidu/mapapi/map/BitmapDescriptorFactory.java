// Stand-in for the Baidu Map SDK's BitmapDescriptorFactory: makes icon handles from a view or a
// resource (no bitmap is rendered).
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
