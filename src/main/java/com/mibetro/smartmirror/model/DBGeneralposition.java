/*
 * Stores one of the account's saved addresses as a row managed by DBGeneralpositionDao, with its
 * type, coordinates and address text as plain fields.
 */
package com.mibetro.smartmirror.model;

/**
 * The account's home (positionType 1) or company (2) address; one row per type.
 */
public class DBGeneralposition {

    /**
     * Row id; the one-argument constructor sets only this field.
     */
    private Long id;
    /**
     * Boxed, so an unset type is null and matches neither 1 nor 2; compare with equals.
     */
    private Integer positionType;
    /**
     * Kept as strings like DBCollectionposition, so the two classes can copy coordinates across
     * without conversion.
     */
    private String coordinatesLat;
    private String coordinatesLng;
    private String coordinatesPoi;
    private String address;

    public DBGeneralposition() {
    }

    public DBGeneralposition(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order, and the four text fields after positionType are all
     * strings, so swapped arguments compile and land in the wrong columns.
     */
    public DBGeneralposition(Long id, Integer positionType, String coordinatesLat, String coordinatesLng, String coordinatesPoi, String address) {
        this.id = id;
        this.positionType = positionType;
        this.coordinatesLat = coordinatesLat;
        this.coordinatesLng = coordinatesLng;
        this.coordinatesPoi = coordinatesPoi;
        this.address = address;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getPositionType() {
        return positionType;
    }

    public void setPositionType(Integer positionType) {
        this.positionType = positionType;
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
