package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Ends the phone's session and live stream on the camera; true when the camera answers OK.
 */
public class ExitRtspTask extends BaseRequest<Boolean> {

    public ExitRtspTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        URL url = ApiUrls.exitSessionUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return response.startsWith("0\nOK\n");
    }
}
