/*
 * Sends HTTP requests through a Volley RequestQueue and turns each outcome into a LoadCallback
 * success or a numeric error code. Each request method follows the same path: optionally log, call
 * clearCache(), build one of the inner request types whose listeners forward to the callback or to
 * handleError, set a retry policy and a tag, then either enqueue it or, when the interceptor
 * accepts the URL, fail it at once with code -1. There is one singleton per mode: the volley-mode
 * instance has its own disk cache and network, while the other uses a cookie and header store.
 * Every inner request type sends commonHeaders.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.service.callback.LoadCallback;
import com.mibetro.midrive.base.service.callback.StringMatcher;
import com.mibetro.midrive.base.service.cookie.HeaderCookieStore;
import com.mibetro.midrive.base.service.cookie.PersistentCookieStore;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.mibetro.midrive.volley.UnknownHostError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestClient implements HttpApi {
    /**
     * Default request tag when the callback supplies none, so cancelAll(TAG) cancels every
     * untagged request at once.
     */
    private static final String TAG = "h";
    /**
     * Initial socket timeout for the default retry policies; Volley's DefaultRetryPolicy with
     * backoff multiplier 1.0 doubles it on each retry, so three retries allow attempts of 10, 20,
     * 40 and 80 seconds.
     */
    public static final int TIMEOUT_MS = 10000;
    public static final String MULTIPART_TYPE = "multipart/form-data";
    /**
     * Separator between multipart parts; getBody and getBodyContentType both read it, so the body
     * and its declared boundary always agree.
     */
    public static final String BOUNDARY = "######";
    public static final String CRLF = "\r\n";
    public static final String TWO_DASHES = "--";
    /**
     * Two separately created instances, one per mode; getInstance returns one or the other and
     * never mixes them.
     */
    private static HttpRequestClient instance;
    private static HttpRequestClient volleyInstance;
    private RequestQueue requestQueue;
    /**
     * Created only when volleyMode is false; the cookie and header methods check for null, so they
     * do nothing in volley mode.
     */
    private HeaderCookieStore cookieHeaders;
    private PersistentCookieStore cookieStore;
    private boolean volleyMode;
    private Context context;
    private String productName;
    private String versionName;
    private String host;
    private String backupHost;

    private String osName = "Android";

    /**
     * Used by loadAsset to hand its result back on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so the client does not keep the interceptor alive; once it is collected,
     * shouldIntercept returns false and requests go through.
     */
    private WeakReference<StringMatcher> interceptorRef;

    private HttpRequestClient(@NonNull Context context, boolean volleyMode) {
        // Keeping the application context means the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        productName = AppConfig.appProduct;
        versionName = "";
        // If the package lookup fails, versionName stays empty and commonHeaders leaves out the
        // _ver_ header.
        try {
            final String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (volleyMode) {
            // Volley mode builds its own queue: a disk cache under the app cache directory, a
            // plain HurlStack network and two network dispatcher threads.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(this.context.getCacheDir(), "device" + "Volley")),
                    new BasicNetwork(new HurlStack()), 2);
            this.volleyMode = true;
        } else {
            cookieHeaders = new HeaderCookieStore();
            cookieStore = new PersistentCookieStore(context);
            // The CookieManager accepts every cookie and keeps it in cookieStore;
            // setAcceptCookies(false) right after turns storing off until a caller enables it.
            cookieHeaders.setCookieManager(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
            setAcceptCookies(false);
            // cookieHeaders is handed to Volley.newRequestQueue as its stack argument.
            requestQueue = Volley.newRequestQueue(context, cookieHeaders);
        }
        // Starts the cache and network dispatcher threads that process every request added later.
        requestQueue.start();
    }

    /**
     * Creates the instance for the requested mode on first use and returns that same object to
     * every later caller of that mode.
     */
    protected static HttpRequestClient getInstance(Context context, boolean volleyMode) {
        if (volleyMode) {
            if (null == volleyInstance)
                volleyInstance = new HttpRequestClient(context.getApplicationContext(), true);
            return volleyInstance;
        }

        if (null == instance)
            instance = new HttpRequestClient(context.getApplicationContext(), false);
        return instance;
    }

    @Override
    public void copyCookies(@NonNull String fromUrl, @NonNull String toUrl) {
        // Each cookie stored for fromUrl is added again under toUrl; in volley mode cookieStore is
        // null and nothing happens.
        if (cookieStore != null) {
            List<HttpCookie> cookies = cookieStore.get(URI.create(fromUrl));
            if (cookies != null) {
                final URI uri = URI.create(toUrl);
                for (HttpCookie cookie : cookies) {
                    cookieStore.add(uri, cookie);
                }
            }
        }
    }

    @Override
    public void setAcceptCookies(boolean enabled) {
        if (cookieStore != null) {
            // The store takes a disabled flag, so the boolean is inverted.
            cookieStore.setDisabled(!enabled);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        if (cookieHeaders != null) {
            cookieHeaders.setHeader(name, value);
        }
    }

    public void clearCache() {
        // Only in volley mode does this do anything: it calls CommonUtils.bindProcessToWifi with
        // the application context. Every request method calls it before building its request.
        if (volleyMode)
            CommonUtils.bindProcessToWifi(context);
    }

    @Override
    public void setInterceptor(StringMatcher interceptor) {
        // A null interceptor clears the reference, so no URL is blocked.
        if (interceptor != null)
            interceptorRef = new WeakReference<>(interceptor);
        else
            interceptorRef = null;
    }

    /**
     * True means the request is not sent; callers then report code -1 with the net_error message
     * instead.
     */
    private boolean shouldIntercept(String absUrl) {
        if (interceptorRef != null) {
            StringMatcher interceptor = interceptorRef.get();
            if (interceptor != null)
                return interceptor.accept(absUrl);
        }
        return false;
    }

    @Override
    public void addRequest(Request request) {
        // Enqueues a caller-built request as is, without the retry policy, tag or interceptor
        // check the other methods apply.
        requestQueue.add(request);
    }

    @Override
    public void delete(String url, final LoadCallback callback) {
        // Default policy: 10 s initial timeout, 3 retries, backoff multiplier 1.0.
        delete(url, callback, new DefaultRetryPolicy(TIMEOUT_MS, 3, 1.0f));
    }

    @Override
    public void delete(String url, final LoadCallback callback, RetryPolicy retryPolicy) {
        if (AppConfig.isDebug()) Logger.log(TAG, "httpDelete url " + url);
        clearCache();
        // A null body means nothing is sent; the callback is also passed so the parse step can
        // call its setLoading.
        JsonRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleSuccess(response);
                    }

                    public void handleSuccess(JSONObject response) {
                        if (callback != null)
                            callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            handleError(error, callback);
                    }
                }, callback);
        request.setRetryPolicy(retryPolicy);
        // Tagging with the callback's tag lets the caller cancel its own requests through
        // cancelAll; otherwise the shared TAG is used.
        if (callback != null && !TextUtils.isEmpty(callback.getTag()))
            request.setTag(callback.getTag());
        else
            request.setTag(TAG);
        // The check comes after the request is built but before it is queued; a blocked request
        // never reaches the network and its listeners never run.
        if (!shouldIntercept(url))
            requestQueue.add(request);
        else if (callback != null)
            callback.onError(-1, context.getString(R.string.net_error));
    }

    @Override
    public void postForm(String url, final Map<String, String> params, File file, final LoadCallback callback) {
        if (AppConfig.isDebug()) Logger.log(TAG, "httpForm url " + url);
        clearCache();
        // The multipart body is built in MultipartRequest.getBody when Volley sends the request,
        // so the file is read then, not here.
        Request request = new MultipartRequest(url, params, file, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccess(response);
            }

            public void handleSuccess(JSONObject response) {
                if (callback != null)
                    callback.onSuccess(response);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            handleError(error, callback);
                    }
                }
        );
        // Two retries instead of three, so at most three upload attempts with timeouts of 10, 20
        // and 40 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 2, 1.0f));
        if (callback != null && !TextUtils.isEmpty(callback.getTag()))
            request.setTag(callback.getTag());
        else
            request.setTag(TAG);
        if (!shouldIntercept(url))
            requestQueue.add(request);
        else if (callback != null)
            callback.onError(-1, context.getString(R.string.net_error));
    }

    @Override
    public void get(final String url, final LoadCallback callback, boolean clearCache, boolean useCache) {
        get(url, callback, clearCache, useCache, true, new DefaultRetryPolicy(TIMEOUT_MS, 3, 1.0f));
    }

    @Override
    public void get(final String url, final LoadCallback callback, boolean clearCache, boolean useCache, RetryPolicy retryPolicy) {
        get(url, callback, clearCache, useCache, true, retryPolicy);
    }

    @Override
    public void get(final String url, final LoadCallback callback, boolean clearCache, boolean useCache, boolean parseJson) {
        get(url, callback, clearCache, useCache, parseJson, new DefaultRetryPolicy(TIMEOUT_MS, 3, 1.0f));
    }

    @Override
    public void get(final String url, final LoadCallback callback, boolean clearCache, boolean useCache, boolean parseJson, RetryPolicy retryPolicy) {
        // Every other get overload ends here, with parseJson defaulting to true and the policy to
        // 10 s and 3 retries.
        if (AppConfig.isDebug()) Logger.log(TAG, "httpGet url " + url);
        clearCache();
        JsonRequest request;
        // parseJson picks the response type: a JSONObject, or the decoded body as a String that is
        // never parsed, so non-JSON text still succeeds.
        if (parseJson)
            request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleSuccess(response);
                }

                public void handleSuccess(JSONObject response) {
                    if (callback != null)
                        callback.onSuccess(response);
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null)
                                handleError(error, callback);
                        }
                    }, callback);
        else
            request = new JsonStringRequest(Request.Method.GET, url, null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleSuccess(response);
                }

                public void handleSuccess(String response) {
                    if (callback != null)
                        callback.onSuccess(response);
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null)
                                handleError(error, callback);
                        }
                    }, callback);
        request.setRetryPolicy(retryPolicy);
        if (callback != null && !TextUtils.isEmpty(callback.getTag()))
            request.setTag(callback.getTag());
        else
            request.setTag(TAG);
        // With useCache false Volley neither reads nor writes the cache for this request.
        request.setShouldCache(useCache);
        // The clearCache flag only matters together with useCache: the stored entry is removed
        // before enqueueing, so the dispatcher misses the cache, fetches fresh data and caches
        // that instead. With useCache false the flag is ignored.
        if (useCache && clearCache)
            requestQueue.getCache().remove(request.getCacheKey());
        if (!shouldIntercept(url))
            requestQueue.add(request);
        else if (callback != null)
            callback.onError(-1, context.getString(R.string.net_error));
    }

    @Override
    public void postMap(final String url, final Map<String, String> params, final LoadCallback callback) {
        // Serializes the map as one JSON object, e.g. {a=1} becomes {"a":"1"}, and sends it as a
        // JSON body.
        postJson(url, new JSONObject(params).toString(), callback);
    }

    @Override
    public void postJson(final String url, final String params, final LoadCallback callback) {
        if (AppConfig.isDebug()) Logger.log(TAG, "httpPost url " + url);
        if (AppConfig.isDebug()) Logger.log(TAG, "httpPost requestBody " + params);
        clearCache();
        // Unlike get and delete, these listeners and the intercept branch below call callback
        // without a null check, so a callback is required.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccess(response);
            }

            public void handleSuccess(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, callback);
            }
        }, callback);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 3, 1.0f));
        if (callback != null && !TextUtils.isEmpty(callback.getTag()))
            request.setTag(callback.getTag());
        else
            request.setTag(TAG);
        // POST responses are never cached.
        request.setShouldCache(false);
        if (!shouldIntercept(url))
            requestQueue.add(request);
        else
            callback.onError(-1, context.getString(R.string.net_error));
    }

    @Override
    public void postParams(final String url, final Map<String, String> params, final LoadCallback callback) {
        if (AppConfig.isDebug()) Logger.log(TAG, "httpPost url " + url);
        if (AppConfig.isDebug())
            Logger.log(TAG, "httpPost requestBody " + new JSONObject(params).toString());
        clearCache();
        // ParamsRequest sends the map through getParams, which Volley's default getBody encodes as
        // a form body rather than JSON; the debug log above only renders it as JSON.
        ParamsRequest request = new ParamsRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleSuccess(response);
            }

            public void handleSuccess(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, callback);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 3, 1.0f));
        if (callback != null && !TextUtils.isEmpty(callback.getTag()))
            request.setTag(callback.getTag());
        else
            request.setTag(TAG);
        request.setShouldCache(false);
        if (!shouldIntercept(url))
            requestQueue.add(request);
        else
            callback.onError(-1, context.getString(R.string.net_error));
    }

    @Override
    public void loadAsset(final String fileName, final LoadCallback callback) {
        // Reading runs on a new thread so asset I/O stays off the caller's thread; the result is
        // posted back through mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                String message;

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open(fileName);
                    // Copies the asset in 4 KB chunks until read returns -1, then decodes the
                    // whole buffer with the platform default charset.
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = inputStream.read(buf, 0, buf.length)) != -1) {
                        outputStream.write(buf, 0, read);
                    }
                    result = new JSONObject(new String(outputStream.toByteArray()));
                    message = null;
                } catch (IOException e) {
                    message = e.getMessage();
                    e.printStackTrace();
                } catch (JSONException e) {
                    message = e.getMessage();
                    e.printStackTrace();
                } finally {
                    // The catch-all also absorbs the NullPointerException when open failed and
                    // inputStream is still null.
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }

                final JSONObject finalResult = result;
                final String finalMessage = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the main thread a parsed object goes to onSuccess; otherwise onError
                        // gets -4, the code handleError also uses for ParseError, with the
                        // exception message.
                        if (finalResult != null)
                            callback.onSuccess(finalResult);
                        else
                            callback.onError(-4, finalMessage);
                    }
                });
            }
        }).start();
    }

    @Override
    public void cancelAll(Object tag) {
        // Cancels every queued or running request whose tag equals tag, e.g. a callback's tag set
        // by the request methods, or TAG for untagged ones.
        requestQueue.cancelAll(tag);
    }

    @Override
    public void setHosts(String host, String backupHost) {
        this.host = host;
        this.backupHost = backupHost;
    }

    /**
     * Tests run in order and the first match wins, so NoConnectionError is tested before
     * NetworkError, which it extends. Any other type gets -8. The message is always net_error whatever the
     * code.
     */
    private void handleError(VolleyError error, LoadCallback callback) {
        if (AppConfig.isDebug()) Logger.log(TAG, "onErrorResponse, error=" + error);
        int code = -8;
        if (error instanceof NoConnectionError) {
            code = -5;
        } else if (error instanceof ServerError) {
            code = -2;
        } else if (error instanceof AuthFailureError) {
            code = -3;
        } else if (error instanceof ParseError) {
            code = -4;
        } else if (error instanceof NetworkError) {
            code = -1;
        } else if (error instanceof TimeoutError) {
            code = -6;
        } else if (error instanceof UnknownHostError) {
            code = -7;
        }
        callback.onError(code, context.getString(R.string.net_error));
    }

    private HashMap<String, String> commonHeaders() {
        // Builds a fresh map on every call and leaves out any empty value; with a resolved version
        // it holds three entries: _os_, _product_ and _ver_.
        HashMap<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(osName))
            headers.put("_os_", osName);
        if (!TextUtils.isEmpty(productName))
            headers.put("_product_", productName);
        if (!TextUtils.isEmpty(versionName))
            headers.put("_ver_", versionName);
        return headers;
    }

    /**
     * POST request whose body is a multipart/form-data payload written by hand, made of text
     * fields plus an optional file part, and whose response must be a JSON object.
     */
    public class MultipartRequest extends Request<JSONObject> {

        /**
         * Default charset for parsing the response.
         */
        protected static final String ENCODING = "utf-8";
        private final Response.Listener<JSONObject> listener;

        private Map<String, String> params;
        private File file;

        @Override
        protected void deliverResponse(JSONObject response) {
            deliver(response);
        }

        public MultipartRequest(String url, Map<String, String> params, File file, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            this.params = params;
            this.listener = listener;
            this.file = file;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset from the Content-Type header, falling back to utf-8; a
                // body that is not a JSON object becomes a ParseError, which handleError maps to
                // -4.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, ENCODING));
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        protected void deliver(JSONObject response) {
            listener.onResponse(response);
        }

        @Override
        public byte[] getBody() {

            // Each field becomes a delimiter line, a Content-Disposition line, a blank line, the
            // value and CRLF. For params {a=1} and a file x.txt holding hi, the body is
            // --######\r\nContent-Disposition: form-data;
            // name="a"\r\n\r\n1\r\n--######\r\nContent-Disposition: form-data; name="file";
            // filename="x.txt"\r\n\r\nhi\r\n--######--\r\n.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (params != null && params.size() > 0) {
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    try {
                        bos.write((TWO_DASHES + BOUNDARY + CRLF).getBytes(Charset.forName("UTF-8")));
                        bos.write(("Content-Disposition: form-data; name=\"" + key
                                + "\"" + CRLF).getBytes(Charset.forName("UTF-8")));
                        bos.write(CRLF.getBytes(Charset.forName("UTF-8")));
                        bos.write(value.getBytes(Charset.forName("UTF-8")));
                        bos.write(CRLF.getBytes(Charset.forName("UTF-8")));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A null, missing or empty file adds no part, since length() is 0 for a file that does
            // not exist.
            if (file != null && file.length() > 0) {
                try {
                    // The whole file is held in memory, and its length is cast to int, so its size
                    // must fit in an int.
                    byte[] bFile = new byte[(int) file.length()];
                    FileInputStream fingetutStream = new FileInputStream(file);
                    try {
                        fingetutStream.read(bFile);
                    } finally {
                        fingetutStream.close();
                    }
                    bos.write((TWO_DASHES + BOUNDARY + CRLF).getBytes(Charset.forName("UTF-8")));
                    bos.write(("Content-Disposition: form-data; name=\"" + "file"
                            + "\"; filename=\"" + file.getName() + "\"" + CRLF).getBytes(Charset.forName("UTF-8")));
                    bos.write(CRLF.getBytes(Charset.forName("UTF-8")));
                    bos.write(bFile);
                    bos.write(CRLF.getBytes(Charset.forName("UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure aborts building the body rather than sending the form without
                    // its file.
                    throw new RuntimeException(e);
                }
            }

            try {
                // The closing delimiter is written even when there are no fields and no file,
                // giving just --######--\r\n.
                bos.write((TWO_DASHES + BOUNDARY + TWO_DASHES + CRLF).getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bos.toByteArray();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return commonHeaders();
        }

        @Override
        public String getBodyContentType() {
            // Yields multipart/form-data;boundary=######, which must match the delimiter getBody
            // writes.
            return MULTIPART_TYPE + ";boundary=" + BOUNDARY;
        }
    }

    /**
     * Request whose body comes from Volley's default encoding of getParams and whose response is
     * parsed as a JSON object.
     */
    public class ParamsRequest extends Request<JSONObject> {

        /**
         * Default charset for parsing the response.
         */
        protected static final String ENCODING = "utf-8";
        private final Response.Listener<JSONObject> listener;

        private Map<String, String> params;

        @Override
        protected void deliverResponse(JSONObject response) {
            deliver(response);
        }

        public ParamsRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.params = params;
            this.listener = listener;
        }

        public ParamsRequest(String url, Map<String, String> params
                , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // A null map selects GET; any map, even an empty one, selects POST.
            this(params == null ? Method.GET : Method.POST, url, params, listener, errorListener);
        }

        protected void deliver(JSONObject response) {
            listener.onResponse(response);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, ENCODING));
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Volley's default getBody url-encodes this map; a null or empty map leaves the body
            // empty.
            return params;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return commonHeaders();
        }
    }

    /**
     * Sends requestBody as the raw body through Volley's JsonRequest and expects a JSON object
     * back, and tells the callback whether the response came from the network.
     */
    public class JsonObjectRequest extends JsonRequest<JSONObject> {
        LoadCallback callback;

        public JsonObjectRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, LoadCallback callback) {
            super(method, url, requestBody, listener, errorListener);
            this.callback = callback;
        }

        public JsonObjectRequest(String url, String requestBody, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, LoadCallback callback) {
            // A null body means GET, otherwise POST.
            this(requestBody == null ? Method.GET : Method.POST, url, requestBody, listener, errorListener, callback);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // parseNetworkResponse runs on a Volley dispatcher thread, not the main thread. A
            // cache hit carries networkTimeMs 0, so setLoading gets false; a network response gets
            // true.
            if (callback != null)
                callback.setLoading(response.networkTimeMs > 0);

            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return commonHeaders();
        }
    }

    /**
     * Works like JsonObjectRequest but delivers the decoded body as a String.
     */
    public class JsonStringRequest extends JsonRequest<String> {
        LoadCallback callback;

        public JsonStringRequest(int method, String url, String requestBody, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener, LoadCallback callback) {
            super(method, url, requestBody, listener, errorListener);
            this.callback = callback;
        }

        public JsonStringRequest(String url, String requestBody, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener, LoadCallback callback) {
            this(requestBody == null ? Method.GET : Method.POST, url, requestBody, listener, errorListener, callback);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            if (callback != null)
                callback.setLoading(response.networkTimeMs > 0);

            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                // Only an unsupported charset fails here; the text is returned without any JSON
                // check.
                return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return commonHeaders();
        }
    }
}
