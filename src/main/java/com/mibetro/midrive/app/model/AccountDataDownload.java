package com.mibetro.midrive.app.model;

/**
 * State of the account data export. status null or 3 means no export, 1 means it is being
 * created; otherwise downloadUrl holds the package link.
 */
public class AccountDataDownload {

    private Integer status;
    private String downloadUrl;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
