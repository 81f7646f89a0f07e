/*
 * Stand-in for com.amap.api.services.geocoder.AoiItem of the AMap search SDK, which is not served:
 * an area of interest. The stand-in's place book has none, so none is ever made.
 */
package com.amap.api.services.geocoder;

public class AoiItem {
    private String aoiName;

    private AoiItem() {
    }

    public String getAoiName() {
        return aoiName;
    }
}
