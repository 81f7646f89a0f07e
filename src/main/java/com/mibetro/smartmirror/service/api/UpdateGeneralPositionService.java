/*
 * Sends one general position update, made of its type, coordinates, POI and address, and parses
 * the position the server returns. All five values go through addParam as strings beside the token
 * fields. The reply returns through this object, where parseResponse parses resultBodyObject into
 * a DBGeneralposition. Nothing is cached.
 */
package com.mibetro.smartmirror.service.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.api.ApiConstants;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.DBGeneralposition;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class UpdateGeneralPositionService extends BaseApiCallback {
    public UpdateGeneralPositionService(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    public void updateGeneralPosition(String positionType, String lat, String lng, String poi, String address) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        // positionType is passed through unchanged; this class does no check on which types are
        // allowed.
        requestBody.addParam("positionType", positionType);
        // Latitude and longitude arrive as strings, so they are sent in whatever format the caller
        // gives; nothing here parses or rounds them.
        requestBody.addParam("coordinatesLat", lat);
        requestBody.addParam("coordinatesLng", lng);
        requestBody.addParam("coordinatesPoi", poi);
        requestBody.addParam("address", address);
        PluginConfigs configs = PluginConfigLoader.getInstance(context).getConfigs();
        PluginConfigs.Interfaces interfaces = configs.interfaces;
        getHttpClient().postJson(interfaces.host + ApiConstants.UPDATE_GENERAL_POSITION_PATH,
                requestBody.toString(), this);
    }

    public DBGeneralposition parseGeneralPosition(JSONObject data) {
        String result = data.optString("resultBodyObject");
        // A missing resultBodyObject gives an empty string, which fastjson parses to null, so
        // callers must accept a null position.
        DBGeneralposition responseBody = JSON.parseObject(result, DBGeneralposition.class);
        return responseBody;
    }

    @Override
    public Object parseResponse(JSONObject object) {
        return parseGeneralPosition(object);
    }
}
