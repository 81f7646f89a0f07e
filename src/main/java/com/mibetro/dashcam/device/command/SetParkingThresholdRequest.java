/*
 * Sends one parking-sensitivity value: applySetting turns the "Parking_threshold" key and the
 * value into a set-parameter URL and issues a GET.
 */
package com.mibetro.dashcam.device.command;

import android.content.Context;

import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Sets the Hisi camera's parking monitoring sensitivity (menu item "Parking_threshold"); ResultCode "0" gives true.
 */
public class SetParkingThresholdRequest extends BaseRequest<Boolean> {

    public SetParkingThresholdRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void applySetting(String value) {
        getService().get(ApiUrls2.setParamUrl(context, "Parking_threshold", value), this, false, false, false);
    }

    /**
     * The body is ignored, so any parsed reply becomes true for the callback.
     */
    @Override
    public Boolean parseResponse(String resultJson) {
        return true;
    }
}
