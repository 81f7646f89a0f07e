/*
 * Asks the server to mark a list of trips as deleted and keeps the outcome in two flags that can
 * be read afterwards. logicallyDeleteTrips wraps the ids in a SmartMirroTripRequsetBody and merges
 * its fields into the token body before posting. When a reply arrives, handleResponse sets
 * completed and parseResponse stores the server's boolean in deleted. An error sets completed with
 * deleted false. Until then deleted holds its default false, so callers check isCompleted first.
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
import com.mibetro.smartmirror.model.SmartMirroTripRequsetBody;

import java.util.List;

import org.json.JSONObject;

public class LogicallyDeleteTripService extends BaseApiCallback {
    public static final int TRIP_PAGE_SIZE = 50;
    private boolean completed;
    private boolean deleted;

    public LogicallyDeleteTripService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void logicallyDeleteTrips(List<String> idList) {
        SmartMirroTripRequsetBody body = new SmartMirroTripRequsetBody();
        body.setIdList(idList);
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // For a bean, JSON.toJSON returns a fastjson JSONObject, so the cast holds. addParams then
        // takes its keys, putting the id list beside the token fields instead of nesting it under
        // one key.
        requestBody.addParams((com.alibaba.fastjson.JSONObject) JSON.toJSON(body));
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.LOGICALLY_DELETED_PATH,
                requestBody.toString(), this);
    }

    public Boolean parseLogicallyDeleteResult(JSONObject data) {
        // optBoolean gives false when the field is missing or not a boolean, so such a reply
        // counts as not deleted.
        deleted = data.optBoolean("resultBodyObject");
        return deleted;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseLogicallyDeleteResult(object);
    }

    @Override
    public void onSuccess(Object o) {
        JSONObject result = (JSONObject) o;
        handleResponse(result);
    }

    @Override
    public void onError(int error_code, String msg) {
        // Both flags are set before super.onError, so anything that call triggers already sees the
        // failed, finished state.
        completed = true;
        deleted = false;
        super.onError(error_code, msg);
    }

    @Override
    public void handleResponse(JSONObject data) {
        // completed is set before delegating, so code running inside super.handleResponse already
        // sees it as true.
        completed = true;
        super.handleResponse(data);
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
