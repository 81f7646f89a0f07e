/*
 * Sends a value through ApiUrls.getRecordingSetUrl and the service's get call, and answers with a
 * Boolean that is true only for a reply starting with the success prefix.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class RecordingSetRequest extends BaseRequest {

    public RecordingSetRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest(String val) {
        URL url = ApiUrls.getRecordingSetUrl(context, val);
        // A null URL becomes an empty address rather than ending the call early.
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.isOk(apiCallResult);
    }

    public Boolean isOk(String result) {
        return result != null && result.startsWith("0\nOK\n");
    }

}
