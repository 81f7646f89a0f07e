/*
 * Fetches the Wi-Fi status into the same HisiWifiInfo type that WifiInfoRequest uses, differing
 * from it only in the URL. A successful envelope's Result text is mapped by fastjson and handed to
 * the callback.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiWifiInfo;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class WifiStatusRequest extends BaseRequest<HisiWifiInfo> {

    public WifiStatusRequest(Context context, ResultCallback<HisiWifiInfo> callback) {
        super(context, callback);
    }

    @Override
    public HisiWifiInfo parseResponse(String resultJson) {
        return parseWifiStatus(resultJson);
    }

    public void fetchWifiStatus() {
        getService().get(ApiUrls2.wifiStatusUrl(context), this, false, false, false);
    }

    public HisiWifiInfo parseWifiStatus(String resultJson) {
        // An empty or missing Result gives the callback null rather than an empty object.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiWifiInfo.class);
    }
}
