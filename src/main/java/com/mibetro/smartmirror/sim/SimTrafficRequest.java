/*
 * Asks the backend service for the SIM's traffic status, posting the device ID and IMSI in a
 * token-bearing JSON body to the configured host. The reply's resultBodyObject is read as a single
 * Boolean and passed to the callback.
 */
package com.mibetro.smartmirror.sim;

import android.content.Context;

import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;

import org.json.JSONObject;

public class SimTrafficRequest extends BaseApiCallback<Boolean> {
    public SimTrafficRequest(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    /**
     * Both the deviceId and the imsi go into the body; the host comes from the plugin
     * configuration at call time.
     */
    public void requestSimTraffic(String deviceId, String imsi) {
        TokenRequestBody body = new TokenRequestBody(context);
        body.addParam("deviceId", deviceId);
        body.addParam("imsi", imsi);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/mobiledataApi/simScanTraffic",
                body.toString(), this);
    }

    @Override
    public Boolean parseResponse(JSONObject response) {
        return parseTrafficResult(response);
    }

    public Boolean parseTrafficResult(JSONObject result) {
        // optBoolean returns false when resultBodyObject is missing or cannot be read as a
        // boolean, so callers cannot tell a missing field from false.
        return result.optBoolean("resultBodyObject");
    }
}
