/*
 * Stand-in for com.amap.api.services.geocoder.GeocodeResult of the AMap search SDK, which is not
 * served. The app does no forward geocoding, so the stand-in never makes one.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
    private GeocodeResult() {
    }
}
