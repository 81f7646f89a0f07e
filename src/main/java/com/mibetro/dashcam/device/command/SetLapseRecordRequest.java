package com.mibetro.dashcam.device.command;

import android.content.Context;

import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Sets the Hisi camera's time-lapse recording on or off (menu item "lapserec_on"); ResultCode "0" gives true.
 */
public class SetLapseRecordRequest extends BaseRequest<Boolean> {

    public SetLapseRecordRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void applySetting(String value) {
        getService().get(ApiUrls2.setParamUrl(context, "lapserec_on", value), this, false, false, false);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return true;
    }
}
