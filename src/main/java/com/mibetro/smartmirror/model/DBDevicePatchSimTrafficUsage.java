/*
 * Holds one SIM record as boxed fields with plain getters and setters. It covers the SIM
 * identifiers, the device it belongs to, SIM type and status, authentication state, customer
 * fields, and two packages with status and start/end values. The second package also carries
 * total, used and last-update values, followed by record timestamps and an order value. Any field
 * may be null when it was absent or never set, and nothing here checks one field against another.
 * DevicePatchSimFlow holds a list of these under the JSON key "simDatas".
 */
package com.mibetro.smartmirror.model;

public class DBDevicePatchSimTrafficUsage {
    /**
     * The single-argument constructor sets only this field, so a record made that way has every
     * other field null.
     */
    private String imsi;
    private String deviceId;
    private String msisdn;
    private String iccid;
    /**
     * Status-like fields are plain Integers with no mapping in this class, so their codes are
     * interpreted elsewhere.
     */
    private Integer simType;
    private Integer status;
    private Integer authStatus;
    private String authRemark;
    private String identityCode;
    private String custName;
    /**
     * A Boolean has three states: true, false, or null when the value was never provided. A caller
     * that tests it with an unboxing if-statement throws on null.
     */
    private Boolean dateActivated;
    private Integer basePackageStatus;
    /**
     * Start and end are separate Longs, and nothing checks that start comes before end. The unit
     * of the values is not fixed here.
     */
    private Long basePackageStart;
    private Long basePackageEnd;
    private Integer wifiPackageStatus;
    private Long wifiPackageStart;
    private Long wifiPackageEnd;
    /**
     * Total and used are independent fields. Nothing derives a remaining amount or checks that
     * used does not exceed total, so a caller computing a remainder must handle null.
     */
    private Long wifiPackageTotal;
    private Long wifiPackageUsed;
    private Long wifiPackageUpdateTime;
    private Long createTimeStamp;
    private Long updateTimeStamp;
    /**
     * Boxed Integer, so records without an order value have null here. Sorting by it needs a rule
     * for null.
     */
    private Integer order;

    /**
     * Leaves every field null so that a binder can fill the object through setters.
     */
    public DBDevicePatchSimTrafficUsage() {}

    public DBDevicePatchSimTrafficUsage(String imsi) {
        this.imsi = imsi;
    }

    /**
     * Arguments follow the field declaration order. Many neighbouring parameters share the Long or
     * Integer type, so a swapped pair still compiles and stores values in the wrong fields.
     */
    public DBDevicePatchSimTrafficUsage(String imsi, String deviceId, String msisdn, String iccid, Integer simType, Integer status, Integer authStatus, String authRemark,
                                        String identityCode, String custName, Boolean dateActivated, Integer basePackageStatus, Long basePackageStart, Long basePackageEnd,
                                        Integer wifiPackageStatus, Long wifiPackageStart, Long wifiPackageEnd, Long wifiPackageTotal, Long wifiPackageUsed,
                                        Long wifiPackageUpdateTime, Long createTimeStamp, Long updateTimeStamp, Integer order) {
        this.imsi = imsi;
        this.deviceId = deviceId;
        this.msisdn = msisdn;
        this.iccid = iccid;
        this.simType = simType;
        this.status = status;
        this.authStatus = authStatus;
        this.authRemark = authRemark;
        this.identityCode = identityCode;
        this.custName = custName;
        this.dateActivated = dateActivated;
        this.basePackageStatus = basePackageStatus;
        this.basePackageStart = basePackageStart;
        this.basePackageEnd = basePackageEnd;
        this.wifiPackageStatus = wifiPackageStatus;
        this.wifiPackageStart = wifiPackageStart;
        this.wifiPackageEnd = wifiPackageEnd;
        this.wifiPackageTotal = wifiPackageTotal;
        this.wifiPackageUsed = wifiPackageUsed;
        this.wifiPackageUpdateTime = wifiPackageUpdateTime;
        this.createTimeStamp = createTimeStamp;
        this.updateTimeStamp = updateTimeStamp;
        this.order = order;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public Integer getSimType() {
        return simType;
    }

    public void setSimType(Integer simType) {
        this.simType = simType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(Integer authStatus) {
        this.authStatus = authStatus;
    }

    public String getAuthRemark() {
        return authRemark;
    }

    public void setAuthRemark(String authRemark) {
        this.authRemark = authRemark;
    }

    public String getIdentityCode() {
        return identityCode;
    }

    public void setIdentityCode(String identityCode) {
        this.identityCode = identityCode;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public Boolean getDateActivated() {
        return dateActivated;
    }

    public void setDateActivated(Boolean dateActivated) {
        this.dateActivated = dateActivated;
    }

    public Integer getBasePackageStatus() {
        return basePackageStatus;
    }

    public void setBasePackageStatus(Integer basePackageStatus) {
        this.basePackageStatus = basePackageStatus;
    }

    public Long getBasePackageStart() {
        return basePackageStart;
    }

    public void setBasePackageStart(Long basePackageStart) {
        this.basePackageStart = basePackageStart;
    }

    public Long getBasePackageEnd() {
        return basePackageEnd;
    }

    public void setBasePackageEnd(Long basePackageEnd) {
        this.basePackageEnd = basePackageEnd;
    }

    public Integer getWifiPackageStatus() {
        return wifiPackageStatus;
    }

    public void setWifiPackageStatus(Integer wifiPackageStatus) {
        this.wifiPackageStatus = wifiPackageStatus;
    }

    public Long getWifiPackageStart() {
        return wifiPackageStart;
    }

    public void setWifiPackageStart(Long wifiPackageStart) {
        this.wifiPackageStart = wifiPackageStart;
    }

    public Long getWifiPackageEnd() {
        return wifiPackageEnd;
    }

    public void setWifiPackageEnd(Long wifiPackageEnd) {
        this.wifiPackageEnd = wifiPackageEnd;
    }

    public Long getWifiPackageTotal() {
        return wifiPackageTotal;
    }

    public void setWifiPackageTotal(Long wifiPackageTotal) {
        this.wifiPackageTotal = wifiPackageTotal;
    }

    public Long getWifiPackageUsed() {
        return wifiPackageUsed;
    }

    public void setWifiPackageUsed(Long wifiPackageUsed) {
        this.wifiPackageUsed = wifiPackageUsed;
    }

    public Long getWifiPackageUpdateTime() {
        return wifiPackageUpdateTime;
    }

    public void setWifiPackageUpdateTime(Long wifiPackageUpdateTime) {
        this.wifiPackageUpdateTime = wifiPackageUpdateTime;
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

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
