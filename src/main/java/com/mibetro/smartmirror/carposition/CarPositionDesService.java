/*
 * Asks the server for a description of a device's car position and maps the reply to a
 * CarpositionserviceCarpositionSet. requestCarPositionDes posts the device id to the configured
 * host with this object as the callback. parseResponse hands the reply to parseCarPositionDes,
 * which deserialises the string in resultBodyObject with fastjson.
 */
package com.mibetro.smartmirror.carposition;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.CarpositionserviceCarpositionSet;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class CarPositionDesService extends BaseApiCallback {

    public CarPositionDesService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestCarPositionDes(String deviceID) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // The key is spelled deviceId here, not deviceID as in the account-car and navigation
        // requests.
        requestBody.addParam("deviceId", deviceID);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/carpositionApi/V2/getCarpostionDes", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseCarPositionDes(jsonObject);
    }

    public CarpositionserviceCarpositionSet parseCarPositionDes(JSONObject jsonObject) {
        // optString gives an empty string when the key is missing, and fastjson then returns null,
        // so callers must handle a null result.
        String str = jsonObject.optString("resultBodyObject");
        return JSON.parseObject(str, CarpositionserviceCarpositionSet.class);
    }
}
