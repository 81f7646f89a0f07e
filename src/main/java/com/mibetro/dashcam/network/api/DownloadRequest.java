/*
 * Turns a path into an address with ApiUrls.getDownloadUrl and passes it to the service's get
 * call; the reply text is mapped to true or false by its opening lines.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class DownloadRequest extends BaseRequest {

    public DownloadRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest(String path) {
        URL url = ApiUrls.getDownloadUrl(context, path);
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.isOk(apiCallResult);
    }

    /**
     * Example: "0\nOK\n" gives true, while "0\nOK" without the final newline gives false.
     */
    public Boolean isOk(String result) {
        return result != null && result.startsWith("0\nOK\n");
    }

}
