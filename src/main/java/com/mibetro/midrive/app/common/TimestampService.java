/*
 * Asks the server for its timestamp. requestTimestamp posts an empty string body, with no token
 * fields, to getTs with this object as the callback. parseResponse returns parseTimestamp's Long.
 */
package com.mibetro.midrive.app.common;

import android.content.Context;

import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class TimestampService extends BaseApiCallback {

    public TimestampService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseTimestamp(response);
    }

    public void requestTimestamp() {
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/baseServiceApi/V2/getTs", "", this);
    }


    /**
     * Gives -1 when resultBodyObject is missing or not numeric, so callers test for -1 rather than
     * null. Otherwise the server number is returned, so a body of 12345 gives 12345.
     */
    public Long parseTimestamp(JSONObject response) {
        Long ts = -1L;
        try {
            ts = response.optLong("resultBodyObject", -1L);
        } catch (Exception e) {
        }
        return ts;
    }
}
