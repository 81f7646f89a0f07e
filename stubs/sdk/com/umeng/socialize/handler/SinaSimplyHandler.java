/*
 * Stand-in for the Umeng share SDK's Weibo handler (Umeng share is not served; Weibo can't be had
 * here): opens the Weibo app's share screen for a result, which comes back through
 * UMShareAPI.onActivityResult.
 */
package com.umeng.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMWeb;

/**
 * Shares only when the Weibo app is installed, by opening its share screen for a result; the
 * pending listener is cleared before being called, so it hears one result at most.
 */
public class SinaSimplyHandler extends UMSSOHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.action.SHARE";
    public static final int REQUEST_CODE = 0x5742;
    private UMShareListener pending;

    public SinaSimplyHandler(Context context) {
        super(context);
    }

    @Override
    public boolean isInstall() {
        return installed(WEIBO_PACKAGE);
    }

    @Override
    public void share(Activity activity, SHARE_MEDIA platform, BaseMediaObject media, UMShareListener listener) {
        if (!isInstall()) {
            listener.onError(platform, new IllegalStateException("Weibo is not installed"));
            return;
        }
        pending = listener;
        Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE)
                .putExtra("title", media.getTitle()).putExtra("description", media.getDescription());
        if (media instanceof UMWeb) {
            intent.putExtra("url", ((UMWeb) media).toUrl());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        UMShareListener listener = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK) {
            listener.onResult(SHARE_MEDIA.SINA);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel(SHARE_MEDIA.SINA);
        } else {
            listener.onError(SHARE_MEDIA.SINA, new IllegalStateException("Weibo answered " + resultCode));
        }
    }
}
