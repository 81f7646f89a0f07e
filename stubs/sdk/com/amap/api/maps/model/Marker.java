/*
 * Stand-in for com.amap.api.maps.model.Marker of the AMap map SDK, which is not served: a marker
 * that the map keeps (and the map stand-in does not draw). Made by AMap.addMarker.
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean draggable;
    private int period;

    /** For AMap.addMarker: the marker adds itself to owner, the map's list of markers. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        setMarkerOptions(options);
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setMarkerOptions(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
        period = options.period;
    }

    /** Takes the marker off the map; removing it again does nothing. */
    public void remove() {
        owner.remove(this);
    }
}
