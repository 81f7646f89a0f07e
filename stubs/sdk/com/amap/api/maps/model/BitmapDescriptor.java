/*
 * Stand-in for com.amap.api.maps.model.BitmapDescriptor of the AMap map SDK, which is not served:
 * a marker image. As the map stand-in draws nothing, it keeps only where the image comes from
 * (a resource id, or the size of the view it was taken from).
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;
    private final int width;
    private final int height;

    BitmapDescriptor(int resourceId, int width, int height) {
        this.resourceId = resourceId;
        this.width = width;
        this.height = height;
    }
}
