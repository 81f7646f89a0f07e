/*
 * Reads the current resolution. fetchResolution sends the GET, and parseResolution returns the
 * resolution string from the Result object.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class ResolutionRequest extends BaseRequest<String> {

    public ResolutionRequest(Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    @Override
    public String parseResponse(String resultJson) {
        return parseResolution(resultJson);
    }

    public void fetchResolution() {
        getService().get(ApiUrls2.resolutionUrl(context), this, false, false, false);
    }

    public String parseResolution(String resultJson) {
        try {
            // optString yields an empty string when the key is absent. Malformed JSON is logged,
            // and null is then delivered as the success value.
            return new JSONObject(resultJson).optString("resolution");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
