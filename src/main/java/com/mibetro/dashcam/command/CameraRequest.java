/*
 * Switches the camera on or off, either plainly or for the fixed address from getCameraAddress.
 * The request methods differ only in the URL that ApiUrls2 builds. Success carries no data, so the
 * ResultCode alone decides between onSuccess(true) and onError.
 */
package com.mibetro.dashcam.command;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class CameraRequest extends BaseRequest<Boolean> {

    public CameraRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseFlag(resultJson);
    }

    public void requestAddressOn() {
        getService().get(ApiUrls2.cameraAddressUrl(context, true, getCameraAddress()), this, false, false, false);
    }

    public void requestAddressOff() {
        getService().get(ApiUrls2.cameraAddressUrl(context, false, getCameraAddress()), this, false, false, false);
    }

    public void requestOn() {
        getService().get(ApiUrls2.cameraUrl(context, true), this, false, false, false);
    }

    public void requestOff() {
        getService().get(ApiUrls2.cameraUrl(context, false), this, false, false, false);
    }

    /**
     * Result is ignored. A non-zero ResultCode never reaches this method, because BaseRequest
     * routes it to onError.
     */
    public Boolean parseFlag(String resultJson) {
        return true;
    }

    public static String getCameraAddress() {
        return "192.168.1.15";
    }
}
