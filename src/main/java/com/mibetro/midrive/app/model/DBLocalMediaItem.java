/*
 * Data holder for one locally saved media file. The no-argument, name-only and eleven-argument
 * constructors fill fields directly, and each getter returns its field as stored, so every value,
 * the file name included, may be null.
 */
package com.mibetro.midrive.app.model;

/**
 * A photo or video saved on the phone, keyed by file name. type 0 video, 1 photo.
 */
public class DBLocalMediaItem {

    /**
     * The name-only constructor sets just this field, leaving the other ten null.
     */
    private String name;
    private String path;
    /**
     * Boxed Short, so a Java caller must pass (short) 0 or (short) 1; a plain int literal does not
     * convert to Short.
     */
    private Short type;
    private Long size;
    private Long createTimeStamp;
    private Long channel;
    private Integer deviceModule;
    private Integer deviceType;
    /**
     * Boxed Boolean rather than boolean, so unboxing getHevc() in a condition throws
     * NullPointerException when the value was never set.
     */
    private Boolean hevc;
    private String deviceId;
    private Integer from;

    public DBLocalMediaItem() {
    }

    public DBLocalMediaItem(String name) {
        this.name = name;
    }

    /**
     * Argument order follows field order; size, createTimeStamp and channel are all Long, and
     * deviceModule and deviceType are both Integer, so swapped arguments in either group still
     * compile.
     */
    public DBLocalMediaItem(String name, String path, Short type, Long size, Long createTimeStamp, Long channel, Integer deviceModule, Integer deviceType, Boolean hevc, String deviceId, Integer from) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.size = size;
        this.createTimeStamp = createTimeStamp;
        this.channel = channel;
        this.deviceModule = deviceModule;
        this.deviceType = deviceType;
        this.hevc = hevc;
        this.deviceId = deviceId;
        this.from = from;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Short getType() {
        return type;
    }

    public void setType(Short type) {
        this.type = type;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(Long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public Integer getDeviceModule() {
        return deviceModule;
    }

    public void setDeviceModule(Integer deviceModule) {
        this.deviceModule = deviceModule;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Boolean getHevc() {
        return hevc;
    }

    public void setHevc(Boolean hevc) {
        this.hevc = hevc;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }
}
