// Stand-in for the Baidu Map SDK's MapStatus: the map centre. Zoom and overlook are taken by the
// Builder and not kept (nothing draws the map). A centre left unset in the Builder is null and keeps
// the map's current centre when applied.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    public final LatLng target;

    MapStatus(LatLng target) {
        this.target = target;
    }

    public static class Builder {
        private LatLng target;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public Builder overlook(float overlook) {
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target);
        }
    }
}
