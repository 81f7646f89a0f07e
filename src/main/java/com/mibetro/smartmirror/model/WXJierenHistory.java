/*
 * Holds eighteen values, all Long, Short or String references, each exposed through a plain getter
 * and setter with no validation or conversion. Because no field is primitive, every value starts
 * as null and stays null until set. A caller that unboxes getId(), getType(), getStatus() or a
 * timestamp into a primitive must check for null first. toString() is the only member with logic,
 * and it prints just four of the fields.
 */
package com.mibetro.smartmirror.model;

public class WXJierenHistory {
    private Long id;
    private String sessionID;
    private String wechatOpenID;
    private String wechatNickName;
    private String userPicUrl;
    private String address;
    private String userName;
    private Short type;
    /**
     * Latitude and longitude are kept as text, so no numeric parsing or range check happens here.
     * Whatever string the setter receives, the getter returns unchanged.
     */
    private String destCoordinatesLat;
    private String destCoordinatesLng;
    private String destCoordinatesPoi;
    /**
     * Like type and status, this is a Short whose values are not given any meaning by this class.
     */
    private Short mapType;
    /**
     * Both timestamps are Long, and this class sets no unit or clock for them. The setters store
     * any value given, and nothing keeps updateTimeStamp at or after createTimeStamp.
     */
    private Long createTimeStamp;
    private Long updateTimeStamp;
    private Long routeID;
    private Long userID;
    private String deviceID;
    private Short status;

    public String getUserPicUrl() {
        return userPicUrl;
    }

    public void setUserPicUrl(String userPicUrl) {
        this.userPicUrl = userPicUrl;
    }

    public Short getStatus() {
        return status;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWechatOpenID() {
        return wechatOpenID;
    }

    public void setWechatOpenID(String wechatOpenID) {
        this.wechatOpenID = wechatOpenID;
    }

    public String getWechatNickName() {
        return wechatNickName;
    }

    public void setWechatNickName(String wechatNickName) {
        this.wechatNickName = wechatNickName;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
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

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public Short getType() {
        return type;
    }

    public void setType(Short type) {
        this.type = type;
    }

    public String getDestCoordinatesLat() {
        return destCoordinatesLat;
    }

    public void setDestCoordinatesLat(String destCoordinatesLat) {
        this.destCoordinatesLat = destCoordinatesLat;
    }

    public String getDestCoordinatesLng() {
        return destCoordinatesLng;
    }

    public void setDestCoordinatesLng(String destCoordinatesLng) {
        this.destCoordinatesLng = destCoordinatesLng;
    }

    public String getDestCoordinatesPoi() {
        return destCoordinatesPoi;
    }

    public void setDestCoordinatesPoi(String destCoordinatesPoi) {
        this.destCoordinatesPoi = destCoordinatesPoi;
    }

    public Long getRouteID() {
        return routeID;
    }

    public void setRouteID(Long routeID) {
        this.routeID = routeID;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Short getMapType() {
        return mapType;
    }

    public void setMapType(Short mapType) {
        this.mapType = mapType;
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

    @Override
    public String toString() {
        // Every part except the last ends with its own comma. With id 5, userID 7, deviceID "d1"
        // and status unset, the result is
        // WXJierenHistory::{id=5,userID=7,deviceID=d1,status=null}, so unset fields print as null
        // instead of failing.
        String id_s = "id=" + id + ",";
        String userID_s = "userID=" + userID + ",";
        String deviceID_s = "deviceID=" + deviceID + ",";
        String status_s = "status=" + status;
        return "WXJierenHistory::{" + id_s + userID_s + deviceID_s + status_s + "}";
    }

}
