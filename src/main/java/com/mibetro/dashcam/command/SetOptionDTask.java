/*
 * Sends one GET built by ApiUrls2.audioInMuteUrl from the given string and maps every reply to
 * true.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SetOptionDTask extends BaseRequest {
    public SetOptionDTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void send(String wav) {
        getService().get(ApiUrls2.audioInMuteUrl(context, wav), this, false, false, false);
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
