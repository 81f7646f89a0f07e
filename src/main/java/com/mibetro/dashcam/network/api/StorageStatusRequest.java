/*
 * Calls the service's get with the address from ApiUrls.getStorageStatusUrl, which needs no
 * argument; parseResponse returns a Boolean rather than the reported data.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class StorageStatusRequest extends BaseRequest {

    public StorageStatusRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest() {
        URL url = ApiUrls.getStorageStatusUrl(context);
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.isOk(apiCallResult);
    }

    /**
     * Example: "0\nOK\nfree=10" is true, while "-1\nFAIL\n" is false.
     */
    public Boolean isOk(String result) {
        return result != null && result.startsWith("0\nOK\n");
    }

}
