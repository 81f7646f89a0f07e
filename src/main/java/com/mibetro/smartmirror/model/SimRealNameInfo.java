package com.mibetro.smartmirror.model;

/**
 * Where a SIM's real-name check goes (getSimScanRequestUrlV2): simType 2 (and 3 in the web page)
 * use the configured page, others the returned requestUrl.
 */
public class SimRealNameInfo {
    private int simType;
    private String requestUrl;

    public int getSimType() {
        return simType;
    }

    public void setSimType(int simType) {
        this.simType = simType;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }
}
