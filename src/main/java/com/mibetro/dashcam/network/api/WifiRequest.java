/*
 * Builds an address from one parameter with ApiUrls.getWifiUrl, hands it to the service's get
 * call, and reduces the reply text to true or false.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class WifiRequest extends BaseRequest {

    public WifiRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest(String param) {
        URL url = ApiUrls.getWifiUrl(context, param);
        // A null URL from ApiUrls turns into an empty address for the service.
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
