/*
 * Sends one GET to the URL from ApiUrls2.prepareUrl and maps every reply to true.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class QueryOptionWTask extends BaseRequest {
    public QueryOptionWTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void send() {
        getService().get(ApiUrls2.prepareUrl(context), this, false, false, false);
    }

    /**
     * The response text is never read, so an empty or unexpected body also yields true.
     */
    public Boolean parseResult(String response) {
        return true;
    }

    @Override
    public Object parseResponse(String response) {
        return parseResult(response);
    }
}
