/*
 * Pages through the cars on the user's account. requestAccountCars posts a token request body with
 * a fixed count and an optional lastId cursor, with this object as the postJson callback.
 * parseResponse turns the reply into a fresh DBCarserviceAccountcar list via parseAccountCars.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountCarListService extends BaseApiCallback {

    /**
     * Number of cars asked for in each request, sent as count on every call.
     */
    public static final int PAGE_SIZE = 30;

    public AccountCarListService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseAccountCars(response);
    }

    /**
     * A null lastId sends only count. A non-null one is added as well, so lastId 57 sends lastId
     * 57 and count 30 beside the token fields.
     */
    public void requestAccountCars(Long lastId) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        if (lastId != null) {
            requestBody.addParam("lastId", lastId);
        }
        requestBody.addParam("count", PAGE_SIZE);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/getAccountCarListV2", requestBody.toString(), this);
    }

    public List<DBCarserviceAccountcar> parseAccountCars(JSONObject response) {
        // resultBodyObject holds a JSON array, or is missing or null when there are no cars; items are copied into a new ArrayList.
        List<DBCarserviceAccountcar> cars = JSONArray.parseArray(response.optString("resultBodyObject"), DBCarserviceAccountcar.class);
        return cars == null ? new ArrayList<DBCarserviceAccountcar>() : new ArrayList<>(cars);
    }
}
