/*
 * Requests a verification code for a mobile number, sent as form parameters rather than a JSON
 * body. requestVerifyCode starts from the map returned by getHeaders and adds the mobile, type
 * "1", the offset timestamp and a sign value, then posts them with postParams. The reply is
 * returned as the resultBodyObject string.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * 请求发送手机验证码
 *
 */

public class VerifyCodeRequest extends BaseApiCallback {
    public VerifyCodeRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestVerifyCode(String mobile) {
        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;
        Map<String, String> params = getHeaders();
        params.put("mobile", mobile);
        params.put("type", "1");

        MibetroKeyUtils keyUtils = new MibetroKeyUtils();
        // Signed with channel code 0 and only the mobile number as payload, using the same ts that
        // is sent as timestamp.
        String appKeyJson = keyUtils.sign(0L, Long.valueOf(ts), mobile);
        params.put("timestamp", String.valueOf(ts));
        params.put("sign", appKeyJson);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(this.context).getConfig().interfaces;
        this.getHttpClient().postParams(interfaces.host + "/accountApi/V2/userGetVerifyCode", params, this);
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
