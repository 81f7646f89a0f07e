/*
 * Stand-in for com.amap.api.services.geocoder.RegeocodeAddress of the AMap search SDK, which is
 * not served. Fields that are not known are empty strings and empty lists, as the service sends
 * them.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    String formatAddress = "";
    String province = "";
    String city = "";
    String district = "";
    String township = "";
    String neighborhood = "";
    String building = "";
    StreetNumber streetNumber;
    List<RegeocodeRoad> roads = new ArrayList<>();
    List<PoiItem> pois = new ArrayList<>();
    List<AoiItem> aois = new ArrayList<>();
    List<BusinessArea> businessAreas = new ArrayList<>();

    RegeocodeAddress() {
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getBuilding() {
        return building;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    /** The place book has no areas of interest: always empty. */
    public List<AoiItem> getAois() {
        return aois;
    }

    /** The place book has no business areas: always empty. */
    public List<BusinessArea> getBusinessAreas() {
        return businessAreas;
    }
}
