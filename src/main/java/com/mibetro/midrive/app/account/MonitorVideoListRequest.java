/*
 * Pages through the user's monitoring videos PAGE_SIZE at a time. requestVideoList fetches the
 * first page and requestVideoListAfter passes a lastTs cursor for later pages; both post to the
 * same endpoint. The reply's resultBodyObject array is parsed into ParkMonitorVideo objects.
 */
package com.mibetro.midrive.app.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.ParkMonitorVideo;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.app.config.AppConfigLoader;

import java.util.List;

import org.json.JSONObject;

public class MonitorVideoListRequest extends BaseApiCallback {

    /**
     * Page size, sent as a number in pageCount, unlike the string count sent by
     * HomepageStreamRequest.
     */
    public static final int PAGE_SIZE = 10;

    public MonitorVideoListRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void requestVideoList() {
        TokenRequestBody params = new TokenRequestBody(context);
        params.addParam("pageCount", PAGE_SIZE);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/getDeviceMonitorVideoList",
                params.toString(), this);
    }

    public void requestVideoListAfter(long lastTs) {
        TokenRequestBody params = new TokenRequestBody(context);
        params.addParam("pageCount", PAGE_SIZE);
        // The cursor is a timestamp, not an id: with lastTs 5000 the body holds pageCount 10 and
        // lastTs 5000.
        params.addParam("lastTs", lastTs);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/accountApi/V3/getDeviceMonitorVideoList",
                params.toString(), this);
    }

    @Override
    public Object parseResponse(JSONObject jObj) {
        return parseVideoList(jObj);
    }

    public List<ParkMonitorVideo> parseVideoList(JSONObject jObj) {
        String resultbody = jObj.optString("resultBodyObject");
        // The parsed list is returned as is, without the null-to-empty replacement that
        // HomepageStreamRequest applies.
        return JSON.parseArray(resultbody, ParkMonitorVideo.class);
    }
}
