/*
 * Stand-in for com.amap.api.services.geocoder.RegeocodeRoad of the AMap search SDK, which is not
 * served: a road near a reverse geocoded point.
 */
package com.amap.api.services.geocoder;

public class RegeocodeRoad {
    private String name;

    RegeocodeRoad(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
