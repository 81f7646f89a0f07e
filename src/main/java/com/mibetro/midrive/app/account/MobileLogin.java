/*
 * Logs a user in with a mobile number and verification code, optionally together with a
 * xiaomiAccessToken, and turns the reply into a UserToken. Both login methods fill the same JSON
 * body: channel code and type from MiDrive, plus the credentials. A uuid is added when the
 * application should handle the "UUID-token" event, and the push device token when a pusher with a
 * non-empty token exists. Both post to the V2 userLogin endpoint without a signature or timestamp.
 * parseUserToken starts a config download when the token names a config file URL.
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
 * 用户通过手机号码登录
 *
 */

public class MobileLogin extends BaseApiCallback {

    private static final String TAG = "ac";
    public MobileLogin(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void loginByMobile(String mobile, String code) {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("channel",MiDrive.getInstance(this.context).getChannelCode());
            postObj.put("deviceType", MiDrive.getInstance(this.context).getChannelType());
            postObj.put("mobile", mobile);
            postObj.put("mobileVerifyCode", code);

            // The uuid is included only when this check returns true; otherwise the key is left
            // out entirely.
            if (BaseApplication.fromContext(this.context).shouldHandleEvent("UUID-token")) {
                postObj.put("uuid", ServiceLocator.getInstance(context).getUuid());
            }

            IPusher pusher = MiDrive.getInstance(this.context).getPusher();
            // Skipped when no pusher is set or its token is null or empty, so the key is absent
            // rather than blank.
            if (pusher != null && !TextUtils.isEmpty(pusher.getDeviceToken())) {
                postObj.put("deviceToken", pusher.getDeviceToken());
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V2/userLogin", postObj.toString(), this);
    }

    /**
     * Identical to loginByMobile except that xiaomiAccessToken is added to the body.
     */
    public void loginByXiaomiToken(String mobile, String code, String xiaomiToken) {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("channel",MiDrive.getInstance(this.context).getChannelCode());
            postObj.put("deviceType", MiDrive.getInstance(this.context).getChannelType());
            postObj.put("xiaomiAccessToken", xiaomiToken);

            postObj.put("mobile", mobile);
            postObj.put("mobileVerifyCode", code);

            if (BaseApplication.fromContext(this.context).shouldHandleEvent("UUID-token")) {
                postObj.put("uuid", ServiceLocator.getInstance(context).getUuid());
            }

            IPusher pusher = MiDrive.getInstance(this.context).getPusher();
            if (pusher != null && !TextUtils.isEmpty(pusher.getDeviceToken())) {
                postObj.put("deviceToken", pusher.getDeviceToken());
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V2/userLogin", postObj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseUserToken(response);
    }

    public UserToken parseUserToken(JSONObject response) {
        // Reads resultBodyObject as a string and maps it onto UserToken with JSON.parseObject.
        UserToken token = JSON.parseObject(response.optString("resultBodyObject"), UserToken.class);
        // A null token or an empty confFileUrl skips the download; the token is returned in either
        // case.
        if (token != null && !TextUtils.isEmpty(token.getConfFileUrl())) {
            AppConfigLoader.getInstance(context).downloadConfig(token.getConfFileUrl());
        }
        return token;
    }
}
