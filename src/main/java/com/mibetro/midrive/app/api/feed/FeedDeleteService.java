/*
 * Deletes one feed by id and reports whether the server confirmed it. deleteFeed posts the id,
 * with open set to false, to the configured host. parseResultBody turns the reply's
 * "resultBodyObject" into a Boolean.
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class FeedDeleteService extends BaseApiCallback {

    public FeedDeleteService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Deletes a feed.
     */
    public void deleteFeed(String feedId) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        reqBody.addParam("open", false);
        reqBody.addParam("id", feedId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String feedsUrl = interfaces.host + "/UserFeedApi/deleteFeed";
        getHttpClient().postJson(feedsUrl, reqBody.toString(), this);
    }

    /**
     * Parses the delete result from the response body.
     */
    @Override
    public Boolean parseResultBody(JSONObject resultBody) {
        // A null body gives false, and optBoolean also gives false when the field is missing or
        // not a boolean, so only an explicit true from the server yields true.
        if (resultBody != null) {
            return resultBody.optBoolean("resultBodyObject");
        }
        return false;
    }
}
