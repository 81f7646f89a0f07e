/*
 * Fetches the parking monitor settings. fetchParkingMonitor sends the GET with this object as the
 * LoadCallback, and BaseRequest unwraps the envelope. parseParkingMonitor then maps the Result
 * text onto HisiParkingMonitorAttr with fastjson.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.hisi.HisiParkingMonitorAttr;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class ParkingMonitorRequest extends BaseRequest<HisiParkingMonitorAttr> {

    public ParkingMonitorRequest(Context context, ResultCallback<HisiParkingMonitorAttr> callback) {
        super(context, callback);
    }

    @Override
    public HisiParkingMonitorAttr parseResponse(String resultJson) {
        return parseParkingMonitor(resultJson);
    }

    public void fetchParkingMonitor() {
        getService().get(ApiUrls2.parkingMonitorUrl(context), this, false, false, false);
    }

    public HisiParkingMonitorAttr parseParkingMonitor(String resultJson) {
        // An empty or missing Result gives the callback null, so callers must handle a null
        // success value.
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        }
        return JSON.parseObject(resultJson, HisiParkingMonitorAttr.class);
    }
}
