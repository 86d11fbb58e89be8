// Stand-in for the Baidu Map SDK's MapPoi: a tapped map POI; the app only names the type.
package com.baidu.mapapi.map;

public class MapPoi {
}
