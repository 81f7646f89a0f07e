/*
 * Plain holder for one home stream card with three constructors: empty, key only, and all seven
 * fields in declaration order. Every field is a nullable wrapper, so any value left out stays null
 * rather than 0, and callers must check before unboxing.
 */
package com.mibetro.midrive.app.model;

/**
 * One card of the home stream. type 1 device, 2 account, 3 notify, 4 empty (see
 * HomeStreamAdapter). tipId is the server id and also the paging cursor.
 */
public class DBAccountHomeStreamTip {

    /**
     * Key of the card; with the one-argument constructor every other field stays null.
     */
    private Long tipId;
    /**
     * A null type matches none of the card kinds listed above, and unboxing it, as a switch would,
     * throws NullPointerException.
     */
    private Integer type;
    private Integer deviceType;
    private Integer deviceModule;
    private String deviceId;
    private String advertisementId;
    private Integer shortcutId;

    public DBAccountHomeStreamTip() {
    }

    public DBAccountHomeStreamTip(Long tipId) {
        this.tipId = tipId;
    }

    /**
     * Arguments follow field order; deviceType and deviceModule sit next to each other as
     * Integers, so swapping them compiles without warning.
     */
    public DBAccountHomeStreamTip(Long tipId, Integer type, Integer deviceType, Integer deviceModule, String deviceId, String advertisementId, Integer shortcutId) {
        this.tipId = tipId;
        this.type = type;
        this.deviceType = deviceType;
        this.deviceModule = deviceModule;
        this.deviceId = deviceId;
        this.advertisementId = advertisementId;
        this.shortcutId = shortcutId;
    }

    public Long getTipId() {
        return tipId;
    }

    public void setTipId(Long tipId) {
        this.tipId = tipId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Integer getDeviceModule() {
        return deviceModule;
    }

    public void setDeviceModule(Integer deviceModule) {
        this.deviceModule = deviceModule;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAdvertisementId() {
        return advertisementId;
    }

    public void setAdvertisementId(String advertisementId) {
        this.advertisementId = advertisementId;
    }

    public Integer getShortcutId() {
        return shortcutId;
    }

    public void setShortcutId(Integer shortcutId) {
        this.shortcutId = shortcutId;
    }
}
