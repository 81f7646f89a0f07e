/*
 * Sends a property command and reports whether the reply starts with the OK header.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class NonEmptyOkRequest extends BaseRequest<Boolean> {

    public NonEmptyOkRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute(String property) {
        URL url = ApiUrls.nonEmptyOkUrl(context, property);
        // A null URL becomes an empty string, so the request is still sent.
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return isOkResponse(response);
    }

    public Boolean isOkResponse(String response) {
        // A null reply never gets here, because handleResponse sends it to onError first; an empty
        // reply gives false.
        return !TextUtils.isEmpty(response) && response.startsWith("0\nOK\n");
    }
}
