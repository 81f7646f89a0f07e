/*
 * Stand-in for com.amap.api.location.AMapLocation of the AMap location SDK, which is not served:
 * a location fix in map coordinates (GCJ-02) with its address. Address fields that are not known
 * are empty strings; errorCode is 0 for a good fix.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** No fix: neither GPS nor network location could be had. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 13;
    public static final int LOCATION_TYPE_GPS = 1;

    int errorCode = LOCATION_SUCCESS;
    String errorInfo = "success";
    int locationType;
    String locationDetail = "";
    String country = "";
    String province = "";
    String city = "";
    String cityCode = "";
    String district = "";
    String street = "";
    String streetNum = "";
    String poiName = "";
    String address = "";
    int satellites;

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getLocationDetail() {
        return locationDetail;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getAddress() {
        return address;
    }

    public int getSatellites() {
        return satellites;
    }
}
