/*
 * Sends an enable command that carries a value supplied by the caller. The reply body is ignored:
 * parseFlag reports true whenever BaseRequest sees ResultCode "0", and every other outcome goes to
 * onError.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class EnableRequest extends BaseRequest<Boolean> {

    public EnableRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseFlag(resultJson);
    }

    public void applyEnable(String value) {
        getService().get(ApiUrls2.enableUrl(context, value), this, false, false, false);
    }

    public Boolean parseFlag(String resultJson) {
        return true;
    }
}
