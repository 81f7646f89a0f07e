/*
 * executeRequest merges the request's own headers, the fixed headers from setHeader and the
 * CookieManager's cookies for the URL. It sends the merged set through HurlStack, then stores any
 * Set-Cookie headers of the reply against the same URI. With no cookie manager set, it only adds
 * the fixed headers.
 */
package com.mibetro.midrive.base.service.cookie;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud client's HTTP stack: adds the fixed headers and the stored cookies to each request
 * and stores the cookies that replies set.
 */
public class HeaderCookieStore extends HurlStack {
    /**
     * Guarded by its own lock because executeRequest reads it on Volley's network threads while
     * setHeader can write it from elsewhere.
     */
    private final Map<String, String> headers = new HashMap<>();
    private CookieManager cookieManager;

    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    public void setHeader(String name, String value) {
        synchronized (headers) {
            headers.put(name, value);
        }
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        Map<String, String> all = new HashMap<>(additionalHeaders);
        synchronized (headers) {
            // Fixed headers are put after the request's own, so on a name clash the fixed value
            // wins. Cookie headers are put last and win over both.
            all.putAll(headers);
        }
        URI uri = URI.create(request.getUrl());
        if (cookieManager != null) {
            for (Map.Entry<String, List<String>> entry
                    : cookieManager.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    all.put(entry.getKey(), android.text.TextUtils.join("; ", entry.getValue()));
                }
            }
        }
        HttpResponse response = super.executeRequest(request, all);
        if (cookieManager != null) {
            List<String> setCookies = new ArrayList<>();
            for (Header header : response.getHeaders()) {
                // The name match ignores case, and every Set-Cookie value is gathered into one
                // list, because CookieManager.put takes the values grouped by header name.
                if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                    setCookies.add(header.getValue());
                }
            }
            if (!setCookies.isEmpty()) {
                Map<String, List<String>> received = new HashMap<>();
                received.put("Set-Cookie", setCookies);
                cookieManager.put(uri, received);
            }
        }
        return response;
    }
}
