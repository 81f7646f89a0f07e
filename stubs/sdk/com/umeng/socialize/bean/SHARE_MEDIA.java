/*
 * Stand-in for the Umeng share SDK's platform names (Umeng share is not served; WeChat and Weibo
 * can't be had here).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA
}
