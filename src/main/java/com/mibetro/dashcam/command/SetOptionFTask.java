/*
 * Sends one of three GETs, each built by its own ApiUrls2 method (autoOffUrl, sysUrl or
 * brightnessUrl) from the given string, and maps every reply to true.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SetOptionFTask extends BaseRequest {
    public SetOptionFTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void sendAutoOff(String autooff) {
        getService().get(ApiUrls2.autoOffUrl(context, autooff), this, false, false, false);
    }

    public void sendSys(String sys) {
        getService().get(ApiUrls2.sysUrl(context, sys), this, false, false, false);
    }

    public void sendBrightness(String brightness) {
        getService().get(ApiUrls2.brightnessUrl(context, brightness), this, false, false, false);
    }

    /**
     * The response text is not read, so the three send methods share one parse and their results
     * cannot be told apart by the value returned.
     */
    public Boolean parseResult(String response) {
        return true;
    }

    @Override
    public Object parseResponse(String response) {
        return parseResult(response);
    }
}
