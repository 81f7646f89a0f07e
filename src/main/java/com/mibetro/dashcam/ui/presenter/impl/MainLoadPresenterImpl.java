/*
 * Drives the main dashcam screen through a connect-and-load chain each time the activity resumes:
 * probe the device, optionally sync time, read the timestamp, fetch menu settings, show SD and
 * lock tips, pick a live stream URL, then read the record mode and switch it if needed until
 * STATE_READY. Each step writes `state` before its request; its callback is dropped if `state` has
 * moved on or the activity is no longer resumed. Failed steps retry through `handler` under
 * `retryToken`, up to three attempts. At the third failure a retry overlay appears that re-enters
 * the chain at that step. Reaching READY enables the buttons and starts the sniffer, whose local
 * broadcasts feed short-record names, snapshot results and mode changes back in. Clicks open
 * recording or snapshot, the gallery, settings or the firmware upgrade.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.CarDVRecordStatus;
import com.mibetro.dashcam.model.CarDVTimestamp;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.MeidaSourcesNode;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.network.api.ExactOkRequest;
import com.mibetro.dashcam.network.api.MenuSettingsFetcher;
import com.mibetro.dashcam.network.api.NotBusyCheckRequest;
import com.mibetro.dashcam.network.api.OkBooleanRequest;
import com.mibetro.dashcam.network.api.RecordStatusFetcher;
import com.mibetro.dashcam.network.api.RtspPortTask;
import com.mibetro.dashcam.network.api.TimeSyncRequest;
import com.mibetro.dashcam.network.api.TimestampLoader;
import com.mibetro.dashcam.ui.activity.BrowserActivity;
import com.mibetro.dashcam.ui.activity.DeviceGalleryActivity;
import com.mibetro.dashcam.ui.activity.DeviceSettingActivity;
import com.mibetro.dashcam.ui.activity.FWUpgradeActivity;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.filter.CameraSniffer;
import com.mibetro.dashcam.ui.filter.RecordInfoParser;
import com.mibetro.dashcam.ui.presenter.MainLoadPresenter;
import com.mibetro.dashcam.ui.view.ActionTipDialog;
import com.mibetro.dashcam.ui.view.FlowDialog;
import com.mibetro.dashcam.ui.view.SdStatusTip;
import com.mibetro.dashcam.ui.view.ShortRecordPanel;
import com.mibetro.dashcam.ui.view.VideoPreviewContainer;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.PreferenceUtils;
import com.mibetro.midrive.viewer.MediaPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the lifecycle-driven presenter and the shared click listener for the four bottom
 * buttons bound in onCreate.
 */
public class MainLoadPresenterImpl implements View.OnClickListener, MainLoadPresenter {

    private static final String TAG = "MainLoadPresenterImpl";
    /**
     * Load-chain states stored in `state`; updateStateInfo maps each one to a loading view, a
     * retry overlay, or the ready view.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_CONNECTING = 0;
    public static final int STATE_FIRMWARE = 1;
    public static final int STATE_SETTINGS = 2;
    public static final int STATE_SETTINGS_FAILED = 3;
    public static final int STATE_STREAM = 4;
    public static final int STATE_STREAM_FAILED = 5;
    public static final int STATE_RECORD_STATUS = 6;
    public static final int STATE_RECORD_STATUS_FAILED = 7;
    public static final int STATE_SWITCH_MODE = 8;
    public static final int STATE_SWITCH_MODE_FAILED = 9;
    /**
     * Only this state enables the controls and starts the sniffer.
     */
    public static final int STATE_READY = 10;
    public static final int STATE_UNUSED = 11;

    private MainActivity activity;
    /**
     * Current step of the load chain; every async callback compares it with the state its request
     * set and returns when they differ, so stale responses cannot advance the chain.
     */
    private int state = STATE_NONE;


    /**
     * Static, so the mode values are shared across presenter instances; applyRecordStatus and
     * onModeChanged both write them, and onModeChanged compares incoming modes with lastMode to
     * detect a change.
     */
    public static String currentMode = "";
    public static String lastMode = "";
    /**
     * Static live-stream URL last chosen by loadStreamUrl.
     */
    public static String mediaUrl = "";


    private MediaPlayerView mediaPlayer;

    private ShortRecordPanel shortRecordPanel;
    public View operateArea;
    private View shortRecordView;
    private ImageView shortRecordIcon;
    private TextView shortRecordInfo;
    private View browserView;
    private TextView browserText;
    private View settingView;
    private View otaView;
    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * presenter; the retries, mode messages, snapshot timeout and sniffed-data handling all run
     * there.
     */
    private Handler handler;
    /**
     * Token passed to postAtTime so onPause can cancel every pending retry at once without
     * touching other messages such as the snapshot timeout.
     */
    private final Object retryToken = new Object();
    /**
     * True from takeSnapshot until a failure, the timeout or retry() clears it; a snapshot path
     * from the sniffer is only shown while it is set.
     */
    private boolean snapshotting;

    /**
     * Registered in onResume and unregistered in onPause, so sniffed data is handled only between
     * those calls.
     */
    private BroadcastReceiver snifferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.maidr.v1.camera.sniffer")) {
                handleSniffedData(intent.getStringExtra("data"));
            }
        }
    };
    /**
     * Kept from loadTimestamp so loadSettings can store its date in the device record; left
     * unchanged when the loader returns null.
     */
    private CarDVTimestamp timestamp;
    /**
     * Kept as a field so onPause can dismiss the SD/lock tip dialog if it is still showing.
     */
    private FlowDialog warningDialog;
    private VideoPreviewContainer previewContainer;

    /**
     * Only stores references; the views are looked up in onCreate, so no other method may run
     * before onCreate.
     */
    public MainLoadPresenterImpl(MainActivity activity, MediaPlayerView mediaPlayer, VideoPreviewContainer previewContainer) {
        this.activity = activity;
        this.mediaPlayer = mediaPlayer;
        this.previewContainer = previewContainer;
        this.handler = new MainHandler();
    }

    /**
     * Looks up the views, wires the panel and listeners, and starts every control disabled except
     * OTA, which follows the activity's firmware-update flag until updateStateInfo takes over.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        shortRecordPanel = activity.findViewById(R.id.short_record_panel);
        operateArea = activity.findViewById(R.id.operate_area);
        shortRecordView = activity.findViewById(R.id.short_record);
        shortRecordIcon = activity.findViewById(R.id.short_record_icon);
        shortRecordInfo = activity.findViewById(R.id.short_record_info);
        browserView = activity.findViewById(R.id.browser);
        browserText = activity.findViewById(R.id.browser_text_view);
        settingView = activity.findViewById(R.id.setting);
        otaView = activity.findViewById(R.id.ota);

        // The panel gets this presenter so it can call back into it.
        shortRecordPanel.attach(activity, this);

        shortRecordView.setEnabled(false);
        shortRecordInfo.setVisibility(View.INVISIBLE);
        browserView.setEnabled(false);
        settingView.setEnabled(false);
        otaView.setEnabled(activity.isFirmwareUpdateAvailable());

        // One platform value turns the first button into a short-record button; every other
        // platform gets a snapshot button with gallery wording.
        if ("MJDashCam".equals(activity.getPlatform())) {
            browserText.setText(R.string.dc_home_video_list);
            shortRecordIcon.setImageResource(R.drawable.dc_ic_short_rec);
            shortRecordInfo.setText(R.string.dc_home_short_rec);
        } else {
            browserText.setText(R.string.gallery);
            shortRecordIcon.setImageResource(R.drawable.dc_ic_snapshot);
            shortRecordInfo.setText(R.string.dc_home_snapshot);
        }

        shortRecordView.setOnClickListener(this);
        browserView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        otaView.setOnClickListener(this);
    }

    /**
     * Resumes the short-record panel only when it was already started, mirroring onStop.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        if (isLoading()) {
            shortRecordPanel.resume();
        }
    }

    /**
     * Restarts the whole chain from the connection probe on every resume; onPause reset `state`,
     * so any earlier run is abandoned.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        refreshState();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.maidr.v1.camera.sniffer");
        LocalBroadcastManager.getInstance(activity).registerReceiver(snifferReceiver, filter);
    }

    /**
     * Setting `state` to NONE makes every in-flight callback fail its state check, and removing
     * the `retryToken` callbacks stops queued retries, so the chain halts until the next onResume.
     */
    @Override
    public void onPause(LifecycleOwner owner) {
        state = STATE_NONE;
        handler.removeCallbacksAndMessages(retryToken);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(snifferReceiver);
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.clearAndDismiss();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (isLoading()) {
            shortRecordPanel.pause();
        }
    }

    /**
     * Errors from releasing the sniffer singleton are swallowed so teardown always completes.
     */
    @Override
    public void onDestroy(LifecycleOwner owner) {
        try {
            CameraSniffer.getInstance(activity).release();
        } catch (Throwable ignored) {
        }
    }


    /**
     * False before onCreate has bound the panel, which keeps onStart, onStop and stopShortRecord
     * from touching a null view.
     */
    @Override
    public boolean isLoading() {
        return shortRecordPanel != null && shortRecordPanel.isStarted();
    }

    /**
     * Starts from attempt 0, so up to three probes are made before the chain gives up.
     */
    public void refreshState() {
        checkConnection(0);
    }

    /**
     * Delays are measured on the uptime clock and tagged with `retryToken`; for example, a 400 ms
     * delay posts at uptimeMillis() + 400.
     */
    private void postRetry(Runnable retry, long delayMillis) {
        handler.postAtTime(retry, retryToken, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * Shows the overlay whose click starts a fresh connection check; this is the same state
     * checkConnection falls back to after three failed probes.
     */
    @Override
    public void startLoad() {
        updateStateInfo(STATE_FIRMWARE, 0);
    }


    /**
     * Delegates to the panel's back handling and returns its answer.
     */
    @Override
    public boolean isReady() {
        return shortRecordPanel.handleBack();
    }

    /**
     * Clears the snapshot flag and unlocks the controls, the same cleanup as a failed snapshot,
     * but without a toast.
     */
    @Override
    public void retry() {
        snapshotting = false;
        restoreControls();
    }

    /**
     * Central state switch: loading states show the spinner, failure states and FIRMWARE show a
     * retry overlay bound to that step, and READY hides the status. The `err` argument is not
     * read.
     */
    public void updateStateInfo(int state, int err) {
        Logger.debug(TAG, "updateStateInfo:    " + state);
        this.state = state;

        switch (this.state) {
            case STATE_CONNECTING:
                previewContainer.showLoading();
                break;
            case STATE_FIRMWARE:
                bindOverlayClick(STATE_FIRMWARE);
                break;
            case STATE_SETTINGS:
                previewContainer.showLoading();
                break;
            case STATE_SETTINGS_FAILED:
                bindOverlayClick(STATE_SETTINGS_FAILED);
                break;
            case STATE_STREAM:
                previewContainer.showLoading();
                break;
            case STATE_STREAM_FAILED:
                bindOverlayClick(STATE_STREAM_FAILED);
                break;
            case STATE_RECORD_STATUS:
                previewContainer.showLoading();
                break;
            case STATE_RECORD_STATUS_FAILED:
                bindOverlayClick(STATE_RECORD_STATUS_FAILED);
                break;
            case STATE_SWITCH_MODE:
                previewContainer.showLoading();
                break;
            case STATE_SWITCH_MODE_FAILED:
                bindOverlayClick(STATE_SWITCH_MODE_FAILED);
                break;
            // Entering READY starts sniffing, so mode and snapshot broadcasts only begin after a
            // successful load.
            case STATE_READY:
                releaseDevice();
                previewContainer.hideStatus();
                break;
            case STATE_UNUSED:
                break;
        }


        // Runs after every transition, so any state other than READY disables all buttons,
        // including OTA.
        setControlsEnabled(this.state == STATE_READY);
    }

    /**
     * When enabling, OTA still depends on the activity's firmware-update flag; when disabling, it
     * is turned off unconditionally.
     */
    public void setControlsEnabled(boolean enabled) {
        if (enabled) {
            shortRecordView.setEnabled(true);
            shortRecordInfo.setVisibility(View.VISIBLE);
            browserView.setEnabled(true);
            settingView.setEnabled(true);
            otaView.setEnabled(activity.isFirmwareUpdateAvailable());
        } else {
            shortRecordView.setEnabled(false);
            shortRecordInfo.setVisibility(View.INVISIBLE);
            browserView.setEnabled(false);
            settingView.setEnabled(false);
            otaView.setEnabled(false);
        }
    }

    /**
     * Reset only when the panel was started; otherwise this does nothing.
     */
    public void stopShortRecord() {
        if (isLoading()) {
            shortRecordPanel.reset();
        }
    }

    /**
     * The overlay click resumes the chain at the failed step with attempt 2, so only one more try
     * is made before the overlay returns. For example, loadSettings(2) fails once, posts
     * loadSettings(3), and that call sets SETTINGS_FAILED again.
     */
    public void bindOverlayClick(final int state) {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopShortRecord();
                switch (state) {
                    case STATE_FIRMWARE:
                        checkConnection(2);
                        break;
                    case STATE_SETTINGS_FAILED:
                        loadSettings(2);
                        break;
                    case STATE_STREAM_FAILED:
                        loadStreamUrl(2);
                        break;
                    case STATE_RECORD_STATUS_FAILED:
                    // A failed mode switch restarts from reading the record status, because
                    // waitForVideoMode needs a fresh status.
                    case STATE_SWITCH_MODE_FAILED:
                        loadRecordStatus(2);
                        break;
                }
            }
        };
        previewContainer.showRetry(listener);
    }

    /**
     * Step one: probes the device and, on success, goes to time sync on one platform or straight
     * to the timestamp on others. Failed probes retry every 400 ms; attempts 0, 1 and 2 run, and
     * attempt 3 shows the FIRMWARE overlay.
     */
    private void checkConnection(final int attempt) {
        // Every step checks for RESUMED first, so a retry that fires after the screen left does
        // nothing.
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }

        if (attempt >= 3) {
            updateStateInfo(STATE_FIRMWARE, 0);
            return;
        }
        updateStateInfo(STATE_CONNECTING, 0);
        DeviceConnectionMonitor.getInstance(activity).probeDevice(new ThrowingBiConsumer<Boolean, Integer>() {
            @Override
            public void accept(Boolean connected, Integer status) throws Exception {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                // Another probe or a pause may have changed `state` since this request started; in
                // that case this answer is ignored.
                if (state != STATE_CONNECTING) {
                    return;
                }
                if (connected) {
                    if ("MAIDashCam".equals(activity.getPlatform())) {
                        checkFirmware();
                    } else {
                        loadTimestamp();
                    }
                } else {
                    // A -3 status shows the "connected by other" dialog and neither retries nor
                    // leaves CONNECTING, so the loading view stays until the next refresh.
                    if (status == -3) {
                        activity.showConnectedByOtherDialog();
                        return;
                    }
                    postRetry(new Runnable() {
                        @Override
                        public void run() {
                            checkConnection(attempt + 1);
                        }
                    }, 400);
                }

            }
        }, false);
    }

    /**
     * The result is not inspected: success or error both continue to loadTimestamp, so a failed
     * sync never stops the chain.
     */
    private void checkFirmware() {
        TimeSyncRequest request = new TimeSyncRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                loadTimestamp();
            }

            @Override
            public void onError(int err, String message) {
                loadTimestamp();
            }
        });
        request.sendRequest();
    }

    /**
     * Like checkFirmware, both outcomes continue to loadSettings(0); only a non-null result
     * replaces the stored timestamp.
     */
    public void loadTimestamp() {
        TimestampLoader loader = new TimestampLoader(activity, new ResultCallback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp result) {
                if (result != null) {
                    timestamp = result;
                }
                loadSettings(0);
            }

            @Override
            public void onError(int err, String message) {
                loadSettings(0);
            }
        });
        loader.execute();
    }

    /**
     * Fetches the device's menu settings, caches the available menu list and device details, then
     * moves on to the tips dialog or the stream. Errors retry every 400 ms, up to three attempts.
     */
    private void loadSettings(final int attempt) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }

        if (attempt >= 3) {
            updateStateInfo(STATE_SETTINGS_FAILED, 0);
            return;
        }
        updateStateInfo(STATE_SETTINGS, 0);
        MenuSettingsFetcher fetcher = new MenuSettingsFetcher(activity,
                new ResultCallback<MenuSettings>() {
                    @Override
                    public void onSuccess(final MenuSettings result) {
                        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }
                        if (state != STATE_SETTINGS) {
                            return;
                        }
                        // A null result skips the caching and goes straight to the next step.
                        if (result != null) {
                            List<SettingMenu> menus = new ArrayList<>();
                            // Optional menus are listed only when the device reported a non-empty
                            // value for them; for example, an empty GSensor value leaves GSENSOR
                            // out of the list.
                            if (!TextUtils.isEmpty(result.getLCDPower())) {
                                menus.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
                            }
                            if (!TextUtils.isEmpty(result.getApkPwrOnWifi())) {
                                menus.add(SettingMenu.WIFI_SETTING);
                            }
                            if (!TextUtils.isEmpty(result.getGSensor())) {
                                menus.add(SettingMenu.GSENSOR);
                            }
                            if (!TextUtils.isEmpty(result.getApkRecQuality())) {
                                menus.add(SettingMenu.VIDEO_QUALITY);
                            }
                            if (!TextUtils.isEmpty(result.getApkGetMic())) {
                                menus.add(SettingMenu.AUDIO);
                            }
                            if (!TextUtils.isEmpty(result.getApkGetVol())) {
                                menus.add(SettingMenu.VOLUME);
                            }
                            if (!TextUtils.isEmpty(result.getApkGetSpeechSens())) {
                                menus.add(SettingMenu.VOICE_CONTROL);
                            }
                            if (!TextUtils.isEmpty(result.getBootMusic())) {
                                menus.add(SettingMenu.BOOT_MUSIC);
                            }
                            if (!TextUtils.isEmpty(result.getParkMonitoring())) {
                                menus.add(SettingMenu.PARK_MONITORING);
                            }
                            // These seven entries are appended after the optional ones on every
                            // successful fetch.
                            menus.add(SettingMenu.SET_WIFI_PASSPORT);
                            menus.add(SettingMenu.SYSTEMTIME);
                            menus.add(SettingMenu.CAMERA_CALIBRATE);
                            menus.add(SettingMenu.SD_STATUS);
                            menus.add(SettingMenu.RESET);
                            menus.add(SettingMenu.ABOUT);
                            menus.add(SettingMenu.SD_FORMAT);

                            // The list is stored as JSON under a key derived from the platform;
                            // with a null platform nothing is stored, but the chain continues.
                            String menuinfos = JSON.toJSONString(menus);
                            if (activity.getPlatform() != null) {
                                PreferenceUtils.put(activity, DashCamUtils.getModelPrefix(activity.getPlatform()), menuinfos);
                            }
                            // Merges into the existing record for this BSSID, or a new one; empty
                            // values leave the stored fields untouched rather than clearing them.
                            DeviceDatabase db = DeviceDatabase.getInstance(activity);
                            DBDeviceInfo deviceInfo = db.getDeviceInfo(activity.getBssid());
                            if (deviceInfo == null) {
                                deviceInfo = new DBDeviceInfo();
                                deviceInfo.setBssid(activity.getBssid());
                            }
                            if (!TextUtils.isEmpty(result.getLCDPower())) {
                                deviceInfo.setLCDPower(result.getLCDPower());
                            }
                            if (!TextUtils.isEmpty(result.getGSensor())) {
                                deviceInfo.setGSensor(result.getGSensor());
                            }
                            if (!TextUtils.isEmpty(result.getFWversion())) {
                                deviceInfo.setFWversion(result.getFWversion());
                            }
                            // The date is copied whenever it is non-null, unlike the string
                            // fields, which must also be non-empty.
                            if (result.getFWversionDate() != null) {
                                deviceInfo.setFWversionDate(result.getFWversionDate());
                            }
                            if (!TextUtils.isEmpty(result.getApkPwrOnWifi())) {
                                deviceInfo.setApkPwrOnWifi(result.getApkPwrOnWifi());
                            }
                            if (!TextUtils.isEmpty(result.getApkLanguage())) {
                                deviceInfo.setApkLanguage(result.getApkLanguage());
                            }
                            if (!TextUtils.isEmpty(result.getApkTFStatus())) {
                                deviceInfo.setApkTFStatus(result.getApkTFStatus());
                            }
                            if (!TextUtils.isEmpty(result.getApkEventStorageAvailable())) {
                                deviceInfo.setApkEventStorageAvailable(result.getApkEventStorageAvailable());
                            }
                            if (!TextUtils.isEmpty(result.getApkNormalStorageAvailable())) {
                                deviceInfo.setApkNormalStorageAvailable(result.getApkNormalStorageAvailable());
                            }
                            // Uses the timestamp from loadTimestamp, so it is set only when that
                            // step returned a result.
                            if (timestamp != null) {
                                deviceInfo.setTimestamp(timestamp.getDate());
                            }
                            db.saveDeviceInfo(deviceInfo);


                            // 判断SD卡状态以及是否为首次运行，弹出model相关的说明
                            if ("MAIDashCam".equals(activity.getPlatform())) {
                                if ("TRUE".equalsIgnoreCase(result.getApkGetFirstRunFlag())) {
                                    checkFirstRun(new ThrowingAction() {
                                        @Override
                                        public void run() throws Exception {
                                            showSdStatusDialog(result.getApkTFStatus());
                                        }
                                    });
                                } else {
                                    showSdStatusDialog(result.getApkTFStatus());
                                }
                            } else {
                                loadStreamUrl(0);
                            }
                        } else {
                            // Without settings, the tip dialog is still shown on that platform,
                            // with an unknown SD status.
                            if ("MAIDashCam".equals(activity.getPlatform())) {
                                showSdStatusDialog(null);
                            } else {
                                loadStreamUrl(0);
                            }
                        }
                    }

                    @Override
                    public void onError(int err, String message) {
                        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                            return;
                        }

                        if (state != STATE_SETTINGS) {
                            return;
                        }
                        // Retries only while still in SETTINGS; a retry that fires later re-checks
                        // RESUMED at the top of loadSettings.
                        postRetry(new Runnable() {
                            @Override
                            public void run() {
                                loadSettings(attempt + 1);
                            }
                        }, 400);
                    }
                });
        fetcher.execute();
    }

    /**
     * Builds a queue of up to two dialog steps: an SD warning and a one-time device-lock tip. The
     * stream load waits until the dialog is dismissed, or runs at once if the queue is empty.
     */
    private void showSdStatusDialog(String status) {
        // The preference is true once the user has ticked the hide box, so the lock tip is skipped
        // from then on.
        boolean showLockTip = (Boolean) PreferenceUtils.get(activity, "com.mibetro.dashcam.device.lock.tip", false);
        warningDialog = new FlowDialog(activity);

        SDSTATUS sdstatus = DashCamUtils.parseSdStatus(status);

        // OK and UNKNOW both skip the SD warning; any other parsed status adds it.
        if (!SDSTATUS.OK.equals(sdstatus) && !SDSTATUS.UNKNOW.equals(sdstatus)) {
            SdStatusTip info = new SdStatusTip(activity, sdstatus, new DeviceStatusPresenter(activity));
            warningDialog.addStep(info.build("8"));
        }

        if (!showLockTip) {
            final ActionTipDialog tipDialog = new ActionTipDialog(activity);
            tipDialog.setMessage(activity.getString(R.string.dc_tip_device_lock));
            // The box starts unticked here, because this branch is only reached when the
            // preference is false, and each change is saved immediately.
            tipDialog.setCheckBox(showLockTip, activity.getString(R.string.dc_tip_device_lock_hide), new ActionTipDialog.TipCheckListener() {

                @Override
                public void onCheckChanged(boolean checked) {
                    PreferenceUtils.put(activity, "com.mibetro.dashcam.device.lock.tip", checked);
                }
            });
            tipDialog.setSingleButton(activity.getString(R.string.know), null);
            warningDialog.addStep(tipDialog);
        }

        // The stream load moves into the dismiss listener so it only starts after the user closes
        // the dialog.
        if (!warningDialog.isQueueEmpty()) {
            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal can come from onPause via clearAndDismiss; this check keeps that
                    // path from starting a load while paused.
                    if (activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                        loadStreamUrl(0);
                    }
                }
            });
            warningDialog.show();
        } else {
            loadStreamUrl(0);
        }
    }


    /**
     * Sends "FALSE" and then runs the action whether the request succeeds or fails; exceptions
     * from the action are printed and not passed on.
     */
    private void checkFirstRun(final ThrowingAction action) {
        OkBooleanRequest request = new OkBooleanRequest(activity.getApplicationContext(), new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                try {
                    action.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int err, String message) {
                try {
                    action.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute("FALSE");
    }

    /**
     * Asks the device for its stream type and builds mediaUrl from it, then reads the record
     * status. A null answer or an error retries after 100 ms, up to three attempts.
     */
    public void loadStreamUrl(final int attempt) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (attempt >= 3) {
            updateStateInfo(STATE_STREAM_FAILED, 0);
            return;
        }
        updateStateInfo(STATE_STREAM, 0);

        // The host is read once per attempt and captured for the callback, so every URL built in
        // it uses the same host.
        final String host = ApiUrls.getHost(activity);
        RtspPortTask rtspPortTask = new RtspPortTask(activity, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_STREAM) {
                    return;
                }
                // MJPEG over HTTP is the default, kept when the device returns a number the switch
                // does not list.
                mediaUrl = "http://" + host + "/cgi-bin/liveMJPEG";

                if (result != null) {
                    try {
                        switch (result) {
                            case 1:
                                mediaUrl = "rtsp://" + host + "/liveRTSP/av1";
                                break;
                            case 4:
                                mediaUrl = "rtsp://" + host + "/liveRTSP/av4";
                                break;
                            case 2:
                                mediaUrl = "rtsp://" + host + "/liveRTSP/v1";
                                break;
                            case 3:
                                mediaUrl = "rtsp://" + host + "/liveRTSP/av2";
                                break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.setMediaUrl(mediaUrl);
                    }
                    // The player gets the URL now but is only told to load in applyRecordStatus,
                    // once the mode is known.
                    loadRecordStatus(0);
                } else {
                    postRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadStreamUrl(attempt + 1);
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(int err, String message) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_STREAM) {
                    return;
                }
                postRetry(new Runnable() {
                    @Override
                    public void run() {
                        loadStreamUrl(attempt + 1);
                    }
                }, 100);
            }
        });
        rtspPortTask.queryRtspAddress();
    }

    /**
     * Reads the recorder status; a video-type mode goes straight to READY, any other mode goes to
     * waitForVideoMode. A null result or an error retries after 100 ms, up to three attempts.
     */
    private void loadRecordStatus(final int attempt) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (attempt >= 3) {
            updateStateInfo(STATE_RECORD_STATUS_FAILED, 0);
            return;
        }
        updateStateInfo(STATE_RECORD_STATUS, 0);

        RecordStatusFetcher fetcher = new RecordStatusFetcher(activity, new ResultCallback<CarDVRecordStatus>() {
            @Override
            public void onSuccess(CarDVRecordStatus result) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_RECORD_STATUS) {
                    return;
                }
                if (result != null) {
                    if (isVideoMode(result.getMode())) {
                        // READY is set before applyRecordStatus, so sniffing has started by the
                        // time the player loads.
                        updateStateInfo(STATE_READY, 0);
                        applyRecordStatus(result);
                    } else {
                        waitForVideoMode(result, 0);
                    }
                } else {
                    postRetry(new Runnable() {
                        @Override
                        public void run() {
                            loadRecordStatus(attempt + 1);
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(int err, String message) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_RECORD_STATUS) {
                    return;
                }
                postRetry(new Runnable() {
                    @Override
                    public void run() {
                        loadRecordStatus(attempt + 1);
                    }
                }, 100);
            }
        });
        fetcher.execute();
    }

    /**
     * Sends a request and treats true as a completed mode switch. A false answer or an error
     * retries with the same status object after 100 ms, up to three attempts, then shows the
     * switch-mode failure overlay.
     */
    private void waitForVideoMode(final CarDVRecordStatus result, final int attempt) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (attempt >= 3) {
            updateStateInfo(STATE_SWITCH_MODE_FAILED, 0);
            return;
        }
        updateStateInfo(STATE_SWITCH_MODE, 0);

        ExactOkRequest req = new ExactOkRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_SWITCH_MODE) {
                    return;
                }
                if (success) {
                    updateStateInfo(STATE_READY, 0);
                    // The mode is overwritten so applyRecordStatus treats the status as video and
                    // loads the player.
                    result.setMode("VIDEO");
                    applyRecordStatus(result);
                } else {
                    postRetry(new Runnable() {
                        @Override
                        public void run() {
                            waitForVideoMode(result, attempt + 1);
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(int err, String message) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_SWITCH_MODE) {
                    return;
                }
                postRetry(new Runnable() {
                    @Override
                    public void run() {
                        waitForVideoMode(result, attempt + 1);
                    }
                }, 100);
            }
        });
        req.execute();
    }

    /**
     * Records the mode; "Videomode" also sets lastMode to "VIDEO" so a later sniffed "VIDEO" does
     * not count as a change. Video-type modes load the player; any other mode posts message 2,
     * which shows the switch-mode failure overlay.
     */
    public void applyRecordStatus(CarDVRecordStatus result) {
        currentMode = result.getMode();
        if (currentMode.equals("Videomode")) {
            lastMode = "VIDEO";
        }

        if (isVideoMode(currentMode)) {
            if (mediaPlayer != null) {
                mediaPlayer.load();
            }
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Acts only when a non-null mode differs from lastMode. For example, with lastMode "VIDEO", a
     * sniffed "VIDEO" is ignored, while "PLAYBACK" stops the player and posts message 1.
     */
    public void onModeChanged(CarDVRecordStatus record) {
        if (record.getMode() != null && !record.getMode().equals(lastMode)) {

            // "CAMERA" is matched with exact case, while the other three ignore case.
            if (record.getMode().equals("CAMERA")
                    || record.getMode().equalsIgnoreCase("BURST")
                    || record.getMode().equalsIgnoreCase("TIMELAPSE")
                    || record.getMode().equalsIgnoreCase("VIDEO")) {
                currentMode = "Videomode";
                Logger.info("RESET", "=MODE Changed " + record.getMode());
            } else {
                // This branch calls mediaPlayer.stop() without the null check used elsewhere on
                // the player.
                currentMode = "NotVideomode";
                mediaPlayer.stop();
                handler.sendEmptyMessage(1);
            }

            lastMode = record.getMode();
        }
    }

    /**
     * Exact, case-sensitive match on six names; empty or null returns false. "Capturemode" counts
     * here but is absent from the list in onModeChanged.
     */
    public static boolean isVideoMode(String mode) {
        return !TextUtils.isEmpty(mode)
                && (mode.equals("Videomode")
                || mode.equals("VIDEO")
                || mode.equals("Capturemode")
                || mode.equals("CAMERA")
                || mode.equals("BURST")
                || mode.equals("TIMELAPSE"));
    }


    private void releaseDevice() {
        CameraSniffer.getInstance(activity).startSniffing();
    }

    /**
     * Receives sniffer text from the broadcast and parses it on the handler's thread: a
     * short-record name goes to the panel, a snapshot path is shown while a snapshot is pending,
     * and mode changes and the IP are handled only while resumed.
     */
    private void handleSniffedData(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, data);
                String shortRecordName = RecordInfoParser.parseShortRecordName(data);
                Logger.debug(TAG, "shortRecordName:" + shortRecordName);
                if (!TextUtils.isEmpty(shortRecordName)) {
                    // 显示短录名称
                    shortRecordPanel.setFileName(shortRecordName);
                }
                String showSnapshot = RecordInfoParser.parseSnapshotPath(data);
                Logger.debug(TAG, "showSnapshot:" + showSnapshot);
                // Cancelling the timeout here stops the failure toast, but `snapshotting` stays
                // true until retry() or another path clears it.
                if (!TextUtils.isEmpty(showSnapshot) && hasError()) {
                    handler.removeMessages(3);
                    // Keeps only the part after the last backslash; for example, a path ending in
                    // \IMG1.JPG gives IMG1.JPG. With no backslash, lastIndexOf returns -1 and the
                    // whole string is kept.
                    String substring = showSnapshot.substring(showSnapshot.lastIndexOf("\\") + 1);
                    String snapshotUrl = "http://" + ApiUrls.getHost(activity) + "/SD/Picture/" + substring;
                    activity.showSnapshot(snapshotUrl);
                }
                // The name and snapshot handling above runs even when paused; only the mode and IP
                // handling below requires RESUMED.
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }

                CarDVRecordStatus record = new CarDVRecordStatus();
                record.setMode(RecordInfoParser.parseMode(data));
                record.setStatus(RecordInfoParser.parseRecordStatus(data));
                onModeChanged(record);

                String ip = RecordInfoParser.parseIpAddress(data);
                if (ip != null) {
                    Logger.info("StreamPlayFragment", "===Get device IP Address " + ip);
                }
            }
        });

    }

    /**
     * The first button asks for storage write permission before recording or taking a snapshot;
     * gallery, settings and OTA open device-scoped activities.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.short_record) {
            activity.requestPermissions(new ThrowingAction() {

                @Override
                public void run() throws Exception {
                    if (mediaPlayer != null) {
                        mediaPlayer.showController(false);
                    }
                    if ("MJDashCam".equals(activity.getPlatform())) {
                        shortRecordPanel.startRecording();
                    } else {
                        takeSnapshot();
                    }
                }
            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (v.getId() == R.id.browser) {
            // The short-record platform opens the browser with two source nodes, Normal and Event,
            // each created with 0.
            if ("MJDashCam".equals(activity.getPlatform())) {
                final List<MeidaSourcesNode> mediaNodes = new ArrayList<>();
                MeidaSourcesNode mediaSourcesNode = new MeidaSourcesNode("Normal", 0);
                mediaNodes.add(mediaSourcesNode);
                mediaSourcesNode = new MeidaSourcesNode("Event", 0);
                mediaNodes.add(mediaSourcesNode);
                Intent intent = activity.createDeviceIntent(BrowserActivity.class);
                intent.putParcelableArrayListExtra("meidia_sources", (ArrayList) mediaNodes);
                activity.startActivity(intent);
            } else {
                // Once the user has ticked the hide box, the gallery opens directly; otherwise a
                // confirm dialog comes first.
                boolean showLockTip = (Boolean) PreferenceUtils.get(activity, "com.mibetro.dashcam.browser.tip", false);
                if (showLockTip) {
                    activity.startActivity(activity.createDeviceIntent(DeviceGalleryActivity.class));
                } else {
                    FlowDialog dialog = new FlowDialog(activity);
                    final ActionTipDialog tipDialog = new ActionTipDialog(activity);
                    tipDialog.setMessage(activity.getString(R.string.dc_tip_enter_browser));
                    tipDialog.setCheckBox(showLockTip, activity.getString(R.string.dc_tip_record_lock_hide), new ActionTipDialog.TipCheckListener() {

                        @Override
                        public void onCheckChanged(boolean checked) {
                            PreferenceUtils.put(activity, "com.mibetro.dashcam.browser.tip", checked);
                        }
                    });
                    tipDialog.setNegativeButton(activity.getString(R.string.cancel), null);
                    tipDialog.setPositiveButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(activity.createDeviceIntent(DeviceGalleryActivity.class));
                        }
                    });
                    dialog.addStep(tipDialog);
                    dialog.show();
                }
            }
        } else if (v.getId() == R.id.setting) {
            activity.startActivity(activity.createDeviceIntent(DeviceSettingActivity.class));
        } else if (v.getId() == R.id.ota) {
            // Checked again on click, because the button state could be older than the activity's
            // flag.
            if (activity.isFirmwareUpdateAvailable()) {
                activity.startActivity(activity.createDeviceIntent(FWUpgradeActivity.class));
            }
        }
    }


    /**
     * Logs the thread, the activity identity and the flag, then returns `snapshotting`.
     */
    @Override
    public boolean hasError() {
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + activity.hashCode() + ":::mSnapshoting=" + snapshotting);
        return snapshotting;
    }

    /**
     * Locks the controls, sets the flag and arms a 10 s timeout before asking whether the device
     * is busy. A false answer or an error undoes all three at once and shows a toast. A true
     * answer changes nothing, so the picture path from the sniffer or the timeout settles the
     * attempt.
     */
    public void takeSnapshot() {
        disableControlsForSnapshot();
        snapshotting = true;
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + activity.hashCode() + ":::mSnapshoting=" + snapshotting);
        // Give up waiting for the snapshot after ten seconds
        handler.sendMessageDelayed(handler.obtainMessage(MainHandler.MESSAGE_TIMEOUT), 10000);

        NotBusyCheckRequest req = new NotBusyCheckRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!result) {
                    snapshotting = false;
                    handler.removeMessages(MainHandler.MESSAGE_TIMEOUT);
                    restoreControls();
                    activity.showToast(activity.getString(R.string.dc_snapshot_fail));
                }
            }

            @Override
            public void onError(int err, String message) {
                snapshotting = false;
                handler.removeMessages(MainHandler.MESSAGE_TIMEOUT);
                restoreControls();
                activity.showToast(activity.getString(R.string.dc_snapshot_fail));
            }
        });
        req.execute();
    }

    /**
     * Inner class, so its messages act on the enclosing presenter's state and views.
     */
    public class MainHandler extends Handler {

        private static final int MESSAGE_STOP = 1;
        private static final int MESSAGE_PAUSE = 2;
        private static final int MESSAGE_TIMEOUT = 3;


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STOP:
                // Both the stop and the pause message end in the switch-mode failure overlay,
                // which retries from loadRecordStatus.
                case MESSAGE_PAUSE:
                    updateStateInfo(STATE_SWITCH_MODE_FAILED, 0);
                    break;
                case MESSAGE_TIMEOUT:
                    // Same cleanup as a failed busy check; removing further timeouts keeps the
                    // toast from being shown twice.
                    snapshotting = false;
                    handler.removeMessages(MESSAGE_TIMEOUT);
                    restoreControls();
                    activity.showToast(activity.getString(R.string.dc_snapshot_fail));
                    break;
            }
        }
    }

    /**
     * Shows the "snapshotting" label in the info text instead of hiding it, and disables every
     * button.
     */
    public void disableControlsForSnapshot() {
        if (mediaPlayer != null) {
            mediaPlayer.showController(false);
        }

        shortRecordView.setEnabled(false);
        shortRecordInfo.setText(R.string.dc_home_snapshoting);
        browserView.setEnabled(false);
        settingView.setEnabled(false);
        // OTA is disabled here regardless of isFirmwareUpdateAvailable, and restoreControls re-evaluates it.
        otaView.setEnabled(false);
    }

    /**
     * Enables every control without checking `state`, resets the title and button label for the
     * platform, and makes the operate area visible.
     */
    public void restoreControls() {
        if (mediaPlayer != null) {
            mediaPlayer.showController(true);
        }
        activity.setTitle(activity.getDisplayName());
        shortRecordView.setEnabled(true);
        if ("MJDashCam".equals(activity.getPlatform())) {
            shortRecordInfo.setText(R.string.dc_home_short_rec);
        } else {
            shortRecordInfo.setText(R.string.dc_home_snapshot);
        }
        operateArea.setVisibility(View.VISIBLE);
        browserView.setEnabled(true);
        settingView.setEnabled(true);
        otaView.setEnabled(activity.isFirmwareUpdateAvailable());
    }
}
