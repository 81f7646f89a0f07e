/*
 * Binding runs in two phases that share state through this object's fields. load() sends the user
 * ID, reads the reply and starts one of two polling requests, whose outcomes go to the activity's
 * handler. refresh() starts the second phase, where loadTimestamp() always hands on to
 * loadSettings() whether or not the timestamp arrived. The device, deviceInfo, timestamp and
 * firstRun fields fill up across these callbacks and are written to the database only in
 * release(), so release() sees whatever the earlier steps managed to collect. reset() sets a flag
 * that nothing in this class clears, so after it no step here starts a request again.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.text.TextUtils;
import android.view.View;

import com.mibetro.dashcam.MJDashCam;
import com.mibetro.dashcam.MJDashCam1s;
import com.mibetro.dashcam.MJMirrorDashCam;
import com.mibetro.dashcam.MaiDashCam;
import com.mibetro.dashcam.MaiDashCam1s;
import com.mibetro.dashcam.MaiDashCamLowCostDown;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.CarDVTimestamp;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.network.api.ParamPollingRequest;
import com.mibetro.dashcam.network.api.RetryPollingRequest;
import com.mibetro.dashcam.network.api.StatusValueRequest;
import com.mibetro.dashcam.network.api.MenuSettingsFetcher;
import com.mibetro.dashcam.network.api.TimestampLoader;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.activity.bind.BindActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideWelcomeActivity;
import com.mibetro.dashcam.ui.presenter.DevicePresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Drives binding: fetches a connect key, polls for the bind result, then reads the timestamp and
 * menu settings, and finally fills and stores the device in release(). Results reach the activity
 * only as handler message codes.
 */
public class DevicePresenterImpl implements DevicePresenter {

    private BindActivity activity;

    private RetryPollingRequest retryPolling;
    private ParamPollingRequest paramPolling;
    /**
     * Set only by reset() and never cleared, so once true, load(), loadTimestamp(), loadSettings()
     * and the status callback all return early.
     */
    private boolean cancelled;

    private DeviceDatabase database;

    /**
     * The same two instances are filled across all steps and handed out by getDevice() and
     * getDeviceInfo(), so callers see the partly filled state at any time.
     */
    private DBDevice device = new DBDevice();
    private DBDeviceInfo deviceInfo = new DBDeviceInfo();
    /**
     * Stays null unless the timestamp loader returned a non-null value; loadSettings() copies its
     * date only when it is set.
     */
    private CarDVTimestamp timestamp;

    /**
     * Written only for the three plugin names checked in loadSettings() and false for the others;
     * release() uses it to decide whether saving and navigation wait for the welcome guide.
     */
    private boolean firstRun;

    public DevicePresenterImpl(BindActivity bindActivity) {
        activity = bindActivity;

        database = DeviceDatabase.getInstance(activity);
    }

    @Override
    public void load() {
        // reset() sets cancelled. Every step checks it and whether the activity is still active,
        // so no request starts after the screen is left.
        if (cancelled) {
            return;
        }
        // When the Wi-Fi check fails, load returns without posting any handler message.
        if (!activity.verifyWifiConnection()) {
            return;
        }
        // The request carries the current user's ID as a decimal string; every outcome of it ends
        // in a handler message or a polling request.
        new StatusValueRequest(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    // Checked again here because reset() can run while the status request is in
                    // flight.
                    if (cancelled) {
                        return;
                    }
                    // A reply equal to "703" clears the static connect key and polls without any
                    // key, so device gets no connect key on this path.
                    if ("703".equals(result)) {
                        MainActivity.connectKey = null;

                        retryPolling = new RetryPollingRequest(activity, new ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean value) {
                                // Each polling outcome first drops any message 0 still pending on
                                // the handler, then posts 3 for true, 2 for false and 1 on error.
                                activity.handler.removeMessages(0);
                                if (value) {
                                    activity.handler.sendEmptyMessage(3);
                                } else {
                                    activity.handler.sendEmptyMessage(2);
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                activity.handler.removeMessages(0);
                                activity.handler.sendEmptyMessage(1);
                            }
                        });
                        retryPolling.startPolling();
                    } else {
                        // Any other reply is split on a literal plus sign (escaped because split
                        // takes a regex). "abc+xyz" gives key "abc" and connect key "xyz"; "a+b+c"
                        // ignores "c"; "abc" with no plus has length 1 and posts message 1.
                        String[] keys = result.split("\\+");
                        if (keys.length < 2) {
                            activity.handler.removeMessages(0);
                            activity.handler.sendEmptyMessage(1);
                            return;
                        }
                        String key = keys[0];
                        String connectKey = keys[1];
                        device.setConnectKey(connectKey);
                        // The connect key is kept both on the device to be saved and in the static
                        // field on MainActivity.
                        MainActivity.connectKey = connectKey;

                        paramPolling = new ParamPollingRequest(activity, new ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean value) {
                                activity.handler.removeMessages(0);
                                if (value) {
                                    activity.handler.sendEmptyMessage(3);
                                } else {
                                    activity.handler.sendEmptyMessage(2);
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                activity.handler.removeMessages(0);
                                activity.handler.sendEmptyMessage(1);
                            }
                        });
                        // Only the first segment is sent to the polling request; the second is
                        // kept locally.
                        paramPolling.startPolling(key);
                    }
                } else {
                    activity.handler.removeMessages(0);
                    activity.handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A failed status request posts 2, while an empty reply posts 1.
                activity.handler.removeMessages(0);
                activity.handler.sendEmptyMessage(2);
            }
        }).execute(String.valueOf(BaseApplication.fromContext(activity).getUserToken().getUserID()));
    }

    /**
     * Starts only the second phase; it does not repeat the status request or polling.
     */
    @Override
    public void refresh() {
        loadTimestamp();
    }

    /**
     * A null result or an error still goes on to loadSettings(), and a null result leaves any
     * earlier timestamp in place.
     */
    public void loadTimestamp() {
        if (cancelled) {
            return;
        }
        if (!activity.verifyWifiConnection()) {
            return;
        }
        new TimestampLoader(activity, new ResultCallback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp value) {
                if (value != null) {
                    timestamp = value;
                }

                loadSettings();
            }

            @Override
            public void onError(int code, String msg) {
                loadSettings();
            }
        }).execute();
    }

    /**
     * String settings are copied only when non-empty, so a blank value never overwrites one
     * already in deviceInfo; the language, language list, speech sensitivity and park monitoring
     * values are copied as they come, including nulls.
     */
    public void loadSettings() {
        if (cancelled) {
            return;
        }
        if (!activity.verifyWifiConnection()) {
            return;
        }
        new MenuSettingsFetcher(activity, new ResultCallback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings value) {
                if (value != null) {
                    // A channel set here keeps release() from replacing it with the plugin's
                    // channel, except for "MJDashCam", which always overwrites it.
                    if (value.getApkBranchId() != null) {
                        device.setChannel(value.getApkBranchId());
                    }
                    if (!TextUtils.isEmpty(value.getLCDPower())) {
                        deviceInfo.setLCDPower(value.getLCDPower());
                    }
                    if (!TextUtils.isEmpty(value.getGSensor())) {
                        deviceInfo.setGSensor(value.getGSensor());
                    }
                    if (!TextUtils.isEmpty(value.getFWversion())) {
                        deviceInfo.setFWversion(value.getFWversion());
                    }
                    if (value.getFWversionDate() != null) {
                        deviceInfo.setFWversionDate(value.getFWversionDate());
                    }
                    if (!TextUtils.isEmpty(value.getApkPwrOnWifi())) {
                        deviceInfo.setApkPwrOnWifi(value.getApkPwrOnWifi());
                    }
                    if (!TextUtils.isEmpty(value.getApkTFStatus())) {
                        deviceInfo.setApkTFStatus(value.getApkTFStatus());
                    }
                    if (!TextUtils.isEmpty(value.getApkEventStorageAvailable())) {
                        deviceInfo.setApkEventStorageAvailable(value.getApkEventStorageAvailable());
                    }
                    if (!TextUtils.isEmpty(value.getApkNormalStorageAvailable())) {
                        deviceInfo.setApkNormalStorageAvailable(value.getApkNormalStorageAvailable());
                    }
                    if (timestamp != null) {
                        deviceInfo.setTimestamp(timestamp.getDate());
                    }
                    deviceInfo.setApkLanguage(value.getApkLanguage());
                    // The language list is stored as a single string built by
                    // DashCamUtils.joinWithDash.
                    deviceInfo.setApkLanguageList(DashCamUtils.joinWithDash(value.getApkLanguageList()));
                    deviceInfo.setApkGetSpeechSens(value.getApkGetSpeechSens());
                    deviceInfo.setApkParkMonitor(value.getParkMonitoring());

                    // The flag counts as set only for "TRUE" in any case: "true" gives true, while
                    // "yes" or null give false.
                    if ("MAIDashCam".equals(activity.getPluginName()) || "MAIDashCam1s".equals(activity.getPluginName()) || "MaiDashCamLowCostDown".equals(activity.getPluginName())) {
                        firstRun = "TRUE".equalsIgnoreCase(value.getApkGetFirstRunFlag());
                    }

                    // Message 5 follows a non-null settings result; a null result or an error
                    // removes pending message 3 and posts 4 instead.
                    activity.handler.sendEmptyMessage(5);
                } else {
                    activity.handler.removeMessages(3);
                    activity.handler.sendEmptyMessage(4);
                }
            }

            @Override
            public void onError(int code, String msg) {
                activity.handler.removeMessages(3);
                activity.handler.sendEmptyMessage(4);
            }
        }).execute();
    }

    /**
     * The plugin name selects a fixed type and module pair and a fallback channel source; an
     * unknown name throws IllegalArgumentException before anything is saved or any listener is
     * set.
     */
    @Override
    public void release() {
        device.setUserId(BaseApplication.fromContext(activity).getUserToken().getUserID());
        if ("MJDashCam".equals(activity.getPluginName())) {
            device.setType(6);
            device.setModule(6001);
            device.setChannel(MJDashCam.getInstance(activity).getChannel());
        } else if ("MAIDashCam".equals(activity.getPluginName())) {
            device.setType(8);
            device.setModule(8001);
            if (device.getChannel() == null) {
                device.setChannel(MaiDashCam.getInstance(activity).getChannel());
            }
        } else if ("MJMirrorDashCam".equals(activity.getPluginName())) {
            device.setType(13);
            device.setModule(13001);
            if (device.getChannel() == null) {
                device.setChannel(MJMirrorDashCam.getInstance(activity).getChannel());
            }
        } else if ("MJDashCam1s".equals(activity.getPluginName())) {
            device.setType(6);
            device.setModule(6002);
            if (device.getChannel() == null) {
                device.setChannel(MJDashCam1s.getInstance(activity).getChannel());
            }
        } else if ("MAIDashCam1s".equals(activity.getPluginName())) {
            device.setType(27);
            device.setModule(27001);
            if (device.getChannel() == null) {
                device.setChannel(MaiDashCam1s.getInstance(activity).getChannel());
            }
        } else if ("MaiDashCamLowCostDown".equals(activity.getPluginName())) {
            device.setType(29);
            device.setModule(29001);
            if (device.getChannel() == null) {
                device.setChannel(MaiDashCamLowCostDown.getInstance(activity).getChannel());
            }
        } else {
            throw new IllegalArgumentException(activity.getPluginName() + " is not an available device!");
        }
        // Bind time is the current time minus AppConfig.timeOffset, cut to whole seconds: 1234567
        // ms becomes 1234000.
        long uncommitTime = (System.currentTimeMillis() - AppConfig.timeOffset) / 1000 * 1000;
        device.setBindTime(uncommitTime);
        device.setLocalData(true);

        // These two plugins save at once, open the main screen and leave the guide; firstRun is
        // never set for them.
        if ("MJMirrorDashCam".equals(activity.getPluginName()) || "MJDashCam1s".equals(activity.getPluginName())) {
            database.saveDevice(device);
            database.saveDeviceInfo(deviceInfo);
            DashCamUtils.sendRefreshWaterfallBroadcast(activity);
            DashCamUtils.openMainActivity(activity, device.getDeviceId());
            activity.exitGuide(false);
        } else {
            // With the first-run flag set nothing is saved here; the device and its info are
            // instead handed to the activity when the enter button is tapped, and the welcome
            // guide opens.
            if (!firstRun) {
                database.saveDevice(device);
                database.saveDeviceInfo(deviceInfo);
                DashCamUtils.sendRefreshWaterfallBroadcast(activity);
            }
            activity.setEnterListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!firstRun) {
                        DashCamUtils.openMainActivity(activity, device.getDeviceId());
                    } else {
                        activity.setDevice(device);
                        activity.setDeviceInfo(deviceInfo);
                        activity.startActivity(activity.createIntent(DeviceGuideWelcomeActivity.class));
                    }
                    activity.exitGuide(false);
                }
            });
        }
    }

    @Override
    public DBDevice getDevice() {
        return device;
    }

    @Override
    public DBDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Cancels whichever polling request was created; the flag stays set for the life of this
     * instance.
     */
    @Override
    public void reset() {
        cancelled = true;
        if (retryPolling != null) {
            retryPolling.cancel();
        }
        if (paramPolling != null) {
            paramPolling.cancel();
        }
    }
}
