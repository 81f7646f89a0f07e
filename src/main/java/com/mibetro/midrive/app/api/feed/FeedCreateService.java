/*
 * Creates feed posts on the server, built either around an uploaded video or around a set of
 * picture ids. Both request methods fill a TokenRequestBody and post it to the same createFeed
 * endpoint on the configured host, with this object as the response handler. parseResultBody then
 * maps "resultBodyObject" to the created Feed.
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.Feed;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class FeedCreateService extends BaseApiCallback {

    public FeedCreateService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Creates a feed with a video.
     */
    public void createFeed(boolean open, String text, String videoId, String videoKey) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        // The caller chooses visibility here, unlike the picture variant, which always sends
        // false.
        reqBody.addParam("open", open);
        reqBody.addParam("text", text);
        reqBody.addParam("videoId", videoId);
        reqBody.addParam("videoKey", videoKey);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/createFeed";
        getHttpClient().postJson(feedsUrl, reqBody.toString(), this);
    }

    /**
     * Creates a non-public feed with pictures.
     */
    public void createFeedWithPics(String text,  String... picsId) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        reqBody.addParam("open", false);
        reqBody.addParam("text", text);
        JSONArray ids = new JSONArray();
        // A null varargs array leaves the list empty rather than failing. For example,
        // createFeedWithPics("hi") and a null array both send an empty picIdList, while
        // createFeedWithPics("hi", "p1", "p2") sends ["p1", "p2"].
        if (picsId != null) {
            for (String id : picsId) {
                ids.add(id);
            }
        }
        // The picture variant sends no videoId or videoKey; the fastjson array is added as a
        // single parameter.
        reqBody.addParam("picIdList", ids);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/createFeed";
        getHttpClient().postJson(feedsUrl, reqBody.toString(), this);
    }

    /**
     * Parses the created feed from the response body.
     */
    @Override
    public Feed parseResultBody(JSONObject resultBody) {
        String feedString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(feedString, Feed.class);
    }
}
