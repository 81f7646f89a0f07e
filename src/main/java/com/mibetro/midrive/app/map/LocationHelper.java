/*
 * Static factory for the map layer that hands out implementations behind the PoiSearchApi,
 * MapLocator, MapViewContract and ReverseGeocoder types. The locator and reverse geocoder come
 * from singletons, so repeated calls return the same object. Map views and POI searchers are
 * created new on each call. Two helpers turn raw latitude and longitude into android Location
 * objects.
 */
package com.mibetro.midrive.app.map;

import android.content.Context;
import android.location.Location;

import com.mibetro.midrive.app.map.util.CoordinateConverter;
import com.mibetro.midrive.app.map.impl.AMapView;
import com.mibetro.midrive.app.map.impl.Geocoder;
import com.mibetro.midrive.app.map.impl.LocationService;
import com.mibetro.midrive.app.map.impl.LocationUtils;
import com.mibetro.midrive.app.map.impl.PoiSearcher;
import com.mibetro.midrive.app.map.model.GeoPoint;
import com.mibetro.midrive.app.map.view.MapViewContract;

public class LocationHelper {
    //地点搜索
    public static PoiSearchApi createPoiSearchApi(Context context) {
        return new PoiSearcher(context);
    }

    //提供一个定位
    public static MapLocator createLocator(Context context){
        // Returns the shared LocationService, so calling start on it replaces the callback of any
        // earlier caller.
        return LocationService.getInstance(context);
    }
    // 高德
    public static MapViewContract createMapView(Context context) {
        return new AMapView(context);
    }
    //默认地图
    public static MapViewContract createDefaultMapView(Context context) {
        //默认
        return new AMapView(context);
    }
    //高德反地址编码
    public static ReverseGeocoder createReverseGeocoder(Context context){
        return Geocoder.getInstance(context);
    }

    public static Location convertToMapLocation(Context context, double latitude, double longitude){
        return LocationUtils.convert(context, latitude, longitude);
    }

    /**
     * Transforms the coordinates and wraps them in a location.
     */
    public static Location createLocation(Context context, double latitude, double longitude){
        // The coordinates are transformed by CoordinateConverter first, and the Location carries
        // the transformed values under the provider name "midrive".
        GeoPoint geoPoint = CoordinateConverter.transform(latitude, longitude);
        Location location = new Location("midrive");
        location.setLatitude(geoPoint.getLatitude());
        location.setLongitude(geoPoint.getLongitude());
        return location;
    }
}
