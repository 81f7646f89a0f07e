/*
 * Fetches the full user profile with a token-only body. On reply it parses resultBodyObject into
 * AllUserInfo and stores it in the AccountCache singleton.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.model.AllUserInfo;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONObject;

public class AllUserInfoRequest extends BaseApiCallback {

    public AllUserInfoRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestAllUserInfo() {
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/getAllUserInfo",
                new TokenRequestBody(context).toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseAllUserInfo(jObj);
    }

    public AllUserInfo parseAllUserInfo(JSONObject jObj) {
        AllUserInfo info = JSON.parseObject(jObj.optString("resultBodyObject"), AllUserInfo.class);
        // The callback receives whatever saveAllUserInfo returns, not the freshly parsed object,
        // so the cache decides what is handed on, including when parsing produced null.
        return AccountCache.getInstance(context).saveAllUserInfo(info);
    }
}
