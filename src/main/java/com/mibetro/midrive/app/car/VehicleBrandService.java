/*
 * Loads the vehicle brand catalogue. requestVehicleBrands posts a token request body with no extra
 * parameters, with this object as the callback. parseResponse passes the reply to
 * parseVehicleBrands, which refills the brands field and returns it.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VehicleBrandService extends BaseApiCallback {

    /**
     * Shared across replies: each parse clears and refills this same list and returns it. A list a
     * caller kept from an earlier reply therefore changes on the next parse.
     */
    private List<VehicleBrand> brands = new ArrayList<>();

    public VehicleBrandService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseVehicleBrands(response);
    }

    public void requestVehicleBrands() {
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/getAllVehicleBrand", new TokenRequestBody(context).toString(), this);
    }

    public List<VehicleBrand> parseVehicleBrands(JSONObject response) {
        if (brands != null) {
            brands.clear();
        }
        List<VehicleBrand> list = JSONArray.parseArray(response.optString("resultBodyObject"), VehicleBrand.class);
        // Entries that are null or carry a null brand are dropped; the rest keep the order of the
        // parsed array.
        for (VehicleBrand b : list) {
            if (b != null && b.getBrand() != null) {
                brands.add(b);
            }
        }
        return brands;
    }
}
