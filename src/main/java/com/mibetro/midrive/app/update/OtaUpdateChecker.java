/*
 * Asks a remote version service whether a newer build exists for this device and turns the reply
 * into an AppOtaInfo. checkNewRom builds a token request from the channel data and the installed
 * version name, then posts it to the configured host with this object as the callback. The HTTP
 * layer later hands the raw reply to parseResponse, which delegates to parseOtaInfo.
 */
package com.mibetro.midrive.app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.AppOtaInfo;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.BaseApiCallback;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import org.json.JSONObject;

public class OtaUpdateChecker extends BaseApiCallback {

    public OtaUpdateChecker(Context context, ResultCallback resultCallback) {
        super(context, resultCallback);
    }

    public void checkNewRom() {
        TokenRequestBody requestBody = new TokenRequestBody(context);
        requestBody.setChannel(MiDrive.getInstance(context).getChannelCode());
        requestBody.addParam("deviceType", MiDrive.getInstance(context).getChannelType());
        requestBody.addParam("deviceModule", MiDrive.getInstance(context).getChannelGroup());
        requestBody.addParam("baseVersion", getVersionName());
        requestBody.addParam("baseSubversion", "a");
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(context).getConfig().interfaces;
        getHttpClient().postJson(interfaces.host + "/versionApi/V2/checkNewRomFromApp", requestBody.toString(), this);
    }

    /**
     * Returns the app's version name without any "+..." suffix.
     */
    private String getVersionName() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            // Cuts the version name at the first "+", so "2.3.1+build7" becomes "2.3.1"; a name
            // without "+" is returned whole.
            return info.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails, so baseVersion is then sent as an empty
        // string.
        return "";
    }


    /**
     * 解析固件更新数据
     */
    public AppOtaInfo parseOtaInfo(JSONObject rawResponse) {
        // The useful payload sits under resultBodyObject and is read as text, then mapped onto
        // AppOtaInfo with fastjson.
        String result = rawResponse.optString("resultBodyObject");
        return JSON.parseObject(result, AppOtaInfo.class);
    }

    @Override
    public Object parseResponse(JSONObject rawResponse) {
        return parseOtaInfo(rawResponse);
    }
}
