/*
 * Receives any broadcast, reads the WeChat app id from this package's manifest metadata, and
 * registers that id with the WeChat Open SDK.
 */
package com.mibetro.mijia.app.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    private String appId;
    private ApplicationInfo applicationInfo;

    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
        try {
            // GET_META_DATA is required; without it the returned metaData is null.
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appId = applicationInfo.metaData.getString("WEIXING_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 将该app注册到微信
        if (!TextUtils.isEmpty(appId))
            msgApi.registerApp(appId);
    }
}
