// Stand-in for the Baidu Map SDK's MapView: a plain, empty ViewGroup that can be inflated from XML.
// No map is drawn; getMap() hands out the one BaiduMap that keeps what the app sets on the map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    // 生命周期：没有渲染器，无需处理
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
