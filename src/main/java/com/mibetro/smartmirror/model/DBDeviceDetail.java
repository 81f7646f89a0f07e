/*
 * Holds one device record as boxed fields with plain getters and setters. It covers identity,
 * owner, storage figures, software version, agreement values, SIM status, binding details and
 * timestamps. Boxed types let any field be null when it was absent or never set. A caller that
 * unboxes such a field into a primitive gets a NullPointerException. The object does no
 * computation and enforces no relation between its fields. It is filled through the constructors
 * or through the setters, for example by JSON binding in DeviceWholeDetail under the key "device".
 */
package com.mibetro.smartmirror.model;

public class DBDeviceDetail {

    /**
     * Boxed Long, so a record that has not been stored or read yet can carry a null id instead of
     * 0.
     */
    private Long id;
    private Long channel;
    private Integer module;
    private Integer type;
    private Long userID;
    private String userName;
    private String securityCode;
    private String wirelessCardId;

    /**
     * The single-argument constructor sets only this field and leaves every other field null.
     */
    private String deviceID;
    private String deviceNickName;
    private Short deviceSex;
    /**
     * The storage figures come in total/used pairs, and nothing here checks that used stays at or
     * below total. A caller working out a ratio must handle null values and a zero total itself.
     */
    private Long romTotal;
    private Long romUsed;
    private Long cardTotal;
    private Long cardUsed;
    private Long deviceSOC;
    /**
     * Stored as a Short rather than a boolean, so any short value or null can appear. The class
     * gives none of them a meaning.
     */
    private Short isBetaDevice;

    /**
     * Version values are strings, so no numeric ordering is applied here. Comparing versions is up
     * to the caller.
     */
    private String softwareVersionNumber;
    private String softwareSubVersion;
    private Long deviceAgreement;
    private Long gaodeAgreement;
    private Long mile;
    private Integer simStatus;

    /**
     * The number and its name are separate fields, and nothing keeps them consistent when only one
     * of them is changed.
     */
    private Integer bindAblity;
    private String bindAblityName;
    private Integer bindType;
    private Long accountCarId;

    private Long bindTime;

    /**
     * Neither timestamp is filled in automatically. Both stay null unless a constructor argument
     * or a setter assigns them.
     */
    private Long createTimeStamp;
    private Long updateTimeStamp;

    /**
     * Leaves every field null. A binder that fills objects through setters needs this empty
     * instance to start from.
     */
    public DBDeviceDetail() {
    }

    public DBDeviceDetail(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Parameters are positional and follow the field declaration order. Several neighbouring
     * parameters share a type, such as the Long storage figures, so passing two of them in swapped
     * order still compiles and silently stores wrong values.
     */
    public DBDeviceDetail(Long id, Long channel, Integer module, Integer type, Long userID, String userName,
                          String securityCode, String wirelessCardId, String deviceID, String deviceNickName,
                          Short deviceSex, Long romTotal, Long romUsed, Long cardTotal, Long cardUsed,
                          Long deviceSOC, Short isBetaDevice, String softwareVersionNumber, String softwareSubVersion,
                          Long deviceAgreement, Long gaodeAgreement, Long mile, Integer simStatus, Integer bindAblity,
                          String bindAblityName, Integer bindType, Long accountCarId, Long bindTime,
                          Long createTimeStamp, Long updateTimeStamp) {
        this.id = id;
        this.channel = channel;
        this.module = module;
        this.type = type;
        this.userID = userID;
        this.userName = userName;
        this.securityCode = securityCode;
        this.wirelessCardId = wirelessCardId;
        this.deviceID = deviceID;
        this.deviceNickName = deviceNickName;
        this.deviceSex = deviceSex;
        this.romTotal = romTotal;
        this.romUsed = romUsed;
        this.cardTotal = cardTotal;
        this.cardUsed = cardUsed;
        this.deviceSOC = deviceSOC;
        this.isBetaDevice = isBetaDevice;
        this.softwareVersionNumber = softwareVersionNumber;
        this.softwareSubVersion = softwareSubVersion;
        this.deviceAgreement = deviceAgreement;
        this.gaodeAgreement = gaodeAgreement;
        this.mile = mile;
        this.simStatus = simStatus;
        this.bindAblity = bindAblity;
        this.bindAblityName = bindAblityName;
        this.bindType = bindType;
        this.accountCarId = accountCarId;
        this.bindTime = bindTime;
        this.createTimeStamp = createTimeStamp;
        this.updateTimeStamp = updateTimeStamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    /**
     * Returns the stored value as is. Unlike the getType methods on the Cardvr classes, nothing is
     * derived from other fields.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getWirelessCardId() {
        return wirelessCardId;
    }

    public void setWirelessCardId(String wirelessCardId) {
        this.wirelessCardId = wirelessCardId;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceNickName() {
        return deviceNickName;
    }

    public void setDeviceNickName(String deviceNickName) {
        this.deviceNickName = deviceNickName;
    }

    public Short getDeviceSex() {
        return deviceSex;
    }

    public void setDeviceSex(Short deviceSex) {
        this.deviceSex = deviceSex;
    }

    public Long getRomTotal() {
        return romTotal;
    }

    public void setRomTotal(Long romTotal) {
        this.romTotal = romTotal;
    }

    public Long getRomUsed() {
        return romUsed;
    }

    public void setRomUsed(Long romUsed) {
        this.romUsed = romUsed;
    }

    public Long getCardTotal() {
        return cardTotal;
    }

    public void setCardTotal(Long cardTotal) {
        this.cardTotal = cardTotal;
    }

    public Long getCardUsed() {
        return cardUsed;
    }

    public void setCardUsed(Long cardUsed) {
        this.cardUsed = cardUsed;
    }

    public Long getDeviceSOC() {
        return deviceSOC;
    }

    public void setDeviceSOC(Long deviceSOC) {
        this.deviceSOC = deviceSOC;
    }

    public Short getIsBetaDevice() {
        return isBetaDevice;
    }

    public void setIsBetaDevice(Short isBetaDevice) {
        this.isBetaDevice = isBetaDevice;
    }

    public String getSoftwareVersionNumber() {
        return softwareVersionNumber;
    }

    public void setSoftwareVersionNumber(String softwareVersionNumber) {
        this.softwareVersionNumber = softwareVersionNumber;
    }

    public String getSoftwareSubVersion() {
        return softwareSubVersion;
    }

    public void setSoftwareSubVersion(String softwareSubVersion) {
        this.softwareSubVersion = softwareSubVersion;
    }

    public Long getDeviceAgreement() {
        return deviceAgreement;
    }

    public void setDeviceAgreement(Long deviceAgreement) {
        this.deviceAgreement = deviceAgreement;
    }

    public Long getGaodeAgreement() {
        return gaodeAgreement;
    }

    public void setGaodeAgreement(Long gaodeAgreement) {
        this.gaodeAgreement = gaodeAgreement;
    }

    /**
     * Returned unchanged. No unit conversion happens here.
     */
    public Long getMile() {
        return mile;
    }

    public void setMile(Long mile) {
        this.mile = mile;
    }

    public Integer getSimStatus() {
        return simStatus;
    }

    public void setSimStatus(Integer simStatus) {
        this.simStatus = simStatus;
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
