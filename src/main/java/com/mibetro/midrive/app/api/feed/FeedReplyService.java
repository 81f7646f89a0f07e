/*
 * Posts replies to a feed, addressed either to the feed itself or to a particular user in it. Both
 * methods build a TokenRequestBody with the text and feed id and post it to the same replyFeed
 * endpoint on the configured host. parseResultBody reduces the reply to a Boolean taken from
 * "resultBodyObject".
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class FeedReplyService extends BaseApiCallback {

    public FeedReplyService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Replies to a feed.
     */
    public void replyToFeed(String feedId, String text) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        reqBody.addParam("text", text);
        reqBody.addParam("feedId", feedId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/replyFeed";
        getHttpClient().postJson(feedsUrl, reqBody.toString(), this);
    }

    /**
     * Sends the same request as replyToFeed plus toUserId, which is the only field that tells the
     * two apart on the shared endpoint.
     */
    public void replyToUser(String feedId, String text, Long toUserId) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        reqBody.addParam("text", text);
        reqBody.addParam("feedId", feedId);
        reqBody.addParam("toUserId", toUserId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/replyFeed";
        getHttpClient().postJson(feedsUrl, reqBody.toString(), this);
    }

    /**
     * Parses the reply result from the response body.
     */
    @Override
    public Boolean parseResultBody(JSONObject resultBody) {
        // A null body and a missing or non-boolean field both give false, so callers see true only
        // when the server sends it.
        if (resultBody != null) {
            return resultBody.optBoolean("resultBodyObject");
        }
        return false;
    }
}
