package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Opens the phone's session with the camera. A camera that serves another phone answers 701,
 * which BaseRequest reports as error -3.
 */
public class SessionRequest extends BaseRequest<Boolean> {

    public SessionRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        URL url = ApiUrls.sessionUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return response.startsWith("0\nOK\n");
    }
}
