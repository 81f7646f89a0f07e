/*
 * Reads whether the back sensor is on. fetchBackSensor sends the GET, and BaseRequest passes the
 * Result text of a successful envelope to parseBackSensor, which turns it into a Boolean.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class BackSensorRequest extends BaseRequest<Boolean> {

    public BackSensorRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseBackSensor(resultJson);
    }

    public void fetchBackSensor() {
        getService().get(ApiUrls2.backSensorUrl(context), this, false, false, false);
    }

    public Boolean parseBackSensor(String resultJson) {
        // Only the string "1" under backsensor gives false's opposite, true, so {"backsensor":"0"}
        // gives false. Empty text or unparsable JSON falls through to the final true.
        if (!TextUtils.isEmpty(resultJson)) {
            try {
                return "1".equals(new JSONObject(resultJson).optString("backsensor"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
