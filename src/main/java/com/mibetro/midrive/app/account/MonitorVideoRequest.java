/*
 * Fetches one monitoring video by its id. The token body gains a videoId field and is posted to
 * the single-video endpoint. The reply's resultBodyObject object is parsed into a
 * ParkMonitorVideo, the same model that MonitorVideoListRequest produces for its entries.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.ParkMonitorVideo;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import org.json.JSONObject;

public class MonitorVideoRequest extends BaseApiCallback {

    public MonitorVideoRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestVideo(String videoId) {
        TokenRequestBody params = new TokenRequestBody(context);
        params.addParam("videoId", videoId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/getDeviceMonitorVideoByVideoId",
                params.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseVideo(jObj);
    }

    public ParkMonitorVideo parseVideo(JSONObject jObj) {
        String resultbody = jObj.optString("resultBodyObject");
        // A missing field reaches the parser as an empty string from optString, and the parser's
        // result goes to the callback unchanged.
        return JSON.parseObject(resultbody, ParkMonitorVideo.class);
    }
}
