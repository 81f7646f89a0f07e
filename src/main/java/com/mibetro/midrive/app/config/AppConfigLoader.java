/*
 * Loads the app's XML configuration once per process and shares it with every platform plugin. It
 * reads the cached copy in the cache directory first and falls back to the bundled default asset.
 * Parsing runs on an AsyncTask, and getConfig blocks on a one-shot latch until that background
 * step has finished. Back on the main thread, the loader points the HTTP service at the configured
 * hosts and arms an update prompt when the installed version is below the minimum. It then starts
 * a chain: fetch the remote config URL, download it to replace the cache for the next launch, sync
 * the server clock offset, run the OTA check and let plugins report offline devices one by one.
 */
package com.mibetro.midrive.app.config;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.api.ApiPaths;
import com.mibetro.midrive.app.account.ConfFileUrlRequest;
import com.mibetro.midrive.app.account.UserAgreementVersionRequest;
import com.mibetro.midrive.app.common.TimestampService;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.ui.activity.AgreementActivity;
import com.mibetro.midrive.app.ui.activity.UpgradeActivity;
import com.mibetro.midrive.app.ui.activity.login.BindPhoneActivity;
import com.mibetro.midrive.app.ui.activity.login.GuideActivity;
import com.mibetro.midrive.app.ui.activity.login.LoginActivity;
import com.mibetro.midrive.app.ui.activity.login.SplashActivity;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.PreferenceUtils;
import com.mibetro.midrive.base.service.HttpApi;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ActivityManager;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.ui.view.MessageDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfigLoader {

    private static final String TAG = "";

    /**
     * Process-wide singleton that keeps the Context from the first getInstance call; later calls
     * ignore their argument.
     */
    private static AppConfigLoader instance;

    private HttpApi service;
    private Context context;

    /**
     * Count of one, released once by loadConfig's background step; a latch cannot be reset, so
     * later loads never make getConfig wait again.
     */
    private CountDownLatch configLoaded = new CountDownLatch(1);
    private AppConfigs configs;

    /**
     * Shared by both update dialogs, so a force or soft prompt is skipped while the other is still
     * showing.
     */
    private MessageDialog dialog;

    /**
     * Synchronized so that two threads racing on first use still create only one loader.
     */
    public static synchronized AppConfigLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigLoader(context);
        }
        return instance;
    }

    private AppConfigLoader(Context context) {
        this.context = context;
        this.service = ServiceProvider.getService(context);
    }

    /**
     * With the cache gone, the next loadConfig falls back to default_config.xml until a later
     * download writes config.xml again.
     */
    public static void clearCachedConfig(Context context) {
        File cachedConfig = new File(context.getCacheDir(), "config.xml");
        if (cachedConfig.exists()) {
            cachedConfig.delete();
        }
    }

    /**
     * Parsing runs off the main thread; onPostExecute then applies the result and starts the
     * network chain, so configs must be set before that step reads it.
     */
    public void loadConfig() {
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                File cachedConfig = new File(context.getCacheDir(), "config.xml");
                if (cachedConfig.exists()) {
                    // A cached file that fails to parse, for example one with broken XML, falls
                    // back to the bundled asset rather than leaving configs unset.
                    if (!parseConfigFile(cachedConfig)) {
                        try {
                            parseConfigStream(context.getAssets().open("default_config.xml"));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    try {
                        parseConfigStream(context.getAssets().open("default_config.xml"));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                Logger.debug(TAG, "applyConfig::" + JSON.toJSONString(configs));
                // Released after either path, whether or not parsing succeeded, so waiting readers
                // wake up and get whatever configs holds.
                configLoaded.countDown();

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread, after the countDown in doInBackground.
                service.setHosts(configs.interfaces.host, configs.interfaces.backupHost);
                // Below the minimum version, the listener is armed so that every resumed activity
                // re-checks the version and shows the force-update dialog.
                if (CommonUtils.isVersionLess(getAppVersion(), configs.minVersion)) {
                    registerResumeListener();
                }
                // Starts the network chain that ends in the OTA check and the offline device
                // reports.
                fetchConfigUrl();
            }
        }.execute();
    }

    /**
     * Each parse reads its stream to the end, so the file is reopened for every plugin after the
     * app's own parse. It returns true only when the app and every plugin parsed without an XML or
     * I/O exception. On failure configs may already hold the new result even though plugins later
     * in the loop saw nothing.
     */
    public boolean parseConfigFile(File cache) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(cache);
            configs = parseConfig(in);
            for (IPlatformPlugin plugin : MiDrive.getInstance(context).getPlatformPlugins().values()) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                in = new FileInputStream(cache);
                plugin.parseConfig(in);
            }

            return true;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Uses one stream for all readers and calls reset before each plugin, which relies on reset
     * returning to the start so every plugin sees the whole document. Any IOException from reset
     * or parsing makes it return false.
     */
    public boolean parseConfigStream(InputStream in) {
        try {
            configs = parseConfig(in);
            for (IPlatformPlugin plugin : MiDrive.getInstance(context).getPlatformPlugins().values()) {
                in.reset();
                plugin.parseConfig(in);
            }

            return true;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Blocks until loadConfig's background step has counted the latch down, so if loadConfig is
     * never called it waits forever. On interrupt it returns configs as it is at that moment.
     */
    public AppConfigs getConfig() {
        try {
            configLoaded.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return configs;
    }

    /**
     * Keeps only the part before the first '+', so "2.3.1+build7" gives "2.3.1". It returns null
     * if the package lookup fails.
     */
    private String getAppVersion() {
        String trustVersion = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            trustVersion = currentVersion.split("\\+")[0];
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return trustVersion;
    }

    /**
     * Re-checks the version on each resume instead of caching it, so the same listener chooses the
     * force dialog while below minVersion and the soft offer otherwise.
     */
    private ThrowingBiConsumer<CustomActivity, Lifecycle.State> resumeListener = new ThrowingBiConsumer<CustomActivity, Lifecycle.State>() {
        @Override
        public void accept(CustomActivity activity, Lifecycle.State event) throws Exception {
            if (CommonUtils.isVersionLess(getAppVersion(), configs.minVersion)) {
                showForceUpdateDialog(activity);
            } else {
                showSoftUpdateDialog(activity);
            }
        }
    };

    private void unregisterResumeListener() {
        ActivityManager.getInstance().removeLifecycleListener(Lifecycle.State.RESUMED, resumeListener);
    }

    private void registerResumeListener() {
        ActivityManager.getInstance().addLifecycleListener(Lifecycle.State.RESUMED, resumeListener);
    }

    // When the minimum version is met, the resume listener offers the optional update instead
    public void checkForceUpdate() {
        // Registers the listener only when the version already meets the minimum; the soft dialog
        // it then shows unregisters the listener once it appears, so the offer comes up once per
        // call.
        if (!CommonUtils.isVersionLess(getAppVersion(), configs.minVersion)) {
            ActivityManager.getInstance().addLifecycleListener(Lifecycle.State.RESUMED, resumeListener);
        }
    }

    /**
     * Returns early while a dialog is showing or on the splash, login, guide, phone-binding or
     * upgrade screens, so the prompt never covers those flows. The dialog cannot be cancelled, and
     * its only button opens UpgradeActivity with forceUpdate set to true. The resume listener
     * stays registered, so the prompt comes back on later resumes.
     */
    public void showForceUpdateDialog(final CustomActivity activity) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        if (activity instanceof SplashActivity || activity instanceof LoginActivity || activity instanceof GuideActivity || activity instanceof BindPhoneActivity || activity instanceof UpgradeActivity) {
            return;
        }

        // An activity that is no longer resumed gets no dialog; the listener tries again on the
        // next resume.
        if (activity != null && activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            dialog = new MessageDialog(activity);
            dialog.setTitle(activity.getString(R.string.app_force_update_title));
            dialog.setMessage(activity.getString(R.string.app_force_update_msg));
            dialog.setSingleButton(activity.getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UpgradeActivity.class);
                    intent.putExtra("forceUpdate", true);
                    activity.startActivity(new Intent(intent));
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Same guards as the force dialog, but the user can cancel it; the cancel button has no
     * listener and confirm opens UpgradeActivity without the forceUpdate extra.
     */
    public void showSoftUpdateDialog(final CustomActivity activity) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        if (activity instanceof SplashActivity || activity instanceof LoginActivity || activity instanceof GuideActivity || activity instanceof BindPhoneActivity || activity instanceof UpgradeActivity) {
            return;
        }

        if (activity != null && activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            dialog = new MessageDialog(activity);
            dialog.setTitle(activity.getString(R.string.app_soft_update_title));
            dialog.setMessage(activity.getString(R.string.app_soft_update_msg));
            dialog.setLeftButton(activity.getString(R.string.cancel), null);
            dialog.setRightButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UpgradeActivity.class);
                    activity.startActivity(intent);
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Unregistering when the dialog appears, rather than when it is clicked, means
                    // a cancelled offer is not repeated on later resumes.
                    unregisterResumeListener();
                }
            });
            dialog.show();
        }
    }

    /**
     * Either outcome moves on to syncCloudTime, and an empty URL skips the download. The download
     * runs on its own AsyncTask, and its file is read only by a later loadConfig, so it never
     * changes the configs already in use.
     */
    private void fetchConfigUrl() {
        new ConfFileUrlRequest(context, new ResultCallback<String>() {
            @Override
            public void onSuccess(String url) {
                if (!TextUtils.isEmpty(url)) {
                    downloadConfig(url);
                }
                syncCloudTime();
            }

            @Override
            public void onError(int statusCode, String error) {
                syncCloudTime();
            }
        }).requestConfFileUrl();
    }

    private void syncCloudTime() {
        // Seeds the offset from the last saved delta, or 0 if none was saved, so requests made
        // before the timestamp reply still carry a correction.
        ApiPaths.timeOffset = (Long) PreferenceUtils.get(context, "saved.cloud.time.delta", 0L);
        new TimestampService(context, new ResultCallback<Long>() {
            @Override
            public void onSuccess(Long result) {
                // A negative result is treated as having no server time. Otherwise the offset is
                // local minus server time: a local time of 1000500 and a server time of 1000000
                // store 500.
                if (result >= 0) {
                    ApiPaths.timeOffset = System.currentTimeMillis() - result;
                    PreferenceUtils.put(context, "saved.cloud.time.delta", ApiPaths.timeOffset);
                }
                // The OTA check runs only for a signed-in user whose version meets the minimum, so
                // it is skipped while the force update applies; the error path below uses the same
                // rule.
                if (UserTokenStore.getInstance(context).getUserToken() != null && !CommonUtils.isVersionLess(getAppVersion(), configs.minVersion)) {
                    new OtaUpdateChecker(context).checkAppOta();
                }
                reportOfflineDevices();
            }

            @Override
            public void onError(int statusCode, String error) {
                if (UserTokenStore.getInstance(context).getUserToken() != null && !CommonUtils.isVersionLess(getAppVersion(), configs.minVersion)) {
                    new OtaUpdateChecker(context).checkAppOta();
                }
                reportOfflineDevices();
            }
        }).requestTimestamp();

    }

    /**
     * Copies the plugin map's values into a list so the chain can step through them by index.
     */
    private void reportOfflineDevices() {
        Map<String, IPlatformPlugin> plugins = MiDrive.getInstance(context).getPlatformPlugins();
        List<IPlatformPlugin> pluginList = new ArrayList<>();

        for (IPlatformPlugin plugin : plugins.values()) {
            pluginList.add(plugin);
        }

        reportOfflineDeviceAt(0, pluginList);
    }

    // Plugins report one after another: the next one starts when the current one has
    // nothing to report or its report succeeded
    private void reportOfflineDeviceAt(final int index, final List<IPlatformPlugin> plugins) {
        // The end of the list ends the chain, and an empty plugin map reports nothing.
        if (plugins == null || index >= plugins.size()) {
            return;
        }

        // A true return means the plugin has started a report and the chain waits for its
        // callback. A false result there ends the chain, so later plugins are not reached in this
        // run.
        if (!plugins.get(index).reportOfflineDeviceStatus(new ThrowingBiConsumer<Boolean, String>() {
            @Override
            public void accept(Boolean result, String deviceid) throws Exception {
                if (result) {
                    reportOfflineDeviceAt(index + 1, plugins);
                }
            }
        })) {
            reportOfflineDeviceAt(index + 1, plugins);
        }
    }

    /**
     * Downloads the remote config into the cache so the next loadConfig picks it up; the result is
     * only logged.
     */
    public void downloadConfig(final String url) {
        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                URL urlConnection = null;
                FileOutputStream fos = null;
                HttpURLConnection httpURLConnection = null;

                try {
                    urlConnection = new URL(params[0]);
                    Logger.debug(TAG, "url = " + urlConnection);
                    if (urlConnection.getProtocol().toLowerCase().equals("https")) {
                        httpURLConnection = (HttpsURLConnection) urlConnection.openConnection();
                    } else {
                        httpURLConnection = (HttpURLConnection) urlConnection.openConnection();
                    }
                    httpURLConnection.setRequestMethod("GET");
                    // Five seconds to connect and two seconds between reads before an IOException
                    // ends the attempt.
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(2000);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestProperty("Content-Type", "application/xml;charset=UTF-8");
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.connect();

                    int reslutCode = httpURLConnection.getResponseCode();
                    Logger.debug(TAG, "reslutCode = " + reslutCode);
                    if (HttpURLConnection.HTTP_OK == reslutCode) {
                        // Writing to a .tmp file first means a download cut off by an IOException
                        // never replaces config.xml; the earlier config.xml stays in place.
                        File config = new File(context.getCacheDir(), "config.xml.tmp");
                        fos = new FileOutputStream(config);
                        byte[] buffer = new byte[1024 * 4];
                        int len = 0;
                        // Copies in 4 KB chunks until the stream reports end of data with -1.
                        while ((len = httpURLConnection.getInputStream().read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }

                        File lastConfig = new File(context.getCacheDir(), "config.xml");
                        if (lastConfig.exists()) {
                            lastConfig.delete();
                        }
                        // The previous config.xml is deleted just before the rename, so after a
                        // successful download the finished file takes its place.
                        config.renameTo(new File(context.getCacheDir(), "config.xml"));

                        return true;
                    }
                } catch (MalformedURLException e) {
                    Logger.debug(TAG, e);
                } catch (IOException e) {
                    Logger.debug(TAG, e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }

                // A non-200 response or any caught exception ends here with null, which
                // onPostExecute logs; only a completed copy returns true.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Logger.debug(TAG, "updateConfig::" + result);
            }
        }.execute(url);

    }

    /**
     * Walks the XML with a pull parser, keeping one working object per open section and attaching
     * it to the result when that section's end tag arrives. A text element is read by stepping one
     * event to its text and taking getText. The next call at the bottom of the loop then lands on
     * that element's end tag, which the END_TAG case ignores.
     */
    public AppConfigs parseConfig(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();
        AppConfigs configs = null;

        AppConfigs.Interfaces interfaces = null;
        AppConfigs.ParamList appParamList = null;
        List<AppConfigs.ViewData> views = null;
        AppConfigs.ViewData viewData = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The result object is created at START_DOCUMENT, before any top-level tag
                    // writes into it.
                    configs = new AppConfigs();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("min-version-order")) {
                        eventType = parser.next();
                        configs.minVersion = parser.getText();
                    } else if (parser.getName().equals("agreement-version")) {
                        eventType = parser.next();
                        // A version that is not a whole number throws NumberFormatException out of
                        // this method.
                        configs.agreementVersion = Integer.parseInt(parser.getText());
                    } else if (parser.getName().equals("interfaces")) {
                        interfaces = new AppConfigs.Interfaces();
                    } else if (parser.getName().equals("host")) {
                        // Host and resource tags are read only inside an interfaces block;
                        // elsewhere they are ignored.
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.host = parser.getText();
                        }
                    } else if (parser.getName().equals("backup-host")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.backupHost = parser.getText();
                        }
                    } else if (parser.getName().equals("resource")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.resourceHost = parser.getText();
                        }
                    } else if (parser.getName().equals("backup-resource")) {
                        if (interfaces != null) {
                            eventType = parser.next();
                            interfaces.backupResourceHost = parser.getText();
                        }
                    } else if (parser.getName().equals("app-param-list")) {
                        appParamList = new AppConfigs.ParamList();
                    } else if (parser.getName().equals("param") && appParamList != null) {
                        // Reads the attributes by position, not by name: the first is the key and
                        // the second is the value. Keys not matched below are ignored.
                        String key = parser.getAttributeValue(0);
                        String value = parser.getAttributeValue(1);
                        if (key.equals("h5agreement")) {
                            appParamList.h5agreement = value;
                        } else if (key.equals("h5mijiaconnectsupport")) {
                            appParamList.h5mijiaconnectsupport = value;
                        } else if (key.equals("h5mijiaconnecthelper")) {
                            appParamList.h5mijiaconnecthelper = value;
                        } else if (key.equals("h5parkmonitorhelper")) {
                            appParamList.h5parkmonitorhelper = value;
                        } else if (key.equals("h5feedhelper")) {
                            appParamList.h5feedhelper = value;
                        } else if (key.equals("h5feedpage")) {
                            appParamList.h5feedpage = value;
                        } else if (key.equals("h5chosenfeedlist")) {
                            appParamList.h5chosenfeedlist = value;
                        } else if (key.equals("h5bbs")) {
                            appParamList.h5bbs = value;
                        } else if (key.equals("h5bbsCookieDomain")) {
                            appParamList.h5bbsCookieDomain = value;
                        } else if (key.equals("appShotCut")) {
                            // The appShotCut param only starts an empty shortcut list; its value
                            // is not stored, and the item tags that follow fill the list.
                            views = new ArrayList<>();
                        }
                    } else if ("item".equals(parser.getName()) && views != null) {
                        eventType = parser.next();
                        viewData = new AppConfigs.ViewData();
                    } else if ("name".equals(parser.getName()) && viewData != null) {
                        eventType = parser.next();
                        viewData.name = parser.getText();
                    } else if ("icon".equals(parser.getName()) && viewData != null) {
                        eventType = parser.next();
                        viewData.icon = parser.getText();
                    } else if ("url".equals(parser.getName()) && viewData != null) {
                        eventType = parser.next();
                        viewData.url = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Interfaces are committed when their block closes. The shortcut list is
                    // attached together with the param list, so items read after app-param-list
                    // closes find views null and are skipped.
                    if (parser.getName().equals("interfaces")) {
                        configs.interfaces = interfaces;
                        interfaces = null;
                    } else if (parser.getName().equals("app-param-list")) {
                        configs.appParamList = appParamList;
                        appParamList = null;
                        configs.views = views;
                        views = null;
                    } else if ("item".equals(parser.getName()) && views != null) {
                        // Each item is added when its end tag arrives and the working object is
                        // cleared, so the children of the next item start on a fresh object.
                        views.add(viewData);
                        viewData = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
            }
            eventType = parser.next();
        }

        return configs;
    }

    /**
     * Reads configs.agreementVersion directly, so it needs loading to have finished. A server
     * version below the configured one opens AgreementActivity, and errors are ignored.
     */
    public void checkAgreementVersion() {
        new UserAgreementVersionRequest(context, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer responseVersion) {
                if (responseVersion < configs.agreementVersion) {
                    Intent intent = new Intent(context, AgreementActivity.class);
                    // NEW_TASK is needed because the stored context may not be an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("agree", false);
                    // The upgrade flag is true when an earlier agreement was accepted: a reply of
                    // 2 against a configured 3 gives true, and a reply of 0 marks a first
                    // acceptance.
                    intent.putExtra("upgrade", responseVersion > 0);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(int statusCode, String error) {
            }
        }).requestAgreementVersion();
    }
}
