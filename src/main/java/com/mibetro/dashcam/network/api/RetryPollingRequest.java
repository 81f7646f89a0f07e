/*
 * Keeps sending one fixed query until it gets a definite status or 30 seconds pass since
 * startPolling. Each poll asks retryPollingUrl with the argument "30". A reply starting "0\nOK\n"
 * gives the callback true, and one starting "709\n" gives false. "701\n", null and other replies
 * go to onError, which polls again after 200 ms while the window is open and passes the error on
 * only after it closes.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

import java.net.URL;

public class RetryPollingRequest extends BaseRequest<Boolean> {

    private RetryPolicy retryPolicy;
    /**
     * Posts to the Looper of the constructing thread, which must have one; polls and their repeats
     * run there.
     */
    private Handler handler = new Handler();
    private String netError;
    private long lastRequestTime;

    public RetryPollingRequest(Context mContext, ResultCallback mCallback) {
        super(mContext, mCallback);
        // A 10-second timeout with zero Volley retries, so repeats happen only through onError.
        retryPolicy = new DefaultRetryPolicy(10 * 1000, 0, 1f);
        try {
            netError = context.getString(R.string.dc_net_error);
        } catch (Exception e) {
        }
    }

    public void startPolling() {
        // The retry window in onError counts from this time, so calling startPolling again opens a
        // fresh 30 seconds.
        lastRequestTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        });
    }

    @Override
    public void onSuccess(Object response) {
        handleResponse((String) response);
    }

    @Override
    public void handleResponse(String response) {
        if (isUnavailable()) {
            return;
        }

        Logger.log(response);
        if (response != null) {
            // A "701\n" reply is handled as a failure and so is retried, unlike "709\n", which
            // ends polling with false.
            if (response.startsWith("701\n")) {
                onError(-3, netError);
                return;
            } else if (response.startsWith("709\n")) {
                if (callback != null) {
                    callback.onSuccess(false);
                }
                return;
            } else if (response.startsWith("0\nOK\n")) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                return;
            }
        }

        // Reached for null and for any reply with none of the three prefixes.
        onError(-4, netError);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (isUnavailable()) {
            return;
        }

        // keep retrying for 30 seconds after polling started
        if (System.currentTimeMillis() < lastRequestTime + 30 * 1000) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, 200);
        } else {
            if (callback != null) {
                if (TextUtils.isEmpty(errorMessage)) {
                    // An empty message is replaced by dc_net_error, which is null if the
                    // constructor's lookup failed.
                    errorMessage = netError;
                }
                callback.onError(errorCode, errorMessage);
            }
        }
    }

    private void poll() {
        // The argument "30" is passed unchanged on every poll.
        URL u = ApiUrls.retryPollingUrl(context, "30");
        getService().get(u != null ? u.toString() : "", this, false, false, false, retryPolicy);
    }

    @Override
    public Boolean parseResponse(String response) {
        return parseStatus(response);
    }

    public Boolean parseStatus(String response) {
        return null;
    }
}
