/*
 * Caches the outcome of one firmware check for one device as a row managed by DBDeviceOtaInfoDao;
 * it holds the version found, its file and notes, and the time the row was saved.
 */
package com.mibetro.smartmirror.model;

/**
 * The last firmware check of a device (checkNewRomFromApp); one row per device.
 */
public class DBDeviceOtaInfo {

    /**
     * The device this check belongs to; the one-argument constructor sets only this field.
     */
    private String deviceId;
    /**
     * Boxed Boolean, so it has three states: true, false, and null when not set; test it with
     * Boolean.TRUE.equals rather than by unboxing.
     */
    private Boolean newVersion;
    private String version;
    /**
     * In milliseconds since the epoch.
     */
    private Long releaseTime;
    /**
     * In bytes.
     */
    private Long fileSize;
    private String fileUrl;
    private String fileMd5;
    /**
     * Release notes, one line per change.
     */
    private String desc;
    /**
     * Set on every save (DatabaseManager.saveDeviceOtaInfo); RomCheckRequest reuses a row younger
     * than 5 s.
     */
    private Long queryTime;

    public DBDeviceOtaInfo() {
    }

    public DBDeviceOtaInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Nine arguments in field order; releaseTime, fileSize and queryTime are all Long and fileUrl,
     * fileMd5 and desc are all String, so a swapped pair compiles without error and stores wrong
     * data.
     */
    public DBDeviceOtaInfo(String deviceId, Boolean newVersion, String version, Long releaseTime, Long fileSize, String fileUrl, String fileMd5, String desc, Long queryTime) {
        this.deviceId = deviceId;
        this.newVersion = newVersion;
        this.version = version;
        this.releaseTime = releaseTime;
        this.fileSize = fileSize;
        this.fileUrl = fileUrl;
        this.fileMd5 = fileMd5;
        this.desc = desc;
        this.queryTime = queryTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Boolean getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(Boolean newVersion) {
        this.newVersion = newVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(Long releaseTime) {
        this.releaseTime = releaseTime;
    }

    /**
     * Bytes to mebibytes is a division by 1 048 576, so 5 242 880 returns 5; check for null before
     * unboxing.
     */
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Age is the current time minus this value: a row saved at 10 000 ms and read at 13 000 ms is
     * 3 000 ms old and is reused, read at 16 000 ms it is 6 000 ms old and a fresh check is made.
     */
    public Long getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(Long queryTime) {
        this.queryTime = queryTime;
    }
}
