/*
 * Sends a command and reports true only when the whole reply is exactly "0\nOK\n".
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class ExactOkRequest extends BaseRequest<Boolean> {

    public ExactOkRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute() {
        URL url = ApiUrls.exactOkUrl(context);
        // A null URL becomes an empty string instead of skipping the request.
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return isExactOk(response);
    }

    public Boolean isExactOk(String response) {
        // equals, unlike the startsWith checks in the sibling requests, makes any extra text after
        // the OK header give false.
        return response != null && response.equals("0\nOK\n");
    }
}
