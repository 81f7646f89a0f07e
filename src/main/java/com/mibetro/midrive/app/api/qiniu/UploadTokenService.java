/*
 * Requests upload tokens for device clips through three variants that differ in which fields they
 * send and in the uploadType number each hardcodes. Every variant builds a TokenRequestBody, adds
 * the optional location fields only when they are non-empty, and adds the device identity fields.
 * Each then posts to the same V2 getUploadToken endpoint on the configured host, with this object
 * as the response handler. parseResultBody maps "resultBodyObject" to a QiniuUploadToken whichever
 * variant made the request.
 */
package com.mibetro.midrive.app.api.qiniu;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.QiniuUploadToken;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class UploadTokenService extends BaseApiCallback {

    public UploadTokenService(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    /**
     * Requests an upload token for a clip with time range, codec and resolution.
     */
    public void requestUploadTokenFull(Integer deviceType, Integer deviceModule, Long deviceChannel, String deviceId, String coordinatesLat, String coordinatesLng, String poi, Long startTime, Long endTime, String localName, Boolean h265, int w, int h) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        // TextUtils.isEmpty treats both null and "" as empty, so a missing coordinate or poi
        // leaves its key out of the body instead of sending a blank value.
        if (!TextUtils.isEmpty(coordinatesLat)) {
            reqBody.addParam("coordinatesLat", coordinatesLat);
        }
        if (!TextUtils.isEmpty(coordinatesLng)) {
            reqBody.addParam("coordinatesLng", coordinatesLng);
        }
        if (!TextUtils.isEmpty(poi)) {
            reqBody.addParam("poi", poi);
        }
        // Unlike the optional location fields, the time and name fields are added unconditionally,
        // with no emptiness check.
        reqBody.addParam("startTime", startTime);
        reqBody.addParam("endTime", endTime);
        reqBody.addParam("localName", localName);
        // Each variant sends its own fixed uploadType: 10000 here, 10001 for the refer-key request
        // and 10002 for the start-only request.
        reqBody.addParam("uploadType", 10000);
        reqBody.addParam("deviceType", deviceType);
        reqBody.addParam("deviceModule", deviceModule);
        reqBody.addParam("deviceChannel", deviceChannel);
        reqBody.addParam("deviceId", deviceId);
        // The Boolean h265 is unboxed here; true sends "H265" and false sends "H264", so the codec
        // field is always present in this variant.
        if (h265) {
            reqBody.addParam("codec", "H265");
        } else {
            reqBody.addParam("codec", "H264");
        }
        // Only this variant sends width and height; the other two carry no codec or resolution.
        reqBody.addParam("width", w);
        reqBody.addParam("height", h);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.host + "/qiniuApi/V2/getUploadToken";
        getHttpClient().postJson(getTokenUrl, reqBody.toString(), this);
    }

    /**
     * Requests an upload token linked to the given refer key.
     */
    public void requestUploadTokenReferKey(Integer deviceType, Integer deviceModule, Long deviceChannel, String deviceId, String coordinatesLat, String coordinatesLng, Long startTime, String localName, String referKey) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        if (!TextUtils.isEmpty(coordinatesLat)) {
            reqBody.addParam("coordinatesLat", coordinatesLat);
        }
        if (!TextUtils.isEmpty(coordinatesLng)) {
            reqBody.addParam("coordinatesLng", coordinatesLng);
        }
        // This variant sends no poi and no endTime; its distinguishing field is referKey, which is
        // passed through unchecked.
        reqBody.addParam("startTime", startTime);
        reqBody.addParam("localName", localName);
        reqBody.addParam("referKey", referKey);
        reqBody.addParam("uploadType", 10001);
        reqBody.addParam("deviceType", deviceType);
        reqBody.addParam("deviceModule", deviceModule);
        reqBody.addParam("deviceChannel", deviceChannel);
        reqBody.addParam("deviceId", deviceId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.host + "/qiniuApi/V2/getUploadToken";
        getHttpClient().postJson(getTokenUrl, reqBody.toString(), this);
    }

    /**
     * Requests an upload token with start time and optional location.
     */
    public void requestUploadTokenStart(Integer deviceType, Integer deviceModule, Long deviceChannel, String deviceId, String coordinatesLat, String coordinatesLng, String poi, Long startTime, String localName) {

        TokenRequestBody reqBody = new TokenRequestBody(context);
        if (!TextUtils.isEmpty(coordinatesLat)) {
            reqBody.addParam("coordinatesLat", coordinatesLat);
        }
        if (!TextUtils.isEmpty(coordinatesLng)) {
            reqBody.addParam("coordinatesLng", coordinatesLng);
        }
        if (!TextUtils.isEmpty(poi)) {
            reqBody.addParam("poi", poi);
        }
        // Only startTime is sent, with no endTime, codec or size fields; poi is optional here, as
        // in the full variant.
        reqBody.addParam("startTime", startTime);
        reqBody.addParam("localName", localName);
        reqBody.addParam("uploadType", 10002);
        reqBody.addParam("deviceType", deviceType);
        reqBody.addParam("deviceModule", deviceModule);
        reqBody.addParam("deviceChannel", deviceChannel);
        reqBody.addParam("deviceId", deviceId);

        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        String getTokenUrl = interfaces.host + "/qiniuApi/V2/getUploadToken";
        getHttpClient().postJson(getTokenUrl, reqBody.toString(), this);
    }

    /**
     * Parses the upload token from the response body.
     */
    @Override
    public QiniuUploadToken parseResultBody(JSONObject resultBody) {
        // All three variants share this parser, so the same QiniuUploadToken type comes back
        // regardless of uploadType.
        String tokenString = resultBody.optString("resultBodyObject");
        return JSON.parseObject(tokenString, QiniuUploadToken.class);
    }
}
