/*
 * Stand-in for com.amap.api.maps.model.Polyline of the AMap map SDK, which is not served: a line
 * that the map keeps (and the map stand-in does not draw). Made by AMap.addPolyline.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** For AMap.addPolyline: the line adds itself to owner, the map's list of lines. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        owner.add(this);
    }

    /** Takes the line off the map; removing it again does nothing. */
    public void remove() {
        owner.remove(this);
    }
}
