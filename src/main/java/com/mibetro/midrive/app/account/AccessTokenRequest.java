/*
 * Fetches a web access token for the signed-in user. requestAccessToken posts a token-bearing body
 * to the account host from the loaded app config and passes itself to the HTTP client as the
 * callback. The parseResponse override turns the reply's resultBodyObject field into a
 * WebAccessToken.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.WebAccessToken;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONObject;

public class AccessTokenRequest extends BaseApiCallback {

    public AccessTokenRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestAccessToken() {
        TokenRequestBody params = new TokenRequestBody(context);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        // The URL prefix is read from the current app config at call time, so a changed host only
        // affects requests made after the change.
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/getAccessToken",
                params.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseAccessToken(jObj);
    }

    public WebAccessToken parseAccessToken(JSONObject jObj) {
        // optString yields an empty string rather than null when the field is absent, and that
        // string goes straight to the parser.
        String resultbody = jObj.optString("resultBodyObject");
        return JSON.parseObject(resultbody, WebAccessToken.class);
    }
}
