/*
 * Fetches a device's SIM usage from a second source and replaces the cached patch rows for that
 * device. searchUnicomSim keeps the device id in a field and posts it. parseResponse parses
 * resultBodyObject into a DevicePatchSimFlow. Its simDatas list, when non-empty, is saved together
 * with the flow's sim type after the old rows are deleted, and the saved list is returned.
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
import com.mibetro.smartmirror.model.DBDevicePatchSimTrafficUsage;
import com.mibetro.smartmirror.model.DevicePatchSimFlow;
import com.mibetro.smartmirror.model.PluginConfigs;

import java.util.List;

import org.json.JSONObject;

public class UnicomSimSearchService extends BaseApiCallback {
    /**
     * Set per request and read while parsing to choose whose patch rows are replaced, so one
     * instance should serve one request at a time.
     */
    private String deviceId;

    public UnicomSimSearchService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void searchUnicomSim(String deviceId) {
        this.deviceId = deviceId;
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceId", deviceId);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.UNICOM_SIM_SEARCH_PATH,
                requestBody.toString(), this);
    }

    public List<DBDevicePatchSimTrafficUsage> parseSimUsage(JSONObject data) {
        String result = data.optString("resultBodyObject");
        DevicePatchSimFlow responseBody = JSON.parseObject(result, DevicePatchSimFlow.class);
        // A null flow and a null or empty simDatas both return null and leave the cache untouched.
        // Only a non-empty list deletes the old rows first, so the stored rows are exactly this
        // reply's.
        if (responseBody != null) {
            List<DBDevicePatchSimTrafficUsage> simDatas = responseBody.getSimDatas();
            if (simDatas != null && simDatas.size() > 0) {
                DeviceCacheManager.getInstance(context).deletePatchSimTrafficUsage(deviceId);
                // One sim type, read from the outer flow object, is passed for the whole list, not
                // taken row by row.
                List<DBDevicePatchSimTrafficUsage> dbList = DeviceCacheManager.getInstance(context).savePatchSimTrafficUsages(simDatas, deviceId, responseBody.getSimType());
                return dbList;
            }
        }
        return null;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseSimUsage(object);
    }
}
