package com.mibetro.smartmirror.model;

/**
 * A device's data usage of the last month; rows are only ever removed with the device.
 */
public class DBLastMonthDataUsage {

    private String deviceId;

    public DBLastMonthDataUsage() {
    }

    public DBLastMonthDataUsage(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
