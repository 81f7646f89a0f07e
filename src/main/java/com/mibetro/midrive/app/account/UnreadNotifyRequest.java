/*
 * Fetches the user's unread account notifications with a token-only body and parses the reply's
 * resultBodyObject into a NotifyPage. Unlike AccountNotifyRequest, it applies no
 * NotifyMsgConverter pass to the result.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.NotifyPage;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONObject;

public class UnreadNotifyRequest extends BaseApiCallback {

    public UnreadNotifyRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestUnreadNotify() {
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/getUnreadAccountNotify",
                new TokenRequestBody(context).toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseNotifyPage(jObj);
    }

    public NotifyPage parseNotifyPage(JSONObject jObj) {
        // A missing resultBodyObject becomes an empty string from optString before parsing, and
        // the parser's result goes to the callback unchanged.
        return JSON.parseObject(jObj.optString("resultBodyObject"), NotifyPage.class);
    }
}
