/*
 * Gives each test a freshly started app inside a process whose static fields survive from earlier
 * tests. The reset runs in a fixed order. First it restores the JVM's default crash handler. Then,
 * while the old singletons are still reachable, it stops their live work: queued HTTP requests,
 * the camera sniffer's port and the background monitor's timers. Next it nulls the static
 * reference fields of every class named in SINGLETONS. Only after all of that does it run the
 * app's own start-up, which builds new singletons.
 */
package com.mibetro.midrive.app;

import com.android.volley.RequestQueue;
import com.mibetro.dashcam.background.BackgroundMonitor;
import com.mibetro.dashcam.ui.filter.CameraSniffer;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.service.HttpRequestClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * MiDrive as each test's fresh process: Robolectric keeps static fields between tests, so the
 * singletons of the previous test's process are dropped before the app starts again.
 */
public class TestMiDrive extends MiDrive {
    /**
     * Each name is loaded with Class.forName, so a name that no longer resolves makes every app
     * start fail with an IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.mibetro.midrive.app.config.AppConfigLoader", "com.mibetro.midrive.app.config.UserTokenStore",
            "com.mibetro.midrive.app.config.DbService", "com.mibetro.midrive.app.config.AccountCache",
            "com.mibetro.midrive.app.config.LocalMediaCache", "com.mibetro.midrive.app.config.CloudNotificationManager",
            "com.mibetro.midrive.app.config.NotifyMsgConverter", "com.mibetro.midrive.app.util.AppUtils",
            "com.mibetro.midrive.app.ui.activity.SystemPushManager", "com.mibetro.midrive.app.map.impl.Geocoder",
            "com.mibetro.midrive.app.map.impl.LocationService", "com.mibetro.midrive.base.ui.ActivityManager",
            "com.mibetro.midrive.base.ui.view.ToastManager", "com.mibetro.midrive.base.service.ServiceLocator",
            "com.mibetro.midrive.base.service.ServiceProvider", "com.mibetro.midrive.base.service.AppWifiManager",
            "com.mibetro.midrive.base.service.HttpRequestClient", "com.facebook.login.LoginManager",
            "com.brareza.zxing.camera.CameraManager",
            "com.mibetro.midrive.app.config.CloudPusher", "standin.push.PushService",
            "com.mibetro.smartmirror.MaiPlugin", "com.mibetro.smartmirror.Mai2Plugin", "com.mibetro.smartmirror.Mai3Plugin",
            "com.mibetro.smartmirror.Mai4Plugin", "com.mibetro.smartmirror.Mai5Plugin", "com.mibetro.smartmirror.Mai6Plugin",
            "com.mibetro.smartmirror.MJPlugin", "com.mibetro.smartmirror.config.PluginConfigLoader",
            "com.mibetro.smartmirror.config.DatabaseManager", "com.mibetro.smartmirror.config.DeviceCacheManager",
            "com.mibetro.dashcam.background.DeviceDatabase", "com.mibetro.dashcam.background.PluginConfigLoader",
            "com.mibetro.dashcam.background.DeviceConnectionMonitor", "com.mibetro.dashcam.background.DashCamSessionManager",
            "com.mibetro.dashcam.background.BackgroundMonitor", "com.mibetro.dashcam.ui.filter.CameraSniffer",
            "com.mibetro.dashcam.MJDashCam", "com.mibetro.dashcam.MJDashCam1s", "com.mibetro.dashcam.MJMirrorDashCam",
            "com.mibetro.dashcam.MaiDashCam", "com.mibetro.dashcam.MaiDashCam1s", "com.mibetro.dashcam.MaiDashCamLowCostDown",
            "com.mibetro.dashcam.MaiHisiDashCam", "com.mibetro.dashcam.MaiHisiDashCam2",
            "com.mibetro.dashcam.MaiHisiMirrorDashCam", "com.mibetro.dashcam.MaiStreamMediaDashCam",
            "com.mibetro.midrive.share.SnsManager",
            "com.mibetro.midrive.share.SnsManagerApplicationAgent", "com.umeng.socialize.UMShareAPI"};

    /** The JVM's own handler: each start chains the app's crash handler onto the one before it. */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate() {
        // Without this reset, the handler installed by super.onCreate would wrap the previous
        // test's handler instead of the JVM's.
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        try {
            // The previous test's requests still in flight would answer into this one.
            for (String name : new String[]{"instance", "volleyInstance"}) {
                // Both static fields of HttpRequestClient are read, and each non-null client has
                // its private requestQueue emptied with a filter that matches every request.
                Object client = field(HttpRequestClient.class, name).get(null);
                if (client != null) {
                    ((RequestQueue) field(HttpRequestClient.class, "requestQueue").get(client)).cancelAll(request -> true);
                }
            }
            // A family-A live view left open keeps the camera's UDP port: the next one could not bind it.
            CameraSniffer sniffer = (CameraSniffer) field(CameraSniffer.class, "instance").get(null);
            // This cleanup has to happen before the SINGLETONS loop nulls the instance field,
            // because after that the old sniffer can no longer be reached to release it.
            if (sniffer != null) {
                try {
                    sniffer.release();
                } catch (Throwable t) {
                    // If release fails, app start is aborted instead of letting a test run while
                    // the port may still be held.
                    throw new IllegalStateException(t);
                }
            }
            // The background monitor's timers run on a thread of its own: the previous test's would fire in this one.
            BackgroundMonitor monitor = (BackgroundMonitor) field(BackgroundMonitor.class, "instance").get(null);
            if (monitor != null) {
                monitor.cancelChecks();
            }
            for (String name : SINGLETONS) {
                // getDeclaredFields returns only the class's own fields, so static fields
                // inherited from a superclass are not reset.
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // Strings are constants read once (AppWifiManager's broadcast actions), no state.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                            && field.getType() != String.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or a renamed field, stops the app
            // from starting rather than leaving part of the old state in place.
            throw new IllegalStateException(e);
        }
        // AppConfig is not in SINGLETONS, so its offset is put back by hand before start-up reads
        // it.
        AppConfig.timeOffset = 0;
        // Runs last so that the app's start-up finds every listed singleton null and creates it
        // again.
        super.onCreate();
    }

    /**
     * getDeclaredField finds only fields declared on the given type and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
