/*
 * Fetches the per-slot device entries of an account car as AccountCarAblity objects.
 * requestSlotDevices posts the account car id in a token request body with this object as the
 * callback. parseResponse returns the list built by parseSlotDevices from resultBodyObject.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AccountCarAblity;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CarAbilityService extends BaseApiCallback {

    public CarAbilityService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseSlotDevices(response);
    }

    /**
     * Only accountCarId is added; unlike the account car list, no count or lastId is sent.
     */
    public void requestSlotDevices(long accountCarId) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/getSlotDeviceByAccountCarId", requestBody.toString(), this);
    }

    public List<AccountCarAblity> parseSlotDevices(JSONObject response) {
        // resultBodyObject holds a JSON array, or is missing or null when there are none; items are copied into a new ArrayList.
        List<AccountCarAblity> abilities = JSONArray.parseArray(response.optString("resultBodyObject"), AccountCarAblity.class);
        return abilities == null ? new ArrayList<AccountCarAblity>() : new ArrayList<>(abilities);
    }
}
