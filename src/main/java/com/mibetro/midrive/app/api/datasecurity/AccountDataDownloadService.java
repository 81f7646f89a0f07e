/*
 * Requests the account's data download record from the server and turns the reply into an
 * AccountDataDownload. requestAccountDataDownload posts a token-bearing body built from the
 * context to the configured host and passes this object as the response handler. parseResultBody
 * then maps the reply's "resultBodyObject" field with fastjson.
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

public class AccountDataDownloadService extends BaseApiCallback {

    public AccountDataDownloadService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestAccountDataDownload() {

        TokenRequestBody reqBody = new TokenRequestBody(context);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.host + "/userDataSecurityApi/accountDataDownload";
        getHttpClient().postJson(getTokenUrl, reqBody.toString(), this);
    }

    @Override
    public AccountDataDownload parseResultBody(JSONObject resultBody) {
        // optString yields an empty string when the field is absent, so a reply without it still
        // reaches the fastjson parse.
        String dataString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(dataString, AccountDataDownload.class);
    }
}
