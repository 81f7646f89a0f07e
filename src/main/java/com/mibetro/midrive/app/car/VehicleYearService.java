/*
 * Fetches the model years for a vehicle and displacement. requestYear sends vehicleId and paiLiang
 * in a body whose shape depends on the UUID-token event flag, with this object as the callback.
 * parseResponse maps resultBodyObject to a VehicleYear.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.VehicleYear;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.Map;

import org.json.JSONObject;

public class VehicleYearService extends BaseApiCallback {

    public VehicleYearService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseYear(response);
    }

    public void requestYear(String vehicleId, String paiLiang) {
        String requestBody;
        // This is the same choice as in the series and displacement services. A token request body
        // is used when the UUID-token event is handled; otherwise the getHeaders map gets both
        // keys added and is serialized as JSON.
        if (BaseApplication.fromContext(context).shouldHandleEvent("UUID-token")) {
            TokenRequestBody requestBodyBuilder = new TokenRequestBody(context);
            // The "" concatenation sends a null vehicleId as the text "null"; paiLiang is added as
            // given.
            requestBodyBuilder.addParam("vehicleId", vehicleId + "");
            requestBodyBuilder.addParam("paiLiang", paiLiang);
            requestBody = requestBodyBuilder.toString();
        } else {
            Map<String, String> headers = getHeaders();
            headers.put("vehicleId", vehicleId + "");
            headers.put("paiLiang", paiLiang);
            requestBody = new JSONObject(headers).toString();
        }
        TokenRequestBody requestBodyBuilder = new TokenRequestBody(context);
        requestBodyBuilder.addParam("vehicleId", vehicleId + "");
        requestBodyBuilder.addParam("paiLiang", paiLiang);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        // The body posted is the requestBody string chosen by the branch above.
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/getVehicleYearByPaiLiang", requestBody, this);
    }

    public VehicleYear parseYear(JSONObject response) {
        return JSON.parseObject(response.optString("resultBodyObject"), VehicleYear.class);
    }
}
