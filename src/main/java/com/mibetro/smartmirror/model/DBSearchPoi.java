/*
 * Stores one picked search result as a row managed by DBSearchPoiDao, holding its name, address,
 * coordinates and the time it was picked.
 */
package com.mibetro.smartmirror.model;

/**
 * A place the user picked from a search, kept as search history (newest by time first, at most
 * 20: DatabaseManager.trimSearchPois).
 */
public class DBSearchPoi {

    /**
     * Row id; the one-argument constructor sets only this field.
     */
    private Long id;
    private String name;
    private String address;
    /**
     * Latitude and longitude are Double here, unlike the string coordinates of the saved-address
     * classes.
     */
    private Double latitude;
    private Double longitude;
    /**
     * When it was last picked, in milliseconds since the epoch.
     */
    private Long time;

    public DBSearchPoi() {
    }

    public DBSearchPoi(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order; latitude precedes longitude and both are Double, so
     * swapping them compiles.
     */
    public DBSearchPoi(Long id, String name, String address, Double latitude, Double longitude, Long time) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Long getTime() {
        return time;
    }

    /**
     * Setting this to the current time when a place is picked again moves it to the front of the
     * newest-first history; with 21 rows the trim keeps the 20 with the largest times.
     */
    public void setTime(Long time) {
        this.time = time;
    }
}
