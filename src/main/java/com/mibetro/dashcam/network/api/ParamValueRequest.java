/*
 * Fetches a parameter value and returns the text after PARAM_VALUE_KEY= up to the line separator,
 * or null when the reply lacks the OK header or the key.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class ParamValueRequest extends BaseRequest<String> {

    public ParamValueRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute() {
        URL url = ApiUrls.paramValueUrl(context);
        // A null URL is passed on as an empty string.
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public String parseResponse(String response) {
        return parseValue(response);
    }

    public String parseValue(String response) {
        if (response != null && response.startsWith("0\nOK\n")) {
            try {
                // For "0\nOK\nKEY=on\n" the result is "on"; when the key is missing, index [1]
                // throws, which is caught and gives null.
                return response.split(ApiUrls.PARAM_VALUE_KEY + "=")[1].split(System.getProperty("line.separator"))[0];
            } catch (Exception e) {
            }
        }
        return null;
    }
}
