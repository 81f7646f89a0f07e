/*
 * Posts a request to delete the third-party authorization of the given authType and reports
 * success. The only parameter is authType, so the request names no specific authId.
 */
package com.mibetro.midrive.app.thirdpartyauth;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class ThirdPartyAuthUnbind extends BaseApiCallback {

    public ThirdPartyAuthUnbind(Context context, ResultCallback callback) {
        super(context, callback);
    }


    public void unbind(int authType) {
        TokenRequestBody request = new TokenRequestBody(this.context);
        request.addParam("authType", authType);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/Account3rdPartyAuthApi/delete3rdPartyAuth",
                request.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseSuccess(response);
    }

    /**
     * Returns true without reading the response body.
     */
    public Boolean parseSuccess(JSONObject response) {
        return true;
    }

}
