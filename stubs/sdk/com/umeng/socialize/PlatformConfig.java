/*
 * Stand-in for the Umeng share SDK's platform keys (Umeng share is not served): keeps the app id
 * and key given for each platform.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {
    private static Map<SHARE_MEDIA, Platform> platforms = new EnumMap<>(SHARE_MEDIA.class);

    public static void setWeixin(String appId, String appKey) {
        platforms.put(SHARE_MEDIA.WEIXIN, new Platform(appId, appKey));
    }

    public static void setSinaWeibo(String appId, String appKey, String redirectUrl) {
        platforms.put(SHARE_MEDIA.SINA, new Platform(appId, appKey));
    }

    /** The keys given for the platform, or null when none were. */
    public static Platform getPlatform(SHARE_MEDIA media) {
        return platforms.get(media == SHARE_MEDIA.WEIXIN_CIRCLE ? SHARE_MEDIA.WEIXIN : media);
    }

    public static class Platform {
        private final String appId;
        private final String appKey;

        Platform(String appId, String appKey) {
            this.appId = appId;
            this.appKey = appKey;
        }

        public String getAppid() {
            return appId;
        }

        public String getAppkey() {
            return appKey;
        }
    }
}
