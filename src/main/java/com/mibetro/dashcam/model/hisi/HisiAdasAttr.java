/*
 * Holds five text properties, each behind a getter and setter with no validation. HisiMenu
 * declares fields with the same names, yet the two classes share no code or type, so a value
 * changed in one object never reaches the other unless a caller copies it.
 */
package com.mibetro.dashcam.model.hisi;

public class HisiAdasAttr {
    /**
     * Kept as a String, so comparisons against expected values must use equals rather than ==,
     * which compares references.
     */
    private String adas_on;
    private String adas_limber_launch;
    private String adas_lane_departure;
    private String adas_limber_crash;
    private String adas_environment_lable;

    public String getAdas_on() {
        return adas_on;
    }

    public void setAdas_on(String adas_on) {
        this.adas_on = adas_on;
    }

    public String getAdas_limber_launch() {
        return adas_limber_launch;
    }

    public void setAdas_limber_launch(String adas_limber_launch) {
        this.adas_limber_launch = adas_limber_launch;
    }

    public String getAdas_lane_departure() {
        return adas_lane_departure;
    }

    public void setAdas_lane_departure(String adas_lane_departure) {
        this.adas_lane_departure = adas_lane_departure;
    }

    public String getAdas_limber_crash() {
        return adas_limber_crash;
    }

    public void setAdas_limber_crash(String adas_limber_crash) {
        this.adas_limber_crash = adas_limber_crash;
    }

    public String getAdas_environment_lable() {
        return adas_environment_lable;
    }

    public void setAdas_environment_lable(String adas_environment_lable) {
        this.adas_environment_lable = adas_environment_lable;
    }
}
