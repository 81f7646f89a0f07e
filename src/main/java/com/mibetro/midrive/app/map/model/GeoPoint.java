/*
 * Latitude/longitude pair in degrees, fixed in the constructor and without setters;
 * CoordinateConverter returns its results in this form.
 */
package com.mibetro.midrive.app.map.model;

/**
 * A latitude/longitude pair.
 */
public class GeoPoint {
    private double latitude;
    private double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
