/*
 * Asks for the current user agreement version with a token-only body and returns the reply's
 * resultBodyObject as an Integer.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONObject;

public class UserAgreementVersionRequest extends BaseApiCallback {

    public UserAgreementVersionRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestAgreementVersion() {
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/getUserAgreementVersion",
                new TokenRequestBody(context).toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseAgreementVersion(jObj);
    }

    public Integer parseAgreementVersion(JSONObject jObj) {
        // The result starts at 0, and optInt also yields 0 when the field is missing or not
        // numeric, so a reply without a usable number returns 0.
        int version = 0;
        try {
            version = jObj.optInt("resultBodyObject");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The int is boxed to Integer to fit the Object result of parseResponse.
        return version;
    }

}
