/*
 * Removes the binding between an offline device and an account car through a token-authenticated
 * POST. The reply body is ignored, and the result is always true.
 */
package com.mibetro.dashcam.offline;

import android.content.Context;

import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class UnbindAccountCarService extends BaseApiCallback {

    public UnbindAccountCarService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    /**
     * Returns true whatever the response holds.
     */
    public Boolean parseResult(JSONObject response) {
        return true;
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseResult(response);
    }

    /**
     * 取消绑定车机
     *
     * @param deviceId 设备Id
     * @param carId    车辆Id
     */
    public void unbindAccountCar(String deviceId, long carId) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceId", deviceId);
        requestBody.addParam("accountCarId", carId);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        // Sends deviceId and accountCarId only, with no bind type as the bind request has.
        getHttpClient().postJson(interfaces.host + "/offlineDeviceApi/V2/debindOfflineDeviceAccountCar", requestBody.toString(), this);
    }
}
