/*
 * Asks the server to send a verification code to an email address or mobile number. sendVerifyCode
 * signs the channel type and the account, placed in its email or mobile slot, with the channel
 * code and an offset timestamp. It then posts the account, the caller's type, a language tag from
 * the current locale, sig and ts. The reply is returned as the message string in resultBodyObject.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册--请求发送手机验证码或邮箱验证码
 *
 */

public class SendUserVerifyCode extends BaseApiCallback {

    private static final String TAG = "ab";
    public SendUserVerifyCode(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendVerifyCode(String account, int account_type, int type) {

        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;

        StringBuilder signStr = new StringBuilder();

        signStr.append(MiDrive.getInstance(context).getChannelType());
        if (account_type == 1) {
            signStr.append(account);
            signStr.append("null");
        } else {
            signStr.append("null");
            signStr.append(account);
        }

        MibetroKeyUtils mibetroKeyUtils = new MibetroKeyUtils();
        String sig = mibetroKeyUtils.sign(MiDrive.getInstance(context).getChannelCode(), Long.valueOf(ts), signStr.toString());

        // Language, plus an underscore and the country when the locale has one. "zh" with "CN"
        // gives "zh_CN", and a locale with no country gives just its language.
        Locale locale = context.getResources().getConfiguration().locale;
        StringBuilder locationStr = new StringBuilder()
                .append(locale.getLanguage());
        if (!TextUtils.isEmpty(locale.getCountry())) {
            locationStr.append("_").append(locale.getCountry());
        }

        JSONObject postObj = new JSONObject();
        try {
            postObj.put("channel", MiDrive.getInstance(context).getChannelCode());
            postObj.put("deviceType", MiDrive.getInstance(context).getChannelType());
            // Passed through as given by the caller; it is not part of the signed string.
            postObj.put("type", type);
            if (account_type == 1) {
                postObj.put("email", account);
            } else {
                postObj.put("mobile", account);
            }
            postObj.put("lang", locationStr.toString());
            postObj.put("sig", sig);
            postObj.put("ts", ts);
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still posted.
            Logger.error(TAG, e);
        }
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postJson(interfaces.host + "/accountApi/V3/sendUserVerifyCode", postObj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseMessage(response);
    }

    /**
     * 解析返回的消息（比如验证码已经发送）
     *
     * @param response 返回的Json对象
     * @return 消息
     */
    public String parseMessage(JSONObject response) {
        return response.optString("resultBodyObject");
    }
}
