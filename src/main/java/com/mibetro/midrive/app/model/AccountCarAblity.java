/*
 * Holds a bind-ability code with its display name, plus two lists of raw fastjson objects, one for
 * each device source. The accessors perform no checks and make no copies, so any field may be null
 * and callers share the stored lists.
 */
package com.mibetro.midrive.app.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class AccountCarAblity {

    /**
     * Integer rather than int, so an absent value stays null instead of reading as 0.
     */
    private Integer bindAblity;

    private String bindAblityName;

    /**
     * Entries stay as untyped JSONObject maps, so callers must read each key themselves and handle
     * keys that are missing.
     */
    private List<JSONObject> cardeviceserviceCardeviceList;

    private List<JSONObject> offlinedeviceserviceDeviceList;

    public Integer getBindAblity() {
        return bindAblity;
    }

    public void setBindAblity(Integer bindAblity) {
        this.bindAblity = bindAblity;
    }

    public String getBindAblityName() {
        return bindAblityName;
    }

    public void setBindAblityName(String bindAblityName) {
        this.bindAblityName = bindAblityName;
    }

    public List<JSONObject> getCardeviceserviceCardeviceList() {
        return cardeviceserviceCardeviceList;
    }

    public void setCardeviceserviceCardeviceList(List<JSONObject> cardeviceserviceCardeviceList) {
        this.cardeviceserviceCardeviceList = cardeviceserviceCardeviceList;
    }

    public List<JSONObject> getOfflinedeviceserviceDeviceList() {
        return offlinedeviceserviceDeviceList;
    }

    public void setOfflinedeviceserviceDeviceList(List<JSONObject> offlinedeviceserviceDeviceList) {
        this.offlinedeviceserviceDeviceList = offlinedeviceserviceDeviceList;
    }
}
