/*
 * Posts an advertisement id to the advertisement-page endpoint and returns the reply's
 * resultBodyObject as a string. The service passes itself to postJson as the callback, and
 * parseResponse sends each reply through parseAdvertisementPage.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import org.json.JSONObject;

public class AdvertisementPageService extends BaseApiCallback {
    public AdvertisementPageService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseAdvertisementPage(response);
    }

    /**
     * If the id contains no slash, lastIndexOf gives -1 and the whole id is sent, so "a/b/42"
     * sends "42" while "42" also sends "42". A null id throws before any request is made.
     */
    public void requestAdvertisementPage(String advertisementId) {
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        // only the last path segment is sent as the request body
        getHttpClient().postJson(interfaces.host + "/advertisementApi/goAdvertisementPageByclient", advertisementId.substring(advertisementId.lastIndexOf("/") + 1),
                this);
    }

    public String parseAdvertisementPage(JSONObject jsonObject) {
        Logger.debug("axxxxxxxxxx","  "+jsonObject.toString());
        // optString gives an empty string when the key is absent, so this method never returns
        // null.
        return jsonObject.optString("resultBodyObject");
    }
}
