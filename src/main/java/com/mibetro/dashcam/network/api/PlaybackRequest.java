/*
 * Resolves a path to an address with ApiUrls.getPlaybackUrl, hands it to the service's get call,
 * and turns the reply text into a success flag.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class PlaybackRequest extends BaseRequest {

    public PlaybackRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest(String path) {
        URL url = ApiUrls.getPlaybackUrl(context, path);
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.isOk(apiCallResult);
    }

    /**
     * For example "0\nOK\nplaying" is true, while "" and null are false.
     */
    public Boolean isOk(String result) {
        return result != null && result.startsWith("0\nOK\n");
    }

}
