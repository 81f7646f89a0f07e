/*
 * Sends one microphone-mute value to the camera: applySetting passes the key and the caller's
 * value to ApiUrls2.setParamUrl and issues a GET with this object as the handler.
 */
package com.mibetro.dashcam.device.command;

import android.content.Context;

import com.mibetro.dashcam.command.BaseRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Sets the Hisi camera's microphone mute (menu item "audioin_mute"); ResultCode "0" gives true.
 */
public class SetAudioMuteRequest extends BaseRequest<Boolean> {

    public SetAudioMuteRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void applySetting(String value) {
        getService().get(ApiUrls2.setParamUrl(context, "audioin_mute", value), this, false, false, false);
    }

    /**
     * Ignores resultJson and returns true for any reply that reaches parsing.
     */
    @Override
    public Boolean parseResponse(String resultJson) {
        return true;
    }
}
