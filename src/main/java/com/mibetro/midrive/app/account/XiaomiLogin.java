/*
 * Logs a user in with only a xiaomiAccessToken and turns the reply into a UserToken. The JSON body
 * holds the channel type and code from MiDrive and the token. A uuid is added when the application
 * should handle the "UUID-token" event, and the push device token when one is available; there is
 * no signature or timestamp. parseUserToken starts a config download when the returned token names
 * a config file URL.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.IPusher;
import com.mibetro.midrive.base.service.ServiceLocator;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户通过小米的AccessToken登录
 *
 */

public class XiaomiLogin extends BaseApiCallback {

    private static final String TAG = "ai";
    public XiaomiLogin(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void loginByXiaomiToken(String xiaomiToken) {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("deviceType", MiDrive.getInstance(this.context).getChannelType());
            postObj.put("channel", MiDrive.getInstance(this.context).getChannelCode());
            postObj.put("xiaomiAccessToken", xiaomiToken);

            // uuid is added only when this check is true; otherwise the key is absent.
            if (BaseApplication.fromContext(this.context).shouldHandleEvent("UUID-token")) {
                postObj.put("uuid", ServiceLocator.getInstance(context).getUuid());
            }

            IPusher pusher = MiDrive.getInstance(this.context).getPusher();
            // Left out when there is no pusher or its token is empty.
            if (pusher != null && !TextUtils.isEmpty(pusher.getDeviceToken())) {
                postObj.put("deviceToken", pusher.getDeviceToken());
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V2/xiaomiUserLogin", postObj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseUserToken(response);
    }

    public UserToken parseUserToken(JSONObject response) {
        // JSON.parseObject maps the resultBodyObject string onto UserToken. A null token or an
        // empty confFileUrl skips the download, and the token is returned either way.
        UserToken token = JSON.parseObject(response.optString("resultBodyObject"), UserToken.class);
        if (token != null && !TextUtils.isEmpty(token.getConfFileUrl())) {
            AppConfigLoader.getInstance(context).downloadConfig(token.getConfFileUrl());
        }
        return token;
    }
}
