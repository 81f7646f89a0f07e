/*
 * Carries the same pair of raw JSONObject lists as AccountCarAblity, without the bind-ability
 * fields. The plain accessors store and return the caller's lists as they are.
 */
package com.mibetro.midrive.app.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class AccountDeviceDataPage {

    /**
     * No default list is created here, so this stays null until a setter runs.
     */
    private List<JSONObject> cardeviceserviceCardeviceList;

    private List<JSONObject> offlinedeviceserviceDeviceList;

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
