/*
 * Fetches the traffic query records for a device's SIM from the backend service.
 * requestTrafficQuery posts a token-bearing JSON body, holding only the deviceId, to the
 * configured host. The inherited callback handling then calls parseTrafficQueries, which parses
 * resultBodyObject as an array of SimTrafficQuery.
 */
package com.mibetro.smartmirror.sim;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.SimTrafficQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SimTrafficQueryRequest extends BaseApiCallback<List<SimTrafficQuery>> {
    public SimTrafficQueryRequest(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    /**
     * The endpoint path is appended to the host from the plugin configuration, which is read
     * afresh on each call.
     */
    public void requestTrafficQuery(String deviceId) {
        TokenRequestBody body = new TokenRequestBody(context);
        body.addParam("deviceId", deviceId);

        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/mobiledataApi/simClickTrafficV2",
                body.toString(), this);
    }

    @Override
    public List<SimTrafficQuery> parseResponse(JSONObject response) {
        return parseTrafficQueries(response);
    }

    public List<SimTrafficQuery> parseTrafficQueries(JSONObject result) {
        // The parsed list is copied into an ArrayList, so callers get a list they can modify; no
        // resultBodyObject gives an empty one.
        List<SimTrafficQuery> parsed = JSONArray.parseArray(result.optString("resultBodyObject"), SimTrafficQuery.class);
        return parsed == null ? new ArrayList<SimTrafficQuery>() : new ArrayList<>(parsed);
    }

}
