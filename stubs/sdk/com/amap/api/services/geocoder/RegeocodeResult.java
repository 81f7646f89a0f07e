/*
 * Stand-in for com.amap.api.services.geocoder.RegeocodeResult of the AMap search SDK, which is not
 * served.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {
    private RegeocodeAddress address;

    RegeocodeResult(RegeocodeAddress address) {
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}
