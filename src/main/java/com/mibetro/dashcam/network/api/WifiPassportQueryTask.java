/*
 * Fetches the Wi-Fi settings with one GET and returns the CryptoKey value from the reply. The OK
 * header and the key must both be present.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;

/**
 * Reads the camera's Wi-Fi password ("Net.WIFI_AP.CryptoKey=..."); null when the reply has none.
 */
public class WifiPassportQueryTask extends BaseRequest<String> {
    private static final String KEY = "Net.WIFI_AP.CryptoKey=";

    public WifiPassportQueryTask(Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    public void execute() {
        URL url = ApiUrls.wifiPasswordUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public String parseResponse(String response) {
        // The first occurrence of the key in the reply is used.
        int start = response.indexOf(KEY);
        if (!response.startsWith("0\nOK\n") || start < 0) {
            return null;
        }
        // The value is cut at the next newline but not trimmed, so a trailing "\r" or spaces would
        // stay. An empty value yields "" rather than null.
        return response.substring(start + KEY.length()).split("\n")[0];
    }
}
