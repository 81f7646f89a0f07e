/*
 * Fetches a user's public profile with a GET request and maps it to a FeedUserInfo. The user id
 * travels in the URL path rather than in a body, and no TokenRequestBody is built. parseResultBody
 * reads the profile from the reply's "resultBodyObject" field.
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.FeedUserInfo;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class UserInfoService extends BaseApiCallback {

    public UserInfoService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Requests a user's public info.
     */
    public void requestUserInfoPublic(Long userId) {

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        // String concatenation turns a null userId into the text "null" at the end of the path.
        String feedsUrl = interfaces.host + "/UserFeedApi/getUserInfoPublic/"+userId;
        getHttpClient().get(feedsUrl, this, false, true);
    }

    /**
     * Parses the user's public info from the response body.
     */
    @Override
    public FeedUserInfo parseResultBody(JSONObject resultBody) {
        String userInfoString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(userInfoString, FeedUserInfo.class);
    }
}
