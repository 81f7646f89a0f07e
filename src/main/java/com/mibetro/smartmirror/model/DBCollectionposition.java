/*
 * Stores one collected place as a row managed by DBCollectionpositionDao, registered in
 * DaoSession; it is a plain holder with three constructors and a getter and setter for each of its
 * six fields.
 */
package com.mibetro.smartmirror.model;

/**
 * A place the account collected (at most five), keyed by the server's record id.
 */
public class DBCollectionposition {

    /**
     * The server's record id; the one-argument constructor sets only this field and leaves the
     * other five null.
     */
    private Long recordId;
    private String addressName;
    /**
     * Coordinates are strings here, unlike the Double fields of DBSearchPoi, so a value read from
     * one must be converted before it is stored in the other.
     */
    private String coordinatesLat;
    private String coordinatesLng;
    private String coordinatesPoi;
    private String address;

    /**
     * Needed for building an empty record that setters then fill in.
     */
    public DBCollectionposition() {
    }

    public DBCollectionposition(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * Arguments follow the field order; latitude comes before longitude and all five text fields
     * are strings, so swapping two of them still compiles but stores the values in the wrong
     * columns.
     */
    public DBCollectionposition(Long recordId, String addressName, String coordinatesLat, String coordinatesLng, String coordinatesPoi, String address) {
        this.recordId = recordId;
        this.addressName = addressName;
        this.coordinatesLat = coordinatesLat;
        this.coordinatesLng = coordinatesLng;
        this.coordinatesPoi = coordinatesPoi;
        this.address = address;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getCoordinatesLat() {
        return coordinatesLat;
    }

    public void setCoordinatesLat(String coordinatesLat) {
        this.coordinatesLat = coordinatesLat;
    }

    public String getCoordinatesLng() {
        return coordinatesLng;
    }

    public void setCoordinatesLng(String coordinatesLng) {
        this.coordinatesLng = coordinatesLng;
    }

    public String getCoordinatesPoi() {
        return coordinatesPoi;
    }

    public void setCoordinatesPoi(String coordinatesPoi) {
        this.coordinatesPoi = coordinatesPoi;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
