// Stand-in for the Baidu Location SDK's LocationClient (no location device here).
// After start() it delivers fixes to the registered listeners on the main thread: the first at
// once, then one every scan span while started if the option's scan span is 1000 ms or more, else
// just the one. The position is read at each fix from the system properties wopao.location.lat /
// wopao.location.lng (GCJ-02 degrees; default 22.5431, 114.0579). The radius is a fixed 10 m; the
// speed (km/h) is the great-circle distance from the previous fix of this run over the time
// between them, so a test that moves the position between fixes sees the device move.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final float RADIUS = 10f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;
    private LatLng lastPosition;
    private long lastTime;

    private final Runnable fixTask = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = nextFix();
            if (option != null && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        lastPosition = null;
        handler.post(fixTask);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fixTask);
    }

    public boolean isStarted() {
        return started;
    }

    private BDLocation nextFix() {
        double lat = Double.parseDouble(System.getProperty("wopao.location.lat", "22.5431"));
        double lng = Double.parseDouble(System.getProperty("wopao.location.lng", "114.0579"));
        LatLng position = new LatLng(lat, lng);
        long now = SystemClock.uptimeMillis();
        float speed = 0f;
        if (lastPosition != null && now > lastTime) {
            // 米/毫秒 换算为 公里/小时
            speed = (float) (DistanceUtil.getDistance(lastPosition, position) / (now - lastTime) * 3600.0);
        }
        lastPosition = position;
        lastTime = now;
        return new BDLocation(lat, lng, RADIUS, speed);
    }
}
