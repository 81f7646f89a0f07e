/*
 * Fetches from the address given by ApiUrls.getValueLookupUrl and extracts a single value from the
 * reply text, returning null when the success prefix or the value is missing.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class ValueLookupRequest extends BaseRequest {

    public ValueLookupRequest(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendRequest() {
        URL url = ApiUrls.getValueLookupUrl(context);
        String realUrl = null != url ? url.toString() : "";
        getService().get(realUrl, this, false, false, false);
    }

    @Override
    public Object parseResponse(String apiCallResult) {
        return this.parseValue(apiCallResult);
    }

    /**
     * Takes the text after the first ApiUrls.VALUE_KEY plus "=" up to the next line separator:
     * with key K, "0\nOK\nK=42\n" gives "42". split treats the key as a regular expression, and a
     * missing key throws an index error that is caught here, so the result stays null.
     */
    public String parseValue(String result) {
        String value = null;
        if (result != null && result.startsWith("0\nOK\n")) {
            try {
                String query = result.split(ApiUrls.VALUE_KEY + "=")[1];
                String[] array = query.split(System.getProperty("line.separator"));
                value = array[0];
            } catch (Exception e) {
                // malformed response: no value
            }
        }
        return value;
    }

}
