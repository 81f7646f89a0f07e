/*
 * Sends one request and gives the callback false only for the exact reply "709\n???\n", and true
 * for anything else that gets through handleResponse.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class NotBusyRequest extends BaseRequest<Boolean> {

    public NotBusyRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute() {
        URL url = ApiUrls.notBusyUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return isNotBusy(response);
    }

    public Boolean isNotBusy(String response) {
        // Compared whole, so "709\n" followed by other text still gives true; null is filtered out
        // earlier by handleResponse.
        return response != null && !response.equals("709\n???\n");
    }
}
