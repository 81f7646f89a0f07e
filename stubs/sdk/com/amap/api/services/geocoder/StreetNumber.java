/*
 * Stand-in for com.amap.api.services.geocoder.StreetNumber of the AMap search SDK, which is not
 * served: the street address nearest a reverse geocoded point.
 */
package com.amap.api.services.geocoder;

public class StreetNumber {
    private String number;

    StreetNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
