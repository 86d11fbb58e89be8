// Stand-in for the Baidu Map SDK's CoordType: the coordinate system the app asks for (GCJ-02).
package com.baidu.mapapi;

public enum CoordType {
    GCJ02
}
