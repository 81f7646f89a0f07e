/*
 * Fetches the menu settings with one GET, then parses the key=value reply into a JSONObject and
 * converts that into MenuSettings. Only an OK reply is parsed, and each matching line becomes one
 * property.
 */
package com.mibetro.dashcam.network.api;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.net.URL;
import java.util.Arrays;

/**
 * Reads the camera's menu settings, one "Camera.Menu.&lt;Name&gt;=value" line each (ApkLanguageList
 * comma-separated). A non-OK reply gives null.
 */
public class MenuSettingsFetcher extends BaseRequest<MenuSettings> {
    private static final String PREFIX = "Camera.Menu.";

    public MenuSettingsFetcher(Context context, ResultCallback<MenuSettings> callback) {
        super(context, callback);
    }

    public void execute() {
        URL url = ApiUrls.menuSettingsUrl(context);
        getService().get(url != null ? url.toString() : "", this, false, false, false);
    }

    @Override
    public MenuSettings parseResponse(String response) {
        // The status lines "0" and "OK" themselves are later skipped by the prefix test.
        if (!response.startsWith("0\nOK\n")) {
            return null;
        }
        JSONObject values = new JSONObject();
        for (String line : response.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without the prefix, or without an '=', add nothing.
            if (!line.startsWith(PREFIX) || eq < 0) {
                continue;
            }
            // The name runs up to the first '=' and is not trimmed. The value is everything after
            // it, trimmed, so a trailing "\r" is dropped, and a later '=' stays inside the value.
            String name = line.substring(PREFIX.length(), eq);
            String value = line.substring(eq + 1).trim();
            // For example, "Camera.Menu.ApkLanguageList=a,b" stores the array ["a","b"].
            if ("ApkLanguageList".equals(name)) {
                values.put(name, new JSONArray(Arrays.<Object>asList(value.split(","))));
            } else {
                values.put(name, value);
            }
        }
        // If a name appears twice, the last line wins, because put replaces the earlier value.
        return values.toJavaObject(MenuSettings.class);
    }
}
