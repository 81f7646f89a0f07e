package com.mibetro.midrive.app.model;

/**
 * An upload token: fileName is the object name the upload uses, objectId the id a feed
 * refers to.
 */
public class QiniuUploadToken {

    private String uploadToken;
    private String fileName;
    private String objectId;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
