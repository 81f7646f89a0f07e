/*
 * Reads a named status value: after the OK header it returns the text following STATUS_VALUE_KEY=.
 * For a reply starting "703\n" it returns the string "703", and in every other case it returns
 * null.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class StatusValueRequest extends BaseRequest<String> {

    public StatusValueRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute(String property) {
        URL url = ApiUrls.statusValueUrl(context, property);
        // A null URL is sent as an empty string.
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public String parseResponse(String response) {
        return parseStatus(response);
    }

    public String parseStatus(String response) {
        if (response != null && response.startsWith("0\nOK\n")) {
            try {
                // For "0\nOK\nKEY=idle\n" this returns "idle"; a missing key throws an index
                // error, which is caught, and the method falls through to return null.
                return response.split(ApiUrls.STATUS_VALUE_KEY + "=")[1].split(System.getProperty("line.separator"))[0];
            } catch (Exception e) {
            }
        } else if (response != null && response.startsWith("703\n")) {
            // This lets the callback tell a "703\n" reply apart from a failed parse, which gives
            // null.
            return "703";
        }
        return null;
    }
}
