/*
 * Stand-in for com.amap.api.maps.model.CameraPosition of the AMap map SDK, which is not served:
 * where the map looks, how near (zoom 3 to 20), tilted and turned.
 */
package com.amap.api.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
