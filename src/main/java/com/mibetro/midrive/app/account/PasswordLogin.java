/*
 * Logs a user in with an email or mobile number and a password, and turns the reply into a
 * UserToken. loginByPassword derives the password value with MibetroKeyUtils from "dashcam" plus
 * the password. It signs the channel type, the account in its email or mobile slot and that value
 * with the channel code and an offset timestamp. It then posts channel, account, password value,
 * sig and ts, plus uuid and push token when available. parseUserToken starts a config download
 * when the token carries a config file URL.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.api.ApiPaths;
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
 * 用户通过邮箱或者手机号码登录
 *
 */

public class PasswordLogin extends BaseApiCallback {

    private static final String TAG = "ad";
    public PasswordLogin(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void loginByPassword(String username, int account_type, String password) {
        // Taken once so the signed timestamp and the posted ts are the same number; a clock of
        // 1,000,000 with offset 500 gives 999,500.
        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;

        MibetroKeyUtils passwordKeyUtil = new MibetroKeyUtils();
        String passwordEncrypt = passwordKeyUtil.sign(BaseApplication.channelCodeTwoOne.longValue(), null, "dashcam" + password);

        StringBuilder signStr = new StringBuilder();

        signStr.append(MiDrive.getInstance(this.context).getChannelType());
        // account_type 1 puts username in the email slot, and any other value puts it in the
        // mobile slot. For channel type "2", username "123" and password value "P", this gives
        // "2null123P" as a mobile and "2123nullP" as an email. The same choice sets the JSON key
        // below.
        if (account_type == 1) {
            signStr.append(username);
            signStr.append("null");
        } else {
            signStr.append("null");
            signStr.append(username);
        }
        signStr.append(passwordEncrypt);

        MibetroKeyUtils mibetroKeyUtils = new MibetroKeyUtils();
        String sig = mibetroKeyUtils.sign(MiDrive.getInstance(this.context).getChannelCode(), Long.valueOf(ts), signStr.toString());

        JSONObject postObj = new JSONObject();
        try {
            postObj.put("channel",MiDrive.getInstance(this.context).getChannelCode());
            postObj.put("deviceType", MiDrive.getInstance(this.context).getChannelType());
            if (account_type == 1) {
                postObj.put("email", username);
            } else {
                postObj.put("mobile", username);
            }
            postObj.put("passWord", passwordEncrypt);
            postObj.put("sig", sig);
            postObj.put("ts", ts);

            // uuid is added only when the application reports it should handle the "UUID-token"
            // event.
            if (BaseApplication.fromContext(this.context).shouldHandleEvent("UUID-token")) {
                postObj.put("uuid", ServiceLocator.getInstance(context).getUuid());
            }

            IPusher pusher = MiDrive.getInstance(this.context).getPusher();
            // deviceToken is left out when there is no pusher or its token is empty.
            if (pusher != null && !TextUtils.isEmpty(pusher.getDeviceToken())) {
                postObj.put("deviceToken", pusher.getDeviceToken());
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V3/userLoginPwd", postObj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseUserToken(response);
    }

    public UserToken parseUserToken(JSONObject response) {
        UserToken token = JSON.parseObject(response.optString("resultBodyObject"), UserToken.class);
        // Downloads the config only for a non-null token with a non-empty confFileUrl; the token,
        // possibly null, is returned either way.
        if (token != null && !TextUtils.isEmpty(token.getConfFileUrl())) {
            AppConfigLoader.getInstance(context).downloadConfig(token.getConfFileUrl());
        }
        return token;
    }
}
