/*
 * Sends a bind command with a value supplied by the caller, which sendBind passes to
 * ApiUrls2.bindUrl. On ResultCode "0" the Result text is mapped onto HisiBindResult by fastjson
 * and handed to the callback.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiBindResult;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class BindRequest extends BaseRequest<HisiBindResult> {

    public BindRequest(Context context, ResultCallback<HisiBindResult> callback) {
        super(context, callback);
    }

    @Override
    public HisiBindResult parseResponse(String resultJson) {
        return parseBindResult(resultJson);
    }


    public void sendBind(String value) {
        getService().get(ApiUrls2.bindUrl(context, value), this, false, false, false);
    }

    public HisiBindResult parseBindResult(String resultJson) {
        // An empty or absent Result gives null rather than an empty object.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiBindResult.class);
    }
}
