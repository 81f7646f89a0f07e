/*
 * Sends one GET built by ApiUrls2.sensitivityUrl from the given string and maps every reply to
 * true.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class SetOptionBTask extends BaseRequest {
    public SetOptionBTask(Context context, ResultCallback callback) {
        super(context, callback);
    }

    public void send(String sensitivity) {
        getService().get(ApiUrls2.sensitivityUrl(context, sensitivity), this, false, false, false);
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
