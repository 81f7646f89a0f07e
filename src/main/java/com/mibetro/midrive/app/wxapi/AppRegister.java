/*
 * Broadcast receiver that reads the WeChat app id from this application's "WEIXING_APP_ID"
 * manifest meta-data and registers that id with a WeChat API instance.
 */
package com.mibetro.midrive.app.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    private ApplicationInfo appInfo;
    private String wxAppId;

    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null);
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            wxAppId = appInfo.metaData.getString("WEIXING_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing or empty id skips registration entirely.
        if (!TextUtils.isEmpty(wxAppId)) {
            wxApi.registerApp(wxAppId);
        }
    }
}
