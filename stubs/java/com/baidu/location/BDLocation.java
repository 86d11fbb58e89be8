// Stand-in for the Baidu Location SDK's BDLocation: one fix (latitude/longitude in degrees,
// accuracy radius in metres, speed in km/h).
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float speed;

    BDLocation(double latitude, double longitude, float radius, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.speed = speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }
}
