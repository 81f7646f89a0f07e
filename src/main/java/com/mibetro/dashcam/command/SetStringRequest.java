/*
 * Applies a string setting through the URL from ApiUrls2.wifiBootUrl. The reply body is ignored:
 * parseFlag returns true whenever BaseRequest sees ResultCode "0", and everything else reaches
 * onError.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SetStringRequest extends BaseRequest<Boolean> {

    public SetStringRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseFlag(resultJson);
    }

    public void applySetting(String value) {
        getService().get(ApiUrls2.wifiBootUrl(context, value), this, false, false, false);
    }

    public Boolean parseFlag(String resultJson) {
        return true;
    }
}
