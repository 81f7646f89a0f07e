/*
 * Sends a pair command, with the username and password passed to ApiUrls2.pairUrl. The reply body
 * is ignored, so ResultCode "0" yields true and anything else goes to onError.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class PairRequest extends BaseRequest<Boolean> {

    public PairRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseFlag(resultJson);
    }

    public void sendPair(String username, String password) {
        getService().get(ApiUrls2.pairUrl(context,username,password), this, false, false, false);
    }

    public Boolean parseFlag(String resultJson) {
        return true;
    }
}
