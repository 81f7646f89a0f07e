/*
 * Asks the backend service for the SIM real-name verification scan URL. requestSimScanUrl posts a
 * token-bearing JSON body to the host taken from the plugin configuration, with this object as the
 * callback. The reply then goes through the inherited callback handling into parseRealNameInfo,
 * which maps resultBodyObject onto a SimRealNameInfo with fastjson.
 */
package com.mibetro.smartmirror.sim;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.model.SimRealNameInfo;

import org.json.JSONObject;

public class SimRealNameRequest extends BaseApiCallback<SimRealNameInfo> {
    public SimRealNameRequest(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
    }

    /**
     * The host is read from the plugin configs on every call, so a config change affects the next
     * request. The SIM type is sent under the key type.
     */
    public void requestSimScanUrl(String deviceId, String imsi, String mobileType) {
        TokenRequestBody body = new TokenRequestBody(context);
        body.addParam("deviceId", deviceId);
        body.addParam("imsi", imsi);
        body.addParam("type", mobileType);
        PluginConfigs.Interfaces interfaces = PluginConfigLoader.getInstance(context).getConfigs().interfaces;
        getHttpClient().postJson(interfaces.host + "/mobiledataApi/getSimScanRequestUrlV2",
                body.toString(), this);
    }

    @Override
    public SimRealNameInfo parseResponse(JSONObject response) {
        return parseRealNameInfo(response);
    }

    /**
     * resultBodyObject is read as a JSON string and bound field by field to SimRealNameInfo.
     */
    public SimRealNameInfo parseRealNameInfo(JSONObject result) {
        return JSON.parseObject(result.optString("resultBodyObject"), SimRealNameInfo.class);
    }
}
