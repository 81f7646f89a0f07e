package com.mibetro.midrive.app.model;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply of getAccessToken. The app never reads its fields: WebViewActivity writes the whole reply
 * back as JSON into the access_token cookie for the web page. It is therefore kept as a JSON
 * object, so every field the server sends reaches the page unchanged.
 */
public class WebAccessToken extends JSONObject {
}
