/*
 * Reads whether GPS attach is on. fetchGpsAttach sends the GET, and parseGpsAttach turns the
 * Result object of a successful envelope into a Boolean.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class GpsAttachRequest extends BaseRequest<Boolean> {

    public GpsAttachRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseGpsAttach(resultJson);
    }

    public void fetchGpsAttach() {
        getService().get(ApiUrls2.gpsAttachUrl(context), this, false, false, false);
    }

    public Boolean parseGpsAttach(String resultJson) {
        // Only "1" under gpsattach gives true. A missing key, empty text or unparsable JSON gives
        // false, and so does {"gpsattach":"0"}.
        if (!TextUtils.isEmpty(resultJson)) {
            try {
                return "1".equals(new JSONObject(resultJson).optString("gpsattach"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
