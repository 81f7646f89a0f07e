/*
 * Holds three text properties behind plain accessors; HisiMenu has fields of the same names but no
 * shared code, so the two objects change independently.
 */
package com.mibetro.dashcam.model.hisi;

public class HisiParkingMonitorAttr {
    private String Parking_on;
    private String Parking_entertime;
    private String Parking_threshold;

    public String getParking_on() {
        return Parking_on;
    }

    public void setParking_on(String parking_on) {
        // Case alone separates parking_on from Parking_on, so this assignment writes the field.
        Parking_on = parking_on;
    }

    public String getParking_entertime() {
        return Parking_entertime;
    }

    public void setParking_entertime(String parking_entertime) {
        Parking_entertime = parking_entertime;
    }

    public String getParking_threshold() {
        return Parking_threshold;
    }

    public void setParking_threshold(String parking_threshold) {
        Parking_threshold = parking_threshold;
    }
}
