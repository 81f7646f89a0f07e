/*
 * Stand-in for com.amap.api.maps.CameraUpdate of the AMap map SDK, which is not served: a camera
 * move, worked out against the map's current camera and size when the map applies it.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move, from current, for a map of width x height pixels whose zoom 0
     * world is worldSize pixels wide.
     */
    CameraPosition apply(CameraPosition current, int width, int height, double worldSize) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, zoom, current.tilt, current.bearing);
        }
        double x1 = AMap.worldX(bounds.southwest.longitude);
        double x2 = AMap.worldX(bounds.northeast.longitude);
        double y1 = AMap.worldY(bounds.northeast.latitude);
        double y2 = AMap.worldY(bounds.southwest.latitude);
        LatLng center = new LatLng(AMap.latitudeOf((y1 + y2) / 2), AMap.longitudeOf((x1 + x2) / 2));
        double spanX = (x2 - x1) * worldSize;
        double spanY = (y2 - y1) * worldSize;
        double availableWidth = Math.max(width - 2 * padding, 1);
        double availableHeight = Math.max(height - 2 * padding, 1);
        double fit = Double.MAX_VALUE;
        if (spanX > 0) {
            fit = Math.min(fit, log2(availableWidth / spanX));
        }
        if (spanY > 0) {
            fit = Math.min(fit, log2(availableHeight / spanY));
        }
        return new CameraPosition(center, (float) Math.min(fit, Float.MAX_VALUE), 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
