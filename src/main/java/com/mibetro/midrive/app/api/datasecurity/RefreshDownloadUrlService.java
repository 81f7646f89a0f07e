/*
 * Asks the server to refresh the URL of the account data download and maps the reply to an
 * AccountDataDownload. The call needs nothing but the token body built from the context, and the
 * configured host plus the fixed path gives the endpoint. This object is passed as the response
 * handler so parseResultBody can read the reply.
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

public class RefreshDownloadUrlService extends BaseApiCallback {

    public RefreshDownloadUrlService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void requestRefreshDownloadUrl() {

        TokenRequestBody reqBody = new TokenRequestBody(context);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.host + "/userDataSecurityApi/refreshDownloadUrl";
        getHttpClient().postJson(getTokenUrl, reqBody.toString(), this);
    }

    @Override
    public AccountDataDownload parseResultBody(JSONObject resultBody) {
        // Reads the nested record as a string before handing it to fastjson.
        String dataString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(dataString, AccountDataDownload.class);
    }
}
