/*
 * Sends a command built from the given property and reports whether the reply starts with the OK
 * header.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class OkBooleanRequest extends BaseRequest<Boolean> {

    public OkBooleanRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute(String property) {
        URL url = ApiUrls.okBooleanUrl(context, property);
        // A null URL is sent as an empty string rather than being skipped.
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return isOkResponse(response);
    }

    public Boolean isOkResponse(String response) {
        // startsWith lets lines after the header through, so "0\nOK\nx=1\n" still gives true.
        return response != null && response.startsWith("0\nOK\n");
    }
}
