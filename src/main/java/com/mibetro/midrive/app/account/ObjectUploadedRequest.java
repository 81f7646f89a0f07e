/*
 * Reports to the account host that an object upload has finished, sending the object key,
 * presigned URL, md5 and upload type. It builds the body by hand with the raw token, the channel,
 * a timestamp and a signature computed from them, instead of using TokenRequestBody. The reply's
 * resultBodyObject is returned as a string.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.UserTokenStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectUploadedRequest extends BaseApiCallback {

    private static final String TAG = "e";

    public ObjectUploadedRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void reportUploaded(String objectKey, String presignedUrl, String md5, int uploadType) {
        //compute sig
        final long channel = MiDrive.getInstance(context).getChannelCode();
        // A stored user token is a precondition, because getUserToken() is used directly.
        final String token = UserTokenStore.getInstance(context)
                .getUserToken().getToken();
        // The signed string is the token followed by the channel code: token abc and channel 7
        // give abc7.
        final String fullToken = token + channel;
        // timestamp corrected by the stored server time offset
        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;
        // ts is computed once and used both for the signature and for the ts field, so the two
        // always agree.
        final String appKey = new MibetroKeyUtils().sign(
                MiDrive.getInstance(context).getChannelCode(), ts, fullToken);

        JSONObject obj = new JSONObject();
        try {
            obj.put("channel", channel);
            obj.put("token", token);
            obj.put("objectKey", objectKey);
            obj.put("presignedUrl", presignedUrl);
            obj.put("md5", md5);
            obj.put("uploadType", uploadType);
            obj.put("sig", appKey);
            obj.put("ts", ts);
        } catch (JSONException e) {
            // A put failure is logged and the partly built body is still posted.
            Logger.error(TAG, e);
        }

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/fdsObjectUploaded",
                obj.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseUploadResult(jObj);
    }

    public String parseUploadResult(JSONObject jObj) {
        return jObj.optString("resultBodyObject");
    }
}
