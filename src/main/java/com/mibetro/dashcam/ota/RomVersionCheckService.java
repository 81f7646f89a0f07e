/*
 * Asks the server whether a newer ROM exists for a device and caches each parsed answer in
 * DeviceDatabase. checkNewRom records the device id and first checks the cached record; a fresh
 * one is handed straight to the callback. Otherwise it posts a request, and parseOtaInfo stamps
 * the reply with the recorded id before saving it. Because of that shared field, parseOtaInfo
 * depends on the most recent checkNewRom call.
 */
package com.mibetro.dashcam.ota;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.background.PluginConfigLoader;
import com.mibetro.dashcam.model.DBDeviceOtaInfo;
import com.mibetro.dashcam.model.PluginConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class RomVersionCheckService extends BaseApiCallback {

    private DeviceDatabase otaInfoCache;

    /**
     * Set by checkNewRom and read by parseOtaInfo to stamp the parsed reply.
     */
    private String deviceId;

    @Override
    public Object parseResponse(JSONObject response) {
        return parseOtaInfo(response);
    }

    public RomVersionCheckService(Context context, ResultCallback callback) {
        super(context, callback);
        this.otaInfoCache = DeviceDatabase.getInstance(context);
    }

    /**
     * check new rom version.
     */
    public void checkNewRom(Long channelId, Integer deviceType, Integer deviceModule, String deviceId, String baseVersion, String baseSubVersion) {
        this.deviceId = deviceId;
        DBDeviceOtaInfo otaInfo = this.otaInfoCache.getDeviceOtaInfo(deviceId);
        // Reuse a result queried within the last five seconds
        if (otaInfo != null && otaInfo.getQueryTime() != null && System.currentTimeMillis() - otaInfo.getQueryTime() < 5000) {
            this.callback.onSuccess(otaInfo);
        } else {
            TokenRequestBody requestBody = new TokenRequestBody(context);
            // The channel, deviceType and deviceModule are added only when deviceType is non-null.
            // deviceId and both version fields are always sent, with the subversion key spelled
            // baseSubversion.
            if (deviceType != null) {
                requestBody.setChannel(channelId);
                requestBody.addParam("deviceType", deviceType);
                requestBody.addParam("deviceModule", deviceModule);
            }
            requestBody.addParam("deviceId", deviceId);
            requestBody.addParam("baseVersion", baseVersion);
            requestBody.addParam("baseSubversion", baseSubVersion);
            PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
            getHttpClient().postJson(interfaces.host + "/versionApi/V2/checkNewRomFromApp", requestBody.toString(), this);
        }
    }

    public DBDeviceOtaInfo parseOtaInfo(JSONObject response) {
        DBDeviceOtaInfo otaInfo = JSON.parseObject(response.optString("resultBodyObject"), DBDeviceOtaInfo.class);
        if (otaInfo != null) {
            otaInfo.setDeviceId(deviceId);
            // The saved record is returned, so the callback receives what saveDeviceOtaInfo yields
            // rather than the parsed object itself.
            return otaInfoCache.saveDeviceOtaInfo(otaInfo);
        }
        return otaInfo;
    }

}
