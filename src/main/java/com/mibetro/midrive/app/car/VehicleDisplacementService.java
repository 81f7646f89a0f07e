/*
 * Fetches displacement data for one vehicle. requestDisplacement builds the body in one of two
 * shapes depending on the UUID-token event flag, then posts it with this object as the callback.
 * parseResponse maps resultBodyObject to a VehicleDisplacement.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.VehicleDisplacement;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.Map;

import org.json.JSONObject;

public class VehicleDisplacementService extends BaseApiCallback {

    public VehicleDisplacementService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseDisplacement(response);
    }

    public void requestDisplacement(String vehicleId) {
        String requestBody;
        // When the app handles the UUID-token event, the id goes into a token request body.
        // Otherwise the map from getHeaders gets the id added and is sent as a flat JSON object of
        // strings.
        if (BaseApplication.fromContext(context).shouldHandleEvent("UUID-token")) {
            TokenRequestBody requestBodyBuilder = new TokenRequestBody(context);
            // Concatenating with "" turns a null vehicleId into the text "null" instead of leaving
            // the key out; the same happens on the other branch.
            requestBodyBuilder.addParam("id", vehicleId + "");
            requestBody = requestBodyBuilder.toString();
        } else {
            Map<String, String> headers = getHeaders();
            headers.put("id", vehicleId + "");
            requestBody = new JSONObject(headers).toString();
        }
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/getVehiclePailiangByVehicleId", requestBody, this);
    }

    /**
     * Parsed by fastjson from the field text with no null fallback.
     */
    public VehicleDisplacement parseDisplacement(JSONObject response) {
        return JSON.parseObject(response.optString("resultBodyObject"), VehicleDisplacement.class);
    }
}
