/*
 * Checks for an app update and then for device updates from each platform plugin in turn.
 * checkAppOta requests the app OTA info. On a successful result that reports a new version, it
 * saves that result under saved.ota.info, and asks AppConfigLoader to check for a forced update
 * when the installed version is lower. It then starts the plugin chain, whose checks are posted to
 * the main looper and run one at a time.
 */
package com.mibetro.midrive.app.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.model.AppOtaInfo;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OtaUpdateChecker {

    private Context context;
    private Handler handler;

    private List<IPlatformPlugin> plugins = new ArrayList<>();

    public OtaUpdateChecker(Context context) {
        this.context = context.getApplicationContext();

        // Tied to the main looper, so every plugin check is posted to the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // Plugins are copied at construction, in the map's iteration order.
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(this.context).getPlatformPlugins();
        if (plugins != null && plugins.size() > 0) {
            for (IPlatformPlugin p: plugins.values()) {
                this.plugins.add(p);
            }
        }
    }

    public void checkAppOta() {

        com.mibetro.midrive.app.update.OtaUpdateChecker otaRequest = new com.mibetro.midrive.app.update.OtaUpdateChecker(context, new ResultCallback<AppOtaInfo>() {
            @Override
            public void onSuccess(AppOtaInfo result) {
                if (result != null && result.getNewVersion()) {
                    PreferenceUtils.put(context, "saved.ota.info", JSON.toJSONString(result));
                    // Only the part of versionName before any '+' is compared; for example,
                    // 2.3.1+build7 is compared as 2.3.1.
                    if (CommonUtils.isVersionLess(getAppVersion(), result.getVersion())) {
                        AppConfigLoader.getInstance(context).checkForceUpdate();
                    }
                }
                // The plugin chain starts only after a successful app check, so an error leaves
                // the plugins unchecked.
                checkPluginOta(0);
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
        otaRequest.checkNewRom();
    }

    // checks the plugins one after another, each 500 ms after the previous one finished
    private void checkPluginOta(final int index) {
        // An index equal to plugins.size() ends the chain after the last plugin.
        if (index >= plugins.size()) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (index < plugins.size()) {
                    plugins.get(index).checkDeviceOta(new ThrowingConsumer<Boolean>() {
                        @Override
                        public void accept(Boolean needOta) throws Exception {
                            // The next plugin is scheduled only after this one reports back,
                            // whatever needOta is; a plugin that never calls back halts the chain.
                            checkPluginOta(index + 1);
                        }
                    });
                }
            }
        }, 500);
    }

    private String getAppVersion() {
        android.content.pm.PackageManager packageManager = context.getPackageManager();
        String appVersionName = "";
        try {
            // Falls back to an empty string if the package lookup fails.
            appVersionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }
}
