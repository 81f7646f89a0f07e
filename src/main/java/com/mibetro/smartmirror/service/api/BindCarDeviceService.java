/*
 * Asks the account server to bind a car device to the token's account and parses the reply into a
 * DBDeviceDetail. bindCarDevice posts only the token fields plus deviceID to the configured host.
 * The reply returns through this object, whose parseResponse hands the resultBodyObject text to
 * fastjson.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceDetail;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class BindCarDeviceService extends BaseApiCallback {
    public BindCarDeviceService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }


    public void bindCarDevice(String deviceID) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceID", deviceID);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.BIND_CAR_DEVICE_PATH,
                requestBody.toString(), this);
    }

    public DBDeviceDetail parseBindResult(JSONObject data) {
        // A missing field gives an empty string here, which fastjson parses to null, so callers
        // must accept a null detail. Unlike the debind path, nothing is written to the device
        // cache.
        String result = data.optString("resultBodyObject");
        DBDeviceDetail responseBody = JSON.parseObject(result, DBDeviceDetail.class);
        return responseBody;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseBindResult(object);
    }
}
