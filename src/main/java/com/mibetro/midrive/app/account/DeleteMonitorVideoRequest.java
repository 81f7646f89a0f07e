/*
 * Deletes one monitoring video by its id. The request is a token body plus videoId, and the
 * outcome is reported as a Boolean read from resultBodyObject.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONObject;

public class DeleteMonitorVideoRequest extends BaseApiCallback {

    public DeleteMonitorVideoRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestDeleteVideo(String videoId) {
        TokenRequestBody params = new TokenRequestBody(context);
        params.addParam("videoId", videoId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/deleteDeviceMonitorVideoByVideoId",
                params.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseDeleteResult(jObj);
    }

    public Boolean parseDeleteResult(JSONObject jObj) {
        // optBoolean returns false when the field is missing or not a boolean, so a malformed
        // reply is reported the same way as a delete that returned false.
        return jObj.optBoolean("resultBodyObject");
    }
}
