/*
 * Carries one cloud notification as a bean whose getters and setters fastjson uses to read and
 * write it as JSON.
 */
package com.mibetro.midrive.base.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A cloud notification: status 1 unread, 2 read; type selects how it is shown. The handler is
 * attached on the phone and never serialized.
 */
public class NotifyMsg {
    /**
     * The boxed fields id, status, userId, deviceModule and deviceType stay null when the JSON
     * leaves them out, whereas type and createTimeStamp fall back to 0.
     */
    private Long id;
    private Integer status;
    private int type;
    private String body;
    private long createTimeStamp;
    private Long userId;
    private Integer deviceModule;
    private Integer deviceType;
    /**
     * Set only in code through setNotifyMsgHandler, so a parsed message arrives with it null.
     */
    private NotifyMsgHandler notifyMsgHandler;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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

    /**
     * The annotation sits on both accessors: on the getter it keeps the handler out of written
     * JSON, on the setter it stops fastjson from filling it in while parsing.
     */
    @JSONField(serialize = false, deserialize = false)
    public NotifyMsgHandler getNotifyMsgHandler() {
        return notifyMsgHandler;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setNotifyMsgHandler(NotifyMsgHandler notifyMsgHandler) {
        this.notifyMsgHandler = notifyMsgHandler;
    }
}
