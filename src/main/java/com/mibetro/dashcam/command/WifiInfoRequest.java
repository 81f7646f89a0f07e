/*
 * Fetches Wi-Fi information. fetchWifiInfo sends the GET, and on ResultCode "0" fastjson maps the
 * Result text onto HisiWifiInfo, which is then handed to the callback.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiWifiInfo;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class WifiInfoRequest extends BaseRequest<HisiWifiInfo> {

    public WifiInfoRequest(Context context, ResultCallback<HisiWifiInfo> callback) {
        super(context, callback);
    }

    @Override
    public HisiWifiInfo parseResponse(String resultJson) {
        return parseWifiInfo(resultJson);
    }

    public void fetchWifiInfo() {
        getService().get(ApiUrls2.wifiInfoUrl(context), this, false, false, false);
    }

    public HisiWifiInfo parseWifiInfo(String resultJson) {
        // An empty or missing Result gives the callback null rather than an empty object.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiWifiInfo.class);
    }
}
