/*
 * Sends a device token to the account service inside a token request body. The reply's
 * resultBodyObject is mapped into a DeviceTokenResponse. updateDeviceToken posts with this object
 * as the callback, and parseResponse sends the reply through parseDeviceToken.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DeviceTokenResponse;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class DeviceTokenService extends BaseApiCallback {
    public DeviceTokenService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseDeviceToken(response);
    }

    public void updateDeviceToken(String deviceToken) {
        // The body is built from the context. The device token is added as one extra parameter,
        // and the whole body is sent as a JSON string.
        TokenRequestBody body = new TokenRequestBody(context);
        body.addParam("deviceToken", deviceToken);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/updateDeviceToken",
                body.toString(), this);
    }

    public DeviceTokenResponse parseDeviceToken(JSONObject jsonObject) {
        // The body is read as text even when it holds a nested object. fastjson then maps that
        // text onto DeviceTokenResponse fields by name.
        String result = jsonObject.optString("resultBodyObject");
        return JSON.parseObject(result, DeviceTokenResponse.class);
    }
}
