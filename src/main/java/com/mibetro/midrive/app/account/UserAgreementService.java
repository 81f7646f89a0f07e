/*
 * Sends the user's accepted agreement version to the account service inside a token request body.
 * The service posts with itself as the callback, and parseResponse hands back a fixed true.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class UserAgreementService extends BaseApiCallback {
    public UserAgreementService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseAgreementResult(response);
    }

    public void updateAgreementVersion(int agreementVersion) {
        TokenRequestBody body = new TokenRequestBody(context);
        // The version number is added as one integer parameter on top of the token body.
        body.addParam("agreementVersion", agreementVersion);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/updateUserAgreementVersion",
                body.toString(), this);
    }

    public Boolean parseAgreementResult(JSONObject jsonObject) {
        // The response is not read. Whenever this parser runs, it reports true.
        return true;
    }
}
