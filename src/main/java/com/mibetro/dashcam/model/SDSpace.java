/*
 * Holds a card-space breakdown as five text properties behind plain getters and setters. Values
 * stay Strings with no parsing, and nothing checks that the four category values add up to the
 * total or stay below it, so any arithmetic must parse them and handle null first.
 */
package com.mibetro.dashcam.model;

public class SDSpace {
    private String totalSpace;
    private String photoSpace;
    private String eventSpace;
    private String normalSpace;
    private String parkSpace;

    public String getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(String totalSpace) {
        this.totalSpace = totalSpace;
    }

    public String getPhotoSpace() {
        return photoSpace;
    }

    public void setPhotoSpace(String photoSpace) {
        this.photoSpace = photoSpace;
    }

    public String getEventSpace() {
        return eventSpace;
    }

    public void setEventSpace(String eventSpace) {
        this.eventSpace = eventSpace;
    }

    public String getNormalSpace() {
        return normalSpace;
    }

    public void setNormalSpace(String normalSpace) {
        this.normalSpace = normalSpace;
    }

    public String getParkSpace() {
        return parkSpace;
    }

    public void setParkSpace(String parkSpace) {
        this.parkSpace = parkSpace;
    }
}
