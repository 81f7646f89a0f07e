/*
 * Sends the factory-reset command as one GET and reports true only when the reply opens with the
 * OK block; the reply body is not read further.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Restores the camera's factory settings; true when the camera answers OK.
 */
public class ResetTask extends BaseRequest<Boolean> {

    public ResetTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        // A null URL from ApiUrls becomes an empty string passed to the service.
        URL url = ApiUrls.resetUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        // True means the camera acknowledged the command, nothing more.
        return response.startsWith("0\nOK\n");
    }
}
