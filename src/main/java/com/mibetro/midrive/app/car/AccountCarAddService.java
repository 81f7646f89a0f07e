/*
 * Registers a car on the user's account. addAccountCar builds a token request body and posts it to
 * the V3 add endpoint with this object as the callback. The body always carries the model, brand,
 * layer, id, name, type and logo fields, and carries the optional fields only when they are set.
 * parseResponse reduces the reply to a Long through parseAddResult.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class AccountCarAddService extends BaseApiCallback {

    public AccountCarAddService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseAddResult(response);
    }

    /**
     * Optional inputs use sentinels: an empty or null string, a negative mile, or a null
     * shoppingTime leaves that key out of the body. For example, mile -1 with year "" sends
     * neither mile nor year, while mile 0 is sent.
     */
    public void addAccountCar(String carModel, String carBrand, int layer, String carId, String carName,
                              String carType, String logoUrl, String capacity, String year, String carLicenseCode, long mile, Long shoppingTime) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("carModel", carModel);
        requestBody.addParam("carBrand", carBrand);
        requestBody.addParam("layer", layer);
        requestBody.addParam("carId", carId);
        requestBody.addParam("carName", carName);
        requestBody.addParam("carType", carType);
        requestBody.addParam("logoUrl", logoUrl);
        if (!TextUtils.isEmpty(capacity)) {
            requestBody.addParam("capacity", capacity);
        }
        if (!TextUtils.isEmpty(year)) {
            requestBody.addParam("year", year);
        }
        if (!TextUtils.isEmpty(carLicenseCode)) {
            requestBody.addParam("carLicenseCode", carLicenseCode);
        }
        if (mile >= 0) {
            requestBody.addParam("mile", mile);
        }
        if (shoppingTime != null) {
            requestBody.addParam("shoppingTime", shoppingTime);
        }
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V3/addAccountCar", requestBody.toString(), this);
    }

    /**
     * There are three outcomes. A missing resultBodyObject key gives null. A present value that is
     * not numeric, JSON null included, gives -1. Otherwise the number is returned, so a body of
     * 1024 or "1024" gives 1024.
     */
    public Long parseAddResult(JSONObject response) {
        if (response.has("resultBodyObject")) {
            return response.optLong("resultBodyObject", -1);
        }
        return null;
    }
}
