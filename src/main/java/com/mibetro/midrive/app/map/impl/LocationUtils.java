/*
 * Both methods shift a raw GPS position through CoordinateConverter.transform and wrap the result
 * in a new location object with the provider name "midrive", one for the platform's Location and
 * one for the map library's AMapLocation. Only latitude and longitude are set; the context
 * argument is not read, and time, accuracy and the other fields keep their defaults.
 */
package com.mibetro.midrive.app.map.impl;

import android.content.Context;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.mibetro.midrive.app.map.model.GeoPoint;
import com.mibetro.midrive.app.map.util.CoordinateConverter;

/**
 * Converts raw GPS coordinates, such as those a device reports, into the map's coordinate system.
 */
public class LocationUtils {

    public static Location convert(Context context, double latitude, double longitude) {
        GeoPoint geoPoint = CoordinateConverter.transform(latitude, longitude);
        Location location = new Location("midrive");
        location.setLatitude(geoPoint.getLatitude());
        location.setLongitude(geoPoint.getLongitude());
        return location;
    }

    public static AMapLocation toAMapLocation(Context context, double latitude, double longitude) {
        GeoPoint geoPoint = CoordinateConverter.transform(latitude, longitude);
        AMapLocation location = new AMapLocation("midrive");
        location.setLatitude(geoPoint.getLatitude());
        location.setLongitude(geoPoint.getLongitude());
        return location;
    }
}
