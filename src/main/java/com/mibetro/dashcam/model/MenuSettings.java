/*
 * Carries a flat snapshot of camera menu values as private properties, each exposed through a
 * getter and setter pair that stores or returns the value with no checks, conversion or defaults.
 * Nearly every property is a String, so numeric or on/off values stay as text and any parsing
 * falls to the caller; two properties are boxed Long and one is a String array. Every field starts
 * as null until its setter runs, and no setter depends on another, so they may be called in any
 * order.
 */
package com.mibetro.dashcam.model;

public class MenuSettings {
    private String LCDPower;
    private String GSensor;
    private String FWversion;
    /**
     * Boxed Long rather than long, so an unset value stays null instead of reading as 0.
     */
    private Long FWversionDate;
    private String ApkPwrOnWifi;
    private String ApkRecQuality;
    private String ApkGetFirstRunFlag;
    private String ApkTFStatus;
    private String ApkEventStorageAvailable;
    private String ApkNormalStorageAvailable;
    private String ApkLanguage;
    private Long ApkBranchId;
    private String ApkPhotoStorageAvailable;
    private String ApkParkStorageAvailable;
    private String[] ApkLanguageList;

    public String getLCDPower() {
        return LCDPower;
    }

    public void setLCDPower(String LCDPower) {
        // The this prefix is required because the parameter has the same name as the field; a bare
        // LCDPower = LCDPower would assign the parameter to itself and leave the field null.
        this.LCDPower = LCDPower;
    }

    public String getGSensor() {
        return GSensor;
    }

    public void setGSensor(String GSensor) {
        // Same shadowing as in setLCDPower: dropping this would leave GSensor unchanged.
        this.GSensor = GSensor;
    }

    public String getFWversion() {
        return FWversion;
    }

    public void setFWversion(String FWversion) {
        this.FWversion = FWversion;
    }

    public Long getFWversionDate() {
        // Returns null when setFWversionDate was never called; assigning that to a primitive long
        // unboxes it and throws NullPointerException, so callers should test for null first.
        return FWversionDate;
    }

    public void setFWversionDate(Long FWversionDate) {
        this.FWversionDate = FWversionDate;
    }


    public Long getApkBranchId() {
        // The same null rule as getFWversionDate applies to this Long.
        return ApkBranchId;
    }

    public void setApkBranchId(Long apkBranchId) {
        // No this prefix is needed because the parameter's lower-case first letter makes it a
        // different name from ApkBranchId.
        ApkBranchId = apkBranchId;
    }


    public String getApkPwrOnWifi() {
        return ApkPwrOnWifi;
    }

    public void setApkPwrOnWifi(String apkPwrOnWifi) {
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

    public String getApkGetFirstRunFlag() {
        return ApkGetFirstRunFlag;
    }

    public void setApkGetFirstRunFlag(String apkGetFirstRunFlag) {
        ApkGetFirstRunFlag = apkGetFirstRunFlag;
    }

    /**
     * Declared between accessors, but a field's scope is the whole class in Java, so the getter
     * below and the earlier members see it just the same.
     */
    private String ApkGetMovingDetect;

    public String getApkGetMovingDetect() {
        return ApkGetMovingDetect;
    }

    public void setApkGetMovingDetect(String apkGetMovingDetect) {
        ApkGetMovingDetect = apkGetMovingDetect;
    }

    private String ApkStorage;

    public String getApkStorage() {
        return ApkStorage;
    }

    public void setApkStorage(String apkStorage) {
        ApkStorage = apkStorage;
    }

    public String getApkPhotoStorageAvailable() {
        return ApkPhotoStorageAvailable;
    }

    public void setApkPhotoStorageAvailable(String apkPhotoStorageAvailable) {
        ApkPhotoStorageAvailable = apkPhotoStorageAvailable;
    }

    public String getApkParkStorageAvailable() {
        return ApkParkStorageAvailable;
    }

    public void setApkParkStorageAvailable(String apkParkStorageAvailable) {
        ApkParkStorageAvailable = apkParkStorageAvailable;
    }

    private String ApkGetMic;
    private String ApkGetVol;
    private String ApkGetSpeechSens;

    public String getApkGetMic() {
        return ApkGetMic;
    }

    public void setApkGetMic(String apkGetMic) {
        ApkGetMic = apkGetMic;
    }

    public String getApkGetVol() {
        return ApkGetVol;
    }

    public void setApkGetVol(String apkGetVol) {
        ApkGetVol = apkGetVol;
    }

    public String getApkRecQuality() {
        return ApkRecQuality;
    }

    public void setApkRecQuality(String apkRecQuality) {
        ApkRecQuality = apkRecQuality;
    }

    public String getApkGetSpeechSens() {
        return ApkGetSpeechSens;
    }

    public void setApkGetSpeechSens(String apkGetSpeechSens) {
        ApkGetSpeechSens = apkGetSpeechSens;
    }

    private String BootMusic;
    private String ParkMonitoring;
    private String PowerOffDelay;
    private String Timelapse;
    private String WDR;
    private String P1N;
    private String LoopingVideo;

    public String getBootMusic() {
        return BootMusic;
    }

    public void setBootMusic(String bootMusic) {
        BootMusic = bootMusic;
    }

    public String getParkMonitoring() {
        return ParkMonitoring;
    }

    public void setParkMonitoring(String parkMonitoring) {
        ParkMonitoring = parkMonitoring;
    }

    public String getPowerOffDelay() {
        return PowerOffDelay;
    }

    public void setPowerOffDelay(String powerOffDelay) {
        PowerOffDelay = powerOffDelay;
    }

    public String getTimelapse() {
        return Timelapse;
    }

    public void setTimelapse(String timelapse) {
        Timelapse = timelapse;
    }

    public String getWDR() {
        return WDR;
    }

    public void setWDR(String WDR) {
        // The parameter shadows the field, so this.WDR is what reaches the field.
        this.WDR = WDR;
    }

    public String getP1N() {
        return P1N;
    }

    public void setP1N(String p1N) {
        P1N = p1N;
    }

    public String getLoopingVideo() {
        return LoopingVideo;
    }

    public void setLoopingVideo(String loopingVideo) {
        LoopingVideo = loopingVideo;
    }

    public String[] getApkLanguageList() {
        // Returns the stored array itself, not a copy, so writing into the returned array changes
        // what later callers of this getter see.
        return ApkLanguageList;
    }

    public void setApkLanguageList(String[] apkLanguageList) {
        // Keeps the caller's array reference; a later change to that array by the caller shows
        // through getApkLanguageList, and null is stored as given.
        ApkLanguageList = apkLanguageList;
    }

    private String ApkTimeStampEn;

    public String getApkTimeStampEn() {
        return ApkTimeStampEn;
    }

    public void setApkTimeStampEn(String apkTimeStampEn) {
        ApkTimeStampEn = apkTimeStampEn;
    }

}
