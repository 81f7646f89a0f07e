/*
 * Asks the server to create a new account data download and returns the resulting record. The
 * request is a bare TokenRequestBody posted to the configured host, and this object receives the
 * response. parseResultBody reads "resultBodyObject" as an AccountDataDownload, the same type the
 * plain download and refresh requests return.
 */
package com.mibetro.midrive.app.api.datasecurity;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AccountDataDownload;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class CreateAccountDataDownloadService extends BaseApiCallback {

    public CreateAccountDataDownloadService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestCreateAccountDataDownload() {

        TokenRequestBody reqBody = new TokenRequestBody(context);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.host + "/userDataSecurityApi/createAccountDataDownload";
        getHttpClient().postJson(getTokenUrl, reqBody.toString(), this);
    }

    @Override
    public AccountDataDownload parseResultBody(JSONObject resultBody) {
        // The record sits as JSON text under "resultBodyObject"; an absent field hands an empty
        // string to fastjson.
        String dataString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(dataString, AccountDataDownload.class);
    }
}
