/*
 * Fetches the most recent trip of one device and caches it. getLastTrip keeps the device id in a
 * field before posting, because parseResponse runs later on the reply and needs that id to tag the
 * trip. The tagged trip then goes to saveLastTrip, and what that returns is the result.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBLastTrip;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class GetLastTripService extends BaseApiCallback {
    /**
     * Written by each getLastTrip call and read when the reply is parsed, so one instance should
     * serve one request at a time or a later id would tag an earlier reply.
     */
    private String deviceId;

    public GetLastTripService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }


    public void getLastTrip(String deviceId) {
        this.deviceId = deviceId;
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceId", deviceId);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.LAST_TRIP_PATH,
                requestBody.toString(), this);
    }

    public DBLastTrip parseLastTrip(JSONObject data) {
        String result = data.optString("resultBodyObject");
        DBLastTrip responseBody = JSON.parseObject(result, DBLastTrip.class);
        // A device with no trip yet gets no resultBodyObject.
        if (responseBody == null) {
            return null;
        }
        // The stored trip takes the id this instance asked for, replacing any device id the reply
        // carried.
        responseBody.setDeviceId(deviceId);
        return DeviceCacheManager.getInstance(context).saveLastTrip(responseBody);
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseLastTrip(object);
    }
}
