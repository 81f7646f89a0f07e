/*
 * Reports a video play to the server, with a seconds value and the app's channel details. The body
 * is a plain org.json object rather than a TokenRequestBody, so it carries only the five fields
 * set here. parseResultBody treats any reply that reaches it as success.
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayedService extends BaseApiCallback {

    public VideoPlayedService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Reports that a video was played.
     */
    public void reportVideoPlayed(String videoId, int sec) {

        JSONObject jsonObject = new JSONObject();
        // If a put throws, the stack trace is printed and the fields already added are still
        // posted.
        try {
            jsonObject.put("videoId", videoId);
            jsonObject.put("sec", sec);
            jsonObject.put("deviceType", BaseApplication.fromContext(context).getChannelType());
            jsonObject.put("deviceModule", BaseApplication.fromContext(context).getChannelGroup());
            jsonObject.put("deviceChannel", BaseApplication.fromContext(context).getChannelCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/videoPlayed";
        getHttpClient().postJson(feedsUrl, jsonObject.toString(), this);
    }

    @Override
    public Boolean parseResultBody(JSONObject resultBody) {
        // The reply content is not inspected.
        return true;
    }

}
