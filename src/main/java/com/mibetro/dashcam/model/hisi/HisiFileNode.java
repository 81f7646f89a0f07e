package com.mibetro.dashcam.model.hisi;

/**
 * One file of a Hisi camera's list: its folder, name, type code (0/4/8 normal, 1/6 event,
 * 2/7 parking, 5/9 time-lapse, 3 photo), size in bytes and time ("yyyyMMddHHmmss").
 */
public class HisiFileNode {
    private String path;
    private String name;
    private String type;
    private long fileSize;
    private String time;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
