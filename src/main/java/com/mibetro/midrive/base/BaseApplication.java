/*
 * Starts the app's process-wide services, reading class names from the application's manifest
 * meta-data and creating each one by reflection through a static getInstance(Context). Agents
 * under mibetro_application_agent_ keys are built first in onCreate and then receive the lifecycle
 * callbacks overridden here, in load order. The pusher, SNS manager, key utilities, service
 * locator and logger are set up only in the main process. Platform plugins load lazily on first
 * request. The channel helpers split one numeric code from MIDRIVE_CHANNEL meta-data into type,
 * group and sub-code, and the empty hooks return defaults for subclasses to override.
 */
package com.mibetro.midrive.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.mibetro.key.MibetroKeyUtils;
import com.mibetro.midrive.base.model.UserToken;
import com.mibetro.midrive.base.service.IApplicationAgent;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.IPusher;
import com.mibetro.midrive.base.service.ISnsManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.service.PlatformSettings;
import com.mibetro.midrive.base.service.ServiceLocator;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.ReflectionUtils;
import com.facebook.stetho.Stetho;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseApplication extends Application {

    /**
     * Each code nests its group and type: group = type * 1000 + 1 and code = group * 1000 + n, so
     * 2001001 gives type 2001001 / 1000000 = 2, group 2001001 / 1000 = 2001 and sub-code 2001001 %
     * 1000 = 1, matching the channel getters below.
     */
    public static Long channelTypeTwo = 2L;
    public static Long channelGroupTwo = 2001L;
    public static Long channelCodeTwoOne = 2001001L;
    public static Long channelCodeTwoTwo = 2001002L;

    public static Long channelTypeThree = 3L;
    public static Long channelGroupThree = 3001L;
    public static long channelCodeThreeOne = 3001001;
    public static long channelCodeThreeTwo = 3001002;

    public static Long channelTypeFour = 4L;
    public static Long channelGroupFour = 4001L;
    public static Long channelCodeFourOne = 4001001L;
    public static Long channelCodeFourTwo = 4001002L;
    public static Long channelCodeFourThree = 4001003L;
    public static Long channelCodeFourFour = 4001004L;
    public static Long channelCodeFourFive = 4001005L;
    public static Long channelCodeFourSix = 4001006L;

    public static Long channelTypeFive = 5L;
    public static Long channelGroupFive = 5001L;
    public static long channelCodeFiveOne = 5001001;
    public static long channelCodeFiveTwo = 5001002;

    public static Long channelCodeFiveThree = 5001003L;


    public static Long channelCodeFiveFour = 5001004L;
    public static Long channelCodeFiveFive = 5001005L;
    public static Long channelCodeFiveSix = 5001006L;
    public static boolean stethoInitialized = false;
    /**
     * Assigned only in the main process's onCreate, so getAppContext and initStetho see null in
     * any other process.
     */
    private static Context appContext;

    private IPusher pusher;
    private ISnsManager snsManager;

    /**
     * Keyed by each plugin's getPlugin() value; filled by loadPlatformPlugins and never cleared
     * here.
     */
    private Map<String, IPlatformPlugin> platformPlugins = new HashMap<>();

    private List<IApplicationAgent> applicationAgents = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Agents are loaded and started before the main-process check, so they run in secondary
        // processes too, where none of the services below exist.
        loadApplicationAgents();

        for (IApplicationAgent agent : applicationAgents) {
            agent.onCreate(this);
        }

        // A secondary process, or a lookup that found no name, stops here, leaving pusher,
        // snsManager and appContext null.
        if (!getPackageName().equals(currentProcessName())) {
            return;
        }

        pusher = initPusher();
        snsManager = initSnsManager();

        // initPusher and initSnsManager have already run, so code they reach still sees
        // getAppContext() as null; they receive this directly instead.
        appContext = getApplicationContext();

        MibetroKeyUtils.init();

        ServiceLocator.getInstance(this).init();
        Logger.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (IApplicationAgent agent : applicationAgents) {
            agent.onTerminate(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (IApplicationAgent agent : applicationAgents) {
            agent.onLowMemory(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (IApplicationAgent agent : applicationAgents) {
            agent.onTrimMemory(this, level);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IApplicationAgent agent : applicationAgents) {
            agent.onConfigurationChanged(this, newConfig);
        }
    }

    /***
     * return the current process name
     **/
    protected String currentProcessName() {
        // Stays empty when no running process has this pid, and an empty name never equals the
        // package name, so onCreate then treats the process as secondary.
        String currentProcName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                currentProcName = processInfo.processName;
                break;
            }
        }
        return currentProcName;
    }

    /**
     * Must run after onCreate has set appContext in the main process; the flag turns later calls
     * into no-ops.
     */
    public static void initStetho() {
        if (!stethoInitialized) {
            Stetho.initialize(
                    Stetho.newInitializerBuilder(appContext)
                            .enableDumpapp(Stetho.defaultDumperPluginsProvider(appContext))
                            .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(appContext))
                            .build());
            Logger.log("Stetho & WebViewDebug started!");
            stethoInitialized = true;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns null for a null context or when the application object is not a BaseApplication.
     */
    public static BaseApplication fromContext(Context context) {
        if (context != null
                && context.getApplicationContext() instanceof BaseApplication) {
            return (BaseApplication) context.getApplicationContext();
        }
        return null;
    }

    /**
     * Reads the package manager on every call, and every channel helper below calls it once. Any
     * failure (no meta-data bundle, missing key, a value too short or not numeric) is caught and
     * leaves the default 4001002, which counts as type four.
     */
    public long getChannelCode() {
        long chaCode = BaseApplication.channelCodeFourTwo;
        try {
            String channelCode = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("MIDRIVE_CHANNEL");
            // The first character is dropped before parsing, so a one-letter prefix followed by
            // 3001001 yields 3001001; an empty string makes substring throw and falls back to the
            // default.
            channelCode = channelCode.substring(1);
            chaCode = Long.parseLong(channelCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chaCode;
    }

    public boolean isChannelTypeTwo() {
        // The whole division drops group and sub-code, and the Long constant is unboxed for the
        // comparison: 2001002 / 1000000 = 2, so this is true.
        return getChannelCode() / 1000000 == BaseApplication.channelTypeTwo;
    }

    public boolean isChannelTypeFour() {
        return getChannelCode() / 1000000 == BaseApplication.channelTypeFour;
    }

    public int getChannelSubCode() {
        // Keeps the last three digits: 4001002 % 1000 = 2.
        int chaCodeSub = (int) (getChannelCode() % 1000);
        return chaCodeSub;
    }

    public int getChannelType() {
        // For 5001003 this is 5; the int cast is lossless for codes below about 2.1 * 10^15.
        int cha = (int) (getChannelCode() / 1000000);
        return cha;
    }

    public int getChannelGroup() {
        // For 5001003 this is 5001, the group number including its type digit.
        int chaGroup = (int) (getChannelCode() / 1000);
        return chaGroup;
    }

    public IPusher getPusher() {
        return pusher;
    }

    public ISnsManager getSnsManager() {
        return snsManager;
    }

    /**
     * Loads lazily; an empty map triggers another load on every call, so a build with no plugins
     * re-reads meta-data each time. Synchronized: the start-up task (applyDeviceChannels) may load
     * the map in the background while a screen asks for it.
     */
    public synchronized Map<String, IPlatformPlugin> getPlatformPlugins() {
        if (platformPlugins == null || platformPlugins.size() <= 0) {
            if (platformPlugins == null) {
                platformPlugins = new HashMap<>();
            }
            // Adds into the existing map without clearing it, so after a failed or empty load the
            // next call simply tries again.
            loadPlatformPlugins();
        }
        return platformPlugins;
    }

    /**
     * Public and unsynchronized; calling it directly re-adds every plugin, and a later key whose
     * plugin reports the same getPlugin() name replaces the earlier entry.
     */
    public void loadPlatformPlugins() {
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Set<String> keys = appInfo.metaData.keySet();
            if (keys != null && keys.size() > 0) {
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Only keys with this prefix count, and each value must be a fully qualified
                    // class name.
                    if (key.startsWith("mibetro_platform_")) {
                        String clazz = appInfo.metaData.getString(key);
                        IPlatformPlugin plugin = createPlatformPlugin(clazz);
                        if (plugin != null) {
                            platformPlugins.put(plugin.getPlugin(), plugin);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The null target makes getInstance a static call with this application as its Context; an
     * empty name, or a result that is null or not an IPlatformPlugin, gives null.
     */
    public IPlatformPlugin createPlatformPlugin(String classValue) {
        if (TextUtils.isEmpty(classValue)) {
            return null;
        }

        Object instance = ReflectionUtils.invokeMethod(classValue, null, "getInstance",
                new Class[]{Context.class}, new Object[]{this});
        if (instance instanceof IPlatformPlugin) {
            return (IPlatformPlugin) instance;
        } else {
            return null;
        }
    }

    /**
     * Defaults below (relative directory, no test mode, empty flavor, no settings, not internal)
     * hold unless a subclass overrides them.
     */
    public String getDefaultDirectory() {
        return "DCIM/midrive";
    }

    public boolean isTestMode() {
        return false;
    }

    public String getAppFlavor() {
        return "";
    }

    public PlatformSettings getSettings() {
        return null;
    }
    public boolean isInternalBuild() {
        return false;
    }

    /**
     * Returns null here; subclasses may provide the views.
     */
    public RemoteViews buildRemoteViews(int layoutID, String title, String content) {
        return null;
    };

    /**
     * This and the event hooks that follow do nothing by default; subclasses override only those
     * they need.
     */
    public void onUserChanged(long deleteTime) {

    }

    public void onDeviceEventContext(Context context, String event, String udid) {
    }

    public void onDeviceStateChanged(PlatformDevice device, boolean active) {
    }

    public void onMessageReceived(String value) {
    }

    @Deprecated
    public void onRecordEvent(String record, String udid, Short recordType, Long timestamp, Long size) {
    }
    public void onRecordEventDetailed(String record, String udid, Short recordType, Long timestamp, Long size, Long ext1, Integer ext2, Integer ext3, Boolean task) {
    }

    public void onRecordEventExtended(String record, String udid, Short recordType, Long timestamp, Long size, Long ext1, Integer ext2, Integer ext3, String ext4, Boolean task, int dataType) {
    }

    public String getAccountCarJson(long accountCarId) {
        return null;
    };

    public void onShareEvent(Context context, String event, String sharer) {
    }

    /**
     * Defaults to handling every event.
     */
    public boolean shouldHandleEvent(String event) {
        return true;
    }

    public void onLoginEvent(Context ctx, String event, String key) {
    }

    public void onAppStart() {
    }

    public void onAppExit() {
    }

    public UserToken getUserToken() {
        return null;
    }

    /**
     * Each meta-data key with the mibetro_application_agent_ prefix names an agent. A plain class
     * value creates the agent only in the main process. "process%Class" matches package name plus
     * process when process starts with ":", otherwise the full process name. Values with more than
     * one "%" or an empty process part are skipped.
     */
    private void loadApplicationAgents() {
        // Clearing stops a repeated call from registering each agent twice.
        applicationAgents.clear();
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Set<String> keys = appInfo.metaData.keySet();
            if (keys != null && keys.size() > 0) {
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith("mibetro_application_agent_")) {
                        String value = appInfo.metaData.getString(key);
                        IApplicationAgent agent = null;
                        // String.split drops trailing empty parts, so a value ending in "%" has
                        // one part and is treated as a plain class name for the main process.
                        String[] parts = value.split("%");
                        if (parts.length == 1 && getPackageName().equals(currentProcessName())) {
                            agent = createApplicationAgent(parts[0]);
                        } else if (parts.length == 2 && !TextUtils.isEmpty(parts[0])) {
                            String process = parts[0];
                            // With package name com.example.app and value ":sync%Agent", the agent
                            // is created only in process com.example.app:sync.
                            if (process.startsWith(":") && (getPackageName() + process).equals(currentProcessName())) {
                                agent = createApplicationAgent(parts[1]);
                            } else if (process.equals(currentProcessName())){
                                agent = createApplicationAgent(parts[1]);
                            }
                        }

                        if (agent != null) {
                            applicationAgents.add(agent);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective getInstance(Context) lookup as createPlatformPlugin; an empty name or a
     * non-agent result gives null and the key is skipped.
     */
    private IApplicationAgent createApplicationAgent(String classValue) {
        if (TextUtils.isEmpty(classValue)) {
            return null;
        }

        Object instance = ReflectionUtils.invokeMethod(classValue, null, "getInstance",
                new Class[]{Context.class}, new Object[]{this});
        if (instance instanceof IApplicationAgent) {
            return (IApplicationAgent) instance;
        } else {
            return null;
        }
    }

    /**
     * The mibetro_pusher key is matched ignoring case; if several keys match, the last one iterated
     * wins. A missing key or a non-IPusher result leaves getPusher returning null.
     */
    private IPusher initPusher() {
        String clazz = null;
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Set<String> keys = appInfo.metaData.keySet();
            if (keys != null && keys.size() > 0) {
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.equalsIgnoreCase("mibetro_pusher")) {
                        clazz = appInfo.metaData.getString(key);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // An empty class name yields null without trying reflection.
        if (TextUtils.isEmpty(clazz)) {
            return null;
        }

        Object instance = ReflectionUtils.invokeMethod(clazz, null, "getInstance",
                new Class[]{Context.class}, new Object[]{this});
        if (instance instanceof IPusher) {
            return (IPusher) instance;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as initPusher, for the mibetro_sns_manager key; getSnsManager may therefore
     * return null.
     */
    private ISnsManager initSnsManager() {
        String clazz = null;
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Set<String> keys = appInfo.metaData.keySet();
            if (keys != null && keys.size() > 0) {
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.equalsIgnoreCase("mibetro_sns_manager")) {
                        clazz = appInfo.metaData.getString(key);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(clazz)) {
            return null;
        }

        // Returns null when getInstance yields null or an object that is not an ISnsManager.
        Object instance = ReflectionUtils.invokeMethod(clazz, null, "getInstance",
                new Class[]{Context.class}, new Object[]{this});
        if (instance instanceof ISnsManager) {
            return (ISnsManager) instance;
        } else {
            return null;
        }
    }
}
