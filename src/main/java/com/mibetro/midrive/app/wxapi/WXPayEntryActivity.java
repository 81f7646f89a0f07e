/*
 * Receives WeChat payment results. onCreate and onNewIntent pass the incoming intent to a WeChat
 * API built with the app id from manifest meta-data. onResp reports a payment response to
 * WxApiHelper and then closes the activity.
 */
package com.mibetro.midrive.app.wxapi;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.smartmirror.manager.WxApiHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String wxAPPID = null;

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            wxAPPID = appInfo.metaData.getString("WEIXING_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        wxApi = WXAPIFactory.createWXAPI(this, wxAPPID, false);
        wxApi.handleIntent(getIntent(), this);
        Logger.debug("WXPayEntryActivity", "onCreate");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent current when the activity is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug(" WXPay onResp", resp.toString());
        // Responses of any other type are ignored and leave the activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 1 = payment succeeded, 2 = payment failed
            if (resp.errCode == 0) {
                // An errCode of 0 reports success; any other code, such as a cancel, reports
                // failure.
                WxApiHelper.getInstance(this).notifyPayResult(1);
            } else {
                WxApiHelper.getInstance(this).notifyPayResult(2);
            }
            // finish runs only after a payment result has been reported.
            finish();
        }
    }
}
