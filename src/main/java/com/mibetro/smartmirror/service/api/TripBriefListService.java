/*
 * Fetches one page of a device's trip summaries and parses it into a SmartMirroTripResponse.
 * getTripBriefList sends the device id, a fixed page size and, when given, a lastTs cursor. The
 * reply returns through this object to parseResponse. Nothing is cached here.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.SmartMirroTripResponse;

import org.json.JSONObject;

public class TripBriefListService extends BaseApiCallback {
    /**
     * Sent as the text "20" in pageCount with every request, so a caller can't ask for a different
     * page size per call.
     */
    public static final int PAGE_COUNT = 20;

    public TripBriefListService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void getTripBriefList(String deviceId, Long lastTS) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceId", deviceId);
        // Passing null leaves lastTs out of the request entirely; any other value goes as its
        // decimal text, e.g. 1500L becomes "1500".
        if (lastTS != null) {
            requestBody.addParam("lastTs", String.valueOf(lastTS));
        }
        requestBody.addParam("pageCount", String.valueOf(PAGE_COUNT));
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.DEVICE_TRIP_BRIEF_LIST_PATH,
                requestBody.toString(), this);
    }

    public SmartMirroTripResponse parseTripBriefList(JSONObject data) {
        String result = data.optString("resultBodyObject");
        // A missing resultBodyObject gives an empty string here, which fastjson parses to null;
        // that null is returned as the page.
        return JSON.parseObject(result, SmartMirroTripResponse.class);
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseTripBriefList(object);
    }
}
