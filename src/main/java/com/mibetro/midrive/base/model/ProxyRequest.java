package com.mibetro.midrive.base.model;

import java.util.Map;

/**
 * An HTTP call that a web page asks the app to make; the reply goes back under requestCode.
 */
public class ProxyRequest {
    public String url;
    public String requestBody;
    public Map<String, String> headers;
    public String requestCode;
}
