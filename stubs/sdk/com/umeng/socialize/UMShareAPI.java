/*
 * Stand-in for the Umeng share SDK's entry point (Umeng share is not served; WeChat and Weibo
 * can't be had here): one handler a platform, and the activity results that Weibo answers with.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.handler.SinaSimplyHandler;
import com.umeng.socialize.handler.UMSSOHandler;
import com.umeng.socialize.handler.UMWXHandler;

public class UMShareAPI {
    private static UMShareAPI instance;
    private final UMWXHandler weixin;
    private final SinaSimplyHandler sina;

    private UMShareAPI(Context context) {
        weixin = new UMWXHandler(context);
        sina = new SinaSimplyHandler(context);
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context.getApplicationContext());
        }
        return instance;
    }

    public UMSSOHandler getHandler(SHARE_MEDIA media) {
        return media == SHARE_MEDIA.SINA ? sina : weixin;
    }

    /** Hands an activity result to the handler that started it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sina.onActivityResult(requestCode, resultCode, data);
    }
}
