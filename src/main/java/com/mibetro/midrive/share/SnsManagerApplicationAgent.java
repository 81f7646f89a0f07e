/*
 * Does the share module's work at application start: onCreate initialises the UMeng common SDK and
 * registers WeChat and Sina Weibo credentials with UMeng's PlatformConfig. Every credential comes
 * from the app manifest's meta-data through a getter that looks up the package's ApplicationInfo
 * with GET_META_DATA and reads one key. If the lookup throws, the getter falls back to its initial
 * value. The remaining lifecycle callbacks do nothing. SnsManager's WeChat pay request later reads
 * its app id back from the handler configured here.
 */
package com.mibetro.midrive.share;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.mibetro.midrive.base.service.IApplicationAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

public class SnsManagerApplicationAgent extends IApplicationAgent {
    private static final String TAG = "SnsManagerApplicationAgent";
    /**
     * Lazily built by the synchronized getInstance, which keeps only the application context; the
     * first caller's context wins.
     */
    private static SnsManagerApplicationAgent sInstance;
    private Context mContext;

    public static synchronized SnsManagerApplicationAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SnsManagerApplicationAgent(context.getApplicationContext());
        }
        return sInstance;
    }

    public SnsManagerApplicationAgent(Context context) {
        mContext = context;
    }

    /**
     * UMConfigure.init runs before the platform credentials are set. If any getter failed, the
     * fallback value is passed on as is.
     */
    @Override
    public void onCreate(Application application) {
        UMConfigure.init(application, getUmengAppKey(), getUmengAppChannel(), UMConfigure.DEVICE_TYPE_PHONE, getUmengAppMessageSecrectKey());

        PlatformConfig.setWeixin(getWXAppID(), getWXAppKey());
        PlatformConfig.setSinaWeibo(getWBAppID(), getWBAppKey(), "");
    }

    @Override
    public void onTerminate(Application application) {

    }

    @Override
    public void onLowMemory(Application application) {

    }

    @Override
    public void onTrimMemory(Application application, int i) {

    }

    @Override
    public void onConfigurationChanged(Application application, Configuration configuration) {

    }

    /**
     * getString without a default returns null when UMENG_APPKEY is absent. The empty-string
     * initial value is returned only when the lookup throws, for example when the application has
     * no meta-data. The next two getters follow the same pattern.
     */
    public String getUmengAppKey() {
        String umengKey = "";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            umengKey = appInfo.metaData.getString("UMENG_APPKEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return umengKey;
    }

    public String getUmengAppMessageSecrectKey() {
        String umengKey = "";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            umengKey = appInfo.metaData.getString("UMENG_MESSAGE_SECRET");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return umengKey;
    }

    public String getUmengAppChannel() {
        String umengChannel = "";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            umengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return umengChannel;
    }

    /**
     * Uses "unkown" both as the getString default for an absent key and as the value returned when
     * the lookup throws; getWXAppKey behaves the same way.
     */
    public String getWXAppID() {
        String wxAppID = "unkown";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            wxAppID = appInfo.metaData.getString("WEIXING_APP_ID","unkown");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wxAppID;
    }

    public String getWXAppKey() {
        String wxAppKey = "unkown";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            wxAppKey = appInfo.metaData.getString("WEIXING_APP_KEY","unkown");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wxAppKey;
    }

    /**
     * Drops the first two characters of the stored value when it is longer than two: "ab123456"
     * becomes "123456", while "ab" stays "ab". The "unkown" default is also longer than two, so an
     * absent key yields "own". getWBAppKey trims its value in the same way.
     */
    public String getWBAppID() {
        String wbAppID = "unkown";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            wbAppID = appInfo.metaData.getString("WEIBO_APP_ID","unkown");
            if (wbAppID.length() > 2) {
                wbAppID = wbAppID.substring(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wbAppID;
    }

    public String getWBAppKey() {
        String wbAppKey = "unkown";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            wbAppKey = appInfo.metaData.getString("WEIBO_APP_KEY","unkown");
            if (wbAppKey.length() > 2) {
                wbAppKey = wbAppKey.substring(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wbAppKey;
    }
}
