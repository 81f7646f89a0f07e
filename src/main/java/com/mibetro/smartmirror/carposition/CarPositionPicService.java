/*
 * Asks the server for a picture of a device's car position and maps the reply to a
 * CarpositionserviceCarpositionSet. requestCarPositionPic posts the device id to the configured
 * host with this object as the callback. parseResponse hands the reply to parseCarPositionPic,
 * which deserialises resultBodyObject with fastjson into the same model the description request
 * uses.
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

public class CarPositionPicService extends BaseApiCallback {

    public CarPositionPicService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestCarPositionPic(String deviceID) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // The key is spelled deviceId, matching the description request.
        requestBody.addParam("deviceId", deviceID);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/carpositionApi/V2/getCarpostionPic", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseCarPositionPic(jsonObject);
    }

    public CarpositionserviceCarpositionSet parseCarPositionPic(JSONObject jsonObject) {
        // A missing resultBodyObject becomes an empty string, which parses to null, so callers
        // must allow for a null result.
        String str = jsonObject.optString("resultBodyObject");
        return JSON.parseObject(str, CarpositionserviceCarpositionSet.class);
    }
}
