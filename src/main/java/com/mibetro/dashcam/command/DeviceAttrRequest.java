/*
 * Fetches device attributes. fetchDeviceAttr sends the GET, and the Result text of a successful
 * envelope is mapped onto HisiDeviceAttr with fastjson.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiDeviceAttr;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class DeviceAttrRequest extends BaseRequest<HisiDeviceAttr> {

    public DeviceAttrRequest(Context context, ResultCallback<HisiDeviceAttr> callback) {
        super(context, callback);
    }

    @Override
    public HisiDeviceAttr parseResponse(String resultJson) {
        return parseDeviceAttr(resultJson);
    }

    public void fetchDeviceAttr() {
        getService().get(ApiUrls2.deviceAttrUrl(context), this, false, false, false);
    }

    public HisiDeviceAttr parseDeviceAttr(String resultJson) {
        // Result is passed to fastjson as it is, including when optString returned null for it.
        return JSON.parseObject(resultJson, HisiDeviceAttr.class);
    }
}
