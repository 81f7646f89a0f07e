/*
 * Fetches the full detail of one bound device and stores it in the device cache.
 * getBindDeviceDetail posts the device id, and the reply returns through this object.
 * parseResponse parses resultBodyObject into a DeviceWholeDetail and hands it to saveWholeDetail
 * on DeviceCacheManager. The value that call returns becomes the result.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DeviceWholeDetail;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class GetBindDeviceDetailService extends BaseApiCallback {
    public GetBindDeviceDetailService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }


    public void getBindDeviceDetail(String deviceID) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceID", deviceID);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.BIND_DEVICE_DETAIL_PATH,
                requestBody.toString(), this);
    }

    public DeviceWholeDetail parseBindDeviceDetail(JSONObject data) {
        String result = data.optString("resultBodyObject");
        DeviceWholeDetail responseBody = JSON.parseObject(result, DeviceWholeDetail.class);
        // The callback receives what saveWholeDetail returns, not the parsed object itself. A
        // reply without resultBodyObject reaches saveWholeDetail as null, since nothing checks the
        // parsed value first.
        return DeviceCacheManager.getInstance(context).saveWholeDetail(responseBody);
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseBindDeviceDetail(object);
    }
}
