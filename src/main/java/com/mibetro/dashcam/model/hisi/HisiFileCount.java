package com.mibetro.dashcam.model.hisi;

/**
 * Number of files of one type code on a Hisi camera.
 */
public class HisiFileCount {
    private String type;
    private String count;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
