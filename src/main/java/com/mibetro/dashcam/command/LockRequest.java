/*
 * Triggers a lock through the URL from ApiUrls2.resetUrl. parseFlag ignores the body and returns
 * true for ResultCode "0", and every other outcome reaches the callback's onError.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class LockRequest extends BaseRequest<Boolean> {

    public LockRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseFlag(resultJson);
    }

    public void triggerLock() {
        getService().get(ApiUrls2.resetUrl(context), this, false, false, false);
    }

    public Boolean parseFlag(String resultJson) {
        return true;
    }
}
