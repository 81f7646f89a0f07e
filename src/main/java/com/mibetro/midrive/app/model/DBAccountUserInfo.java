package com.mibetro.midrive.app.model;

/**
 * Profile details of the signed-in account. Stored as the single row with key 0 (see
 * DbService); also the reply of updateUserInfo.
 */
public class DBAccountUserInfo {

    private Long pk;
    private String realName;
    /**
     * 1 male, any other value female; null when never set.
     */
    private Short gender;
    /**
     * Milliseconds since the epoch.
     */
    private Long birthday;
    /**
     * Date the user started driving, in milliseconds since the epoch.
     */
    private Long drivingExperience;
    private String faceImageUrl;
    private String address;

    public DBAccountUserInfo() {
    }

    public DBAccountUserInfo(Long pk) {
        this.pk = pk;
    }

    public DBAccountUserInfo(Long pk, String realName, Short gender, Long birthday, Long drivingExperience, String faceImageUrl, String address) {
        this.pk = pk;
        this.realName = realName;
        this.gender = gender;
        this.birthday = birthday;
        this.drivingExperience = drivingExperience;
        this.faceImageUrl = faceImageUrl;
        this.address = address;
    }

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public Short getGender() {
        return gender;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public Long getDrivingExperience() {
        return drivingExperience;
    }

    public void setDrivingExperience(Long drivingExperience) {
        this.drivingExperience = drivingExperience;
    }

    public String getFaceImageUrl() {
        return faceImageUrl;
    }

    public void setFaceImageUrl(String faceImageUrl) {
        this.faceImageUrl = faceImageUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
