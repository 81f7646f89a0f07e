/*
 * Snapshot of one device's settings and status, keyed by bssid and stamped with the time it was
 * collected. Apart from Timestamp and FWversionDate, which are Long, every value is kept as the
 * raw String it arrived as. Nothing here parses, checks or converts these strings, so callers must
 * handle null or non-numeric text themselves. Objects are built either empty, with only the bssid,
 * or with all fourteen values, and can then be changed one field at a time through the setters.
 */
package com.mibetro.dashcam.model;

public class DBDeviceInfo{
    /**
     * Only field set by the one-argument constructor; every other getter returns null until its
     * setter or the full constructor runs.
     */
    private String bssid;
    /*
     * 采集时间点
     */
    private Long Timestamp;
    /**
     * LCD屏幕亮度
     */
    private String LCDPower;
    /**
     * 加速度灵敏度
     */
    private String GSensor;
    /**
     * 固件版本号
     */
    private String FWversion;
    /**
     * 固件版本发布日期
     */
    private Long FWversionDate;
    /**
     * 开机是否打开wifi
     */
    private String ApkPwrOnWifi;
    /**
     * 界面语言
     */
    private String ApkLanguage;
    /**
     * TF卡状态
     */
    private String ApkTFStatus;
    /**
     * 事件文件可占用空间
     */
    private String ApkEventStorageAvailable;
    /**
     * 常规文件可占用空间
     */
    private String ApkNormalStorageAvailable;
    /**
     * 语言列表
     */
    private String ApkLanguageList;
    /**
     * 语音灵敏度
     */
    private String ApkGetSpeechSens;
    /**
     * 停车监控开关
     */
    private String ApkParkMonitor;

    public DBDeviceInfo() {
    }

    public DBDeviceInfo(String bssid) {
        this.bssid = bssid;
    }

    /**
     * Parameters follow field order; the two Long values sit in positions 2 and 6, and the twelve
     * String values can be swapped without a compile error.
     */
    public DBDeviceInfo(String bssid, Long timestamp, String LCDPower, String GSensor, String FWversion, Long FWversionDate, String ApkPwrOnWifi, String ApkLanguage, String ApkTFStatus, String ApkEventStorageAvailable, String ApkNormalStorageAvailable, String ApkLanguageList, String ApkGetSpeechSens, String ApkParkMonitor) {
        this.bssid = bssid;
        // Assigns the field Timestamp, not the parameter, because the two names differ only in the
        // case of the first letter.
        Timestamp = timestamp;
        this.LCDPower = LCDPower;
        this.GSensor = GSensor;
        this.FWversion = FWversion;
        this.FWversionDate = FWversionDate;
        this.ApkPwrOnWifi = ApkPwrOnWifi;
        this.ApkLanguage = ApkLanguage;
        this.ApkTFStatus = ApkTFStatus;
        this.ApkEventStorageAvailable = ApkEventStorageAvailable;
        this.ApkNormalStorageAvailable = ApkNormalStorageAvailable;
        this.ApkLanguageList = ApkLanguageList;
        this.ApkGetSpeechSens = ApkGetSpeechSens;
        this.ApkParkMonitor = ApkParkMonitor;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Long getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(Long timestamp) {
        Timestamp = timestamp;
    }

    public String getLCDPower() {
        return LCDPower;
    }

    public void setLCDPower(String LCDPower) {
        this.LCDPower = LCDPower;
    }

    public String getGSensor() {
        return GSensor;
    }

    public void setGSensor(String GSensor) {
        this.GSensor = GSensor;
    }

    public String getFWversion() {
        return FWversion;
    }

    public void setFWversion(String FWversion) {
        this.FWversion = FWversion;
    }

    public Long getFWversionDate() {
        return FWversionDate;
    }

    public void setFWversionDate(Long FWversionDate) {
        this.FWversionDate = FWversionDate;
    }

    public String getApkPwrOnWifi() {
        return ApkPwrOnWifi;
    }

    public void setApkPwrOnWifi(String apkPwrOnWifi) {
        // Same pattern as Timestamp: the field starts with a capital letter and the parameter with
        // a lowercase one, so no this. is needed. Renaming either to match the other would make
        // this line assign the parameter to itself.
        ApkPwrOnWifi = apkPwrOnWifi;
    }

    public String getApkLanguage() {
        return ApkLanguage;
    }

    public void setApkLanguage(String apkLanguage) {
        ApkLanguage = apkLanguage;
    }

    public String getApkTFStatus() {
        return ApkTFStatus;
    }

    public void setApkTFStatus(String apkTFStatus) {
        ApkTFStatus = apkTFStatus;
    }

    public String getApkEventStorageAvailable() {
        return ApkEventStorageAvailable;
    }

    public void setApkEventStorageAvailable(String apkEventStorageAvailable) {
        ApkEventStorageAvailable = apkEventStorageAvailable;
    }

    public String getApkNormalStorageAvailable() {
        return ApkNormalStorageAvailable;
    }

    public void setApkNormalStorageAvailable(String apkNormalStorageAvailable) {
        ApkNormalStorageAvailable = apkNormalStorageAvailable;
    }

    public String getApkLanguageList() {
        return ApkLanguageList;
    }

    public void setApkLanguageList(String apkLanguageList) {
        ApkLanguageList = apkLanguageList;
    }

    public String getApkGetSpeechSens() {
        return ApkGetSpeechSens;
    }

    public void setApkGetSpeechSens(String apkGetSpeechSens) {
        ApkGetSpeechSens = apkGetSpeechSens;
    }

    public String getApkParkMonitor() {
        return ApkParkMonitor;
    }

    public void setApkParkMonitor(String apkParkMonitor) {
        ApkParkMonitor = apkParkMonitor;
    }
}
