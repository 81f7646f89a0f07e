/*
 * Holds one reply, set only through setters, with no constructor beyond the default, so every
 * field starts null.
 */
package com.mibetro.midrive.app.model;

/**
 * A reply to a feed; toUserId is set when it answers another user.
 */
public class FeedComment {

    /**
     * A String, matching the String id of Feed, which is what ties the comment to its post.
     */
    private String feedId;
    private Long userId;
    /**
     * Boxed Long, so absence shows as null; test for null, not zero, before unboxing.
     */
    private Long toUserId;
    private String text;
    private Long createTime;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getToUserId() {
        return toUserId;
    }

    public void setToUserId(Long toUserId) {
        this.toUserId = toUserId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
