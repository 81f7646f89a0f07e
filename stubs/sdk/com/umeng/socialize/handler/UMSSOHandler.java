/*
 * Stand-in for the Umeng share SDK's platform handler (Umeng share is not served; WeChat and
 * Weibo can't be had here).
 */
package com.umeng.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public abstract class UMSSOHandler {
    protected final Context context;

    UMSSOHandler(Context context) {
        this.context = context;
    }

    /** Whether the platform's app is on the phone. */
    public abstract boolean isInstall();

    public abstract void share(Activity activity, SHARE_MEDIA platform, BaseMediaObject media, UMShareListener listener);

    boolean installed(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
