/*
 * Obtains a presigned upload URL for a given upload type. The body is built by hand with the
 * channel, the raw token, a corrected timestamp and a signature over them, and the reply's
 * resultBodyObject is parsed into GetUploadPresignedUrl. The signing steps are the same as in
 * ObjectUploadedRequest.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.GetUploadPresignedUrl;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.UserTokenStore;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPresignedUrlRequest extends BaseApiCallback {

    private static final String TAG = "d";

    public UploadPresignedUrlRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestUploadUrl(int uploadType) {
        //compute sig
        final long channel = MiDrive.getInstance(context).getChannelCode();
        // A stored user token is a precondition, because getUserToken() is used directly.
        final String token = UserTokenStore.getInstance(context)
                .getUserToken().getToken();
        // The signed string is the token followed by the channel: token abc with channel 7 gives
        // abc7.
        final String fullToken = token + channel;
        // timestamp corrected by the stored server time offset
        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;
        // ts is computed once and reused for both signing and the ts field, so the two always
        // agree.
        final String appKey = new MibetroKeyUtils().sign(
                MiDrive.getInstance(context).getChannelCode(), ts, fullToken);

        JSONObject obj = new JSONObject();
        try {
            obj.put("channel", channel);
            obj.put("token", token);
            obj.put("uploadType", uploadType);
            obj.put("sig", appKey);
            obj.put("ts", ts);
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/fdsGetUploadPresignedUrl",
                obj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseUploadUrl(jObj);
    }

    public GetUploadPresignedUrl parseUploadUrl(JSONObject jObj) {
        String resultBody = jObj.optString("resultBodyObject");
        return JSON.parseObject(resultBody, GetUploadPresignedUrl.class);
    }

}
