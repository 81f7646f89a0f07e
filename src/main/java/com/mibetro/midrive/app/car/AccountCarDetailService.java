/*
 * Fetches one account car by id and maps it to DBCarserviceAccountcar. requestAccountCar posts the
 * id as accountCarId in a token request body, with this object as the postJson callback.
 * parseResponse passes the reply through parseAccountCar, which parses the resultBodyObject text
 * with fastjson.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class AccountCarDetailService extends BaseApiCallback {

    public AccountCarDetailService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseAccountCar(response);
    }

    /**
     * The parameter is named id, but it goes out under the accountCarId key.
     */
    public void requestAccountCar(long id) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", id);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/getAccountCarByID", requestBody.toString(), this);
    }

    /**
     * There is no null fallback, so the result is whatever fastjson produces for the field text.
     */
    public DBCarserviceAccountcar parseAccountCar(JSONObject response) {
        return JSON.parseObject(response.optString("resultBodyObject"), DBCarserviceAccountcar.class);
    }
}
