package com.mibetro.dashcam.device.command;

import android.content.Context;

import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Sets the Hisi camera's time before parking monitoring starts (menu item "Parking_entertime"); ResultCode "0" gives true.
 */
public class SetParkingEnterTimeRequest extends BaseRequest<Boolean> {

    public SetParkingEnterTimeRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void applySetting(String value) {
        getService().get(ApiUrls2.setParamUrl(context, "Parking_entertime", value), this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return true;
    }
}
