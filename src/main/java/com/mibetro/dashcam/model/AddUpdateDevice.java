package com.mibetro.dashcam.model;

/**
 * Body of addUpdateDevice and deleteDevice: the login token, the device record, its channel, the
 * request time and the signature.
 */
public class AddUpdateDevice {
    private String token;
    private DBDevice device;
    private Long channel;
    private String ts;
    private String sig;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DBDevice getDevice() {
        return device;
    }

    public void setDevice(DBDevice device) {
        this.device = device;
    }

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }
}
