/*
 * Application object that, in the main process, installs a crash handler, clears stale caches
 * after a mode or version change, and starts service singletons on a background task. Every
 * process first copies manifest metadata into AppConfig and calls the base onCreate, and secondary
 * processes stop there. The rest of the class answers base-application callbacks by delegating.
 * Login and account events go to UserTokenStore, and recorded files become DBLocalMediaItem rows
 * in LocalMediaCache. Car records are stored and read as JSON through DbService, and share and
 * login messages reach CloudNotificationManager.
 */
package com.mibetro.midrive.app;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.config.AccountCache;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.config.CloudNotificationManager;
import com.mibetro.midrive.app.config.DbService;
import com.mibetro.midrive.app.config.LocalMediaCache;
import com.mibetro.midrive.app.config.UserTokenStore;
import com.mibetro.midrive.app.model.DBCarserviceAccountcar;
import com.mibetro.midrive.app.model.DBLocalMediaItem;
import com.mibetro.midrive.app.ui.activity.SystemPushManager;
import com.mibetro.midrive.app.ui.activity.vehicle.VehicleSelectorActivity;
import com.mibetro.midrive.app.util.AppUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.PlatformSettings;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class MiDrive extends BaseApplication {

    public static String appName;
    /**
     * Holds the handler that was installed before onCreate replaced it, so the replacement can
     * forward each crash and the earlier handling still runs.
     */
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * This flag and hasPendingSync below change only through their setters, and this class never
     * reads either of them itself.
     */
    private boolean inForeground = false;
    private boolean hasPendingSync = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded by anything the application touches later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Set first and in every process, so getInstance() returns this object even in processes
        // that leave onCreate early.
        instance = this;
        // The crash handler is installed only when the current process name equals the package
        // name, that is, in the app's main process.
        if (getPackageName().equals(currentProcessName())) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if (ex != null) {
                        // The device JSON serves as the log message, so each crash record names
                        // the device, the OS and the app build.
                        Logger.error(getDeviceInfoJson(), ex);
                    }
                    // Forwarding to the earlier handler keeps the platform's usual crash handling,
                    // and the branch below runs only when no earlier handler was installed.
                    if (defaultExceptionHandler != null) {
                        //调用系统默认的处理器来关闭程序
                        defaultExceptionHandler.uncaughtException(thread, ex);
                    } else {
                        // Waits one second and then kills its own process. If the sleep is
                        // interrupted, only the stack trace is printed and the kill is skipped.
                        try {
                            //这里可以进行一些自己的处理，要是对异常无所谓，可以直接结束进程
                            Thread.sleep(1000);
                            //关闭当前进程
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }

        // Both metadata reads run in every process and before super.onCreate(), so AppConfig
        // already holds them when the base class starts. Either value may be empty or null, as the
        // readers below show.
        AppConfig.appDirectory = loadApplicationAgents();
        AppConfig.appProduct = getProductName();
        super.onCreate();
        // Secondary processes end here, with no logger setup, cache clearing, preference writes or
        // service start.
        if (!getPackageName().equals(currentProcessName())) {
            return;
        }
        Logger.setDebug(AppBuildInfo.DEBUG);

        // Clear caches
        int isUserDebug = (int) PreferenceUtils.get(this, ApiPaths.PREF_IS_USER_DEBUG, -1);
        // The stored flag reads as -1 before the first write below, as 1 if the last run was in
        // test mode, and as 0 otherwise. The stored version reads empty before its first write.
        String lastVersion = (String) PreferenceUtils.get(this, ApiPaths.PREF_LAST_APP_VERSION, "");
        // A mode switch clears both the user cache and the cached config: stored 0 with test mode
        // now on, or stored 1 with it now off. Otherwise, an empty stored version, or one that
        // CommonUtils.isVersionLess reports as older than the current one, clears only the config.
        // A first run has -1 and an empty version, so it takes the second path.
        if ((isUserDebug == 0 && isTestMode()) || (isUserDebug == 1 && !isTestMode())) {
            AppUtils.clearUserCache(this);
            AppConfigLoader.clearCachedConfig(this);
        } else if (TextUtils.isEmpty(lastVersion) || CommonUtils.isVersionLess(lastVersion, getAppVersionName(this))) {
            AppConfigLoader.clearCachedConfig(this);
        }

        // Written only after the check above, so that check sees the previous run's values, and
        // the next launch compares against these.
        PreferenceUtils.put(this, ApiPaths.PREF_IS_USER_DEBUG, isTestMode() ? 1 : 0);
        PreferenceUtils.put(this, ApiPaths.PREF_LAST_APP_VERSION, getAppVersionName(this));

        // Initialize services off the main thread
        new AsyncTask<String, Void, Boolean>() {
            // Runs initServices on the AsyncTask worker instead of the main thread, and the
            // returned result is never used.
            @Override
            protected Boolean doInBackground(String... params) {
                initServices();
                return true;
            }
        }.execute();
    }

    /**
     * Returns the APP_DIRECTORY manifest metadata string. It returns null when the key is absent,
     * because Bundle.getString does so, and an empty string when the lookup throws, for instance
     * when there is no metadata bundle.
     */
    public String loadApplicationAgents() {
        String appDir = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appDir = appInfo.metaData.getString("APP_DIRECTORY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appDir;
    }


    /**
     * Same lookup as loadApplicationAgents, but for the APP_PRODUCT key.
     */
    public String getProductName() {
        String productName = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            productName = appInfo.metaData.getString("APP_PRODUCT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productName;
    }


    /**
     * Keeps the version name up to the first '+', so "2.3+build7" gives "2.3". A name without '+'
     * comes back whole, and an unknown package gives an empty string.
     */
    public static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Null until onCreate assigns it.
     */
    private static MiDrive instance;

    /**
     * The running application, for code that holds no context.
     */
    public static MiDrive getInstance() {
        return instance;
    }

    /**
     * Returns null when the context is null or its application context is not a MiDrive, so
     * callers must check the result.
     */
    public static MiDrive getInstance(Context context) {
        if (context == null || !(context.getApplicationContext() instanceof MiDrive)) {
            return null;
        }
        return (MiDrive) context.getApplicationContext();
    }

    /**
     * Builds a JSON object of device and build fields. If a put throws, the fields added before it
     * are still returned.
     */
    public String getDeviceInfoJson() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("version", Build.VERSION.RELEASE);
            deviceInfo.put("sdk", Build.VERSION.SDK_INT);
            deviceInfo.put("application", AppBuildInfo.APPLICATION_ID);
            deviceInfo.put("app_flavor", AppBuildInfo.FLAVOR);
            deviceInfo.put("app_version_name", AppBuildInfo.VERSION_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceInfo.toString();
    }

    /**
     * Each getInstance(this) result is discarded, so the calls are made only for their effect on
     * those singletons. The database comes first, before the config is loaded and device channels
     * are applied, and onCreate runs all of this on its background task.
     */
    public void initServices() {
        DbService.getInstance(this);
        AccountCache.getInstance(this);
        UserTokenStore.getInstance(this);
        AppConfigLoader.getInstance(this).loadConfig();
        AppUtils.applyDeviceChannels(this);
    }

    @Override
    public void onAppStart() {
        // The three callbacks here each map onto one UserTokenStore call: app start goes to login,
        // app exit to login expired, and user change to account closed with its delete time.
        UserTokenStore.getInstance(this).gotoLogin();
    }

    @Override
    public void onAppExit() {
        UserTokenStore.getInstance(this).gotoLoginExpired();
    }

    @Override
    public void onUserChanged(long deleteTime) {
        UserTokenStore.getInstance(this).gotoAccountClosed(deleteTime);
    }

    @Override
    public UserToken getUserToken() {
        return UserTokenStore.getInstance(this).getUserToken();
    }

    @Override
    public String getAppFlavor() {
        // Returns the compiled constant rather than a value read from the manifest.
        return AppBuildInfo.FLAVOR;
    }

    @Override
    public void onRecordEvent(String fileName, String filePath, Short fileType, Long fileSize, Long createTime) {
        // Short form: channel, module, type and device id are null, hevc is false and the origin
        // is 0.
        onRecordEventExtended(fileName, filePath, fileType, fileSize, createTime, null, null, null, null, false, 0);
    }

    @Override
    public void onRecordEventDetailed(String fileName, String filePath, Short fileType, Long fileSize, Long createTime, Long channel, Integer deviceModule, Integer deviceType, Boolean hevc) {
        // Adds the device details to the short form, while the device id stays null and the origin
        // stays 0.
        onRecordEventExtended(fileName, filePath, fileType, fileSize, createTime, channel, deviceModule, deviceType, null, hevc, 0);
    }

    @Override
    public void onRecordEventExtended(String fileName, String filePath, Short fileType, Long fileSize, Long createTime, Long channel, Integer deviceModule, Integer deviceType, String deviceId, Boolean hevc, int from) {
        // Copies every argument into a new DBLocalMediaItem and saves it through LocalMediaCache,
        // and both shorter overloads end here.
        DBLocalMediaItem item = new DBLocalMediaItem();
        item.setName(fileName);
        item.setPath(filePath);
        item.setType(fileType);
        item.setSize(fileSize);
        item.setCreateTimeStamp(createTime);
        item.setChannel(channel);
        item.setDeviceModule(deviceModule);
        item.setDeviceType(deviceType);
        item.setHevc(hevc);
        item.setDeviceId(deviceId);
        item.setFrom(from);
        LocalMediaCache.getInstance(this).saveLocalMediaItem(item);
    }

    @Override
    public void onDeviceStateChanged(PlatformDevice device, boolean hideBack) {
        // VehicleSelectorActivity receives the device and the hide-back flag under these two keys,
        // and CommonUtils.startActivity starts it from the application context.
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        bundle.putBoolean("hide_back", hideBack);
        CommonUtils.startActivity(this, VehicleSelectorActivity.class, bundle);
    }

    @Override
    public boolean isTestMode() {
        // Tests a fixed literal instead of the FLAVOR constant, so as written it returns false,
        // and every test-mode check in onCreate sees false.
        return "all_mijia".endsWith("_dev");
    }

    /**
     * False: the profile page shows the phone, email and password rows too.
     */
    public boolean useSimpleProfile() {
        return false;
    }

    /**
     * The plug-ins whose web helpers the helper list shows, in plugins.xml order.
     */
    public List<IPlatformPlugin> getHelperList() {
        return AppUtils.getAvailablePlugins(this);
    }

    @Override
    public String getDefaultDirectory() {
        return "DCIM";
    }

    private ThrowingBiConsumer<CustomActivity, Lifecycle.State> activityCallback = new ThrowingBiConsumer<CustomActivity, Lifecycle.State>() {
        @Override
        public void accept(CustomActivity customActivity, Lifecycle.State lifecycleEvent) throws Exception {
            initServices();
        }
    };

    @Override
    public void onMessageReceived(String message) {
        // Null or empty messages are ignored. Any other message is parsed as JSON into a car
        // record and saved through DbService.
        if (!TextUtils.isEmpty(message)) {
            DBCarserviceAccountcar carserviceAccountcar = JSON.parseObject(message, DBCarserviceAccountcar.class);
            DbService.getInstance(this).saveAccountcar(carserviceAccountcar);
        }
    }

    @Override
    public String getAccountCarJson(long accountCarId) {
        DBCarserviceAccountcar carserviceAccountcar = DbService.getInstance(this).getAccountcar(accountCarId);
        // Null when no record exists for the car; otherwise the record serialized as JSON.
        if (carserviceAccountcar == null) {
            return null;
        }
        return JSON.toJSONString(carserviceAccountcar);
    }

    @Override
    public boolean shouldHandleEvent(String eventName) {
        // The yes or no answer comes from AppUtils.isFeatureSupported for the given event name.
        return AppUtils.isFeatureSupported(this, eventName);
    }

    @Override
    public void onDeviceEventContext(Context context, String deviceName, String message) {

    }

    @Override
    public void onShareEvent(Context context, String deviceName, String message) {
        // A share event shows its notification at once, while a login event below only defers its
        // notification through the same manager.
        CloudNotificationManager.getInstance(context).showNotification(message);
    }

    @Override
    public void onLoginEvent(Context context, String deviceName, String message) {
        CloudNotificationManager.getInstance(context).deferNotification(message);
    }

    @Override
    public PlatformSettings getSettings() {
        // The push manager singleton doubles as the settings object.
        return SystemPushManager.getInstance();
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isHasPendingSync() {
        return hasPendingSync;
    }

    public void setHasPendingSync(boolean hasPendingSync) {
        this.hasPendingSync = hasPendingSync;
    }
}
