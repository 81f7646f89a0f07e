package com.mibetro.midrive.app.model;

/**
 * Reply of checkNewRomFromApp for the app itself, also saved as JSON under "saved.ota.info".
 */
public class AppOtaInfo {

    /**
     * True when the server offers a newer app version.
     */
    private boolean newVersion;
    private String version;
    private String fileUrl;
    private String fileMd5;
    /**
     * Milliseconds since the epoch.
     */
    private Long releaseTime;
    /**
     * Bytes.
     */
    private Long fileSize;
    /**
     * Release notes, one line per "\n".
     */
    private String desc;

    public boolean getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public Long getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(Long releaseTime) {
        this.releaseTime = releaseTime;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
