/*
 * Adapts the base module's sharing and payment service to the UMeng share SDK, WeChat Pay and
 * Alipay. Callers get one process-wide instance through getInstance, which holds the application
 * context. Each share method wraps its content in a UMeng media object, attaches a thumbnail and
 * hands it to a ShareAction, whose listener forwards events to the caller's StateCallback. WeChat
 * checks, the WeChat pay request and the mini-program share read settings from UMeng's registered
 * WeChat handler or from manifest meta-data, so UMeng must be configured first, as
 * SnsManagerApplicationAgent.onCreate does. The hosting activity must pass its activity results
 * through onActivityResult.
 */
package com.mibetro.midrive.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.callback.StateCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.handler.SinaSimplyHandler;
import com.umeng.socialize.handler.UMWXHandler;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

/**
 * Bridges the base module's ISnsManager to the UMeng share SDK, WeChat Pay and Alipay. Every share
 * call reports back through StateCallback, where a finished share maps to onSuccess, an error to
 * onFailure and a cancel to onCancel.
 */
public class SnsManager extends ISnsManager {
    /**
     * Created lazily by getInstance; the method is synchronized, so two threads calling it at once
     * cannot each build an instance.
     */
    private static SnsManager sInstance;
    /**
     * Holds the application context when built through getInstance; payToWeiXin and getWXMinAppID
     * use it for package info and the UMeng API lookup.
     */
    private Context mContext;

    /**
     * Only the first call's context matters; later calls ignore the argument and return the
     * existing instance.
     */
    public static synchronized SnsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SnsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Stores the context exactly as given, so an instance built directly with an Activity keeps a
     * reference to that Activity, unlike the getInstance path.
     */
    public SnsManager(Context context) {
        mContext = context;
    }

    /**
     * Both pay-support checks return true whatever the context is.
     */
    @Override
    public boolean supportPayToAlipay(final Context context) {
        return true;
    }

    @Override
    public boolean supportPayToWeiXin(final Context context) {
        return true;
    }

    /**
     * Asks UMeng's handler registered for WEIXIN whether the WeChat app is installed; the cast
     * assumes that handler is a UMWXHandler.
     */
    @Override
    public boolean isWXInstalled(final Context context) {
        return ((UMWXHandler) UMShareAPI.get(context).getHandler(SHARE_MEDIA.WEIXIN)).isInstall();
    }

    /**
     * Same check for Sina Weibo, assuming the SINA handler is a SinaSimplyHandler.
     */
    @Override
    public boolean isWBInstalled(final Context context) {
        return ((SinaSimplyHandler) UMShareAPI.get(context).getHandler(SHARE_MEDIA.SINA)).isInstall();
    }

    /**
     * All four share-support checks return true without looking at the context.
     */
    @Override
    public boolean supportShareWebByWeiXin(final Context context) {
        return true;
    }

    @Override
    public boolean supportShareImgByWeiXin(final Context context) {
        return true;
    }

    @Override
    public boolean supportShareWebByWB(final Context context) {
        return true;
    }

    @Override
    public boolean supportShareImgByWB(final Context context) {
        return true;
    }

    /**
     * Builds a UMWeb link card from url, title and description, with a thumbnail decoded from the
     * byte array and set to compress as PNG.
     */
    @Override
    public void shareWebByWeiXin(final Activity activity, int scene, String url, String title,
                                 String description, byte[] bytes, final StateCallback callback) {
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(description);
        UMImage image = new UMImage(activity, bytes);
        image.compressFormat = Bitmap.CompressFormat.PNG;
        web.setThumb(image);

        // Listener events are translated to StateCallback: onResult → onSuccess, onError → onFailure,
        // onCancel → onCancel.
        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                callback.onStart();
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                callback.onSuccess();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                callback.onFailure();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                callback.onCancel();
            }
        };

        // Scene 1 selects WEIXIN_CIRCLE; 0 or any other value selects WEIXIN, for example scene 2
        // still shares to a chat.
        new ShareAction(activity).withMedia(web).setPlatform(scene == 1 ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN)
                .setCallback(shareListener).share();
    }

    /**
     * Shares a full image built from the bitmap, with a separate PNG-compressed thumbnail from
     * thumbByte; title and description are set on the image itself.
     */
    @Override
    public void shareImgByWeiXin(final Activity activity, int scene, Bitmap bitmap, String title,
                                 String description, byte[] thumbByte, final StateCallback callback) {
        UMImage imageData = new UMImage(activity, bitmap);
        UMImage thumb = new UMImage(activity, thumbByte);
        thumb.compressFormat = Bitmap.CompressFormat.PNG;
        imageData.setTitle(title);
        imageData.setDescription(description);
        imageData.setThumb(thumb);

        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                callback.onStart();
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                callback.onSuccess();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                callback.onFailure();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                callback.onCancel();
            }
        };

        new ShareAction(activity).withMedia(imageData).setPlatform(scene == 1 ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN)
                .setCallback(shareListener).share();
    }

    /**
     * Weibo counterpart of shareWebByWeiXin: same link card and PNG thumbnail, but the platform is
     * always SINA and there is no scene choice.
     */
    @Override
    public void shareWebByWB(final Activity activity, String url, String title, String description,
                             byte[] bitmap, final StateCallback callback) {
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(description);
        UMImage image = new UMImage(activity, bitmap);
        image.compressFormat = Bitmap.CompressFormat.PNG;
        web.setThumb(image);

        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                callback.onStart();
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                callback.onSuccess();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                callback.onFailure();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                callback.onCancel();
            }
        };

        new ShareAction(activity).withMedia(web).setPlatform(SHARE_MEDIA.SINA)
                .setCallback(shareListener).share();
    }

    /**
     * Weibo image share; the thumbnail from the byte array keeps UMImage's own compress format
     * because none is set here.
     */
    @Override
    public void shareImgByWB(final Activity activity, Bitmap bitmap, String title,
                             String description, byte[] thumb, final StateCallback callback) {
        UMImage imageData = new UMImage(activity, bitmap);
        UMImage imageThumb = new UMImage(activity, thumb);
        imageData.setTitle(title);
        imageData.setDescription(description);
        imageData.setThumb(imageThumb);

        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                callback.onStart();
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                callback.onSuccess();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                callback.onFailure();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                callback.onCancel();
            }
        };

        new ShareAction(activity).withMedia(imageData).setPlatform(SHARE_MEDIA.SINA)
                .setCallback(shareListener).share();
    }

    /**
     * Starts the host package's WXPayEntryActivity, then sends the pay request later. With package
     * com.example.app the component is com.example.app.wxapi.WXPayEntryActivity; the package comes
     * from mContext, not from this module's BuildConfig.
     */
    @Override
    public void payToWeiXin(Activity activity, final String partnerId, final String prepayId, final String noncestr, final String timestamp,
                            final String packageValue, final String sign) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext.getApplicationInfo().packageName, mContext.getApplicationInfo().packageName + ".wxapi.WXPayEntryActivity"));
        activity.startActivity(intent);
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; the request runs 200 ms after the activity start
        // is requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final UMWXHandler wxHandler = (UMWXHandler) UMShareAPI.get(mContext).getHandler(SHARE_MEDIA.WEIXIN);

                final PayReq req = new PayReq();//设置参数

                // The app id comes from UMeng's WeChat configuration, which matches the id
                // registered through PlatformConfig.setWeixin; the other fields are copied
                // unchanged from the order parameters.
                req.appId = wxHandler.getConfig().getAppid();
                req.partnerId = partnerId;
                req.prepayId = prepayId;
                req.packageValue = packageValue;
                req.nonceStr = noncestr;
                req.timeStamp = timestamp;
                req.sign = sign;
                wxHandler.getWXApi().sendReq(req);
            }
        }, 200);
    }

    /**
     * Runs the Alipay payment on a new thread so the caller's thread is not held while payV2 runs;
     * the result reaches the caller only through the supplied Handler.
     */
    @Override
    public void payToAlipay(final Activity activity, final Handler handler, final int what, final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = what;
                msg.obj = result;
                // The Message carries the caller's what code and the result map from payV2, so the
                // handler can tell this reply apart from its other messages.
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Shares a WeChat mini-program card: linkWebUrl is what UMMin is built with, linkPath is the
     * page path inside the mini program, and imgByte becomes the card thumbnail.
     */
    @Override
    public void shareMiniProgramByWX(final Activity activity, String linkPath, String linkWebUrl, String title, String description,
                                     byte[] imgByte, final StateCallback callback) {
        UMMin umin = new UMMin(linkWebUrl);

// path是微信小程序的页面路径
        umin.setPath(linkPath);

        // The mini-program id comes from manifest meta-data and is "unkown" when the key is absent
        // or cannot be read.
        umin.setUserName(getWXMinAppID());

        UMImage image = new UMImage(activity, imgByte);
        umin.setTitle(title);
        umin.setDescription(description);
        umin.setThumb(image);

        // Unlike the other share methods, this listener checks the callback for null, so a caller
        // may pass null and simply get no events.
        UMShareListener shareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                if (null != callback) {
                    callback.onStart();
                }
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                if (null != callback) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                if (null != callback) {
                    callback.onFailure();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                if (null != callback) {
                    callback.onCancel();
                }
            }
        };

        // Mini-program cards always go to a WeChat chat; there is no scene parameter here.
        new ShareAction(activity).withMedia(umin).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(shareListener).share();
    }

    /**
     * Reads WEIXING_MIN_APP_ID from the app's manifest meta-data; an absent key gives the default
     * "unkown", and any thrown exception leaves the initial "unkown".
     */
    public String getWXMinAppID() {
        String appId = "unkown";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // If the application has no meta-data at all, metaData is null; the
            // NullPointerException is caught below and the default is returned.
            appId = appInfo.metaData.getString("WEIXING_MIN_APP_ID","unkown");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Passes activity results to UMShareAPI for the activity; without this, the share screens
     * opened by UMeng cannot report back to it.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }
}
