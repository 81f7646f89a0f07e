/*
 * Combines a device record with a CarserviceAccountcar object, bound from the JSON keys "device"
 * and "carserviceAccountcar". Neither is required, so either getter can return null.
 */
package com.mibetro.smartmirror.model;

import com.alibaba.fastjson.annotation.JSONField;

public class DeviceWholeDetail {
    /**
     * The key "device" is fixed here, so renaming the Java field does not change which JSON value
     * fills it.
     */
    @JSONField(name = "device")
    private DBDeviceDetail dbDeviceDetail;
    @JSONField(name = "carserviceAccountcar")
    private CarserviceAccountcar carserviceAccountcar;

    public DBDeviceDetail getDbDeviceDetail() {
        return dbDeviceDetail;
    }

    public void setDbDeviceDetail(DBDeviceDetail dbDeviceDetail) {
        this.dbDeviceDetail = dbDeviceDetail;
    }

    public CarserviceAccountcar getCarserviceAccountcar() {
        return carserviceAccountcar;
    }

    public void setCarserviceAccountcar(CarserviceAccountcar carserviceAccountcar) {
        this.carserviceAccountcar = carserviceAccountcar;
    }
}
