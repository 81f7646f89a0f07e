/*
 * Fetches a device's SIM data usage rows and replaces the cached rows for that device with them.
 * searchSimHomestream keeps the device id in a field and posts it. When the reply returns through
 * this object, parseResponse parses resultBodyObject as an array of DBDeviceSimTrafficUsage. A
 * non-empty array replaces the device's cached rows, and the saved list becomes the result; any
 * other reply gives null.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.DeviceCacheManager;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBDeviceSimTrafficUsage;
import com.mibetro.smartmirror.model.PluginConfigs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SimHomestreamSearchService extends BaseApiCallback {
    /**
     * Set per request and read during parsing to choose whose rows are deleted and saved, so one
     * instance should handle one request at a time.
     */
    private String deviceId;

    public SimHomestreamSearchService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }


    public void searchSimHomestream(String deviceId) {
        this.deviceId = deviceId;
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceId", deviceId);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.SIM_HOMESTREAM_SEARCH_PATH,
                requestBody.toString(), this);
    }

    public List<DBDeviceSimTrafficUsage> parseSimHomestream(JSONObject data) {
        String result = data.optString("resultBodyObject");
        // parseArray can return null when the text holds no array. The next line swaps that for an
        // empty list, so the size check below needs no separate null test.
        List<DBDeviceSimTrafficUsage> parsed = JSONArray.parseArray(result, DBDeviceSimTrafficUsage.class);
        List<DBDeviceSimTrafficUsage> responseBody = parsed == null ? new ArrayList<DBDeviceSimTrafficUsage>() : new ArrayList<>(parsed);
        // A missing or empty array returns null and leaves the cached rows untouched. Otherwise the old rows
        // for the device are deleted first, so the saved set is exactly this response.
        if (responseBody.size() > 0) {
            DeviceCacheManager.getInstance(context).deleteSimTrafficUsage(deviceId);
            // The result is the list saveSimTrafficUsages returns rather than the parsed rows. For
            // example, a reply of three rows deletes the old rows, saves three, and hands the
            // saved three to the callback.
            responseBody = DeviceCacheManager.getInstance(context).saveSimTrafficUsages(responseBody, deviceId);
            return responseBody;
        }
        return null;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseSimHomestream(object);
    }
}
