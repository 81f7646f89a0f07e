/*
 * Reads a named property and parses the value after INTEGER_VALUE_KEY= as an int, which the
 * callback receives as an Integer.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class IntegerValueRequest extends BaseRequest<Integer> {

    public IntegerValueRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute(String property) {
        URL url = ApiUrls.integerValueUrl(context, property);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public Integer parseResponse(String response) {
        return parseInteger(response);
    }

    public Integer parseInteger(String response) {
        // Null reaches the callback for a non-OK reply, a missing key or a non-numeric value,
        // because every exception below is swallowed.
        Integer ret = null;
        if (response != null && response.startsWith("0\nOK\n")) {
            try {
                // For "0\nOK\nKEY=15\n" this gives 15; a value with spaces, such as " 15", throws
                // NumberFormatException and leaves null.
                ret = Integer.parseInt(response.split(ApiUrls.INTEGER_VALUE_KEY + "=")[1].split(System.getProperty("line.separator"))[0]);
            } catch (Exception e) {
            }
        }

        return ret;
    }
}
