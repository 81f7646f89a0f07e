/*
 * Shared base for the device commands. A subclass sends a GET through getService() with itself as
 * the LoadCallback, and the HTTP layer then calls onSuccess or onError. handleResponse unwraps the
 * ResultCode/Result envelope, hands Result to the subclass's parseResponse and forwards the value
 * to the ResultCallback. Every delivery first checks isUnusable, so after cancel(), or once the
 * owning Activity is destroyed, no callback fires.
 */
package com.mibetro.dashcam.command;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.service.HttpApi;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.LoadCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<T> implements LoadCallback {
    protected ResultCallback<T> callback;
    private boolean cancelled;
    private String errorMessage;
    private boolean paused;
    private boolean active = false;

    public Context context;
    private String version = "V1";

    /**
     * If the string lookup throws, errorMessage stays null, and error callbacks with an empty
     * message then carry null.
     */
    public BaseRequest(Context context, ResultCallback<T> callback) {
        this.context = context;
        this.callback = callback;
        try {
            errorMessage = context.getString(R.string.dc_net_error);
        } catch (Exception e){}
    }

    public void setActive(boolean active){
        this.active = active;
    }

    public boolean isActive(){
        return active;
    }

    @Override
    public void onSuccess(Object content) {
        handleResponse((String) content);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isUnusable() {
        if (cancelled) {
            return true;
        }
        if (context == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        }
        return false;
    }

    public void handleResponse(String response) {
        if (isUnusable()) {
            return;
        }
        Logger.log(response);
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // ResultCode "0" parses Result, which optString reads as null when the key is
                // absent. "-6677" reports error code -3. Any other code, an empty body or
                // malformed JSON ends in onError with -4.
                String resultCode = jsonObject.optString("ResultCode");
                if ("0".equals(resultCode)) {
                    String resultJson = jsonObject.optString("Result", null);
                    if (callback != null) {
                        callback.onSuccess(parseResponse(resultJson));
                    }
                    return;
                } else if ("-6677".equals(resultCode)) {
                    onError(-3, errorMessage);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        onError(-4, errorMessage);
    }

    @Override
    public void onError(int errorCode, String message) {
        if (isUnusable()) {
            return;
        }
        if (callback != null) {
            // An empty message from the HTTP layer is replaced by the localized network error
            // text.
            if (TextUtils.isEmpty(message)) {
                message = errorMessage;
            }
            callback.onError(errorCode, message);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // The loading flag from the HTTP layer is kept as paused and is only read back through
        // isPaused.
        this.paused = loading;
    }

    public void cancel() {
        this.cancelled = true;
        // Without an Activity context getTag is null, so cancel only sets the flag. In-flight
        // calls still complete, and isUnusable then drops their results.
        if (!TextUtils.isEmpty(getTag())) {
            ServiceProvider.getHttpApi(context).cancelAll(getTag());
        }
    }

    public Map<String, String> buildHeaders() {
        return new HashMap<>();
    }

    public abstract T parseResponse(String resultJson);


    public HttpApi getService() {
        return ServiceProvider.getHttpApi(context);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String getTag() {
        // Every request made from the same Activity shares this simple class name as its tag,
        // which cancel passes to cancelAll.
        if (context instanceof Activity) {
            return ((Activity)context).getClass().getSimpleName();
        }
        return null;
    }
}
