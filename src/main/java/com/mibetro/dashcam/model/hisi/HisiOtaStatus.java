/*
 * Holds four text values behind plain getters and setters. None is parsed, so code that does
 * arithmetic with them must convert each String and handle null or non-numeric text.
 */
package com.mibetro.dashcam.model.hisi;

public class HisiOtaStatus {
    private String recv;
    private String wrong;
    private String offset;
    private String unitsize;

    public String getRecv() {
        return recv;
    }

    public void setRecv(String recv) {
        this.recv = recv;
    }

    public String getWrong() {
        return wrong;
    }

    public void setWrong(String wrong) {
        this.wrong = wrong;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getUnitsize() {
        return unitsize;
    }

    public void setUnitsize(String unitsize) {
        this.unitsize = unitsize;
    }
}
