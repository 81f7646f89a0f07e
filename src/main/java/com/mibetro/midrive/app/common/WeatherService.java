/*
 * Requests a weather forecast for a coordinate. requestWeather builds a plain JSONObject rather
 * than a token request body, holding channel, lng, lat, a locale tag, a shifted timestamp and a
 * sig value. It posts that object with this instance as the callback, and parseResponse maps
 * resultBodyObject to a Weather object.
 */
package com.mibetro.midrive.app.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.Weather;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService extends BaseApiCallback {

    private static final String TAG = "b";

    public WeatherService(Context context, ResultCallback callback) {
        super(context, callback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        return parseWeather(response);
    }

    public void requestWeather(String lng, String lat) {
        // Local clock shifted by ApiPaths.timeOffset. The same value is sent as ts and fed
        // to the signature, so both must keep using this one variable.
        long ts = System.currentTimeMillis() - ApiPaths.timeOffset;
        // The sig source is the channel code, lng and lat joined with no separator, so "C1",
        // "116.4" and "39.9" give "C1116.439.9".
        String sigSource = MiDrive.getInstance(context).getChannelCode() + lng + lat;

        // lang is the language, then the script, then the country, each added after an underscore
        // only when non-empty. The script is read only on API 21 and later, where Locale.getScript
        // exists. For example, zh with script Hans and country CN gives "zh_Hans_CN", and en-US
        // gives "en_US".
        StringBuilder lang = new StringBuilder();
        Locale l = context.getResources().getConfiguration().locale;
        lang.append(l.getLanguage());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(l.getScript())) {
            lang.append("_").append(l.getScript());
        }
        if (!TextUtils.isEmpty(l.getCountry())) {
            lang.append("_").append(l.getCountry());
        }
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("channel", MiDrive.getInstance(context).getChannelCode());
            requestBody.put("lng", lng);
            requestBody.put("lat", lat);
            requestBody.put("lang", lang.toString());
            // ts goes out as a decimal string, while the same long is passed as a number to the
            // sig call below.
            requestBody.put("ts", String.valueOf(ts));
            // sig holds the result of a on the channel code, the same ts and sigSource.
            requestBody.put("sig", new MibetroKeyUtils().a(MiDrive.getInstance(context).getChannelCode(), ts, sigSource));
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        AppConfigs.Interfaces hostInterfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(hostInterfaces.host + "/baseServiceApi/V2/getWeatherForecastInt", requestBody.toString(), this);
    }

    public Weather parseWeather(JSONObject response) {
        return JSON.parseObject(response.optString("resultBodyObject"), Weather.class);
    }
}
