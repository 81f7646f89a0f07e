package com.mibetro.smartmirror.model;

/**
 * One SIM of a device (simClickTrafficV2): the web page is opened for its imsi, the chooser
 * shows its number.
 */
public class SimTrafficQuery {
    private String imsi;
    private String msisdn;

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
}
