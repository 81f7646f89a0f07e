/*
 * Sends one HTTP request by handing a Volley Request to the HttpApi from ServiceProvider, and
 * reports every outcome through a single ResponseCallback. An empty body makes it a GET and any
 * other body a POST, encoded with the charset named in the caller's headers. A success yields a
 * ProxyResponse with the real status code, the response headers and the decoded body. A failure
 * yields a ProxyResponse whose head holds only a negative code chosen by the Volley error type.
 * The private helpers convert between a header map and a list of "Key: value" strings.
 */
package com.mibetro.midrive.base.service.cookie;

import android.content.Context;
import android.text.TextUtils;

import com.mibetro.midrive.base.model.ProxyResponse;
import com.mibetro.midrive.base.model.ProxyResponseHead;
import com.mibetro.midrive.base.service.HttpApi;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyRequester {
    /**
     * Fallback charset, used when neither the caller's headers nor the response headers name one.
     */
    protected static final String DEFAULT_CHARSET = "utf-8";
    private Context context;

    public ProxyRequester(Context context) {
        // Keeping the application context stops the requester from holding a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Looked up on each call rather than cached in a field.
     */
    private HttpApi getProxyService() {
        return ServiceProvider.getHttpApi(context);
    }

    /**
     * Headers may be null. The callback is the only way results come back: both successes and
     * failures end in onResponse, and nothing is thrown to the caller.
     */
    public void execute(String url, final String body, final Map<String, String> headers, final ResponseCallback callback) {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // map the volley error type to a negative status code
                int statusCode = -8;
                // The first matching instanceof wins, so NoConnectionError is tested before
                // NetworkError, which it extends. Any error that matches nothing keeps -8.
                if (error instanceof NoConnectionError) {
                    statusCode = -5;
                } else if (error instanceof NetworkError) {
                    statusCode = -1;
                } else if (error instanceof ServerError) {
                    statusCode = -2;
                } else if (error instanceof AuthFailureError) {
                    statusCode = -3;
                } else if (error instanceof ParseError) {
                    statusCode = -4;
                } else if (error instanceof TimeoutError) {
                    statusCode = -6;
                }
                // Only the status code is set on a failure response; no body and no headers are
                // filled in, so callers tell failure apart by the negative code.
                ProxyResponseHead head = new ProxyResponseHead();
                head.setStatusCode(statusCode);
                ProxyResponse proxyResponse = new ProxyResponse();
                proxyResponse.setHead(head);
                callback.onResponse(proxyResponse);
            }
        };
        // A null or "" body selects GET and sends no body. Any other body, e.g. "a=1", selects
        // POST.
        Request<ProxyResponse> request = new Request<ProxyResponse>(TextUtils.isEmpty(body) ? Request.Method.GET : Request.Method.POST, url, errorListener) {
            @Override
            protected void deliverResponse(ProxyResponse response) {
                // Volley calls this with each successfully parsed response, and it forwards the
                // response to the caller's callback.
                deliver(response);
            }

            @Override
            protected Response<ProxyResponse> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded with the charset named in the response Content-Type, or
                    // with utf-8 if none is named. For example, "text/html; charset=ISO-8859-1"
                    // decodes as Latin-1.
                    String resBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers, DEFAULT_CHARSET));
                    ProxyResponseHead head = new ProxyResponseHead();
                    head.setStatusCode(response.statusCode);
                    head.setHeaders(response.headers);

                    ProxyResponse proxyResponse = new ProxyResponse();
                    proxyResponse.setHead(head);
                    proxyResponse.setResponseBody(resBody);
                    // The cache entry is built from the response's own cache headers, so Volley's
                    // cache follows what the server sent.
                    return Response.success(proxyResponse, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name ends here. The ParseError then reaches the error
                    // listener and becomes status -4.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public byte[] getBody() {
                try {
                    String paramsEncoding = DEFAULT_CHARSET;
                    if (headers != null && headers.size() > 0) {
                        // The request body's charset comes from the caller's Content-Type header.
                        // For example, "application/json; charset=utf-8" gives utf-8, and null or
                        // empty headers keep utf-8.
                        paramsEncoding = HttpHeaderParser.parseCharset(headers, DEFAULT_CHARSET);
                    }
                    // Returning null for an empty body means a GET carries no payload.
                    return TextUtils.isEmpty(body) ? null : body.getBytes(paramsEncoding);
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, DEFAULT_CHARSET);
                    // Returning null sends the request without a body rather than failing it.
                    return null;
                }
            }

            protected void deliver(ProxyResponse response) {
                callback.onResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (headers != null) {
                    // The caller's map is passed to Volley as given.
                    return headers;
                }
                // An empty map instead of null, so Volley always gets a usable header map.
                return Collections.emptyMap();
            }

            @Override
            public String getBodyContentType() {
                try {
                    // This local shadows the captured parameter, but getHeaders returns that same
                    // map, or an empty one.
                    Map<String, String> headers = getHeaders();
                    if (headers != null && headers.size() > 0) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            // The key is matched case-insensitively and the first match wins. Its
                            // value is returned unchanged, e.g. "application/json; charset=utf-8".
                            if (entry.getKey().equalsIgnoreCase("Content-type")) {
                                return entry.getValue();
                            }
                        }
                    }
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
                // With no Content-Type header, it falls back to form encoding with Volley's
                // default params encoding, which is UTF-8.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        // The first attempt times out at 10000 ms, and there are up to 3 retries. Each retry grows
        // the timeout by 1.2 times itself: 10000, 22000, 48400, then 106480 ms. The error listener
        // runs only after the last attempt fails, e.g. with -6 for a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.2f));
        getProxyService().addRequest(request);
    }

    /**
     * Turns "Key: value" lines into a map by splitting at each colon and keeping the first two
     * pieces; only the value is trimmed, so "Accept: text/html" gives Accept mapped to
     * "text/html". A line without a colon throws on index 1 and is skipped. With duplicate keys,
     * the later line wins. A null or empty list gives null.
     */
    private Map<String, String> parseHeaders(List<String> headers) {
        if (headers != null && headers.size() > 0) {
            Map<String, String> dest = new HashMap<>();
            for (String header : headers) {
                try {
                    String[] keyvalue = header.split(":");
                    dest.put(keyvalue[0], keyvalue[1].trim());
                } catch (Exception e) {
                }
            }
            return dest;
        }
        return null;
    }

    /**
     * The reverse of parseHeaders: each entry becomes "Key: value", in the map's iteration order.
     * A null or empty map gives null.
     */
    private List<String> formatHeaders(Map<String, String> headers) {
        if (headers != null && headers.size() > 0) {
            List<String> dest = new ArrayList<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                dest.add(entry.getKey() + ": " + entry.getValue());
            }
            return dest;
        }
        return null;
    }

    /**
     * One method for both outcomes; a negative head status code marks a failure.
     */
    public interface ResponseCallback {
        void onResponse(ProxyResponse response);
    }
}
