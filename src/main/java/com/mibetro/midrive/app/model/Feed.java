/*
 * Carries one post as plain fields set only through setters. No constructor is declared, so the
 * default one leaves every field null.
 */
package com.mibetro.midrive.app.model;

/**
 * A post in My Zone: either a video (videoId) or pictures (picIdList, a JSON array of ids).
 */
public class Feed {

    private String id;
    private Long userId;
    private String text;
    private String videoId;
    /**
     * Kept as one String holding the JSON array text, so callers must parse it themselves to get
     * the individual ids.
     */
    private String picIdList;
    private Long createTime;
    /**
     * Boxed Integer, so it is null until set, and unboxing it before then throws.
     */
    private Integer likeCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getPicIdList() {
        return picIdList;
    }

    public void setPicIdList(String picIdList) {
        this.picIdList = picIdList;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }
}
