/*
 * Describes the video of a post with eleven fields, each a String or a boxed number, so each is
 * null until its setter runs. There is no constructor beyond the default and no logic.
 */
package com.mibetro.midrive.app.model;

/**
 * The video of a feed. codec is "H265" or "H264"; height is in pixels.
 */
public class FeedVideo {

    private String id;
    /**
     * Both videoUrl and compressVideoUrl are kept, and the class does not choose between them.
     */
    private String videoUrl;
    private String compressVideoUrl;
    private String coverUrl;
    private String poi;
    private String localName;
    /**
     * A String rather than an enum, so any other text the server sends is stored unchanged.
     */
    private String codec;
    private Integer playCount;
    /**
     * Only the height is stored, with no width, so an aspect ratio cannot be derived from this
     * object alone.
     */
    private Integer height;
    /**
     * deviceType and deviceModule have the same Integer types as the fields of the same names on
     * DBLocalMediaItem and PublishObject.Picture.
     */
    private Integer deviceType;
    private Integer deviceModule;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCompressVideoUrl() {
        return compressVideoUrl;
    }

    public void setCompressVideoUrl(String compressVideoUrl) {
        this.compressVideoUrl = compressVideoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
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

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public Integer getPlayCount() {
        return playCount;
    }

    public void setPlayCount(Integer playCount) {
        this.playCount = playCount;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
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
}
