// Stand-in for the Baidu Map SDK's BitmapDescriptor: an icon handle; nothing is drawn, so it only
// remembers where it came from (a drawable resource id, or 0 for a view).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
