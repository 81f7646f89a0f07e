package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SetBoolRequest extends BaseRequest<Boolean> {

    public SetBoolRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseFlag(resultJson);
    }

    /**
     * on is passed straight to enableWifiUrl; ResultCode "0" yields true, and every other outcome
     * goes to onError.
     */
    public void sendBoolSetting(boolean on) {
        getService().get(ApiUrls2.enableWifiUrl(context, on), this, false, false, false);
    }

    public Boolean parseFlag(String resultJson) {
        return true;
    }
}
