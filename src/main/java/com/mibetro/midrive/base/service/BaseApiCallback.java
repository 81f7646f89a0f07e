package com.mibetro.midrive.base.service;

import android.app.Activity;
import android.content.Context;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.callback.LoadCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the cloud API requests. A reply {"status":{"code","msg"},"resultBodyObject":...} with
 * code 0 goes through parseResponse to callback.onSuccess; any other code, and the client's
 * negative network codes, go to onError. The code for an unknown or expired token logs the user
 * out through BaseApplication.onAppExit; the code for an account pending deletion, with its deletion
 * time as resultBodyObject, goes to BaseApplication.onUserChanged.
 */
public abstract class BaseApiCallback<T> implements LoadCallback<Object> {
    public static final int CODE_TOKEN_INVALID = 500002;
    public static final int CODE_ACCOUNT_CLOSING = 5003001;

    protected Context context;
    protected ResultCallback callback;

    public BaseApiCallback(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public HttpApi getHttpClient() {
        return ServiceProvider.getService(context);
    }

    /**
     * The token and channel, for requests that send plain fields instead of a TokenRequestBody.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        BaseApplication app = BaseApplication.fromContext(context);
        if (app != null) {
            UserToken token = app.getUserToken();
            if (token != null && token.getToken() != null) {
                headers.put("token", token.getToken());
            }
            headers.put("channel", String.valueOf(app.getChannelCode()));
        }
        return headers;
    }

    public Object parseResponse(JSONObject response) {
        return parseResultBody(response);
    }

    public Object parseResultBody(JSONObject response) {
        return response.opt("resultBodyObject");
    }

    @Override
    public void onSuccess(Object response) {
        if (response instanceof JSONObject) {
            handleResponse((JSONObject) response);
        } else {
            onError(-4, String.valueOf(response));
        }
    }

    public void handleResponse(JSONObject response) {
        JSONObject status = response.optJSONObject("status");
        int code = status == null ? -4 : status.optInt("code", -4);
        if (code != 0) {
            BaseApplication app = BaseApplication.fromContext(context);
            if (code == CODE_ACCOUNT_CLOSING && response.has("resultBodyObject") && app != null) {
                app.onUserChanged(response.optLong("resultBodyObject"));
            }
            onError(code, status == null ? null : status.optString("msg"));
            return;
        }
        Object result;
        try {
            result = parseResponse(response);
        } catch (Exception e) {
            onError(-4, e.getMessage());
            return;
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    public void onError(int code, String error) {
        if (code == CODE_TOKEN_INVALID && BaseApplication.fromContext(context) != null) {
            BaseApplication.fromContext(context).onAppExit();
        }
        if (callback != null) {
            callback.onError(code, error);
        }
    }

    @Override
    public void setLoading(boolean loading) {
    }

    /**
     * Requests started from a screen carry its simple class name, so they are cancelled when it
     * stops.
     */
    @Override
    public String getTag() {
        return context instanceof Activity ? context.getClass().getSimpleName() : null;
    }
}
