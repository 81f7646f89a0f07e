/*
 * Takes no argument: the address comes from ApiUrls.getDeviceStatusUrl alone and is passed to the
 * service's get call, and the reply text becomes a Boolean success flag.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class DeviceStatusRequest extends BaseRequest {

    public DeviceStatusRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest() {
        URL url = ApiUrls.getDeviceStatusUrl(context);
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.isOk(apiCallResult);
    }

    /**
     * Only the prefix is checked; any text after "0\nOK\n" is ignored.
     */
    public Boolean isOk(String result) {
        return result != null && result.startsWith("0\nOK\n");
    }

}
