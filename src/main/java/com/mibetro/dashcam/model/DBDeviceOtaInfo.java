/*
 * Plain mutable record of one firmware check, keyed by deviceId, with a getter and a setter per
 * field. Its constructors give an empty record, a record holding only the device id, or a record
 * filled in one call. No field is checked, and any field that is not set reads back as null.
 */
package com.mibetro.dashcam.model;

/**
 * Firmware check result of one device (reply of checkNewRomFromApp), stored under its device id.
 */
public class DBDeviceOtaInfo {
    private String deviceId;
    private String version;
    /**
     * True when the server offers a newer firmware.
     */
    private Boolean newVersion;
    private String fileUrl;
    private String fileMd5;
    /**
     * Bytes.
     */
    private Long fileSize;
    /**
     * Milliseconds since the epoch.
     */
    private Long releaseTime;
    /**
     * Release notes, one line per "\n".
     */
    private String desc;
    /**
     * When the check was stored (ms).
     */
    private Long queryTime;

    public DBDeviceOtaInfo() {
    }

    /**
     * Leaves every other field null, including newVersion, so the record says nothing about
     * available firmware until it is filled in.
     */
    public DBDeviceOtaInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The arguments run in field order, and fileSize, releaseTime and queryTime are all Long, so
     * swapping two of them still compiles and silently stores the wrong values.
     */
    public DBDeviceOtaInfo(String deviceId, String version, Boolean newVersion, String fileUrl, String fileMd5, Long fileSize, Long releaseTime, String desc, Long queryTime) {
        this.deviceId = deviceId;
        this.version = version;
        this.newVersion = newVersion;
        this.fileUrl = fileUrl;
        this.fileMd5 = fileMd5;
        this.fileSize = fileSize;
        this.releaseTime = releaseTime;
        this.desc = desc;
        this.queryTime = queryTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Boxed, so testing the result directly in an if statement unboxes it and throws
     * NullPointerException while it is unset.
     */
    public Boolean getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(Boolean newVersion) {
        this.newVersion = newVersion;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * A millisecond value, so new Date(getReleaseTime()) gives the release instant with no
     * scaling.
     */
    public Long getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(Long releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Long getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(Long queryTime) {
        this.queryTime = queryTime;
    }
}
