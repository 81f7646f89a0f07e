/*
 * Two-field holder for a user's shown name and avatar link, filled only through its setters.
 */
package com.mibetro.midrive.app.model;

/**
 * Public info of a feed user.
 */
public class FeedUserInfo {

    private String displayName;
    /**
     * Null until set; the class supplies no default avatar.
     */
    private String userAvatarUrl;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }
}
