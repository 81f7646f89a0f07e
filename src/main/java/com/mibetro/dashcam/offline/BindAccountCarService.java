/*
 * Binds an offline device to an account car through one token-authenticated POST. The reply body
 * is not read, so a successful callback always carries true.
 */
package com.mibetro.dashcam.offline;

import android.content.Context;

import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class BindAccountCarService extends BaseApiCallback {

    public BindAccountCarService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    /**
     * Ignores the response and returns true.
     */
    public Boolean parseResult(JSONObject response) {
        return true;
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseResult(response);
    }

    /**
     * 绑定车机
     *
     * @param deviceId 设备标识
     * @param carId    车辆id
     * @param bindType 绑定类型
     */
    public void bindAccountCar(String deviceId, long carId, int bindType) {
        // TokenRequestBody is built from the context, and toString() gives the JSON that is
        // posted.
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceId", deviceId);
        requestBody.addParam("accountCarId", carId);
        requestBody.addParam("bindType", bindType);
        // The host comes from the loaded plugin configuration, so configs must be available before
        // this call.
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/offlineDeviceApi/V2/offlineDeviceBindAccountCar", requestBody.toString(), this);
    }
}
