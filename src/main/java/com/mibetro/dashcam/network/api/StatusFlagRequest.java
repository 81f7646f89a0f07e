/*
 * Sends a status command and, besides notifying the callback, keeps two flags. responded records
 * whether any reply or error has arrived, and valid records whether the last one passed
 * validation. A caller can read these through isResponded and isValid instead of waiting for the
 * callback.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

public class StatusFlagRequest extends BaseRequest<Boolean> {

    private boolean responded;
    private boolean valid;

    public StatusFlagRequest(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void execute(String property) {
        URL url = ApiUrls.statusFlagUrl(context, property);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // The flags are set before super checks isUnavailable, so they change even when the
        // callback is skipped.
        responded = true;
        valid = false;
        super.onError(errorCode, errorMessage);
    }

    @Override
    public void handleResponse(String response) {
        // Set before parsing; a "701\n" or null reply then passes through onError, which clears
        // valid.
        responded = true;
        super.handleResponse(response);
    }

    @Override
    public void onSuccess(Object result) {
        handleResponse((String) result);
    }

    @Override
    public Boolean parseResponse(String response) {
        return validateResponse(response);
    }

    public Boolean validateResponse(String response) {
        // Only this line can set valid to true; any reply other than exactly "709\n???\n" counts
        // as valid.
        valid =  response != null && !response.equals("709\n???\n");
        return valid;
    }

    public boolean isResponded() {
        return responded;
    }

    public boolean isValid() {
        return valid;
    }
}
