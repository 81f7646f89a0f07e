/*
 * Asks the server to close the user's account by posting a TokenRequestBody built from the context
 * to the configured host, with this object handling the response.
 */
package com.mibetro.midrive.app.api.datasecurity;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class CloseAccountService extends BaseApiCallback {

    public CloseAccountService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestCloseAccount() {

        TokenRequestBody reqBody = new TokenRequestBody(context);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.host + "/userDataSecurityApi/closeAccount";
        getHttpClient().postJson(getTokenUrl, reqBody.toString(), this);
    }

    @Override
    public Boolean parseResultBody(JSONObject resultBody) {

        // The reply body is ignored, so every response that gets this far is reported as true;
        // callers get no detail about the closure from it.
        return true;
    }
}
