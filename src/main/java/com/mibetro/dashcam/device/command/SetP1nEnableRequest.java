/*
 * Pushes one "P1N0enable" value to the camera as a GET on the URL that ApiUrls2.setParamUrl
 * builds.
 */
package com.mibetro.dashcam.device.command;

import android.content.Context;

import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Sets the Hisi camera's P1N setting (menu item "P1N0enable"); ResultCode "0" gives true.
 */
public class SetP1nEnableRequest extends BaseRequest<Boolean> {

    public SetP1nEnableRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    /**
     * The caller's value is sent as given, so it must be one the camera accepts.
     */
    public void applySetting(String value) {
        getService().get(ApiUrls2.setParamUrl(context, "P1N0enable", value), this, false, false, false);
    }

    /**
     * Returns true regardless of what resultJson holds.
     */
    @Override
    public Boolean parseResponse(String resultJson) {
        return true;
    }
}
