/*
 * Receives WeChat callbacks through the API object of the Umeng WeChat handler. Responses are
 * forwarded to Umeng's event handler, and the screen closes after each callback.
 */
package com.mibetro.midrive.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.handler.UMWXHandler;

/**
 * Receives WeChat's replies to shares (as the application id's wxapi.WXEntryActivity) and hands
 * them to the Umeng WeChat handler, which reports the result to the share's listener.
 */
public class WXShareActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private UMWXHandler wxHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxHandler = (UMWXHandler) UMShareAPI.get(getApplicationContext()).getHandler(SHARE_MEDIA.WEIXIN);
        // handleIntent returns false when the intent carries no WeChat message, so the screen
        // closes without showing anything.
        if (!wxHandler.getWXApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one the activity was
        // created with.
        setIntent(intent);
        wxHandler.getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        wxHandler.getWXEventHandler().onResp(resp);
        finish();
    }
}
