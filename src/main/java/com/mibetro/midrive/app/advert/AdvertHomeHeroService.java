/*
 * Fetches the home-screen hero adverts for the current channel and turns the reply into a list of
 * DBValidAdvertHomeHero. requestHeroes posts a token request body to the configured host and
 * passes this object to postJson as the callback. parseResponse routes the reply to parseHeroes,
 * which reads the resultBodyObject field.
 */
package com.mibetro.midrive.app.advert;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdvertHomeHeroService extends BaseApiCallback {

    public AdvertHomeHeroService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    /**
     * Delegates to parseHeroes, so the result passed on is a mutable list in both of its branches
     * and never null.
     */
    @Override
    public Object parseResponse(JSONObject response) {
        return parseHeroes(response);
    }

    /**
     * Channel code, type and module all come from the MiDrive instance for this context, so the
     * request reflects whatever channel the app holds at the moment of the call.
     */
    public void requestHeroes() {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.setChannel(MiDrive.getInstance(context).getChannelCode());
        requestBody.addParam("type", MiDrive.getInstance(context).getChannelType());
        requestBody.addParam("module", MiDrive.getInstance(context).getChannelGroup());
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        // The host is read from AppConfigLoader on every call rather than kept in a field, so a
        // changed config applies to the next request.
        getHttpClient().postJson(hostInterfaces.host + "/advertApi/getValidAdvertHomeHero", requestBody.toString(), this);
    }

    public List<DBValidAdvertHomeHero> parseHeroes(JSONObject response) {
        // resultBodyObject holds a JSON array, or yields an empty list when missing or empty; the
        // parsed items are copied into a new ArrayList.
        List<DBValidAdvertHomeHero> heroes = JSONArray.parseArray(response.optString("resultBodyObject"), DBValidAdvertHomeHero.class);
        return heroes == null ? new ArrayList<DBValidAdvertHomeHero>() : new ArrayList<>(heroes);
    }
}
