/*
 * Base for GET requests to the dash-cam's local server: Volley delivers the raw JSON through
 * onSuccess, handleResponse checks it for a zero status code, and subclasses turn it into a typed
 * result for the ResultCallback. Failures of any kind go through onError, which maps a negative
 * code to a localized message formatted with the product form. Both paths return early once the
 * owning activity is destroyed or finishing, so the callback is not invoked after the screen has
 * gone.
 */
package com.mibetro.smartmirror.cardvr;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.mibetro.midrive.base.service.HttpApi;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.LoadCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class CardvrRequest<T> implements LoadCallback {
    private static final String TAG = "f";
    private boolean dismissOnError;
    protected ResultCallback callback;
    private boolean cacheable = false;
    private String apiVersion = "V1";
    public BaseActivity activity;

    public CardvrRequest(BaseActivity mContext, ResultCallback<T> mCallback) {
        this.activity = mContext;
        this.callback = mCallback;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    /**
     * Counts a null activity as gone. From API 17 it uses isDestroyed; below that isFinishing, the
     * only state older platforms expose.
     */
    public boolean isActivityGone() {
        if (activity == null)
            return true;
        if (Build.VERSION.SDK_INT >= 17)
            return activity.isDestroyed();
        return activity.isFinishing();
    }

    /**
     * A body without a zero status, or a request built with a null callback, is reported as a
     * parse error (-4) rather than passed to parseResponse.
     */
    public void handleResponse(JSONObject response) {
        if (isActivityGone())
            return;
        String errorMsg = activity.getString(R.string.sm_parse_error);
        Log.d(TAG, response.toString());

        if (isSuccessResponse(response) && callback != null) {
            callback.onSuccess(parseResponse(response));
        } else {
            onError(-4, errorMsg);
        }
    }

    @Override
    public void onSuccess(Object response) {
        // The cast assumes the request layer hands back an org.json JSONObject; any other type
        // throws ClassCastException here.
        this.handleResponse((JSONObject) response);
    }

    @Override
    public void onError(int code, String message) {
        if (isActivityGone())
            return;
        // The text given to the callback is chosen from the code alone; the message argument is
        // not read. Codes -1, -5 and any unlisted code all give the network-error text, -2 server,
        // -3 auth, -4 parse and -6 timeout.
        String errorMsg;
        if (code == -1) {
            errorMsg = activity.getString(R.string.sm_net_error,MediaHelper.getProductForm(activity.getPlugin(), activity));
        } else if (code == -2) {
            errorMsg = activity.getString(R.string.sm_server_error,MediaHelper.getProductForm(activity.getPlugin(), activity));
        } else if (code == -3) {
            errorMsg = activity.getString(R.string.sm_auth_error,MediaHelper.getProductForm(activity.getPlugin(), activity));
        } else if (code == -4) {
            errorMsg = activity.getString(R.string.sm_parse_error,MediaHelper.getProductForm(activity.getPlugin(), activity));
        } else if (code == -5) {
            errorMsg = activity.getString(R.string.sm_net_error,MediaHelper.getProductForm(activity.getPlugin(), activity));
        } else if (code == -6) {
            errorMsg = activity.getString(R.string.sm_timeout_error,MediaHelper.getProductForm(activity.getPlugin(), activity));
        } else {
            errorMsg = activity.getString(R.string.sm_net_error,MediaHelper.getProductForm(activity.getPlugin(), activity));
        }
        if (callback != null) {
            callback.onError(code, errorMsg);
        }
    }

    @Override
    public void setLoading(boolean dismiss) {
        dismissOnError = dismiss;
    }

    public Map<String, String> getExtraHeaders() {
        return new HashMap<>();
    }

    public HttpApi getRequestQueue() {
        return ServiceProvider.getHttpApi(activity);
    }

    /**
     * Success needs a nested status object whose code is 0: {"status":{"code":0}} passes, while
     * {"status":{}} defaults the code to -1 and fails, as does a body with no status.
     */
    public boolean isSuccessResponse(JSONObject response) {
        if (response == null)
            return false;
        JSONObject statusObj = response.optJSONObject("status");
        if (statusObj == null)
            return false;

        int code = statusObj.optInt("code", -1);
        return (code == 0);
    }

    @Override
    public String getTag() {
        // instanceof is false for a null activity, so the tag is then null; otherwise it is the
        // activity's simple class name.
        if (activity instanceof Activity) {
            return activity.getClass().getSimpleName();
        }
        return null;
    }

    /**
     * Called only after isSuccessResponse has passed, so subclasses may assume the status code was
     * 0.
     */
    public abstract T parseResponse(JSONObject response);
}
