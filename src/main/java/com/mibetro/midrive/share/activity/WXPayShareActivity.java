/*
 * Receives the results that WeChat sends back through the WeChat API of Umeng's share handler, and
 * turns pay responses into local broadcasts. Both onCreate and onNewIntent pass their intent to
 * handleIntent, with this activity as the event handler, and that call invokes onReq or onResp.
 * Only onResp does anything: it broadcasts an outcome and then closes the activity.
 */
package com.mibetro.midrive.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.handler.UMWXHandler;

public class WXPayShareActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private UMWXHandler wxHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxHandler = (UMWXHandler) UMShareAPI.get(getApplicationContext()).getHandler(SHARE_MEDIA.WEIXIN);
        // The WeChat handler is looked up from the application context every time the activity is
        // entered, and the parsed request or response comes back to this activity's callbacks.
        wxHandler.getWXApi().handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        wxHandler = (UMWXHandler) UMShareAPI.get(getApplicationContext()).getHandler(SHARE_MEDIA.WEIXIN);
        // Parses the newly delivered intent rather than the one that started the activity, so a
        // response that arrives while the activity is still alive also reaches onResp.
        wxHandler.getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(final BaseResp resp) {
        // type 5 is the pay response
        if (resp.getType() == 5) {
            // The broadcast and finish run 200 ms later. errCode 0 sends the success action, -2
            // (the SDK's user-cancel code) sends the cancel action, and any other code sends the
            // fail action.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (resp.errCode == 0) {
                        LocalBroadcastManager.getInstance(WXPayShareActivity.this).sendBroadcast(new Intent().setAction("com.mibetro.midrive.share.wx.pay.success"));
                    } else if (resp.errCode == -2) {
                        LocalBroadcastManager.getInstance(WXPayShareActivity.this).sendBroadcast(new Intent().setAction("com.mibetro.midrive.share.wx.pay.cancel"));
                    } else {
                        LocalBroadcastManager.getInstance(WXPayShareActivity.this).sendBroadcast(new Intent().setAction("com.mibetro.midrive.share.wx.pay.fail"));
                    }
                    // The activity finishes only after a pay response; other response types leave
                    // it open.
                    WXPayShareActivity.this.finish();
                }
            }, 200);
        }
    }
}
