/*
 * Sends an external account access token to the account service inside a token request body. The
 * service posts with itself as the callback, and parseResponse hands back a fixed true.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class XiaomiIdService extends BaseApiCallback {
    public XiaomiIdService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }


    @Override
    public Object parseResponse(JSONObject response) {
        return parseXiaomiResult(response);
    }

    public Boolean parseXiaomiResult(JSONObject jsonObject) {
        // The response is never read, so reaching this parser always yields true.
        return true;
    }

    public void updateXiaomiId(String xiaomiToken) {
        TokenRequestBody body = new TokenRequestBody(context);
        // The access token and the fixed appType "2" are added on top of the token body.
        body.addParam("xiaomiAccessToken", xiaomiToken);
        body.addParam("appType","2");

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/updateXiaomiId",
                body.toString(), this);
    }
}
