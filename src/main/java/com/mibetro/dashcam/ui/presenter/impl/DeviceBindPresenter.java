/*
 * Pairs a dash cam with the signed-in user and builds the local record saved for it. load sends a
 * bind request with the user ID. A reply carrying both a token and a timestamp stores the token
 * and starts a retrying pairing request, and each outcome is posted to the activity as a numbered
 * handler message. refresh reads the device attributes and then the menu settings, filling device
 * and deviceInfo and saving the info. release then fills type, module, channel and bind time and
 * saves the record or hands it to the guide, while reset stops further requests.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.text.TextUtils;
import android.view.View;

import com.mibetro.dashcam.MaiHisiDashCam;
import com.mibetro.dashcam.MaiHisiDashCam2;
import com.mibetro.dashcam.MaiHisiMirrorDashCam;
import com.mibetro.dashcam.MaiStreamMediaDashCam;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.hisi.HisiBindResult;
import com.mibetro.dashcam.model.hisi.HisiDeviceAttr;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.dashcam.command.BindRequest;
import com.mibetro.dashcam.command.DeviceAttrRequest;
import com.mibetro.dashcam.command.MenuRequest;
import com.mibetro.dashcam.command.RetryingRequest;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.activity.bind.BindActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideWelcomeActivity;
import com.mibetro.dashcam.ui.presenter.DevicePresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.config.AppConfig;
import com.mibetro.midrive.base.service.callback.ResultCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The same device and deviceInfo instances are filled by the callbacks, returned by the getters
 * and saved in release.
 */
public class DeviceBindPresenter implements DevicePresenter {

    private BindActivity activity;
    private DeviceDatabase deviceStore;
    /**
     * Kept so reset can cancel it; it stays null until a bind reply with both token and timestamp
     * arrives.
     */
    private RetryingRequest pairingTask;
    private DBDevice device = new DBDevice();
    private DBDeviceInfo deviceInfo = new DBDeviceInfo();
    /**
     * Read from the attributes only for the MAIHisiDashCam2 plugin; when true, release skips
     * saving and sends the enter button to the guide screen.
     */
    private boolean guideMode;
    /**
     * Set only by reset and never cleared, so the presenter cannot be restarted afterwards.
     */
    private boolean destroyed;

    public DeviceBindPresenter(BindActivity activity) {
        this.activity = activity;
        this.deviceStore = DeviceDatabase.getInstance(this.activity);
    }

    @Override
    public void load() {
        // The destroyed and Wi-Fi checks run only when a request is started; callbacks of requests
        // already sent still run after reset.
        if (destroyed) {
            return;
        }

        // Without a Wi-Fi connection nothing is sent and no handler message is posted.
        if (!activity.verifyWifiConnection()) {
            return;
        }
        BindRequest req = new BindRequest(activity, new ResultCallback<HisiBindResult>() {
            @Override
            public void onSuccess(HisiBindResult response) {
                // A reply missing the token or the timestamp is handled like a failed request and
                // posts message 1.
                if (response == null
                        || TextUtils.isEmpty(response.getToken())
                        || TextUtils.isEmpty(response.getTimestamp())) {
                    // Dropping any pending message 0 first keeps it from being handled after this
                    // outcome.
                    activity.handler.removeMessages(0);
                    activity.handler.sendEmptyMessage(1);
                } else {
                    device.setConnectKey(response.getToken());
                    // The token is also published in a static field of MainActivity, shared beyond
                    // this presenter.
                    MainActivity.connectKey = response.getToken();
                    pairingTask = new RetryingRequest(activity, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean response) {
                            activity.handler.removeMessages(0);
                            // true posts message 3 and false posts 2; an error posts 1.
                            if (response) {
                                activity.handler.sendEmptyMessage(3);
                            } else {
                                activity.handler.sendEmptyMessage(2);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String detaiMessage) {
                            activity.handler.removeMessages(0);
                            activity.handler.sendEmptyMessage(1);
                        }
                    });
                    // The pairing request is seeded with the timestamp from the bind reply.
                    pairingTask.startRequest(response.getTimestamp());
                }
            }

            @Override
            public void onError(int errorCode, String detaiMessage) {
                activity.handler.removeMessages(0);
                activity.handler.sendEmptyMessage(1);
            }
        });

        req.sendBind(String.valueOf(BaseApplication.fromContext(activity).getUserToken().getUserID()));
    }

    @Override
    public void refresh() {
        loadAttributes();
    }

    public void loadAttributes() {
        if (destroyed) {
            return;
        }

        if (!activity.verifyWifiConnection()) {
            return;
        }
        DeviceAttrRequest req = new DeviceAttrRequest(activity, new ResultCallback<HisiDeviceAttr>() {
            @Override
            public void onSuccess(HisiDeviceAttr response) {
                // A null response counts as failure: pending message 3 is dropped, message 4 is
                // posted, and the menu load is never started.
                if (response != null) {
                    if (!TextUtils.isEmpty(response.getSoftversion()))
                        deviceInfo.setFWversion(response.getSoftversion());

                    // The device time is read as fourteen digits, year through second, in the
                    // default time zone; text that does not parse is logged and leaves the stored
                    // timestamp unchanged.
                    if (!TextUtils.isEmpty(response.getDevts())) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date date = null;
                        try {
                            date = dateFormat.parse(response.getDevts());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (date != null) {
                            deviceInfo.setTimestamp(date.getTime());
                        }
                    }

                    // A channel from the device takes priority; release falls back to the plugin
                    // instance's channel only while this is still null.
                    if (response.getDevchannel() != null) {
                        device.setChannel(response.getDevchannel());
                    }

                    if ("MAIHisiDashCam2".equals(activity.getPluginName())) {
                        guideMode = "1".equalsIgnoreCase(response.getGuidemode());
                    }

                    // Menu settings are fetched only after the attributes succeed, so the two
                    // requests never overlap.
                    loadMenuSettings();
                } else {
                    activity.handler.removeMessages(3);
                    activity.handler.sendEmptyMessage(4);
                }
            }

            @Override
            public void onError(int errorCode, String detaiMessage) {
                activity.handler.removeMessages(3);
                activity.handler.sendEmptyMessage(4);
            }
        });
        req.fetchDeviceAttr();
    }

    public void loadMenuSettings() {
        if (destroyed) {
            return;
        }

        if (!activity.verifyWifiConnection()) {
            return;
        }
        MenuRequest req = new MenuRequest(activity, new ResultCallback<HisiMenu>() {
            @Override
            public void onSuccess(HisiMenu response) {
                if (response != null) {
                    // Each menu value is copied into deviceInfo and saved right away, and message
                    // 5 is posted only after that save.
                    deviceInfo.setLCDPower(response.getScreenautosleep_time());
                    deviceInfo.setApkPwrOnWifi(response.getWifibootenable());
                    deviceInfo.setGSensor(response.getCollision_level());
                    deviceInfo.setApkParkMonitor(response.getParking_threshold());
                    deviceInfo.setApkGetSpeechSens(response.getVoicecontrolenable());
                    deviceInfo.setApkLanguage(response.getLanguage_default());
                    deviceInfo.setApkLanguageList(DashCamUtils.joinWithDash(response.getLanguage_support()));
                    deviceStore.saveDeviceInfo(deviceInfo);
                    activity.handler.sendEmptyMessage(5);
                } else {
                    activity.handler.removeMessages(3);
                    activity.handler.sendEmptyMessage(4);
                }
            }

            @Override
            public void onError(int errorCode, String detaiMessage) {
                activity.handler.removeMessages(3);
                activity.handler.sendEmptyMessage(4);
            }
        });
        req.fetchMenu();
    }

    @Override
    public void release() {
        // Each supported plugin name maps to a fixed type and module pair, e.g. MAIHisiDashCam
        // gives 16 and 16001; any other name throws IllegalArgumentException before anything is
        // saved.
        device.setUserId(BaseApplication.fromContext(activity).getUserToken().getUserID());

        if ("MAIHisiDashCam".equals(activity.getPluginName())) {
            device.setType(16);
            device.setModule(16001);
            if (device.getChannel() == null) {
                device.setChannel(MaiHisiDashCam.getInstance(activity).getChannel());
            }
        } else if ("MAIHisiMirrorDashCam".equals(activity.getPluginName())) {
            device.setType(18);
            device.setModule(18001);
            if (device.getChannel() == null) {
                device.setChannel(MaiHisiMirrorDashCam.getInstance(activity).getChannel());
            }
        } else if ("MAIHisiDashCam2".equals(activity.getPluginName())) {
            device.setType(26);
            device.setModule(26001);
            if (device.getChannel() == null) {
                device.setChannel(MaiHisiDashCam2.getInstance(activity).getChannel());
            }
        } else if ("MAIStreamMediaDashCam".equals(activity.getPluginName())) {
            device.setType(30);
            device.setModule(30001);
            if (device.getChannel() == null) {
                device.setChannel(MaiStreamMediaDashCam.getInstance(activity).getChannel());
            }
        } else {
            throw new IllegalArgumentException(activity.getPluginName() + " is not an available device!");
        }

        // Bind time is the offset-corrected clock truncated to a whole second: 1234567 ms with an
        // offset of 0 gives 1234000.
        long time = (System.currentTimeMillis() - AppConfig.timeOffset) / 1000 * 1000;
        device.setBindTime(time);
        device.setLocalData(true);

        // For MAIHisiDashCam2 the record is saved here only outside guide mode, and navigation
        // waits for the enter button, which opens the main screen or, in guide mode, passes device
        // and info to the activity and opens the guide welcome screen.
        if ("MAIHisiDashCam2".equals(activity.getPluginName())) {
            if (!guideMode) {
                deviceStore.saveDevice(device);
                deviceStore.saveDeviceInfo(deviceInfo);
                DashCamUtils.sendRefreshWaterfallBroadcast(activity);
            }

            activity.setEnterListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!guideMode) {
                        DashCamUtils.openMainActivity(activity, device.getDeviceId());
                    } else {
                        activity.setDevice(device);
                        activity.setDeviceInfo(deviceInfo);
                        activity.startActivity(activity.createIntent(DeviceGuideWelcomeActivity.class));
                    }
                    activity.exitGuide(false);
                }
            });
        } else {
            // Other plugins save the device and then its info, refresh the list and open the main
            // screen at once.
            deviceStore.saveDevice(device);
            deviceStore.saveDeviceInfo(deviceInfo);

            DashCamUtils.sendRefreshWaterfallBroadcast(activity);
            DashCamUtils.openMainActivity(activity, device.getDeviceId());
            activity.exitGuide(false);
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

    @Override
    public void reset() {
        // Only the pairing request is cancelled; attribute and menu requests already sent are left
        // running.
        destroyed = true;
        if (pairingTask != null) {
            pairingTask.cancel();
        }
    }
}
