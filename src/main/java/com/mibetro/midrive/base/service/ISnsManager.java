package com.mibetro.midrive.base.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.mibetro.midrive.base.service.callback.StateCallback;

/**
 * Interface to allow implementing an SNS provider
 */
public abstract class ISnsManager {
    /**
     * check if support pay to weixin
     * @param context
     */
    public abstract boolean supportPayToWeiXin(Context context);

    /**
     * pay to weixin
     * @param activity
     * @param appId
     * @param partnerId
     * @param prepayId
     * @param nonceStr
     * @param timestamp
     * @param sign
     */
    public abstract void payToWeiXin(Activity activity, String appId,
                                     String partnerId, String prepayId, String nonceStr,
                                     String timestamp, String sign);

    /**
     * check if support pay to alipay
     * @param context
     */
    public abstract boolean supportPayToAlipay(Context context);

    /**
     * pay to alipay
     * @param activity
     * @param handler
     * @param SDK_PAY_FLAG
     * @param orderInfo
     */
    public abstract void payToAlipay(final Activity activity,
                                     final Handler handler, final int SDK_PAY_FLAG,
                                     final String orderInfo);


    //////////////////////////////微信部分///////////////////////////////////

    /**
     * 是否安装微信
     *
     * @param context
     * @return true 安装/false 未安装
     */
    public abstract boolean isWXInstalled(Context context);

    /**
     * 是否支持微信图片分享功能
     *
     * @param context
     * @return true 支持/false 不支持
     */
    public abstract boolean supportShareImgByWeiXin(Context context);

    /**
     * 是否支持网页分享功能
     *
     * @param context
     * @return true 支持/false 不支持
     */
    public abstract boolean supportShareWebByWeiXin(Context context);

    /**
     * 网页分享
     *
     * @param activity    上下文
     * @param scene       分享类型（朋友圈或者好友）
     * @param title       标题
     * @param description 描述
     * @param webUrl      网页链接地址
     * @param thumbData   缩略图数据
     * @param listener    分享回调
     */
    public abstract void shareWebByWeiXin(Activity activity, int scene, String title,
                                         String description, String webUrl, byte[] thumbData, StateCallback listener);

    /**
     * 图片分享
     *
     * @param activity    上下文
     * @param scene       分享类型（朋友圈或者好友）
     * @param imgBmp      图片数据
     * @param title       标题
     * @param description 描述
     * @param thumbData   缩略图数据
     * @param listener    分享回调
     */
    public abstract void shareImgByWeiXin(Activity activity, int scene, Bitmap imgBmp,
                                         String title, String description, byte[] thumbData, StateCallback listener);

    /**
     * Mini program share in the 微信 section. Unlike shareWebByWeiXin and shareImgByWeiXin it takes
     * no scene argument, and type and path are passed as strings. The outcome is reported through
     * listener.
     */
    public abstract void shareMiniProgramByWX(Activity activity, String title,
                                              String description, String type, String path,
                                              byte[] thumbData, StateCallback listener);
    //////////////////////////////微信部分///////////////////////////////////


    //////////////////////////////微博部分///////////////////////////////////


    /**
     * 是否安装微博
     *
     * @param context
     * @return true 安装/false 未安装
     */
    public abstract boolean isWBInstalled(Context context);

    /**
     * 是否支持微博图片分享功能
     *
     * @param context
     * @return true 支持/false 不支持
     */
    public abstract boolean supportShareImgByWB(Context context);

    /**
     * 是否支持网页分享功能
     *
     * @param context
     * @return true 支持/false 不支持
     */
    public abstract boolean supportShareWebByWB(Context context);

    /**
     * 网页分享（微博）
     *
     * @param activity    上下文
     * @param title       标题
     * @param description 描述
     * @param webUrl      网页链接地址
     * @param thumbData   缩略图数据
     * @param listener    分享回调
     */
    public abstract void shareWebByWB(Activity activity, String title,
                                     String description, String webUrl, byte[] thumbData, StateCallback listener);

    /**
     * 图片分享（微博）
     *
     * @param activity    上下文
     * @param imgBmp      图片数据
     * @param title       标题
     * @param description 描述
     * @param thumbData   缩略图数据
     * @param listener    分享回调
     */
    public abstract void shareImgByWB(Activity activity, Bitmap imgBmp,
                                     String title, String description, byte[] thumbData, StateCallback listener);
    //////////////////////////////微博部分///////////////////////////////////


    /**
     * Hands an activity's result to the share SDK, whose platforms may answer a share that way;
     * activities that share call it from onActivityResult.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
