/*
 * Sends a single check and reports false only when the reply is exactly "709\n???\n"; every other
 * reply counts as true.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class NotBusyCheckRequest extends BaseRequest<Boolean> {

    public NotBusyCheckRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute() {
        URL url = ApiUrls.notBusyCheckUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return isNotBusy(response);
    }

    public Boolean isNotBusy(String response) {
        // Error replies other than that exact text also give true; a null reply or one starting
        // "701\n" goes to onError before parsing.
        return response != null && !response.equals("709\n???\n");
    }
}
