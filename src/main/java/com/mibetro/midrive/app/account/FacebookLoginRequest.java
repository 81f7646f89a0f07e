/*
 * Logs in with an access token from an external sign-in provider. requestFacebookLogin builds a
 * JSON body by hand, with no TokenRequestBody, and posts it to the channel login endpoint. The
 * reply is parsed into a UserToken. When that token carries a config file URL, the app config
 * loader is asked to download it before the token is returned to the callback.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.IPusher;
import com.mibetro.midrive.base.service.ServiceLocator;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginRequest extends BaseApiCallback {

    /**
     * Tag passed to Logger when building the request body fails.
     */
    private static final String TAG = "f";

    public FacebookLoginRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestFacebookLogin(String accessToken) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceType", MiDrive.getInstance(context).getChannelType());
            obj.put("channel", MiDrive.getInstance(context).getChannelCode());
            obj.put("accessToken", accessToken);
            // The uuid is added only when the application reports that it handles the UUID-token
            // event.
            if (BaseApplication.fromContext(context).shouldHandleEvent("UUID-token")) {
                obj.put("uuid", ServiceLocator.getInstance(context).getUuid());
            }
            IPusher ipusher = MiDrive.getInstance(context).getPusher();
            // The push device token is added only when a pusher exists and its token is non-empty,
            // so the body never carries an empty deviceToken.
            if (ipusher != null && !TextUtils.isEmpty(ipusher.getDeviceToken())) {
                obj.put("deviceToken", ipusher.getDeviceToken());
            }
        } catch (JSONException e) {
            // A JSONException is logged and the request is still posted with the fields put before
            // the failure.
            Logger.error(TAG, e);
        }
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/channel/facebookLogin",
                obj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseUserToken(jObj);
    }

    public UserToken parseUserToken(JSONObject jObj) {
        String resultbody = jObj.optString("resultBodyObject");
        UserToken userToken = JSON.parseObject(resultbody, UserToken.class);
        // The config download is started as a side effect of parsing, before the token is
        // returned. A null token or an empty confFileUrl skips it.
        if(userToken != null && !TextUtils.isEmpty(userToken.getConfFileUrl())) {
            AppConfigLoader.getInstance(context).downloadConfig(userToken.getConfFileUrl());
        }
        return userToken;
    }
}
