/*
 * Sends the fixed address from ApiUrls.getSettingsCheckUrl through the service's get call and
 * reduces the reply to a Boolean success flag.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class SettingsCheckRequest extends BaseRequest {

    public SettingsCheckRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest() {
        URL url = ApiUrls.getSettingsCheckUrl(context);
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.isOk(apiCallResult);
    }

    /**
     * TextUtils.isEmpty rejects null and "" up front; any other text is true only if it begins
     * with "0\nOK\n".
     */
    public Boolean isOk(String result) {
        return !TextUtils.isEmpty(result) && result.startsWith("0\nOK\n");
    }

}
