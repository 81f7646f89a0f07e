/*
 * Posts a request binding a device to an account car and turns the reply into a Boolean. bindCar
 * builds a token body with the three parameters, reads the host from the plugin config at call
 * time, and posts the body with this object as the callback. parseResponse supplies the parse step
 * and reads the reply's resultBodyObject flag.
 */
package com.mibetro.smartmirror.accountcar;

import android.content.Context;

import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class BindCarService extends BaseApiCallback {

    public BindCarService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * All three values are sent as strings: accountCarId and bindType go through String.valueOf,
     * so an id of 42 is sent as "42".
     */
    public void bindCar(long accountCarId, int bindType, String deviceID) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", String.valueOf(accountCarId));
        requestBody.addParam("bindType", String.valueOf(bindType));
        requestBody.addParam("deviceID", deviceID);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/carserviceApi/V2/deviceBindAccountCar", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseBindResult(jsonObject);
    }

    public Boolean parseBindResult(JSONObject jsonObject) {
        // optBoolean gives false when resultBodyObject is missing or is not a boolean, so a
        // malformed reply reads as false.
        return jsonObject.optBoolean("resultBodyObject");
    }
}
