/*
 * Stand-in for com.amap.api.services.geocoder.GeocodeSearch of the AMap search SDK, which is not
 * served. Reverse geocoding over the stand-in's place book (StandinPlaces): the nearest place
 * (within 50 km) gives province, city, district and township; the nearest place within the query
 * radius gives the road and street number; a place within 30 m is the building; the places within
 * the radius are the POIs. Far from every place the address comes back with empty fields. The
 * result reaches the listener on the main thread after getFromLocationAsyn returns, with code 1000,
 * or 1901 (invalid parameter) when the query has no point.
 */
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandinPlaces;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    /** The point is in map coordinates. */
    public static final String AMAP = "autonavi";

    /** Distance (metres) within which the point is taken to be at a place's building. */
    private static final double BUILDING_RADIUS = 30;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        final RegeocodeResult result;
        final int code;
        if (query == null || query.getPoint() == null) {
            result = null;
            code = 1901;
        } else {
            result = new RegeocodeResult(regeocode(query.getPoint(), query.getRadius()));
            code = 1000;
        }
        StandinPlaces.deliver(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onRegeocodeSearched(result, code);
                }
            }
        });
    }

    private static RegeocodeAddress regeocode(LatLonPoint point, float radius) {
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        RegeocodeAddress address = new RegeocodeAddress();
        StandinPlaces.Place region = StandinPlaces.nearest(lat, lon);
        if (region == null || StandinPlaces.distance(lat, lon, region.latitude, region.longitude) > StandinPlaces.REGION_RADIUS) {
            return address;
        }
        address.province = region.province;
        address.city = region.city;
        address.district = region.district;
        address.township = region.township;

        List<StandinPlaces.Place> near = StandinPlaces.within(lat, lon, radius);
        List<PoiItem> pois = new ArrayList<>();
        for (int i = 0; i < near.size(); i++) {
            StandinPlaces.Place p = near.get(i);
            PoiItem item = new PoiItem("P" + i, new LatLonPoint(p.latitude, p.longitude), p.name, p.address());
            item.setAdName(p.district);
            pois.add(item);
        }
        address.pois = pois;

        String street = "";
        String number = "";
        if (!near.isEmpty()) {
            StandinPlaces.Place p = near.get(0);
            street = p.street;
            number = p.number;
            address.roads.add(new RegeocodeRoad(p.street));
            address.streetNumber = new StreetNumber(p.number);
            if (StandinPlaces.distance(lat, lon, p.latitude, p.longitude) <= BUILDING_RADIUS) {
                address.building = p.name;
            }
        }
        StringBuilder format = new StringBuilder(address.province);
        if (!address.city.equals(address.province)) {
            format.append(address.city);
        }
        format.append(address.district).append(address.township).append(street).append(number);
        address.formatAddress = format.toString();
        return address;
    }
}
