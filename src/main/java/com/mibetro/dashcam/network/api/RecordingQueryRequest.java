/*
 * Passes its string argument to ApiUrls.getRecordingQueryUrl and the resulting address to the
 * service's get call; parseResponse reports only whether the reply starts with the success prefix.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class RecordingQueryRequest extends BaseRequest {

    public RecordingQueryRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest(String result) {
        URL url = ApiUrls.getRecordingQueryUrl(context, result);
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.isOk(apiCallResult);
    }

    /**
     * The boxed Boolean returned here is never null.
     */
    public Boolean isOk(String result) {
        return result != null && result.startsWith("0\nOK\n");
    }

}
