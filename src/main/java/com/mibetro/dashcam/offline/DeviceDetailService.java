/*
 * Fetches the full detail of one offline device by id through a token-authenticated POST. The
 * service is its own callback, and parseResponse turns the reply into a DeviceWholeDetail via
 * parseDeviceDetail.
 */
package com.mibetro.dashcam.offline;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.model.DeviceWholeDetail;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class DeviceDetailService extends BaseApiCallback {

    public DeviceDetailService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseDeviceDetail(response);
    }

    /**
     * 获取设备详情
     *
     * @param deviceId 设备标识
     */
    public void getDeviceDetail(String deviceId) {
        // The only request parameter added is deviceId.
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceId", deviceId);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/offlineDeviceApi/V2/getDeviceDetail", requestBody.toString(), this);
    }

    public DeviceWholeDetail parseDeviceDetail(JSONObject response) {
        // The result is read from the string under resultBodyObject in the reply.
        return JSON.parseObject(response.optString("resultBodyObject"), DeviceWholeDetail.class);
    }
}
