package com.mibetro.midrive.app.model;

/**
 * A presigned upload URL for the avatar and the object key to report after the upload.
 */
public class GetUploadPresignedUrl {

    private String presignedUrl;
    private String objectKey;

    public String getPresignedUrl() {
        return presignedUrl;
    }

    public void setPresignedUrl(String presignedUrl) {
        this.presignedUrl = presignedUrl;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }
}
