/*
 * Reads whether the parking wire is connected. fetchParkingWire sends the GET, and
 * parseParkingWire turns the Result object of a successful envelope into a Boolean.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class ParkingWireRequest extends BaseRequest<Boolean> {

    public ParkingWireRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseParkingWire(resultJson);
    }

    public void fetchParkingWire() {
        getService().get(ApiUrls2.parkingWireUrl(context), this, false, false, false);
    }

    public Boolean parseParkingWire(String resultJson) {
        // Only "1" under parkingwire gives true. A missing key, empty text or unparsable JSON
        // gives false, and so does {"parkingwire":"0"}.
        if (!TextUtils.isEmpty(resultJson)) {
            try {
                return "1".equals(new JSONObject(resultJson).optString("parkingwire"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
