/*
 * Asks the account service for a presigned upload URL for a given upload type and maps the reply
 * into GetUploadPresignedUrl. Unlike the token-body services, it builds its own JSON body from the
 * channel code, the stored user token, a clock-shifted timestamp and a signature over those
 * values. The service posts with itself as the callback, and parseResponse sends the reply through
 * parsePresignedUrl.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.GetUploadPresignedUrl;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PresignedUrlService extends BaseApiCallback {
    private static final String TAG = "t";

    public PresignedUrlService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parsePresignedUrl(response);
    }

    /**
     * @param uploadType 类型
     */
    public void requestPresignedUrl(int uploadType) {
        long channelCode = MiDrive.getInstance(context).getChannelCode();
        // The stored user token is used twice: it is sent in the body, and, joined with the
        // channel code, it forms part of the signed text.
        String token = UserTokenStore.getInstance(context).getUserToken().getToken();
        // The timestamp is the local clock shifted by ApiPaths.timeOffset. The same t is
        // signed and sent as ts, so the two must stay the same value.
        long t = System.currentTimeMillis() - ApiPaths.timeOffset;
        // getSignature receives the channel code, t, and the token with the channel code appended
        // as text. With token "abc" and channel 7, that last argument is "abc7". The channel code
        // is read again here rather than reusing channelCode.
        String sig = new MibetroKeyUtils().getSignature(MiDrive.getInstance(context).getChannelCode(), t,token + channelCode);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channelCode);
            jsonObject.put("token",token);
            jsonObject.put("uploadType", uploadType);
            jsonObject.put("sig",sig);
            jsonObject.put("ts",t);
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/s3GetUploadPresignedUrl",
                jsonObject.toString(), this);
    }

    public GetUploadPresignedUrl parsePresignedUrl(JSONObject jsonObject) {
        String result = jsonObject.optString("resultBodyObject");

        // fastjson maps the body text onto GetUploadPresignedUrl by field name.
        return JSON.parseObject(result, GetUploadPresignedUrl.class);
    }
}
