/*
 * Carries six device properties through plain getters and setters; five are Strings and one is a
 * boxed Long, and none is checked or converted on the way in.
 */
package com.mibetro.dashcam.model.hisi;

public class HisiDeviceAttr {
    private String name;
    private String softversion;
    private String softversion_date;
    /**
     * Boxed so that an absent value can be null rather than 0.
     */
    private Long devchannel;
    private String devts;
    private String guidemode;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getSoftversion() {
        return softversion;
    }
    public void setSoftversion(String softversion) {
        this.softversion = softversion;
    }
    public String getSoftversion_date() {
        return softversion_date;
    }
    public void setSoftversion_date(String softversion_date) {
        this.softversion_date = softversion_date;
    }
    public Long getDevchannel() {
        // Yields null until setDevchannel runs; unboxing that into a long throws
        // NullPointerException.
        return devchannel;
    }
    public void setDevchannel(Long devchannel) {
        this.devchannel = devchannel;
    }
    public String getDevts() {
        return devts;
    }


    public void setDevts(String devts) {
        this.devts = devts;
    }

    public String getGuidemode() {
        return guidemode;
    }

    public void setGuidemode(String guidemode) {
        this.guidemode = guidemode;
    }
}
