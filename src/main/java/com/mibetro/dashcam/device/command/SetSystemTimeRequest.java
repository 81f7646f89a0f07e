/*
 * Pushes the phone's current clock to the camera. sendRequest takes no argument, formats the
 * current time and sends it as the "systime" parameter, and parseResponse reports true for any
 * reply.
 */
package com.mibetro.dashcam.device.command;

import android.content.Context;

import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sets the Hisi camera's clock to the phone's time (menu item "systime", yyyyMMddHHmmss).
 */
public class SetSystemTimeRequest extends BaseRequest<Boolean> {

    public SetSystemTimeRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void sendRequest() {
        // Gives 14 digits (year, month, day, 24-hour hour, minute, second) in the phone's default
        // time zone, and Locale.US keeps the digits ASCII under any phone locale.
        String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        getService().get(ApiUrls2.setParamUrl(context, "systime", now), this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return true;
    }
}
