/*
 * Sends one GET built by ApiUrls2.trackUrl from the given string and maps every reply to true.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SetOptionCTask extends BaseRequest {
    public SetOptionCTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void send(String track) {
        getService().get(ApiUrls2.trackUrl(context, track), this, false, false, false);
    }

    /**
     * The response text is ignored, so an empty or unexpected body still yields true.
     */
    public Boolean parseResult(String response) {
        return true;
    }

    @Override
    public Object parseResponse(String response) {
        return parseResult(response);
    }
}
