/*
 * Removes a car from the account by its account-car id. deleteAccountCar posts the id in a token
 * request body to the V2 delete endpoint with this object as the callback, and parseResponse turns
 * the reply into a Boolean.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class AccountCarDeleteService extends BaseApiCallback {

    public AccountCarDeleteService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseDeleteResult(response);
    }

    public void deleteAccountCar(long accountCarId) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/deleteAccountCarByAccountCarId", requestBody.toString(), this);
    }

    /**
     * optBoolean yields false when the key is missing or not a boolean, so a malformed reply reads
     * the same as a refused delete. The result is autoboxed and is never null.
     */
    public Boolean parseDeleteResult(JSONObject response) {
        return response.optBoolean("resultBodyObject");
    }
}
