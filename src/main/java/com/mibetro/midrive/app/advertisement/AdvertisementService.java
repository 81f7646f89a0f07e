/*
 * Loads one Advertisement by id. requestAdvertisement posts the id inside a token request body to
 * the configured host, with this object as the postJson callback. parseResponse hands the reply to
 * parseAdvertisement, which maps the resultBodyObject field onto Advertisement with fastjson.
 */
package com.mibetro.midrive.app.advertisement;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.Advertisement;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class AdvertisementService extends BaseApiCallback {

    public AdvertisementService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseAdvertisement(response);
    }

    /**
     * The id is added as given; no null or empty check is made before posting.
     */
    public void requestAdvertisement(String advertisementId) {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.addParam("advertisementId", advertisementId);
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/advertisementApi/loadAdvertisement", requestBody.toString(), this);
    }

    /**
     * Unlike the list services there is no fallback here, so the caller gets exactly what fastjson
     * returns for the field text.
     */
    public Advertisement parseAdvertisement(JSONObject response) {
        return JSON.parseObject(response.optString("resultBodyObject"), Advertisement.class);
    }
}
