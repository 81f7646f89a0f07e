/*
 * Fetches a public video by id with a GET request and returns it as a FeedVideo. The id is
 * appended to the path on the configured host, with no request body or token fields.
 * parseResultBody reads the video record from "resultBodyObject" with fastjson.
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.FeedVideo;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class UserVideoService extends BaseApiCallback {

    public UserVideoService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Requests a public video.
     */
    public void requestUserVideoPublic(String videoId) {

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        // The id is appended unencoded, so it must already be usable as a path segment.
        String feedsUrl = interfaces.host + "/UserFeedApi/getUserVideoPublic/" + videoId;
        getHttpClient().get(feedsUrl, this, false, true);
    }

    /**
     * Parses the video from the response body.
     */
    @Override
    public FeedVideo parseResultBody(JSONObject resultBody) {
        String videoString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(videoString, FeedVideo.class);
    }
}
