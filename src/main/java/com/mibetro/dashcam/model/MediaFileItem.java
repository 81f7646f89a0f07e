/*
 * One media file entry: where it lives, its name and size, its thumbnail and download URLs, a type
 * code, a time value, and a subscript index. All fields are boxed, so any of them can be null
 * until set.
 */
package com.mibetro.dashcam.model;

public class MediaFileItem {

    private String  filePath;
    private String  fileName;
    private Long    fileSize;
    private String  thumUrl;
    private String  downloadUrl;
    /**
     * Short rather than short, so comparing it with == against another boxed Short is not a value
     * comparison.
     */
    private Short   mediaType;
    private Long   fileTime;
    private Integer subscript;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Despite its parameter name, the value is stored as the file name.
     */
    public void setFileName(String versionId) {
        this.fileName = versionId;
    }

    public Long getFileSize() {
        return fileSize;
    }

    /**
     * Despite its parameter name, the value is stored as the file size.
     */
    public void setFileSize(Long versionNumber) {
        this.fileSize = versionNumber;
    }

    public String getThumUrl() {
        return thumUrl;
    }

    public void setThumUrl(String thumUrl) {
        this.thumUrl = thumUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Short getMediaType() {
        return mediaType;
    }

    public void setMediaType(Short mediaType) {
        this.mediaType = mediaType;
    }

    public Long getFileTime() {
        return fileTime;
    }

    public void setFileTime(Long fileTime) {
        this.fileTime = fileTime;
    }

    public Integer getSubscript() {
        return subscript;
    }

    public void setSubscript(Integer subscript) {
        this.subscript = subscript;
    }
}
