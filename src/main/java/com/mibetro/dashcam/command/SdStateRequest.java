/*
 * Fetches the SD card state. fetchSdState sends the GET, and fastjson maps the Result text of a
 * successful envelope onto HisiSDState before it goes to the callback.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiSDState;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SdStateRequest extends BaseRequest<HisiSDState> {

    public SdStateRequest(Context context, ResultCallback<HisiSDState> callback) {
        super(context, callback);
    }

    @Override
    public HisiSDState parseResponse(String resultJson) {
        return parseSdState(resultJson);
    }

    public void fetchSdState() {
        getService().get(ApiUrls2.sdStateUrl(context), this, false, false, false);
    }

    public HisiSDState parseSdState(String resultJson) {
        // An empty or absent Result yields null for the callback.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiSDState.class);
    }
}
