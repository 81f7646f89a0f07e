/*
 * Fetches the home-page hero adverts for the current channel and turns the reply into a list of
 * DBValidAdvertHomeHero. requestHomeHero builds a token body from the channel code, type and group
 * held by MiDrive, then posts it with this object as the callback. parseResponse hands the reply
 * to parseHeroes, which walks the result array one element at a time.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页活动
 */

public class HomeHeroService extends BaseApiCallback {

    public HomeHeroService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseHeroes(response);
    }

    public void requestHomeHero() {
        TokenRequestBody body = new TokenRequestBody(context);
        // The channel code goes in as the body's channel. Channel type and group go in as the type
        // and module parameters.
        body.setChannel(MiDrive.getInstance(context).getChannelCode());
        body.addParam("type",MiDrive.getInstance(context).getChannelType());
        body.addParam("module",MiDrive.getInstance(context).getChannelGroup());
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/getValidAdvertHomeHero", body.toString(),
                this);
    }

    /**
     * Returns a new list on every call. The list is empty, not null, when resultBodyObject is
     * missing, is not an array, or has no elements.
     */
    public List<DBValidAdvertHomeHero> parseHeroes(JSONObject jsonObject) {
        List<DBValidAdvertHomeHero> list = new ArrayList<>();

        JSONArray array = jsonObject.optJSONArray("resultBodyObject");
        if (null != array && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // getJSONObject throws for an element that is not an object, and the catch
                    // below skips only that element. An array of three entries with one bad entry
                    // therefore yields a list of two.
                    JSONObject tipJson = array.getJSONObject(i);
                    DBValidAdvertHomeHero validAdvert = new DBValidAdvertHomeHero();
                    // Keys that are missing come back as empty strings from optString. The
                    // server's redirUrl is stored as the link URL.
                    validAdvert.setLinkUrl(tipJson.optString("redirUrl"));
                    validAdvert.setPicUrl(tipJson.optString("picUrl"));
                    validAdvert.setTitle(tipJson.optString("title"));
                    validAdvert.setAdvertisementId(tipJson.optString("advertisementId"));
                    list.add(validAdvert);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
