/*
 * Marks a list of notification ids with status "2" on the account service and reports the server's
 * boolean answer. updateNotifyStatus posts with this object as the callback, and parseResponse
 * sends the reply through parseNotifyStatus.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.NotifyUpdateStatusRequsetBody;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.List;

import org.json.JSONObject;

public class NotifyStatusService extends BaseApiCallback {
    public NotifyStatusService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseNotifyStatus(response);
    }

    public void updateNotifyStatus(List<Long> notifys) {
        TokenRequestBody body = new TokenRequestBody(context);

        // The status value and the id list are set on a request object. fastjson turns that object
        // into a JSONObject, and addParams merges its keys into the token body.
        NotifyUpdateStatusRequsetBody requsetBody = new NotifyUpdateStatusRequsetBody();
        requsetBody.setStatus("2");
        requsetBody.setListId(notifys);
        body.addParams((com.alibaba.fastjson.JSONObject) JSON.toJSON(requsetBody));
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/updateNotifyStatus",
                body.toString(), this);
    }

    public Boolean parseNotifyStatus(JSONObject jsonObject) {
        // optBoolean gives false when resultBodyObject is missing or cannot be read as a boolean,
        // so a missing body looks the same as a false reply.
        return jsonObject.optBoolean("resultBodyObject");
    }
}
