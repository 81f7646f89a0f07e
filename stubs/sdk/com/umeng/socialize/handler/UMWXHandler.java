/*
 * Stand-in for the Umeng share SDK's WeChat handler (Umeng share is not served; WeChat can't be
 * had here). Its WeChat API stands in for the WeChat app, present when the package com.tencent.mm
 * is on the phone: it keeps each request it gets and answers the way WeChat does, by starting the
 * app's <package>.wxapi entry activity with the response (the served open SDK's bundle form). A
 * message is answered as sent; a payment is never made, so it is answered as cancelled.
 */
package com.umeng.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.utils.ILog;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares by turning the media into a WeChat message, keeping the listener as pending and handing
 * the request to the inner WeChat API, which answers at once by starting the app's entry activity;
 * that activity's intent comes back through handleIntent to the handler from getWXEventHandler,
 * which clears pending and tells the listener. Unlike the real WeChat app, no WeChat screen or
 * user step comes between the request and its answer.
 */
public class UMWXHandler extends UMSSOHandler {
    public static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private final WeChat api = new WeChat();
    private UMShareListener pending;
    private SHARE_MEDIA pendingPlatform;

    public UMWXHandler(Context context) {
        super(context);
    }

    @Override
    public boolean isInstall() {
        return api.isWXAppInstalled();
    }

    public PlatformConfig.Platform getConfig() {
        return PlatformConfig.getPlatform(SHARE_MEDIA.WEIXIN);
    }

    public IWXAPI getWXApi() {
        return api;
    }

    /** Takes WeChat's answer to a share (as the entry activity gets it) to the share's listener. */
    public IWXAPIEventHandler getWXEventHandler() {
        return new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                if (resp.getType() != ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX || pending == null) {
                    return;
                }
                UMShareListener listener = pending;
                pending = null;
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    listener.onResult(pendingPlatform);
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    listener.onCancel(pendingPlatform);
                } else {
                    listener.onError(pendingPlatform, new IllegalStateException(resp.errStr));
                }
            }
        };
    }

    @Override
    public void share(Activity activity, SHARE_MEDIA platform, BaseMediaObject media, UMShareListener listener) {
        WXMediaMessage message = new WXMediaMessage();
        message.title = media.getTitle();
        message.description = media.getDescription();
        if (media.getThumbImage() != null) {
            message.thumbData = media.getThumbImage().toByte();
        }
        if (media instanceof UMWeb) {
            message.mediaObject = new WXWebpageObject(((UMWeb) media).toUrl());
        } else if (media instanceof UMMin) {
            WXMiniProgramObject mini = new WXMiniProgramObject();
            mini.webpageUrl = ((UMMin) media).toUrl();
            mini.path = ((UMMin) media).getPath();
            mini.userName = ((UMMin) media).getUserName();
            message.mediaObject = mini;
        } else if (media instanceof UMImage) {
            message.mediaObject = new WXImageObject(((UMImage) media).toByte());
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = platform == SHARE_MEDIA.WEIXIN_CIRCLE ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        pending = listener;
        pendingPlatform = platform;
        if (!api.sendReq(req)) {
            pending = null;
            listener.onError(platform, new IllegalStateException("WeChat is not installed"));
        }
    }

    /** The WeChat app. */
    public class WeChat implements IWXAPI {
        /** Every request WeChat took, oldest first. */
        public final List<BaseReq> requests = new ArrayList<>();

        @Override
        public boolean registerApp(String appId) {
            return isWXAppInstalled();
        }

        @Override
        public boolean registerApp(String appId, long flags) {
            return registerApp(appId);
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return false;
            }
            int type = extras.getInt("_wxapi_command_type");
            // Only pay and send-message responses are taken; unlike the real SDK, a request
            // carried in the intent never reaches onReq.
            BaseResp resp = type == ConstantsAPI.COMMAND_PAY_BY_WX ? new PayResp(extras)
                    : type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX ? new SendMessageToWX.Resp(extras) : null;
            if (resp == null) {
                return false;
            }
            handler.onResp(resp);
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed(WEIXIN_PACKAGE);
        }

        @Override
        public int getWXAppSupportAPI() {
            return isWXAppInstalled() ? com.tencent.mm.opensdk.constants.Build.SDK_INT : 0;
        }

        @Override
        public boolean openWXApp() {
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            BaseResp resp;
            String entry;
            if (!isWXAppInstalled()) {
                return false;
            } else if (req instanceof SendMessageToWX.Req) {
                resp = new SendMessageToWX.Resp();
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                entry = ".wxapi.WXEntryActivity";
            } else if (req instanceof PayReq) {
                resp = new PayResp();
                ((PayResp) resp).prepayId = ((PayReq) req).prepayId;
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                entry = ".wxapi.WXPayEntryActivity";
            } else {
                return false;
            }
            requests.add(req);
            resp.transaction = req.transaction;
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            context.startActivity(new Intent().setClassName(context.getPackageName(), context.getPackageName() + entry)
                    .putExtras(bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return true;
        }

        @Override
        public boolean sendResp(BaseResp resp) {
            // Always false in this stub, where the real SDK passes the response on to WeChat.
            return false;
        }

        @Override
        public void detach() {
        }

        @Override
        public void setLogImpl(ILog log) {
        }
    }
}
