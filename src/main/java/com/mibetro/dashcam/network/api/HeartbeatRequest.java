/*
 * Sends one keep-alive GET to the camera and turns the reply into true or false; a caller that
 * wants the session kept alive has to call execute again itself.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Keeps the session with the camera alive; true when the camera answers OK.
 */
public class HeartbeatRequest extends BaseRequest<Boolean> {

    public HeartbeatRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        // A null URL is sent on as an empty string.
        URL url = ApiUrls.heartbeatUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        // Any reply that does not begin with "0\nOK\n", including an empty one, gives false.
        return response.startsWith("0\nOK\n");
    }
}
