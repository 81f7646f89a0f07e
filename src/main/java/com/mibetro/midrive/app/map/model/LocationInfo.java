/*
 * Mutable holder for one location fix, filled through its setters and handed to
 * LocationCallback.onLocation. It does no checking or conversion of its own: each getter returns
 * exactly what was last set, and fields never set keep Java defaults, null for strings and 0 for
 * numbers.
 */
package com.mibetro.midrive.app.map.model;

/**
 * One location fix. errorCode is 0 for a good fix; coordinates are in the map's system.
 */
public class LocationInfo {
    /**
     * Both coordinates start at 0.0, a real point on the globe, so an unset position cannot be
     * told from one at 0,0; test errorCode first.
     */
    private double latitude;
    private double longitude;
    private String address;
    private String country;
    private String province;
    private String city;
    private String cityCode;
    private String district;
    private String street;
    private String streetNum;
    private String poiName;
    /**
     * Defaults to 0, the value meaning a good fix, so an object whose code was never set reads as
     * successful; whoever fills a failed fix must set it.
     */
    private int errorCode;
    /**
     * Text that goes with errorCode; it stays null unless set, even for a failed fix.
     */
    private String errorInfo;
    /**
     * Stored as received; this class gives its values no meaning of its own.
     */
    private int locationType;
    private String locationDetail;
    /**
     * 0 both when no satellites were used and when the count was never set.
     */
    private int satellites;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public String getLocationDetail() {
        return locationDetail;
    }

    public void setLocationDetail(String locationDetail) {
        this.locationDetail = locationDetail;
    }

    public int getSatellites() {
        return satellites;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }
}
