/*
 * Posts a request unbinding a device from an account car and reports the result as a Boolean.
 * unbindCar sends accountCarId and deviceID in a token body to the host read from the plugin
 * config at call time, with this object as the callback. parseResponse hands the reply to
 * parseUnbindResult, which reads resultBodyObject.
 */
package com.mibetro.smartmirror.accountcar;

import android.content.Context;

import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class UnbindCarService extends BaseApiCallback {

    public UnbindCarService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Unlike bindCar, no bindType is sent, only the car id and the device id.
     */
    public void unbindCar(long accountCarId, String deviceID) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", String.valueOf(accountCarId));
        requestBody.addParam("deviceID", deviceID);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/carserviceApi/V2/debindDeviceAccountCar", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseUnbindResult(jsonObject);
    }

    public Boolean parseUnbindResult(JSONObject jsonObject) {
        // A missing or non-boolean resultBodyObject gives false.
        return jsonObject.optBoolean("resultBodyObject");
    }
}
