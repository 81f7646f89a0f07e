/*
 * Sends one GET to the URL that ApiUrls2.formatSdUrl builds from the context, with this object as
 * the handler. parseResponse passes the body to validate, which returns true for any input, null
 * included.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SimpleRequest extends BaseRequest {

    @Override
    public Object parseResponse(String json) {

        return validate(json);
    }

    public SimpleRequest(Context mContext, ResultCallback resultCallback) {
        super(mContext, resultCallback);
    }

    public void sendRequest() {
        getService().get(ApiUrls2.formatSdUrl(context), this, false, false, false);
    }

    public Boolean validate(String json) {
        return true;
    }
}
