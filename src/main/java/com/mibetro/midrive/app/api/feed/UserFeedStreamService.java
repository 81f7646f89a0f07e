/*
 * Pages through the feeds the current user has created. requestUserFeeds posts a token body with
 * the page size and an optional lastCreateTs cursor to the configured host. parseResultBody maps
 * "resultBodyObject" into a FeedStream, which is an object rather than the bare list the
 * reply-list service returns.
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.FeedStream;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class UserFeedStreamService extends BaseApiCallback {
    /**
     * Sent as "size" on every request; this is twice the reply page size used by
     * FeedReplyListService.
     */
    public static final int feedPageSize = 10;

    public UserFeedStreamService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Requests a page of feeds created by the user.
     */
    public void requestUserFeeds(Long createTs) {
        TokenRequestBody reqBody = new TokenRequestBody(context);
        // A null createTs leaves the cursor out of the body rather than sending null.
        if (createTs != null)
            reqBody.addParam("lastCreateTs", createTs);
        reqBody.addParam("size", feedPageSize);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/getFeedForUserCreated";
        getHttpClient().postJson(feedsUrl, reqBody.toString(), this);
    }

    /**
     * Parses the feed stream from the response body.
     */
    @Override
    public FeedStream parseResultBody(JSONObject resultBody) {
        String feedString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(feedString, FeedStream.class);
    }
}
