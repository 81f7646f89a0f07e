/*
 * Posts a bind request for a third-party authorization, carrying authType and the caller's authId.
 * The reply is reported as success through parseSuccess.
 */
package com.mibetro.midrive.app.thirdpartyauth;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class ThirdPartyAuthBind extends BaseApiCallback {

    public ThirdPartyAuthBind(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void bind(int authType, String authId) {
        TokenRequestBody request = new TokenRequestBody(this.context);
        request.addParam("authType", authType);
        // authId goes out under the key code, not authId.
        request.addParam("code", authId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/Account3rdPartyAuthApi/add3rdPartyAuth",
                request.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseSuccess(response);
    }

    /**
     * Returns true without reading the response, so any parsed reply counts as success.
     */
    public Boolean parseSuccess(JSONObject response) {
        return true;
    }

}
