/*
 * Fetches replies to a feed one page at a time, using a creation timestamp as the cursor.
 * requestReplies posts the feed id, page size and optional cursor to the configured host.
 * parseResultBody reads the reply array from "resultBodyObject" into FeedComment objects.
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.FeedComment;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.List;

import org.json.JSONObject;

public class FeedReplyListService extends BaseApiCallback {
    /**
     * Fixed page size sent as "size" with every request, so each call asks for five replies.
     */
    public static final int replyPageSize = 5;

    public FeedReplyListService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Requests a page of replies to a feed, older than the given creation time if set.
     */
    public void requestReplies(String feedId, Long createTs) {
        TokenRequestBody reqBody = new TokenRequestBody(context);
        // Passing null omits lastCreateTs altogether instead of sending a null cursor.
        if (createTs != null)
            reqBody.addParam("lastCreateTs", createTs);
        reqBody.addParam("size", replyPageSize);
        reqBody.addParam("feedId", feedId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/getReplyForFeed";
        getHttpClient().postJson(feedsUrl, reqBody.toString(), this);
    }

    /**
     * Parses the replies from the response body.
     */
    @Override
    public List<FeedComment> parseResultBody(JSONObject resultBody) {
        String replyString = resultBody.optString("resultBodyObject");
        return JSON.parseArray(replyString, FeedComment.class);
    }
}
