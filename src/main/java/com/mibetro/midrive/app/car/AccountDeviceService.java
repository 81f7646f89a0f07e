/*
 * Looks up the devices bound to an account car. Both request methods post a token request body to
 * the same getDeviceByAccountCarId endpoint with this object as the callback. parseResponse maps
 * the reply to one AccountDeviceDataPage through parseDevicePage.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AccountDeviceDataPage;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

/**
 * 绑定设备
 */
public class AccountDeviceService extends BaseApiCallback {

    public AccountDeviceService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseDevicePage(response);
    }

    /**
     * 查询车辆绑定的设备列表
     *
     * @param accountCarId 车ID
     */
    public void requestDevices(long accountCarId) {
        // Only accountCarId is added, so no bind-type filter key is present in this body.
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/getDeviceByAccountCarId", requestBody.toString(), this);

    }

    /**
     * 根据绑定类型查询车辆绑定的设备列表
     *
     * @param accountCarId 车ID
     * @param bindType     绑定类型
     */
    public void requestDevicesByBindType(long accountCarId, int bindType) {
        // Differs from requestDevices only by the extra bindType key. The endpoint and callback
        // are the same, so both variants end in parseDevicePage.
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        requestBody.addParam("bindType", bindType);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/getDeviceByAccountCarId", requestBody.toString(), this);

    }

    /**
     * The whole resultBodyObject becomes a single page object rather than a list, parsed by
     * fastjson from the field text, with no null fallback.
     */
    public AccountDeviceDataPage parseDevicePage(JSONObject response) {
        return JSON.parseObject(response.optString("resultBodyObject"), AccountDeviceDataPage.class);
    }
}
