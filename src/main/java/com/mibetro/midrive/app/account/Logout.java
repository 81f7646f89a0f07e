/*
 * Posts a log-out request and reports success. parseSuccess returns true for any reply body, so
 * the result carries nothing from the server's resultBodyObject.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

/**
 * 用户退出
 *
 */

public class Logout extends BaseApiCallback {

    public Logout(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void logout() {
        // No parameters are added to the request body.
        TokenRequestBody request = new TokenRequestBody(this.context);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V3/userLogOut", request.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseSuccess(response);
    }

    public Boolean parseSuccess(JSONObject response) {
        return true;
    }
}
