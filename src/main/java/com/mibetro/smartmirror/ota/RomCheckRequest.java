/*
 * Checks for a newer device ROM over HTTP and caches the answer per device. requestRomCheck either
 * replies at once with an OTA record saved less than five seconds earlier, or posts the device's
 * identity and current versions. The response body is parsed into an OTA record, tagged with the
 * remembered device ID and saved with a fresh query time.
 */
package com.mibetro.smartmirror.ota;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceOtaInfo;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class RomCheckRequest extends BaseApiCallback {

    /**
     * Instance initializers run after the superclass constructor returns, so this sees the context
     * that constructor stored.
     */
    private DeviceCacheManager deviceCache = DeviceCacheManager.getInstance(context);
    private String deviceId;

    public RomCheckRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestRomCheck(Long channel, Integer deviceType, Integer deviceModule, String deviceId, String curVersion, String curSubVersion) {
        // Remembered for parseRomInfo, which tags the parsed record with it. A later call on the
        // same object overwrites it.
        this.deviceId = deviceId;
        DBDeviceOtaInfo deviceOtaInfo = deviceCache.getDeviceOtaInfo(deviceId);
        // 5 秒内查询过则直接使用缓存结果
        if (null != deviceOtaInfo && deviceOtaInfo.getQueryTime() != null &&
                System.currentTimeMillis() - deviceOtaInfo.getQueryTime() < 5000L) {
            // For example, a record saved at time t is reused by a call at t+3000 but not by one
            // at t+6000, which goes to the network.
            callback.onSuccess(deviceOtaInfo);
            return;
        }
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // Channel, type and module are sent only when deviceType is known.
        if (null != deviceType) {
            requestBody.setChannel(channel);
            requestBody.addParam("deviceType", deviceType);
            requestBody.addParam("deviceModule", deviceModule);
        }
        requestBody.addParam("deviceId", deviceId);
        requestBody.addParam("baseVersion", curVersion);
        requestBody.addParam("baseSubversion", curSubVersion);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/versionApi/V2/checkNewRomFromApp", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseRomInfo(response);
    }

    public DBDeviceOtaInfo parseRomInfo(JSONObject response) {
        String data = response.optString("resultBodyObject");
        DBDeviceOtaInfo deviceRomInfo = JSON.parseObject(data, DBDeviceOtaInfo.class);
        // A null parse result is returned as is, without being cached.
        if (null != deviceRomInfo) {
            deviceRomInfo.setDeviceId(deviceId);
            return deviceCache.saveDeviceOtaInfo(deviceRomInfo);
        }
        return deviceRomInfo;
    }
}
