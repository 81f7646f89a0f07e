/*
 * Changes fields of an existing account car through one V2 update endpoint.
 * updateAccountCarWithSeries derives display strings and a layer/carId pair from the chosen brand,
 * series and optional model, displacement and year before posting. updateLicenseCode,
 * updateMileage and updateShoppingTime each post accountCarId plus a single field. Every method
 * uses this object as the postJson callback, and parseResponse reduces any reply to a Boolean via
 * parseUpdateResult.
 */
package com.mibetro.midrive.app.car;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.VehicleBrand;
import com.mibetro.midrive.app.model.VehicleSeries;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class AccountCarUpdateService extends BaseApiCallback {

    public AccountCarUpdateService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseUpdateResult(response);
    }

    public void updateAccountCarWithSeries(long accountCarId, VehicleBrand vehicleBrand, VehicleSeries series, String modelId, String vehicleDisplacementId, String vehicleDisplacementModelId, String year) {
        // carType joins the series name, displacement and year with two spaces, and appends the
        // car_type string right after the year. For example, series "A4L", displacement "2.0T" and
        // year "2018" give "A4L  2.0T  2018" followed by that string; empty parts are skipped
        // along with their spaces.
        StringBuilder carType = new StringBuilder();
        carType.append(series.getCarName());
        if (!TextUtils.isEmpty(vehicleDisplacementId)) {
            carType.append("  ").append(vehicleDisplacementId);
        }
        if (!TextUtils.isEmpty(year)) {
            carType.append("  ").append(year).append(context.getString(R.string.car_type));
        }

        // Takes the segment after the first hyphen of the trimmed brand, so " 12-Audi " gives
        // "Audi". A brand without a hyphen makes index 1 throw ArrayIndexOutOfBoundsException, and
        // a null brand throws NullPointerException on trim.
        String brandName = series.getBrand().trim().split("-")[1];
        String carName = series.getCarName();
        // carName is the brand segment plus a space and the series name when that name is present,
        // e.g. "Audi A4L"; otherwise it is just "Audi".
        StringBuilder s = new StringBuilder();
        s.append(brandName);
        if (!TextUtils.isEmpty(carName)) {
            s.append(" ").append(carName);
        }

        String carId;
        int layer;
        // layer and carId are chosen together. No modelId gives layer 2 with the series id, a
        // modelId alone gives layer 3 with that id, and both give layer 4 with the displacement
        // model id. modelId is tested first, so a displacement model id without a modelId still
        // yields layer 2.
        if (TextUtils.isEmpty(modelId)) {
            layer = 2;
            carId = series.getId();
        } else if (TextUtils.isEmpty(vehicleDisplacementModelId)) {
            carId = modelId;
            layer = 3;
        } else {
            carId = vehicleDisplacementModelId;
            layer = 4;
        }

        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        requestBody.addParam("carModel", series.getVehicle());
        requestBody.addParam("carBrand", vehicleBrand.getBrand());
        requestBody.addParam("layer", layer);
        requestBody.addParam("carId", carId);
        requestBody.addParam("carName", s.toString());
        requestBody.addParam("carType", carType.toString());
        requestBody.addParam("logoUrl", vehicleBrand.getLogoUrl());
        // Unlike the add service, capacity and year are added here even when empty or null.
        requestBody.addParam("capacity", vehicleDisplacementId);
        requestBody.addParam("year", year);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/updateAccountCar", requestBody.toString(), this);
    }

    /**
     * Sends only the account car id and the new carLicenseCode; no other car field is put in the
     * body.
     */
    public void updateLicenseCode(long accountCarId, String code) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        requestBody.addParam("carLicenseCode", code);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/updateAccountCar", requestBody.toString(), this);

    }

    /**
     * mile is sent as given with no range check, whereas the add path drops negative values.
     */
    public void updateMileage(long accountCarId, long mile) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        requestBody.addParam("mile", mile);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/updateAccountCar", requestBody.toString(), this);

    }

    /**
     * Same pattern as the other single-field updates: id plus shoppingTime, sent to the same
     * endpoint.
     */
    public void updateShoppingTime(long accountCarId, long shoppingTime) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("accountCarId", accountCarId);
        requestBody.addParam("shoppingTime", shoppingTime);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/carserviceApi/V2/updateAccountCar", requestBody.toString(), this);

    }

    /**
     * A missing or non-boolean resultBodyObject reads as false, exactly like a refused update.
     */
    public Boolean parseUpdateResult(JSONObject response) {
        return response.optBoolean("resultBodyObject");
    }
}
