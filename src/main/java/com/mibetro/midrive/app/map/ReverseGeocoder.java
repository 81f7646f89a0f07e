package com.mibetro.midrive.app.map;

import com.mibetro.midrive.app.map.callback.RegeoCallback;

/**
 * Results come only through the callback. reverseGeocode expects coordinates already in the map's
 * system, while reverseGeocodeGps converts raw GPS first.
 */
public interface ReverseGeocoder {
    /**
     * converts the gps location, then reverse geocodes the address info of the converted location
     *
     * @param latitude  Latitude
     * @param longitude Longitude
     * @param callback  Address Callback
     */
    void reverseGeocodeGps(final double latitude, final double longitude, final RegeoCallback callback);

    /**
     * reverse geocodes a location to get an address info.
     *
     * @param latitude  Latitude
     * @param longitude Longitude
     * @param callback  Address Callback
     */
    void reverseGeocode(final double latitude, final double longitude, final RegeoCallback callback);
}
