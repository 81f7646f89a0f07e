/*
 * Pairs a device record with the car account it is linked to, for fastjson, which reads and writes
 * them under the JSON keys "device" and "accountcar" rather than under the Java field names.
 */
package com.mibetro.dashcam.model;

import com.alibaba.fastjson.annotation.JSONField;

public class DeviceWholeDetail {

    @JSONField(name = "device" )
    private DBDevice dbDevice;
    @JSONField(name = "accountcar" )
    private CarserviceAccountcar carserviceAccountcar;

    public DBDevice getDbDevice() {
        return dbDevice;
    }

    public void setDbDevice(DBDevice dbDevice) {
        this.dbDevice = dbDevice;
    }

    public CarserviceAccountcar getCarserviceAccountcar() {
        return carserviceAccountcar;
    }

    public void setCarserviceAccountcar(CarserviceAccountcar carserviceAccountcar) {
        this.carserviceAccountcar = carserviceAccountcar;
    }
}
