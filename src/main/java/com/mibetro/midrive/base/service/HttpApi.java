package com.mibetro.midrive.base.service;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.mibetro.midrive.base.service.callback.LoadCallback;
import com.mibetro.midrive.base.service.callback.StringMatcher;

import java.io.File;
import java.util.Map;

/**
 * HTTP client the modules use; HttpRequestClient implements it. Replies arrive as JSON objects
 * (or strings with parseJson false) in LoadCallback.onSuccess, failures as negative codes in
 * onError.
 */
public interface HttpApi {
    void copyCookies(String fromUrl, String toUrl);

    void setAcceptCookies(boolean enabled);

    void setHeader(String name, String value);

    void setInterceptor(StringMatcher interceptor);

    void addRequest(Request request);

    void delete(String url, LoadCallback callback);

    void delete(String url, LoadCallback callback, RetryPolicy retryPolicy);

    void postForm(String url, Map<String, String> params, File file, LoadCallback callback);

    void get(String url, LoadCallback callback, boolean clearCache, boolean useCache);

    void get(String url, LoadCallback callback, boolean clearCache, boolean useCache, RetryPolicy retryPolicy);

    void get(String url, LoadCallback callback, boolean clearCache, boolean useCache, boolean parseJson);

    void get(String url, LoadCallback callback, boolean clearCache, boolean useCache, boolean parseJson, RetryPolicy retryPolicy);

    void postMap(String url, Map<String, String> params, LoadCallback callback);

    void postJson(String url, String params, LoadCallback callback);

    void postParams(String url, Map<String, String> params, LoadCallback callback);

    void loadAsset(String fileName, LoadCallback callback);

    void cancelAll(Object tag);

    /**
     * The cloud host and its backup from the app config.
     */
    void setHosts(String host, String backupHost);
}
