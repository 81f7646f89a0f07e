/*
 * Asks the account host for the URL of the configuration file and returns the reply's
 * resultBodyObject as a plain string. The request body depends on whether a user token is stored.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.UserTokenStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfFileUrlRequest extends BaseApiCallback {

    public ConfFileUrlRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestConfFileUrl() {
        String body;
        // With a stored user token the body carries the token plus the channel; without one only
        // the channel code is sent, so this request can be made before login.
        if (UserTokenStore.getInstance(context).getUserToken() != null) {
            TokenRequestBody params = new TokenRequestBody(context);
            params.setChannel(MiDrive.getInstance(context).getChannelCode());
            body = params.toString();
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put("channel", MiDrive.getInstance(context).getChannelCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            body = obj.toString();
        }
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V2/getConfFileUrl",
                body, this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseConfFileUrl(jObj);
    }

    public String parseConfFileUrl(JSONObject jobject) {
        // optString returns an empty string, not null, when the field is missing, so callers
        // should test for emptiness.
        return jobject.optString("resultBodyObject");
    }

}
