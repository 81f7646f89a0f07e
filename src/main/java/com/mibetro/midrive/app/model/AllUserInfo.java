/*
 * Bundles a DBAccountUser, its DBAccountUserInfo and two counts into one object. It has only
 * accessors, and nothing keeps the counts in step with the two records.
 */
package com.mibetro.midrive.app.model;

public class AllUserInfo {

    private DBAccountUser accountUser;
    private DBAccountUserInfo accountUserInfo;

    /**
     * These are boxed Integer counts that stay null when unset, so callers that unbox them must
     * check for null first.
     */
    private Integer carCount;
    private Integer deviceCount;

    public DBAccountUser getAccountUser() {
        return accountUser;
    }

    public void setAccountUser(DBAccountUser accountUser) {
        this.accountUser = accountUser;
    }

    public DBAccountUserInfo getAccountUserInfo() {
        return accountUserInfo;
    }

    public void setAccountUserInfo(DBAccountUserInfo accountUserInfo) {
        this.accountUserInfo = accountUserInfo;
    }

    public Integer getCarCount() {
        return carCount;
    }

    public void setCarCount(Integer carCount) {
        this.carCount = carCount;
    }

    public Integer getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(Integer deviceCount) {
        this.deviceCount = deviceCount;
    }
}
