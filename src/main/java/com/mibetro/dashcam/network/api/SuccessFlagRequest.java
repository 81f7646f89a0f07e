package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Sends a command for a property and reports true only when the OK reply carries SUCCESS_FLAG_KEY
 * with the value "Success".
 */
public class SuccessFlagRequest extends BaseRequest<Boolean> {

    public SuccessFlagRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute(String property) {
        URL url = ApiUrls.successFlagUrl(context, property);
        // A null URL becomes an empty string, so the service is still called.
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String response) {
        return parseSuccess(response);
    }

    public Boolean parseSuccess(String response) {
        // False is the result for a non-OK reply, a missing key, or any exception while splitting.
        boolean success = false;
        if (response != null && response.startsWith("0\nOK\n")) {
            try {
                String retStr = response.split(ApiUrls.SUCCESS_FLAG_KEY + "=")[1].split(System.getProperty("line.separator"))[0];
                // The match ignores case, so "SUCCESS" also counts, but "Success " with a trailing
                // space does not.
                success = "Success".equalsIgnoreCase(retStr);
            } catch (Exception e) {
            }
        }

        return success;
    }
}
