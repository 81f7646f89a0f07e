/*
 * Sends one command and resends it until the device gives a definite answer or 30 seconds pass.
 * startRequest stores the parameter and start time and posts the first send. Each failure
 * schedules another send 200 ms later on the same Handler. After the window closes, the error
 * reaches the callback.
 */
package com.mibetro.dashcam.command;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryingRequest extends BaseRequest<Boolean> {

    /**
     * Volley policy with a 10 s timeout and no Volley-level retries, so every resend comes from
     * onError.
     */
    private RetryPolicy retryPolicy;
    /**
     * Bound to the looper of the constructing thread, so every send is posted to that thread.
     */
    private Handler handler = new Handler();
    private String netErrorMessage;

    public RetryingRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
        retryPolicy = new DefaultRetryPolicy(10000, 0, 1f);
        try {
            netErrorMessage = context.getString(R.string.net_error);
        } catch (Exception e){}
    }
    private String pendingParam;
    private long lastRequestTime;

    @Override
    public void onSuccess(Object content) {
        handleResponse((String) content);
    }

    @Override
    public Boolean parseResponse(String resultJson) {
        return parseFlag(resultJson);
    }

    public void startRequest(String value) {
        pendingParam = value;
        // The 30 s window is measured from this call, not from each retry. Calling startRequest
        // again restarts the window with the new parameter.
        lastRequestTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendRequest();
            }
        });
    }

    @Override
    public void handleResponse(String response) {
        // Replaces the base handling, and Result is never parsed. ResultCode "0" and "-6675" both
        // count as answers and map to true and false. Any other code, an empty body or bad JSON
        // becomes error -4, which triggers another send.
        if (isUnusable()) {
            return;
        }
        Logger.log(response);
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String resultCode = jsonObject.optString("ResultCode");
                if ("0".equals(resultCode)) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                    return;
                } else if ("-6675".equals(resultCode)) {
                    if (callback != null) {
                        callback.onSuccess(false);
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        onError(-4, netErrorMessage);
    }

    @Override
    public void onError(int errorCode, String message) {
        // A cancelled request or a destroyed Activity ends the chain here, because no further send
        // is posted.
        if (isUnusable()) {
            return;
        }
        // Keep retrying every 200 ms for up to 30 seconds after the first attempt
        if (System.currentTimeMillis() < lastRequestTime + 30 * 1000L) {
            // Only the current time is checked, so a failure at 29.9 s still schedules one more
            // send, and that send may itself wait up to the 10 s timeout.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequest();
                }
            }, 200L);
            return;
        }
        if (callback != null) {
            if (TextUtils.isEmpty(message)) {
                message = netErrorMessage;
            }
            callback.onError(errorCode, message);
        }
    }

    private void sendRequest() {
        getService().get(ApiUrls2.retryingUrl(context, pendingParam), this, false, false, false, retryPolicy);
    }

    public Boolean parseFlag(String resultJson) {
        return null;
    }
}
