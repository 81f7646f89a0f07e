/*
 * Mutable record of one device binding: the owning user, device id, nickname, SSID and connect
 * key, channel, module, bind ability, bind mode, linked car, bind time, a local-data flag, and
 * creation and update timestamps. Every field is a boxed type, so null means "not set", and
 * nothing here validates or fills a value. DeviceWholeDetail carries one of these under the JSON
 * key "device". The three constructors fill nothing, only the id, or all sixteen fields.
 */
package com.mibetro.dashcam.model;

public class DBDevice{
    /**
     * Owner of the binding; Long, so reading it into a primitive long while null throws
     * NullPointerException.
     */
    private Long userId;
    private Integer type;
    private String deviceId;
    private String nickName;
    private String ssid;
    private String connectKey;
    private Long channel;
    private Integer module;
    private Integer bindAblity;
    private String bindAblityName;
    /**
     * 设备的绑定模式
     */
    private Integer bindType;
    private Long accountCarId;
    private Long bindTime;
    /**
     * Boolean rather than boolean: callers that test it with if (getLocalData()) throw
     * NullPointerException when it was never set.
     */
    private Boolean localData;
    /**
     * 创建时记录时间戳
     */
    private Long createTimeStamp;
    /**
     * 更新时记录时间戳
     */
    private Long updateTimeStamp;

    public DBDevice() {
    }

    /**
     * Only deviceId is set; every getter except getDeviceId returns null until its setter runs.
     */
    public DBDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Arguments are taken in field order. Several neighbours share a type (channel and
     * accountCarId, bindTime, createTimeStamp and updateTimeStamp are all Long; module, bindAblity
     * and bindType are all Integer), so swapping two of them still compiles and silently stores
     * values in the wrong fields.
     */
    public DBDevice(Long userId, Integer type, String deviceId, String nickName, String ssid, String connectKey, Long channel, Integer module, Integer bindAblity, String bindAblityName, Integer bindType, Long accountCarId, Long bindTime, Boolean localData, Long createTimeStamp, Long updateTimeStamp) {
        this.userId = userId;
        this.type = type;
        this.deviceId = deviceId;
        this.nickName = nickName;
        this.ssid = ssid;
        this.connectKey = connectKey;
        this.channel = channel;
        this.module = module;
        this.bindAblity = bindAblity;
        this.bindAblityName = bindAblityName;
        this.bindType = bindType;
        this.accountCarId = accountCarId;
        this.bindTime = bindTime;
        this.localData = localData;
        this.createTimeStamp = createTimeStamp;
        this.updateTimeStamp = updateTimeStamp;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getConnectKey() {
        return connectKey;
    }

    public void setConnectKey(String connectKey) {
        this.connectKey = connectKey;
    }

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public Integer getModule() {
        return module;
    }

    public void setModule(Integer module) {
        this.module = module;
    }

    public Integer getBindAblity() {
        return bindAblity;
    }

    public void setBindAblity(Integer bindAblity) {
        this.bindAblity = bindAblity;
    }

    public String getBindAblityName() {
        return bindAblityName;
    }

    public void setBindAblityName(String bindAblityName) {
        this.bindAblityName = bindAblityName;
    }

    public Integer getBindType() {
        return bindType;
    }

    public void setBindType(Integer bindType) {
        this.bindType = bindType;
    }

    public Long getAccountCarId() {
        return accountCarId;
    }

    public void setAccountCarId(Long accountCarId) {
        this.accountCarId = accountCarId;
    }

    public Long getBindTime() {
        return bindTime;
    }

    public void setBindTime(Long bindTime) {
        this.bindTime = bindTime;
    }

    public Boolean getLocalData() {
        return localData;
    }

    public void setLocalData(Boolean localData) {
        this.localData = localData;
    }

    public Long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(Long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public Long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(Long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }
}
