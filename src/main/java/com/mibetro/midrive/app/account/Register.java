/*
 * Registers an account with an email or mobile number, a password and a verification code, and
 * returns the server's message. register derives the password value from "dashcam" plus the
 * password. It signs the channel type, the account slot and the password value with the channel
 * code and an offset timestamp, and posts them as JSON with verifyCode, sig and ts. Unlike
 * ChangePassword, the reply does not touch the account cache.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 *
 */

public class Register extends BaseApiCallback {

    private static final String TAG = "ag";

    public Register(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void register(String email, int account_type, String password, String verifyCode) {
        // One timestamp feeds both the signature and the ts field, so the two match.
        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;

        MibetroKeyUtils passwordKeyUtil = new MibetroKeyUtils();
        String passwordEncrypt = passwordKeyUtil.sign(BaseApplication.channelCodeTwoOne.longValue(), null, "dashcam" + password);

        StringBuilder signStr = new StringBuilder();

        signStr.append(MiDrive.getInstance(context).getChannelType());
        // account_type 1 files the value under email and in the first slot; any other value goes
        // under mobile and in the second slot. The literal "null" fills the empty slot, e.g.
        // "2null123P" for mobile "123".
        if (account_type == 1) {
            signStr.append(email);
            signStr.append("null");
        } else {
            signStr.append("null");
            signStr.append(email);
        }
        signStr.append(passwordEncrypt);

        MibetroKeyUtils mibetroKeyUtils = new MibetroKeyUtils();
        String sig = mibetroKeyUtils.sign(MiDrive.getInstance(context).getChannelCode(), Long.valueOf(ts), signStr.toString());

        JSONObject postObj = new JSONObject();
        try {
            postObj.put("channel", MiDrive.getInstance(context).getChannelCode());
            postObj.put("deviceType", MiDrive.getInstance(context).getChannelType());
            if (account_type == 1) {
                postObj.put("email", email);
            } else {
                postObj.put("mobile", email);
            }
            postObj.put("passWord", passwordEncrypt);
            // verifyCode is posted but not included in the signed string.
            postObj.put("verifyCode", verifyCode);
            postObj.put("sig", sig);
            postObj.put("ts", ts);
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V3/userRegist", postObj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseMessage(response);
    }

    /**
     * 解析返回的消息
     *
     * @param response 返回的Json对象
     * @return 消息
     */
    public String parseMessage(JSONObject response) {
        // An empty string when resultBodyObject is absent.
        return response.optString("resultBodyObject");
    }
}
