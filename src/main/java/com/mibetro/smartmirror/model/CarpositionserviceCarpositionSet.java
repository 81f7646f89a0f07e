/*
 * Holds a car position reply as plain fields with getters and setters; nothing is parsed or
 * checked here, so any field is null when the reply leaves it out.
 */
package com.mibetro.smartmirror.model;

/**
 * Where the mirror last reported its car (getCarpostionDes) and the parking photo
 * (getCarpostionPic). carStatus 2 is parked, 3 disconnected, anything else running.
 */
public class CarpositionserviceCarpositionSet {
    /**
     * Latitude and longitude are kept as strings, so callers must parse them before using them as
     * numbers and must handle null or non-numeric text.
     */
    private String coordinatesLat;
    private String coordinatesLng;
    /**
     * Boxed, so an absent status reads as null; compare with equals or check for null first, since
     * unboxing null throws.
     */
    private Integer carStatus;
    private Long updateTimeStamp;
    private String parkPicUrl;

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

    public Integer getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(Integer carStatus) {
        this.carStatus = carStatus;
    }

    public Long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(Long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public String getParkPicUrl() {
        return parkPicUrl;
    }

    public void setParkPicUrl(String parkPicUrl) {
        this.parkPicUrl = parkPicUrl;
    }
}
