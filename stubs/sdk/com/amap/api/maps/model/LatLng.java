/*
 * Stand-in for com.amap.api.maps.model.LatLng of the AMap map SDK, which is not served: a point in
 * map coordinates (GCJ-02).
 */
package com.amap.api.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
