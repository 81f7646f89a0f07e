/*
 * A plain bean for one parking-monitor video: its identifiers, playback and cover URLs, start and
 * end time and coordinates, storage keys, device descriptors, owning user and car, event status
 * and codec. All of these are set and read through unchecked accessors. toString prints only part
 * of the record: it leaves out the four coordinates, eventStatus, accountCarName,
 * accountCarLicense and codec.
 */
package com.mibetro.midrive.app.model;

/**
 * Description: 停车监控视频
 */

public class ParkMonitorVideo {

    /**
     * id and videoId are separate fields, and nothing here keeps them equal.
     * NotifyParkingMonitorMsgBody uses a videoId string as its "video_id" extra.
     */
    private String id;
    private String videoId;
    private String deviceId;
    private String videoUrl;
    private String coverUrl;
    /**
     * All four coordinates are Strings, so they must be parsed before any numeric use, and either
     * null or empty may arrive.
     */
    private String startCoordinatesLat;
    private String startCoordinatesLng;
    private String endCoordinatesLat;
    private String endCoordinatesLng;
    /**
     * The field is spelled loaclName, and the getter and setter use the same spelling. Mapping
     * through these accessors therefore expects the key "loaclName".
     */
    private String loaclName;

    private String qiniuKey;
    private String qiniuCoverKey;

    /**
     * These are boxed Longs that stay null when unset. FeedPic keeps type and module as Integer
     * instead.
     */
    private Long type;
    private Long module;
    private Long channel;
    private Long userId;
    /**
     * accountCarId is a Long here but a String in FeedPic and in NotifyParkingMonitorMsgBody, so
     * ids need conversion when they move between these classes.
     */
    private Long accountCarId;

    /**
     * A primitive int, so an unset value reads as 0, unlike FeedPic's boxed Integer of the same
     * name.
     */
    private int qiniuSychronized;

    /**
     * A boxed Short, so it stays null until set, and unboxing it without a check throws.
     */
    private Short eventStatus;

    private String accountCarName;
    private String accountCarLicense;

    private String userName;

    /**
     * Primitive longs default to 0, so 0 is the only sign that a time was never set. endTime minus
     * startTime gives the duration in whatever unit the values carry.
     */
    private long startTime;
    private long endTime;
    /**
     * A free-form String; no allowed values are checked here.
     */
    private String codec;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Short getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(Short eventStatus) {
        this.eventStatus = eventStatus;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public Long getModule() {
        return module;
    }

    public void setModule(Long module) {
        this.module = module;
    }

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getAccountCarId() {
        return accountCarId;
    }

    public void setAccountCarId(Long accountCarId) {
        this.accountCarId = accountCarId;
    }

    public String getAccountCarName() {
        return accountCarName;
    }

    public void setAccountCarName(String accountCarName) {
        this.accountCarName = accountCarName;
    }

    public String getAccountCarLicense() {
        return accountCarLicense;
    }

    public void setAccountCarLicense(String accountCarLicense) {
        this.accountCarLicense = accountCarLicense;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getStartCoordinatesLat() {
        return startCoordinatesLat;
    }

    public void setStartCoordinatesLat(String startCoordinatesLat) {
        this.startCoordinatesLat = startCoordinatesLat;
    }

    public String getStartCoordinatesLng() {
        return startCoordinatesLng;
    }

    public void setStartCoordinatesLng(String startCoordinatesLng) {
        this.startCoordinatesLng = startCoordinatesLng;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getEndCoordinatesLat() {
        return endCoordinatesLat;
    }

    public void setEndCoordinatesLat(String endCoordinatesLat) {
        this.endCoordinatesLat = endCoordinatesLat;
    }

    public String getEndCoordinatesLng() {
        return endCoordinatesLng;
    }

    public void setEndCoordinatesLng(String endCoordinatesLng) {
        this.endCoordinatesLng = endCoordinatesLng;
    }

    public String getLoaclName() {
        return loaclName;
    }

    public void setLoaclName(String loaclName) {
        this.loaclName = loaclName;
    }

    public String getQiniuKey() {
        return qiniuKey;
    }

    public void setQiniuKey(String qiniuKey) {
        this.qiniuKey = qiniuKey;
    }

    public String getQiniuCoverKey() {
        return qiniuCoverKey;
    }

    public void setQiniuCoverKey(String qiniuCoverKey) {
        this.qiniuCoverKey = qiniuCoverKey;
    }

    public int getQiniuSychronized() {
        return qiniuSychronized;
    }

    public void setQiniuSychronized(int qiniuSychronized) {
        this.qiniuSychronized = qiniuSychronized;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not, so an unset id prints as
        // id='null' while an unset type prints as type=null.
        return "ParkMonitorVideo{" +
                "id='" + id + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", videoId='" + videoId + '\'' +
                ", type=" + type +
                ", module=" + module +
                ", channel=" + channel +
                ", userId=" + userId +
                ", accountCarId=" + accountCarId +
                ", userName='" + userName + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", loaclName='" + loaclName + '\'' +
                ", qiniuKey='" + qiniuKey + '\'' +
                ", qiniuCoverKey='" + qiniuCoverKey + '\'' +
                ", qiniuSychronized=" + qiniuSychronized +
                '}';
    }

}
