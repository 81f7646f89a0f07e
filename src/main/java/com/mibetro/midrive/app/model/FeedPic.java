/*
 * A plain bean for one picture record: who took it, with which device and car, when and where, its
 * storage key and URLs, its status flags and its device descriptors. Every field is a reference
 * type, so each one is null until set, including the numeric ones, and no setter validates its
 * value.
 */
package com.mibetro.midrive.app.model;

public class FeedPic {

    private String id;

    private String deviceId;

    private String userId;

    private String accountCarId;

    /**
     * takeTime is a String while createTimeStamp is a Long, so the two need different handling
     * when they are compared or sorted.
     */
    private String takeTime;

    /**
     * Both coordinates are Strings, so callers must parse them before any numeric use and must
     * handle a null or empty value there.
     */
    private String coordinatesLat;

    private String coordinatesLng;

    private String poi;

    private String localName;

    /**
     * qiniuKey sits beside originUrl and compressUrl, but this class does not derive any of them
     * from the others, so each must be set on its own.
     */
    private String qiniuKey;

    private String originUrl;

    private String compressUrl;

    /**
     * These flags are Integer rather than int, so an unset flag stays null, which is distinct from
     * 0. Unboxing one without a check throws a NullPointerException.
     */
    private Integer qiniuSychronized;
    private Integer status;
    private Integer verified;

    /**
     * ext is an opaque String that this class never parses.
     */
    private String ext;

    private Long createTimeStamp;

    /**
     * The device fields differ in type: deviceChannel is a Long while deviceType and deviceModule
     * are Integer. In ParkMonitorVideo all three are Long, so values need conversion when copied
     * between the two classes.
     */
    private Integer deviceType;
    private Integer deviceModule;
    private Long deviceChannel;

    public Long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(Long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountCarId() {
        return accountCarId;
    }

    public void setAccountCarId(String accountCarId) {
        this.accountCarId = accountCarId;
    }

    public String getTakeTime() {
        return takeTime;
    }

    public void setTakeTime(String takeTime) {
        this.takeTime = takeTime;
    }

    public String getCoordinatesLat() {
        return coordinatesLat;
    }

    public void setCoordinatesLat(String coordinatesLat) {
        this.coordinatesLat = coordinatesLat;
    }

    public String getCoordinatesLng() {
        return coordinatesLng;
    }

    public void setCoordinatesLng(String coordinatesLng) {
        this.coordinatesLng = coordinatesLng;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getQiniuKey() {
        return qiniuKey;
    }

    public void setQiniuKey(String qiniuKey) {
        this.qiniuKey = qiniuKey;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public String getCompressUrl() {
        return compressUrl;
    }

    public void setCompressUrl(String compressUrl) {
        this.compressUrl = compressUrl;
    }

    public Integer getQiniuSychronized() {
        return qiniuSychronized;
    }

    public void setQiniuSychronized(Integer qiniuSychronized) {
        this.qiniuSychronized = qiniuSychronized;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getVerified() {
        return verified;
    }

    public void setVerified(Integer verified) {
        this.verified = verified;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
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

    public Long getDeviceChannel() {
        return deviceChannel;
    }

    public void setDeviceChannel(Long deviceChannel) {
        this.deviceChannel = deviceChannel;
    }
}
