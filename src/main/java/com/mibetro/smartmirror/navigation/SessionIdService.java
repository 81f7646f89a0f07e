/*
 * Asks the server to generate a session id for a device and returns it as a String.
 * generateSessionId posts deviceID in a token body to the configured host, with this object as the
 * callback. parseResponse hands the reply to parseSessionId.
 */
package com.mibetro.smartmirror.navigation;

import android.content.Context;

import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class SessionIdService extends BaseApiCallback {

    public SessionIdService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void generateSessionId(String deviceID) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("deviceID", deviceID);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/navigationApi/generateSessionID", requestBody.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jsonObject) {
        return parseSessionId(jsonObject);
    }

    public String parseSessionId(JSONObject jsonObject) {
        // optString returns an empty string rather than null when resultBodyObject is missing, so
        // an empty result means no id came back.
        return jsonObject.optString("resultBodyObject");
    }
}
