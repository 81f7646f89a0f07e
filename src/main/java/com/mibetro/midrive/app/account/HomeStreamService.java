/*
 * Loads one page of home-page stream tips for the current channel type and group.
 * requestHomeStreams posts the paging values with this object as the callback. parseResponse hands
 * the reply to parseHomeStreams, which always returns a mutable list.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBAccountHomeStreamTip;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页信息流
 */

public class HomeStreamService extends BaseApiCallback {

    /**
     * Number of tips requested per call, sent as the count parameter.
     */
    public static final int PAGE_SIZE = 10;

    public HomeStreamService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseHomeStreams(response);
    }

    public void requestHomeStreams(long lastTipId) {
        TokenRequestBody body = new TokenRequestBody(context);
        body.addParam("type",MiDrive.getInstance(context).getChannelType());
        body.addParam("module",MiDrive.getInstance(context).getChannelGroup());
        // lastTipId is sent unchanged, together with a fixed count of PAGE_SIZE (10).
        body.addParam("lastTipId", lastTipId);
        body.addParam("count",PAGE_SIZE);
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/homepageApi/loadHomepageStreams",
                body.toString(), this);
    }

    public List<DBAccountHomeStreamTip> parseHomeStreams(JSONObject jsonObject) {
        String result = jsonObject.optString("resultBodyObject");
        // fastjson parses the body text into a list of tips. A null parse result becomes an empty
        // list, and any other result is copied into a fresh ArrayList, so callers never get null.
        List<DBAccountHomeStreamTip> tips = JSONArray.parseArray(result, DBAccountHomeStreamTip.class);
        return tips == null ? new ArrayList<DBAccountHomeStreamTip>() : new ArrayList<>(tips);
    }
}
