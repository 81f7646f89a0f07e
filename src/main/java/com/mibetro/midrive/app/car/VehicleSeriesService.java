/*
 * Lists the vehicle series of one brand. requestSeries picks a body shape from the UUID-token
 * event flag and posts it with this object as the callback. parseResponse returns the list from
 * parseSeries.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VehicleSeriesService extends BaseApiCallback {

    public VehicleSeriesService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseSeries(response);
    }

    public void requestSeries(String brandId) {
        String requestBody;
        // There are two body shapes: a token request body when the UUID-token event is handled,
        // otherwise the getHeaders map plus id serialized as a JSON object. The key is id in both,
        // so brand "15" goes out as id "15", and a null brandId goes out as "null".
        if (BaseApplication.fromContext(context).shouldHandleEvent("UUID-token")) {
            TokenRequestBody requestBodyBuilder = new TokenRequestBody(context);
            requestBodyBuilder.addParam("id", brandId + "");
            requestBody = requestBodyBuilder.toString();
        } else {
            Map<String, String> headers = getHeaders();
            headers.put("id", brandId + "");
            requestBody = new JSONObject(headers).toString();
        }
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/getVehicleByBrandId", requestBody, this);
    }

    public List<VehicleSeries> parseSeries(JSONObject response) {
        // A null parse result becomes an empty list and a non-null one is copied, so the caller
        // never gets null and gets a list of its own.
        List<VehicleSeries> series = JSONArray.parseArray(response.optString("resultBodyObject"), VehicleSeries.class);
        return series == null ? new ArrayList<VehicleSeries>() : new ArrayList<>(series);
    }
}
