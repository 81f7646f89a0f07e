/*
 * Pushes one screen-sleep time to the camera as a GET on the set-parameter URL built for
 * "screenautosleep_time".
 */
package com.mibetro.dashcam.device.command;

import android.content.Context;

import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Sets the Hisi camera's screen sleep time (menu item "screenautosleep_time"); ResultCode "0" gives true.
 */
public class SetScreenSleepTimeRequest extends BaseRequest<Boolean> {

    public SetScreenSleepTimeRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    /**
     * The caller's string is forwarded unchanged, so its unit and range are whatever the camera
     * expects.
     */
    public void applySetting(String value) {
        getService().get(ApiUrls2.setParamUrl(context, "screenautosleep_time", value), this, false, false, false);
    }

    /**
     * The reply text is ignored, and the result is always true.
     */
    @Override
    public Boolean parseResponse(String resultJson) {
        return true;
    }
}
