/*
 * Stores the data package of one SIM of a device as a row managed by DBDeviceSimTrafficUsageDao;
 * deviceId groups a device's SIMs and order keeps them in the server's sequence.
 */
package com.mibetro.smartmirror.model;

/**
 * One SIM of a device and its data package (simHomestreamSearch); a device may have several, in
 * order.
 */
public class DBDeviceSimTrafficUsage {

    /**
     * The one-argument constructor sets only imsi, leaving the device, totals and order null.
     */
    private String imsi;
    private String deviceId;
    /**
     * In bytes.
     */
    private Long total;
    /**
     * In bytes.
     */
    private Long used;
    /**
     * Position in the server's list (DeviceCacheManager.saveSimTrafficUsages).
     */
    private Integer order;

    public DBDeviceSimTrafficUsage() {
    }

    public DBDeviceSimTrafficUsage(String imsi) {
        this.imsi = imsi;
    }

    /**
     * Arguments follow the field order; total comes before used and both are Long, so swapping
     * them compiles.
     */
    public DBDeviceSimTrafficUsage(String imsi, String deviceId, Long total, Long used, Integer order) {
        this.imsi = imsi;
        this.deviceId = deviceId;
        this.total = total;
        this.used = used;
        this.order = order;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    /**
     * Remaining bytes are total minus used: 1 073 741 824 and 268 435 456 leave 805 306 368, which
     * is 768 MiB; both are boxed, so check each for null before the subtraction.
     */
    public Long getUsed() {
        return used;
    }

    public void setUsed(Long used) {
        this.used = used;
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * Sorting a device's rows by this value restores the list as the server sent it; it is boxed
     * and may be null.
     */
    public void setOrder(Integer order) {
        this.order = order;
    }
}
