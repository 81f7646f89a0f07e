/*
 * Holds one parsed GPS sample as plain fields with getters and setters and no checks. toString
 * prints each coordinate with its reference character in front.
 */
package com.mibetro.midrive.viewer;

/**
 * One GPS sample stored in a video: the second of the video it belongs to, fix, speed (km/h)
 * and the coordinates as printed.
 */
public class GpsRecord {

    private int version;
    private int fixStatus;
    private int time;
    private int speed;
    /**
     * The reference character is kept apart from the coordinate text and is joined to it only in
     * toString.
     */
    private char latitudeRef;
    private String latitude;
    private char longitudeRef;
    private String longitude;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getFixStatus() {
        return fixStatus;
    }

    public void setFixStatus(int fixStatus) {
        this.fixStatus = fixStatus;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public char getLatitudeRef() {
        return latitudeRef;
    }

    public void setLatitudeRef(char latitudeRef) {
        this.latitudeRef = latitudeRef;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public char getLongitudeRef() {
        return longitudeRef;
    }

    public void setLongitudeRef(char longitudeRef) {
        this.longitudeRef = longitudeRef;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // The reference char goes directly before the text, so 'N' and "22.5" give
        // "latitude=N22.5". An unset record shows 0 for the numbers and null for the coordinate
        // text.
        return "GpsRecord{version=" + version + ", fixStatus=" + fixStatus + ", time=" + time
                + ", speed=" + speed + ", latitude=" + latitudeRef + latitude
                + ", longitude=" + longitudeRef + longitude + "}";
    }
}
