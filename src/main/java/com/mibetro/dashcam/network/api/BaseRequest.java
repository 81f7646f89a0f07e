/*
 * Handles replies that arrive as text through the LoadCallback methods, and forms the shared base
 * for the requests in this package. onSuccess hands the reply to handleResponse. That method sends
 * a reply starting with "701\n" or a null reply to onError, and otherwise gives the subclass's
 * parseResponse result to the ResultCallback. Before anything reaches the callback, isUnavailable
 * is checked, so nothing is delivered after cancel, with a null context, or once an Activity
 * context is destroyed on API 17 and above. getTag names requests after their Activity class,
 * which lets cancel drop every pending request of that screen through the HttpApi.
 */
package com.mibetro.dashcam.network.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.service.HttpApi;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.LoadCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> implements LoadCallback {

    public Context context;
    protected ResultCallback callback;
    protected String errorMessage;
    private boolean cancelled;
    private boolean paused = false;
    private boolean enabled;
    private String apiVersion = "V1";//默认api版本号

    public BaseRequest(Context context, ResultCallback<T> callback) {
        this.context = context;
        this.callback = callback;
        try {
            // If this lookup fails, errorMessage stays null, and onError then passes an empty
            // caller message on unchanged rather than a fallback text.
            errorMessage = context.getString(R.string.dc_net_error);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The cast assumes the HTTP layer delivers the body as a String; any other type throws
        // ClassCastException here.
        handleResponse((String) result);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    @TargetApi(17)
    public boolean isUnavailable() {
        if (cancelled) {
            return true;
        }

        if (context == null) {
            return true;
        }

        // Activity.isDestroyed exists only from API 17, so older devices skip this check.
        if (android.os.Build.VERSION.SDK_INT >= 17
                && context instanceof Activity) {
            if (((Activity) context).isDestroyed())
                return true;
        }

        return false;
    }

    public abstract T parseResponse(String response);

    public void handleResponse(String response) {
        if (isUnavailable()) {
            return;
        }

        Logger.log(response);
        // The "701\n" check runs before parsing, so such a reply becomes error -3 and
        // parseResponse never sees it; a null reply becomes error -4 below.
        if (response != null && response.startsWith("701\n")) {
            onError(-3, errorMessage);
            return;
        }

        if (response != null) {
            if (callback != null) {
                callback.onSuccess(parseResponse(response));
            }
        } else {
            onError(-4, errorMessage);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (isUnavailable()) {
            return;
        }

        if (callback != null) {
            // An empty message from the caller is replaced by the text loaded in the constructor.
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = this.errorMessage;
            }
            callback.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void setLoading(boolean enabled) {
        this.enabled = enabled;
    }

    public void cancel() {
        cancelled = true;
        // getTag is null unless the context is an Activity, so only then are queued requests with
        // that tag cancelled; the cancelled flag alone still blocks later callbacks.
        if (!TextUtils.isEmpty(getTag())) {
            ServiceProvider.getHttpApi(context).cancelAll(getTag());
        }
    }

    public Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    public HttpApi getService() {
        return ServiceProvider.getHttpApi(context);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }


    @Override
    public String getTag() {
        // Every request made from the same Activity class gets this tag, so cancelling one cancels
        // all of them.
        if (context instanceof Activity) {
            return ((Activity) context).getClass().getSimpleName();
        }

        return null;
    }
}
