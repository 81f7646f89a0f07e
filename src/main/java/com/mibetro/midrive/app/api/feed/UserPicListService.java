/*
 * Fetches public details for a set of pictures in one GET request and maps the reply to a list of
 * FeedPic. The ids are joined into the URL path, and parseResultBody reads the array under
 * "resultBodyObject".
 */
package com.mibetro.midrive.app.api.feed;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.FeedPic;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.List;

import org.json.JSONObject;

public class UserPicListService extends BaseApiCallback {

    public UserPicListService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Request Pics info.
     */
    public void requestUserPicsPublic(List<String> picIds) {

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        StringBuilder builder = new StringBuilder();
        // ids are joined with '&' into the path
        for (int i = 0; i < picIds.size(); i++) {
            // The separator is skipped before the first id, so ["a", "b", "c"] becomes "a&b&c" and
            // a single id stays as it is. An empty list leaves the path ending in a slash.
            builder.append( i == 0 ? "" : "&")
                    .append(picIds.get(i));
        }
        String feedsUrl = interfaces.host + "/UserFeedApi/getUserPicListPublic/" + builder.toString();
        getHttpClient().get(feedsUrl, this, false, true);
    }

    @Override
    public List<FeedPic> parseResultBody(JSONObject resultBody) {
        String userInfoString = resultBody.optString("resultBodyObject");
        return JSON.parseArray(userInfoString, FeedPic.class);
    }
}
