/*
 * Reports a finished upload to the account service: its object key, presigned URL, MD5 and upload
 * type. The body is signed the same way as the presigned-URL request. The service posts with
 * itself as the callback, and parseResponse returns the reply's resultBodyObject as text.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class S3UploadedService extends BaseApiCallback {
    private static final String TAG = "u";

    public S3UploadedService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseUploadedResult(response);
    }

    /**
     * @param objectKey 返回key
     * @param presignedUrl 返回地址
     * @param md5 md5
     * @param uploadType 类型
     */
    public void reportUploaded(String objectKey, String presignedUrl, String md5, int uploadType) {
        long channelCode = MiDrive.getInstance(context).getChannelCode();
        String token = UserTokenStore.getInstance(context).getUserToken().getToken();
        // t is the local time minus ApiPaths.timeOffset. The same t is both signed and sent as ts,
        // so the two must stay one value.
        long t = System.currentTimeMillis() - ApiPaths.timeOffset;
        // The last signature argument is the token with the channel code appended as text, so
        // token "abc" with channel 7 gives "abc7".
        String sig = new MibetroKeyUtils().getSignature(MiDrive.getInstance(context).getChannelCode(), t,token + channelCode);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channelCode);
            jsonObject.put("token",token);
            // The four arguments are sent as given, with no checks. A null string value makes
            // JSONObject.put drop that key instead of sending it.
            jsonObject.put("objectKey", objectKey);
            jsonObject.put("presignedUrl", presignedUrl);
            jsonObject.put("md5", md5);
            jsonObject.put("uploadType", uploadType);
            jsonObject.put("sig",sig);
            jsonObject.put("ts",t);
        } catch (JSONException e) {
            // A JSONException is only logged. The request is still posted with whichever fields
            // were put before the failure.
            Logger.error(TAG, e);
        }

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/s3ObjectUploaded",
                jsonObject.toString(), this);
    }

    public String parseUploadedResult(JSONObject jsonObject) {
        // Returns the body as text, or an empty string when the key is missing.
        return jsonObject.optString("resultBodyObject");
    }
}
