/*
 * Collects one flat menu state of text properties plus a single String array, each behind a getter
 * and setter that store or return the value unchanged. Fields are declared in scattered blocks,
 * some after their accessors; Java gives every field class-wide scope, so placement does not
 * affect behaviour. Several field names repeat those in HisiAdasAttr, HisiEdogAttr and
 * HisiParkingMonitorAttr, but no code links them, so keeping those objects in step with this one
 * is up to callers. All fields start null.
 */
package com.mibetro.dashcam.model.hisi;

public class HisiMenu {
    /**
     * The upper-case first letter is kept as is; the setter's lower-case parameter is a different
     * name, so the plain assignment there reaches the field without this.
     */
    private String Parking_on;
    private String Parking_entertime;
    private String Parking_threshold;
    private String lapserec_on;
    private String adas_on;
    private String adas_limber_launch;

    private String enablewifi;
    private String bootmusic;
    private String audioin_mute;
    private String screenautosleep_time;
    /**
     * The time is kept as text with no format check, and parsing it is left to callers.
     */
    private String systime;
    private String soundcontrol_level;
    private String collision_level;
    private String volume;
    private String voicecontrolenable;
    private String wifibootenable;
    private String language_default;

    /**
     * Like the rest of the fields, these are free text, so any string, including an empty one, is
     * stored without complaint.
     */
    private String videoencode;
    private String resolution;
    private String splittime;
    private String wdr_enable;
    private String rearview;
    private String P1N0enable;
    private String backsensorrec;

    /**
     * This is the only array property, and its accessors pass the same array reference in and out.
     */
    private String[] language_support;
    private String car_warning;
    private String lcdbrightness;
    private String screensaver_time;

    public String getEnablewifi() {
        return enablewifi;
    }

    public void setEnablewifi(String enablewifi) {
        // The field and the parameter share a name, so the this prefix is what keeps the value
        // from being lost.
        this.enablewifi = enablewifi;
    }

    public String getBootmusic() {
        return bootmusic;
    }

    public void setBootmusic(String bootmusic) {
        this.bootmusic = bootmusic;
    }

    public String getAudioin_mute() {
        return audioin_mute;
    }

    public void setAudioin_mute(String audioin_mute) {
        this.audioin_mute = audioin_mute;
    }

    public String getScreenautosleep_time() {
        return screenautosleep_time;
    }

    public void setScreenautosleep_time(String screenautosleep_time) {
        this.screenautosleep_time = screenautosleep_time;
    }

    public String getSystime() {
        return systime;
    }

    public void setSystime(String systime) {
        this.systime = systime;
    }

    public String getSoundcontrol_level() {
        return soundcontrol_level;
    }

    public void setSoundcontrol_level(String soundcontrol_level) {
        this.soundcontrol_level = soundcontrol_level;
    }

    public String getCollision_level() {
        return collision_level;
    }

    public void setCollision_level(String collision_level) {
        this.collision_level = collision_level;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Declared mid-class among accessors, these still belong to the same object as the fields
     * above.
     */
    private String edog_on;
    private String edog_ratelimit_enable;
    private String edog_photo_enable;

    public String getVideoencode() {
        return videoencode;
    }

    public void setVideoencode(String videoencode) {
        this.videoencode = videoencode;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getParking_on() {
        return Parking_on;
    }

    public void setParking_on(String parking_on) {
        // parking_on and Parking_on differ only in case, which Java treats as distinct names, so
        // this line writes the field.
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

    public String getLapserec_on() {
        return lapserec_on;
    }

    public void setLapserec_on(String lapserec_on) {
        this.lapserec_on = lapserec_on;
    }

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
        // Plain overwrite: the earlier value is dropped, and no other object is told of the
        // change.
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

    /**
     * Declared after getAdas_lane_departure and setAdas_lane_departure use it; this is legal
     * because field scope covers the whole class body.
     */
    private String adas_lane_departure;

    /**
     * Same late declaration as the field above; the accessors earlier in the class already refer
     * to these two.
     */
    private String adas_limber_crash;
    private String adas_environment_lable;

    public String getEdog_on() {
        return edog_on;
    }

    public void setEdog_on(String edog_on) {
        this.edog_on = edog_on;
    }

    public String getEdog_ratelimit_enable() {
        return edog_ratelimit_enable;
    }

    public void setEdog_ratelimit_enable(String edog_ratelimit_enable) {
        this.edog_ratelimit_enable = edog_ratelimit_enable;
    }

    public String getEdog_photo_enable() {
        return edog_photo_enable;
    }

    public void setEdog_photo_enable(String edog_photo_enable) {
        this.edog_photo_enable = edog_photo_enable;
    }

    public String getWifibootenable() {
        return wifibootenable;
    }

    public void setWifibootenable(String wifibootenable) {
        this.wifibootenable = wifibootenable;
    }

    public String getP1N0enable() {
        return P1N0enable;
    }

    public void setP1N0enable(String p1N0enable) {
        // The case difference between p1N0enable and P1N0enable is what lets this assignment reach
        // the field without this.
        P1N0enable = p1N0enable;
    }

    public String getVoicecontrolenable() {
        return voicecontrolenable;
    }

    public void setVoicecontrolenable(String voicecontrolenable) {
        this.voicecontrolenable = voicecontrolenable;
    }

    public String getBacksensorrec() {
        return backsensorrec;
    }

    public void setBacksensorrec(String backsensorrec) {
        this.backsensorrec = backsensorrec;
    }

    public String getRearview() {
        return rearview;
    }

    public void setRearview(String rearview) {
        this.rearview = rearview;
    }

    public String getSplittime() {
        return splittime;
    }

    public void setSplittime(String splittime) {
        this.splittime = splittime;
    }

    public String getWdr_enable() {
        return wdr_enable;
    }

    public void setWdr_enable(String wdr_enable) {
        this.wdr_enable = wdr_enable;
    }

    public String getCar_warning() {
        return car_warning;
    }

    public void setCar_warning(String car_warning) {
        this.car_warning = car_warning;
    }

    public String getLanguage_default() {
        return language_default;
    }

    public void setLanguage_default(String language_default) {
        this.language_default = language_default;
    }

    public String[] getLanguage_support() {
        // Returns the stored array, not a copy, so a caller that writes into it changes this
        // object's state.
        return language_support;
    }

    public void setLanguage_support(String[] language_support) {
        // Stores the caller's array by reference; null is accepted and later returned by
        // getLanguage_support.
        this.language_support = language_support;
    }

    public String getLcdbrightness() {
        return lcdbrightness;
    }

    public void setLcdbrightness(String lcdbrightness) {
        this.lcdbrightness = lcdbrightness;
    }

    public String getScreensaver_time() {
        return screensaver_time;
    }

    public void setScreensaver_time(String screensaver_time) {
        // None of the setters depends on another, so a caller may fill this object in any order.
        this.screensaver_time = screensaver_time;
    }

    /**
     * This is the last field, declared just above its accessors, and like the others it starts
     * null.
     */
    private String logo_watermark;

    public String getLogo_watermark() {
        return logo_watermark;
    }

    public void setLogo_watermark(String logo_watermark) {
        this.logo_watermark = logo_watermark;
    }
}
