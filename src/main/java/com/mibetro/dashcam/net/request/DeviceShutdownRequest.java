/*
 * Sends the camera's shutdown command as a single GET and reports whether the reply starts with
 * the OK status block; the request goes out as soon as execute is called.
 */
package com.mibetro.dashcam.net.request;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.network.api.BaseRequest;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Restarts the camera (after a firmware upload); true when the camera answers OK.
 */
public class DeviceShutdownRequest extends BaseRequest<Boolean> {

    public DeviceShutdownRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        // When no URL can be built, an empty string is still handed to the service rather than
        // skipping the call.
        URL url = ApiUrls.shutdownUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        // Only the reply's start is checked, so any text after "0\nOK\n" still yields true.
        return response.startsWith("0\nOK\n");
    }
}
