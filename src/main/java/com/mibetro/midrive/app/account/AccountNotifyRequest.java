/*
 * Loads the account notification stream. requestNotifyStream posts a body holding only the token.
 * The reply's resultBodyObject array is parsed into NotifyMsg objects, and each one is passed
 * through the NotifyMsgConverter singleton before the list goes to the callback.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.NotifyMsg;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.NotifyMsgConverter;

import java.util.List;

import org.json.JSONObject;

public class AccountNotifyRequest extends BaseApiCallback {

    public AccountNotifyRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestNotifyStream() {
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/getAccountNotifyStream",
                new TokenRequestBody(context).toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseNotifyList(jObj);
    }

    public List<NotifyMsg> parseNotifyList(JSONObject jObj) {
        List<NotifyMsg> msgs = JSON.parseArray(jObj.optString("resultBodyObject"),
                NotifyMsg.class);
        // The loop is guarded because parsing can give null, and a null result is passed on
        // unchanged rather than replaced with an empty list.
        if (msgs != null) {
            for (NotifyMsg msg : msgs) {
                // The conversion result is ignored and the message is kept in the list, so any
                // conversion has to happen on the message object itself.
                NotifyMsgConverter.getInstance(context).convertMessage(msg);
            }
        }
        return msgs;
    }
}
