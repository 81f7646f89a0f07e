/*
 * Mutable holder of a signed-in user's session data: the token, channel, user IDs and name, a
 * config file URL, a guide status and flags about account setup. Every field is public and is also
 * exposed through a getter and setter. toString renders all of them.
 */
package com.mibetro.midrive.base.model;

public class UserToken {

    /**
     * The Long and Short fields are boxed and stay null until set, while the boolean flags default
     * to false.
     */
    public Long channel;
    public String token;
    public Long userID;
    public String userName;
    public Long xiaomiId;
    public boolean mobileNeeded;
    public boolean xiaomiOldAccountExist;
    public String confFileUrl;
    public Short guideStatus;
    public boolean newUser;

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getXiaomiId() {
        return xiaomiId;
    }

    public void setXiaomiId(Long xiaomiId) {
        this.xiaomiId = xiaomiId;
    }

    public boolean isMobileNeeded() {
        return mobileNeeded;
    }

    public void setMobileNeeded(boolean mobileNeeded) {
        this.mobileNeeded = mobileNeeded;
    }

    public boolean isXiaomiOldAccountExist() {
        return xiaomiOldAccountExist;
    }

    /**
     * The parameter name differs from the field, but it sets xiaomiOldAccountExist.
     */
    public void setXiaomiOldAccountExist(boolean xiaomiOldAccountExit) {
        this.xiaomiOldAccountExist = xiaomiOldAccountExit;
    }

    public String getConfFileUrl() {
        return confFileUrl;
    }

    public void setConfFileUrl(String confFileUrl) {
        this.confFileUrl = confFileUrl;
    }

    public Short getGuideStatus() {
        return guideStatus;
    }

    public void setGuideStatus(Short guideStatus) {
        this.guideStatus = guideStatus;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    /**
     * Lists every field in declaration order, including the raw session token, so any log of this
     * string contains the token.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer("UserToken::{");
        sb.append("channel=").append(this.channel).append(",");
        sb.append("token=").append(this.token).append(",");
        sb.append("userID=").append(this.userID).append(",");
        sb.append("userName=").append(this.userName).append(",");
        sb.append("xiaomiId=").append(this.xiaomiId).append(",");
        sb.append("mobileNeeded=").append(this.mobileNeeded).append(",");
        sb.append("xiaomiOldAccountExist=").append(this.xiaomiOldAccountExist).append(",");
        sb.append("confFileUrl=").append(this.confFileUrl).append(",");
        sb.append("guideStatus=").append(this.guideStatus).append(",");
        sb.append("newUser=").append(this.newUser);
        return sb.append("}").toString();
    }
}
