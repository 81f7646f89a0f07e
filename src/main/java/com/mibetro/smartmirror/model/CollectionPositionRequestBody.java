/*
 * Carries a position to be sent as a request: an address name, latitude, longitude, a
 * point-of-interest value and an address, all stored as strings. Nothing parses or validates the
 * coordinate text, so whatever format the caller puts in is what gets sent.
 */
package com.mibetro.smartmirror.model;

public class CollectionPositionRequestBody {
    String addressName;
    /**
     * Latitude and longitude are kept as text, so precision and format are set entirely by the
     * caller.
     */
    String coordinatesLat;
    String coordinatesLng;
    String coordinatesPoi;
    String address;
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

    @Override
    public String toString() {
        // Wraps every field in single quotes. An unset field prints as 'null', which keeps a
        // missing value distinguishable from an empty one in logs.
        return "CollectionPositionRequestBody{" +
                "addressName='" + addressName + '\'' +
                ", coordinatesLat='" + coordinatesLat + '\'' +
                ", coordinatesLng='" + coordinatesLng + '\'' +
                ", coordinatesPoi='" + coordinatesPoi + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
