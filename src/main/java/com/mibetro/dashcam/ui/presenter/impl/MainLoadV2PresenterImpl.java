/*
 * Runs the dashcam home screen's connect sequence as a chain of asynchronous steps: probe the
 * device, optionally sync time, read the timestamp, fetch menu settings, show queued tip dialogs,
 * resolve the preview stream URL, read the record status and switch the device to video mode if
 * needed. Each step sets a loading state through updateState and starts a request. Its callback
 * either starts the next step or posts a delayed retry on the handler. A step gives up after three
 * attempts and shows a retry button. Every callback first checks that the activity is still
 * resumed and that state still equals the step's loading state, so late responses are dropped.
 * Snapshots run alongside the chain: the short-record button starts one, and a local broadcast
 * from the camera sniffer completes it, with a ten-second timeout message as the fallback.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.network.api.TimeSyncRequest;
import com.mibetro.dashcam.network.api.ExactOkRequest;
import com.mibetro.dashcam.network.api.MenuSettingsFetcher;
import com.mibetro.dashcam.network.api.OkBooleanRequest;
import com.mibetro.dashcam.network.api.RecordStatusFetcher;
import com.mibetro.dashcam.network.api.TimestampLoader;
import com.mibetro.dashcam.network.api.RtspPortTask;
import com.mibetro.dashcam.model.CarDVRecordStatus;
import com.mibetro.dashcam.model.CarDVTimestamp;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.ui.activity.DeviceGalleryActivity;
import com.mibetro.dashcam.ui.activity.DeviceSettingActivity;
import com.mibetro.dashcam.ui.activity.FWUpgradeActivity;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.filter.CameraSniffer;
import com.mibetro.dashcam.ui.presenter.MainLoadPresenter;
import com.mibetro.dashcam.ui.view.ActionTipDialog;
import com.mibetro.dashcam.ui.view.FlowDialog;
import com.mibetro.dashcam.ui.view.SdStatusTip;
import com.mibetro.dashcam.ui.view.VideoPreviewContainer;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for both bottom buttons. The state field changes only through
 * updateState and onPause, and each async callback compares it with the state its own step set.
 */
public class MainLoadV2PresenterImpl implements View.OnClickListener, MainLoadPresenter {
    private static final String TAG = MainLoadV2PresenterImpl.class.getSimpleName();
    /**
     * Loading states (CHECKING, LOADING_*) show a spinner. The matching odd-numbered states from
     * READY to CAPTURE_READY are entered when a step stops after its attempts, and they show a
     * retry button. RECORDING ends the chain and is the only state that enables the controls.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_CHECKING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING_SETTINGS = 2;
    public static final int STATE_SETTINGS_READY = 3;
    public static final int STATE_LOADING_STREAM = 4;
    public static final int STATE_STREAM_READY = 5;
    public static final int STATE_LOADING_RECORD = 6;
    public static final int STATE_RECORD_READY = 7;
    public static final int STATE_LOADING_CAPTURE = 8;
    public static final int STATE_CAPTURE_READY = 9;
    public static final int STATE_RECORDING = 10;
    public static final int STATE_DONE = 11;
    /**
     * These codes are nonzero, so onPause's removeMessages(0) leaves them queued. That call
     * removes only the posted retry runnables.
     */
    private static final int MSG_STATE_CHANGED = 1;
    private static final int MSG_RETRY = 2;
    private static final int MSG_SNAPSHOT_TIMEOUT = 3;
    /**
     * Static fields, so they are shared by every presenter instance. handleRecordStatus and
     * onModeChanged write them, and onModeChanged compares incoming modes against lastMode to
     * detect a change.
     */
    public static String currentMode = "";
    public static String lastMode = "";
    /**
     * Static as well; loadStreamUrl rebuilds it on each successful port query before passing it to
     * the player.
     */
    public static String streamUrl = "";
    
    private com.mibetro.midrive.viewer.MediaPlayerView mediaPlayer;
    private View shortRecordButton, browserButton;
    private VideoPreviewContainer previewContainer;
    private FlowDialog statusDialog;
    /**
     * STATE_NONE after onPause, so any callback still in flight fails its state check and does not
     * advance the chain.
     */
    private int state = STATE_NONE;
    /**
     * Set only when the OTA tip is actually shown, so the tip is offered at most once per
     * presenter instance but can come back if its dialog is cleared before reaching that step.
     */
    private boolean otaTipShown;
    /**
     * True from takeSnapshot until a failure, a timeout or retry(); showSnapshot displays a
     * picture only while it is set.
     */
    private boolean snapshotting;
    private Handler handler;
    private MainActivity mainActivity;

    /**
     * Holds the last non-null timestamp the device returned; a failed or empty read keeps the
     * earlier value, which loadSettings then writes into the device record.
     */
    private CarDVTimestamp timestamp;
    
    public MainLoadV2PresenterImpl(MainActivity mainActivity, com.mibetro.midrive.viewer.MediaPlayerView mediaPlayer, VideoPreviewContainer previewContainer) {
        this.mainActivity = mainActivity;
        this.mediaPlayer = mediaPlayer;
        this.previewContainer = previewContainer;
        // A Handler built with no Looper argument binds to the constructing thread's looper, so
        // every retry, timeout and snapshot runnable runs on that thread.
        handler = new StateHandler();
    }

    @Override
    public void onCreate(LifecycleOwner lifecycleOwner) {
        browserButton = mainActivity.findViewById(R.id.browser);
        shortRecordButton = mainActivity.findViewById(R.id.short_record);
        // Both buttons stay disabled until the chain reaches STATE_RECORDING.
        browserButton.setEnabled(false);
        shortRecordButton.setEnabled(false);
        browserButton.setOnClickListener(this);
        shortRecordButton.setOnClickListener(this);

        // The more button opens device settings; updateState toggles whether it is enabled,
        // together with the two bottom buttons.
        mainActivity.setMoreButton(R.drawable.ic_home_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.startActivity(mainActivity.createDeviceIntent(DeviceSettingActivity.class));
            }
        });
    }

    @Override
    public void onStart(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public void onResume(LifecycleOwner lifecycleOwner) {
        // Every resume restarts the whole chain from the device probe with attempt 0.
        startLoading();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.maidr.v1.camera.sniffer");
        // The receiver delivers snapshot and mode updates to showSnapshot; onPause unregisters it,
        // so it is registered only while the screen is resumed.
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(snifferReceiver, filter);
    }

    @Override
    public void onPause(LifecycleOwner lifecycleOwner) {
        // With state at STATE_NONE, every late callback fails its state check and is ignored.
        this.state = STATE_NONE;
        // Runnables posted to the handler carry what 0; dropping them keeps queued step retries
        // from running beside the chain that onResume starts. Snapshot timeouts are kept.
        handler.removeMessages(0);
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(snifferReceiver);
        // Closes any tip dialogs still queued from showStatusDialog.
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.clearAndDismiss();
        }
    }

    @Override
    public void onStop(LifecycleOwner lifecycleOwner) {
    }

    @Override
    public void onDestroy(LifecycleOwner lifecycleOwner) {
        try {
            // Any Throwable from the release is swallowed so destroy cannot fail here.
            CameraSniffer.getInstance(mainActivity).release();
        } catch (Throwable tr) {}
    }

    public void startLoading() {
        checkDevice(0);
    }

    @Override
    public void startLoad() {
        // Goes straight to STATE_READY, which only shows the retry button; the probe starts when
        // that button is pressed, through checkDevice(2).
        updateState(STATE_READY, 0);
    }

    @Override
    public void retry() {
        // Ends an open snapshot by clearing the flag; enableControls also restores the player
        // controller and hides the capture loading overlay.
        snapshotting = false;
        enableControls();
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Stores the state, shows a spinner for loading states or a retry button for give-up states,
     * and then sets the controls. States with no case, such as STATE_NONE, change only the
     * controls.
     */
    public void updateState(final int state, final int code) {
        Logger.debug(TAG, "updateStateInfo:    " + state);
        this.state = state;
        switch (this.state) {
            case STATE_CHECKING:
                previewContainer.showLoading();
                break;
            case STATE_READY:
                setPreviewClickListener(STATE_READY);
                break;
            case STATE_LOADING_SETTINGS:
                previewContainer.showLoading();
                break;
            case STATE_SETTINGS_READY:
                setPreviewClickListener(STATE_SETTINGS_READY);
                break;
            case STATE_LOADING_STREAM:
                previewContainer.showLoading();
                break;
            case STATE_STREAM_READY:
                setPreviewClickListener(STATE_STREAM_READY);
                break;
            case STATE_LOADING_RECORD:
                previewContainer.showLoading();
                break;
            case STATE_RECORD_READY:
                setPreviewClickListener(STATE_RECORD_READY);
                break;
            case STATE_LOADING_CAPTURE:
                previewContainer.showLoading();
                break;
            case STATE_CAPTURE_READY:
                setPreviewClickListener(STATE_CAPTURE_READY);
                break;
            case STATE_RECORDING:
                // Entering the recording state starts the camera sniffer, whose broadcasts feed
                // showSnapshot with snapshot paths and mode changes.
                releaseCamera();
                previewContainer.hideStatus();
                break;
        }
        // Any state except RECORDING, including every retry state, disables the two buttons and
        // the more button.
        setControlsEnabled(this.state == STATE_RECORDING);
    }

    public void setControlsEnabled(boolean enabled) {
        if (enabled) {
            shortRecordButton.setEnabled(true);
            browserButton.setEnabled(true);
            mainActivity.setMoreButtonEnabled(true);
        } else {
            shortRecordButton.setEnabled(false);
            browserButton.setEnabled(false);
            mainActivity.setMoreButtonEnabled(false);
        }
    }

    /**
     * The retry button resumes at the step that gave up, with attempt 2, so it gets exactly one
     * more try. For example, loadStreamUrl(2) fails, posts loadStreamUrl(3), and that call lands
     * on STATE_STREAM_READY again. RECORD_READY and CAPTURE_READY both restart at
     * loadRecordStatus, because setVideoMode needs a fresh status object.
     */
    public void setPreviewClickListener(final int mode) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case STATE_READY:
                        checkDevice(2);
                        break;
                    case STATE_SETTINGS_READY:
                        loadSettings(2);
                        break;
                    case STATE_STREAM_READY:
                        loadStreamUrl(2);
                        break;
                    case STATE_RECORD_READY:
                    case STATE_CAPTURE_READY:
                        loadRecordStatus(2);
                        break;
                }
            }
        };
        previewContainer.showRetry(clickListener);
    }
    
    /**
     * Probes the device connection and branches on the outcome. Attempts 0, 1 and 2 send a probe;
     * the retry posted after the third failure arrives with attempt 3 and gives up.
     */
    private void checkDevice(final int attempt) {
        // When the activity is not resumed the chain stops silently; the next onResume starts it
        // again from attempt 0.
        if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

        if (attempt >= 3) {
            // Abort checking device
            updateState(STATE_READY, 0);
        } else {
            updateState(STATE_CHECKING, 0);
            DeviceConnectionMonitor.getInstance(mainActivity).probeDevice(new ThrowingBiConsumer<Boolean, Integer>() {
                @Override
                public void accept(Boolean status, Integer code) throws Exception {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    // Drops the result if onPause or a newer step has already changed state.
                    if (state != STATE_CHECKING) return;

                    if (status) {
                        // These three platform strings get a time sync before the timestamp read;
                        // every other platform goes straight to loadTimestamp.
                        if ("MJDashCam1s".equals(mainActivity.getPlatform()) || "MAIDashCam1s".equals(mainActivity.getPlatform()) || "MaiDashCamLowCostDown".equals(mainActivity.getPlatform())) {
                            checkDeviceStatus();
                        } else {
                            loadTimestamp();
                        }
                    } else {
                        // Code -3 shows the connected-by-other dialog and ends the chain without a
                        // retry.
                        if (code == -3) {
                            mainActivity.showConnectedByOtherDialog();
                        } else {
                            // Posted runnables carry what 0, so onPause can cancel this 400 ms
                            // retry.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkDevice(attempt + 1);
                                }
                            }, 400);
                        }
                    }
                }
            }, DashCamUtils.isLowCostDownModel(mainActivity.getPlatform()));
        }
    }

    /**
     * Sends the time sync and continues to loadTimestamp whether it succeeds or fails; the result
     * itself is ignored.
     */
    private void checkDeviceStatus() {
        new TimeSyncRequest(mainActivity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                loadTimestamp();
            }

            @Override
            public void onError(int i, String s) {
                loadTimestamp();
            }
        }).sendRequest();
    }

    /**
     * Neither success nor failure is retried; both move on to loadSettings(0), so the chain never
     * stalls on the timestamp.
     */
    public void loadTimestamp() {
        new TimestampLoader(mainActivity, new ResultCallback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp timestamp) {
                if (timestamp != null) {
                    MainLoadV2PresenterImpl.this.timestamp = timestamp;
                }

                loadSettings(0);
            }

            @Override
            public void onError(int i, String s) {
                loadSettings(0);
            }
        }).execute();
    }

    /**
     * Fetches the device menu settings, derives the settings menu and the cached device record
     * from them, then hands off to showStatusDialog. Errors retry after 400 ms, up to three
     * attempts.
     */
    private void loadSettings(final int attempt) {
        if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

        if (attempt >= 3) {
            // Abort loading settings
            updateState(STATE_SETTINGS_READY, 0);
        } else {
            updateState(STATE_LOADING_SETTINGS, 0);
            new MenuSettingsFetcher(mainActivity, new ResultCallback<MenuSettings>() {
                @Override
                public void onSuccess(MenuSettings data) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    // Ignores a response that arrives after the state has moved on.
                    if (state != STATE_LOADING_SETTINGS) return;

                    if (data != null) {
                        // The order of additions is the order stored for the settings menu. Each
                        // optional entry appears only when its field is non-empty, and the entries
                        // from SET_WIFI_PASSPORT onward are always appended.
                        List<SettingMenu> menus = new ArrayList<>();
                        if (!TextUtils.isEmpty(data.getLCDPower())) {
                            menus.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
                        }

                        if (!TextUtils.isEmpty(data.getApkPwrOnWifi())) {
                            menus.add(SettingMenu.WIFI_SETTING);
                        }

                        if (!TextUtils.isEmpty(data.getGSensor())) {
                            menus.add(SettingMenu.GSENSOR);
                        }

                        if (!TextUtils.isEmpty(data.getApkRecQuality())) {
                            menus.add(SettingMenu.VIDEO_QUALITY);
                        }

                        if (!TextUtils.isEmpty(data.getApkGetMic())) {
                            menus.add(SettingMenu.AUDIO);
                        }

                        if (!TextUtils.isEmpty(data.getApkGetVol())) {
                            menus.add(SettingMenu.VOLUME);
                        }

                        if (!TextUtils.isEmpty(data.getApkGetSpeechSens())) {
                            menus.add(SettingMenu.VOICE_CONTROL);
                        }
                        if (!TextUtils.isEmpty(data.getBootMusic())) {
                            menus.add(SettingMenu.BOOT_MUSIC);
                        }
                        // Park monitoring adds two menu entries from a single field.
                        if (!TextUtils.isEmpty(data.getParkMonitoring())) {
                            menus.add(SettingMenu.PARK_MONITORING);
                            menus.add(SettingMenu.PARK_MONITORING_ACC);
                        }
                        if (!TextUtils.isEmpty(data.getPowerOffDelay())) {
                            menus.add(SettingMenu.PARK_MONITOR_ENTERTIME);
                        }
                        if (!TextUtils.isEmpty(data.getTimelapse())) {
                            menus.add(SettingMenu.TIME_LAPSE);
                        }
                        if (!TextUtils.isEmpty(data.getWDR())) {
                            menus.add(SettingMenu.WDR);
                        }
                        if (!TextUtils.isEmpty(data.getP1N())) {
                            menus.add(SettingMenu.P1N);
                        }

                        if (!TextUtils.isEmpty(data.getLoopingVideo())) {
                            menus.add(SettingMenu.RECORD_TIME);
                        }
                        // The language entry is shown only when the device lists at least two
                        // languages; null or a single entry leaves it out.
                        if (data.getApkLanguageList() !=null && data.getApkLanguageList().length > 1) {
                            menus.add(SettingMenu.VOICE_LANGUAGE);
                        }
                        if (!TextUtils.isEmpty(data.getApkTimeStampEn())) {
                            menus.add(SettingMenu.LOGO_WATER_MARK);
                        }
                        menus.add(SettingMenu.SET_WIFI_PASSPORT);

                        menus.add(SettingMenu.SYSTEMTIME);
                        menus.add(SettingMenu.CAMERA_CALIBRATE);
                        menus.add(SettingMenu.SD_STATUS);
                        menus.add(SettingMenu.RESET);
                        menus.add(SettingMenu.ABOUT);
                        menus.add(SettingMenu.SD_FORMAT);

                        menus.add(SettingMenu.ADVANCED_SETTING);
                        // The menu list is serialized with fastjson before it is written to
                        // preferences.
                        String menuStr = JSON.toJSONString(menus);
                        // The menu is stored under the model key. Without a channel it is not
                        // stored at all.
                        if (mainActivity.getChannel() != null) {
                            PreferenceUtils.put(mainActivity, DashCamUtils.getModelPrefix(mainActivity.getPlatform()), menuStr);
                        }

                        // The device record is keyed by the current BSSID and created when
                        // missing. The guarded setters change a field only when the response
                        // carries a value, so a partial response keeps earlier values.
                        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(mainActivity).getDeviceInfo(mainActivity.getBssid());
                        if (deviceInfo == null) {
                            deviceInfo = new DBDeviceInfo();
                            deviceInfo.setBssid(mainActivity.getBssid());
                        }
                        if (!TextUtils.isEmpty(data.getLCDPower())) {
                            deviceInfo.setLCDPower(data.getLCDPower());
                        }
                        if (!TextUtils.isEmpty(data.getGSensor())) {
                            deviceInfo.setGSensor(data.getGSensor());
                        }

                        if (!TextUtils.isEmpty(data.getFWversion())) {
                            deviceInfo.setFWversion(data.getFWversion());
                        }

                        if (data.getFWversionDate() != null) {
                            deviceInfo.setFWversionDate(data.getFWversionDate());
                        }

                        if (!TextUtils.isEmpty(data.getApkPwrOnWifi())) {
                            deviceInfo.setApkPwrOnWifi(data.getApkPwrOnWifi());
                        }

                        if (!TextUtils.isEmpty(data.getApkTFStatus())) {
                            deviceInfo.setApkTFStatus(data.getApkTFStatus());
                        }

                        if (!TextUtils.isEmpty(data.getApkEventStorageAvailable())) {
                            deviceInfo.setApkEventStorageAvailable(data.getApkEventStorageAvailable());
                        }

                        if (!TextUtils.isEmpty(data.getApkNormalStorageAvailable())) {
                            deviceInfo.setApkNormalStorageAvailable(data.getApkNormalStorageAvailable());
                        }

                        if (timestamp != null) {
                            deviceInfo.setTimestamp(timestamp.getDate());
                        }
                        // These four fields are set without a check, so they take whatever the
                        // response holds, including null.
                        deviceInfo.setApkLanguage(data.getApkLanguage());
                        deviceInfo.setApkLanguageList(DashCamUtils.joinWithDash(data.getApkLanguageList()));
                        deviceInfo.setApkGetSpeechSens(data.getApkGetSpeechSens());
                        deviceInfo.setApkParkMonitor(data.getParkMonitoring());

                        // The record is saved before any dialog is shown.
                        DeviceDatabase.getInstance(mainActivity).saveDeviceInfo(deviceInfo);
                        // On these two platforms a TRUE first-run flag is first written back as
                        // FALSE through updateFirstRunFlag. The dialog follows whether that write
                        // succeeds or fails, and it gets the TF status so an SD card tip can be
                        // added.
                        if ("MAIDashCam1s".equals(mainActivity.getPlatform()) || "MaiDashCamLowCostDown".equals(mainActivity.getPlatform())) {
                            if ("TRUE".equalsIgnoreCase(data.getApkGetFirstRunFlag())) {
                                updateFirstRunFlag(new ThrowingAction() {
                                    @Override
                                    public void run() throws Exception {
                                        showStatusDialog(data.getApkTFStatus(), true);
                                    }
                                });
                            } else {
                                showStatusDialog(data.getApkTFStatus(), true);
                            }
                        } else {
                            // Other platforms pass no TF status into the dialog.
                            showStatusDialog(null, true);
                        }
                    } else {
                        // Null settings are not retried; ready=false only suppresses the OTA tip,
                        // and the chain still continues to the stream URL.
                        showStatusDialog(null, false);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    if (state != STATE_LOADING_SETTINGS) return;

                    // The posted retry has what 0, so onPause removes it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadSettings(attempt + 1);
                        }
                    }, 400);
                }
            }).execute();
        }
    }

    /**
     * Builds a FlowDialog queue of up to three steps: the SD card tip, the device lock tip and the
     * OTA tip. The stream step starts only after the queue is dismissed, or at once when nothing
     * was queued.
     */
    private void showStatusDialog(String status, boolean ready) {
        // The stored flag is true once the user ticks the hide box on the lock tip.
        boolean dontTip = (Boolean) PreferenceUtils.get(mainActivity, "com.mibetro.dashcam.device.lock.tip", false);
        statusDialog = new FlowDialog(mainActivity);
        SDSTATUS sdstatus = DashCamUtils.parseSdStatus(status);
        // The SD tip is added only when the parsed status is neither OK nor UNKNOW.
        if (!SDSTATUS.OK.equals(sdstatus) && !SDSTATUS.UNKNOW.equals(sdstatus)) {
            // The build argument is chosen by platform: "16" for the two platforms named here, "8"
            // for all others.
            statusDialog.addStep(new SdStatusTip(mainActivity, sdstatus, new DeviceStatusPresenter(mainActivity)).build((!"MAIDashCam1s".equals(mainActivity.getPlatform()) && !"MaiDashCamLowCostDown".equals(mainActivity.getPlatform()))?"8":"16"));
        }
        if (!dontTip) {
            ActionTipDialog tipDialog = new ActionTipDialog(mainActivity);
            tipDialog.setMessage(mainActivity.getString(R.string.dc_tip_device_lock));
            tipDialog.setCheckBox(dontTip, mainActivity.getString(R.string.dc_tip_device_lock_hide), new ActionTipDialog.TipCheckListener() {
                @Override
                public void onCheckChanged(boolean isCheck) {
                    // Saves the checkbox at once, so ticking it hides this tip on later loads even
                    // if the chain is interrupted.
                    PreferenceUtils.put(mainActivity, "com.mibetro.dashcam.device.lock.tip", isCheck);
                }
            });
            tipDialog.setSingleButton(mainActivity.getString(R.string.know), null);
            statusDialog.addStep(tipDialog);
        }
        // The OTA tip needs a non-null settings response, a tip not yet shown and an available
        // firmware update.
        if (ready && !otaTipShown && mainActivity.isFirmwareUpdateAvailable()) {
            ActionTipDialog ota = new ActionTipDialog(mainActivity);
            ota.setMessage(mainActivity.getString(R.string.dc_home_have_new_ota));
            ota.setNegativeButton(mainActivity.getString(R.string.cancel), null);
            ota.setPositiveButton(mainActivity.getString(R.string.dc_home_goto_push), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.startActivity(mainActivity.createDeviceIntent(FWUpgradeActivity.class));
                }
            });
            ota.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    otaTipShown = true;
                }
            });
            statusDialog.addStep(ota);
        }
        // The dismiss listener continues the chain only while resumed, so dismissing the dialog in
        // onPause does not start the stream step.
        if (!statusDialog.isQueueEmpty()) {
            statusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

                    loadStreamUrl(0);
                }
            });
            statusDialog.show();
        } else {
            loadStreamUrl(0);
        }
    }

    /**
     * Sends "FALSE" through OkBooleanRequest and runs the callback on both success and error; any
     * exception from the callback is printed and swallowed.
     */
    private void updateFirstRunFlag(final ThrowingAction callback) {
        new OkBooleanRequest(mainActivity.getApplicationContext(), new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                try {
                    callback.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                try {
                    callback.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).execute("FALSE");
    }

    /**
     * Asks the device for its RTSP port and builds the preview URL from it. A null port or an
     * error retries after 100 ms, up to three attempts.
     */
    public void loadStreamUrl(final int attempt) {
        if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

        if (attempt >= 3) {
            // Abort loading stream
            updateState(STATE_STREAM_READY, 0);
        } else {
            updateState(STATE_LOADING_STREAM, 0);
            // The host is read once per attempt and captured by the callback.
            final String host = ApiUrls.getHost(mainActivity);
            new RtspPortTask(mainActivity, new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer port) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    if (state != STATE_LOADING_STREAM) return;

                    streamUrl = "http://" + host + "/cgi-bin/liveMJPEG";
                    if (port != null) {
                        try {
                            switch (port) {
                                case 1:
                                    streamUrl = "rtsp://" + host + "/liveRTSP/av1";
                                    break;
                                case 2:
                                    streamUrl = "rtsp://" + host + "/liveRTSP/v1";
                                    break;
                                case 3:
                                    streamUrl = "rtsp://" + host + "/liveRTSP/av2";
                                    break;
                                case 4:
                                    streamUrl = "rtsp://" + host + "/liveRTSP/av4";
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The URL is set on the player, but playback starts only when
                        // handleRecordStatus calls load().
                        if (mediaPlayer != null) {
                            mediaPlayer.setMediaUrl(streamUrl);
                        }
                        // Moves on to the record status step with a fresh attempt count.
                        loadRecordStatus(0);
                    } else {
                        // A null port counts as a failure and uses the same 100 ms retry as an
                        // error.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadStreamUrl(attempt + 1);
                            }
                        }, 100);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    if (state != STATE_LOADING_STREAM) return;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadStreamUrl(attempt + 1);
                        }
                    }, 100);
                }
            }).queryRtspAddress();
        }
    }

    /**
     * Reads the device's record status. A status already in a record mode goes straight to
     * STATE_RECORDING; any other status goes through setVideoMode. A null status or an error
     * retries after 100 ms.
     */
    private void loadRecordStatus(final int attempt) {
        if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

        if (attempt >= 3) {
            // Abort loading record status
            updateState(STATE_RECORD_READY, 0);
        } else {
            updateState(STATE_LOADING_RECORD, 0);
            new RecordStatusFetcher(mainActivity, new ResultCallback<CarDVRecordStatus>() {
                @Override
                public void onSuccess(CarDVRecordStatus status) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    if (state != STATE_LOADING_RECORD) return;

                    if (status != null) {
                        if (isRecordMode(status.getMode())) {
                            // Go to recording state
                            updateState(STATE_RECORDING, 0);
                            handleRecordStatus(status);
                        } else {
                            setVideoMode(status, 0);
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadRecordStatus(attempt + 1);
                            }
                        }, 100);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    if (state != STATE_LOADING_RECORD) return;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRecordStatus(attempt + 1);
                        }
                    }, 100);
                }
            }).execute();
        }
    }

    /**
     * Asks the device to switch to video mode and reuses the same status object on every retry. A
     * false result retries the same way as an error; after three tries the state becomes
     * STATE_CAPTURE_READY.
     */
    private void setVideoMode(final CarDVRecordStatus status, final int attempt) {
        if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

        if (attempt >= 3) {
            // Abort set video mode
            updateState(STATE_CAPTURE_READY, 0);
        } else {
            updateState(STATE_LOADING_CAPTURE, 0);
            new ExactOkRequest(mainActivity, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    if (state != STATE_LOADING_CAPTURE) return;

                    if (aBoolean) {
                        // Go to recording state
                        updateState(STATE_RECORDING, 0);
                        // Setting the mode to "VIDEO" makes isRecordMode true inside
                        // handleRecordStatus, so the player loads the stream.
                        status.setMode("VIDEO");
                        handleRecordStatus(status);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setVideoMode(status, attempt + 1);
                            }
                        }, 100);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;
                    if (state != STATE_LOADING_CAPTURE) return;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVideoMode(status, attempt + 1);
                        }
                    }, 100);
                }
            }).execute();
        }
    }

    @Override
    public void onClick(View view) {
        // The snapshot starts only once storage write permission is granted; the controller is
        // hidden first.
        if (view.getId() == R.id.short_record) {
            mainActivity.requestPermissions(new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    if (mediaPlayer != null){
                        mediaPlayer.showController(false);
                    }
                    takeSnapshot();
                }
            }, null, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (view.getId() == R.id.browser) {
            // Once the user ticks the hide box, the gallery opens without this tip.
            boolean tipChecked = (Boolean) PreferenceUtils.get(mainActivity, "com.mibetro.dashcam.browser.tip", false);
            if (tipChecked) {
                mainActivity.startActivity(mainActivity.createDeviceIntent(DeviceGalleryActivity.class));
            } else {
                FlowDialog flowDialog = new FlowDialog(mainActivity);
                ActionTipDialog actionTipDialog = new ActionTipDialog(mainActivity);
                actionTipDialog.setMessage(mainActivity.getString(R.string.dc_tip_enter_browser));
                // The checkbox starts unticked, since this branch runs only when tipChecked is
                // false.
                actionTipDialog.setCheckBox(tipChecked, mainActivity.getString(R.string.dc_tip_record_lock_hide), new ActionTipDialog.TipCheckListener() {
                    @Override
                    public void onCheckChanged(boolean isCheck) {
                        PreferenceUtils.put(mainActivity, "com.mibetro.dashcam.browser.tip", isCheck);
                    }
                });
                actionTipDialog.setNegativeButton(mainActivity.getString(R.string.cancel), null);
                actionTipDialog.setPositiveButton(mainActivity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.startActivity(mainActivity.createDeviceIntent(DeviceGalleryActivity.class));
                    }
                });
                flowDialog.addStep(actionTipDialog);
                flowDialog.show();
            }
        }
    }

    /**
     * Records the mode in the static fields. A record mode loads the player; anything else sends
     * MSG_RETRY, which moves the state to STATE_CAPTURE_READY and shows the retry button.
     */
    public void handleRecordStatus(CarDVRecordStatus carDVRecordStatus) {
        currentMode = carDVRecordStatus.getMode();
        // "Videomode" is stored in lastMode as "VIDEO", so a later broadcast reporting VIDEO is
        // not treated as a change.
        if (currentMode.equals("Videomode")) {
            lastMode = "VIDEO";
        }
        if (isRecordMode(currentMode)) {
            if (mediaPlayer != null) {
                mediaPlayer.load();
            }
        } else {
            //不是视频录制模式,mHandler的what值只是区别msg,无意义
            handler.sendEmptyMessage(MSG_RETRY);
        }
    }

    /**
     * Acts only when the reported mode differs from lastMode. For example, with lastMode "VIDEO",
     * another VIDEO report does nothing, while a mode outside the four listed stops the player and
     * sends MSG_STATE_CHANGED. A null mode is ignored.
     */
    public void onModeChanged(CarDVRecordStatus carDVRecordStatus) {
        if (carDVRecordStatus.getMode() != null) {
            if (!carDVRecordStatus.getMode().equals(lastMode)) {
                // CAMERA is matched case-sensitively, while BURST, TIMELAPSE and VIDEO ignore
                // case.
                if (carDVRecordStatus.getMode().equals("CAMERA") || carDVRecordStatus.getMode().equalsIgnoreCase("BURST") || carDVRecordStatus.getMode().equalsIgnoreCase("TIMELAPSE") || carDVRecordStatus.getMode().equalsIgnoreCase("VIDEO")) {
                    currentMode = "Videomode";
                    Logger.info("RESET", "=MODE Changed " + carDVRecordStatus.getMode());
                } else {
                    currentMode = "NotVideomode";
                    mediaPlayer.stop();
                    //不是视频录制模式,mHandler的what值只是区别msg,无意义
                    handler.sendEmptyMessage(MSG_STATE_CHANGED);
                }
                // lastMode takes the raw reported mode, so a later check compares against exactly
                // what the device sent.
                lastMode = carDVRecordStatus.getMode();
            }
        }
    }

    /**
     * Matches six mode strings case-sensitively; null or empty gives false.
     */
    public static boolean isRecordMode(String status) {
        if (!TextUtils.isEmpty(status) && (status.equals("Videomode") || status.equals("VIDEO") || status.equals("Capturemode") || status.equals("CAMERA") || status.equals("BURST") || status.equals("TIMELAPSE"))) {
            return true;
        }
        return false;
    }

    /**
     * Despite its name, this method starts the sniffer; updateState calls it when entering
     * STATE_RECORDING.
     */
    private void releaseCamera() {
        CameraSniffer.getInstance(mainActivity).startSniffing();
    }

    /**
     * Handles one sniffer broadcast on the handler's thread. It shows a snapshot if one is pending
     * and then passes the reported mode to onModeChanged.
     */
    private void showSnapshot(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, data);
                String filePath = com.mibetro.dashcam.ui.filter.RecordInfoParser.parseSnapshotPath(data);
                Logger.debug(TAG, "showSnapshot:" + filePath);
                // A path is shown only while a snapshot is pending; the timeout is cancelled here,
                // but snapshotting stays set.
                if (!TextUtils.isEmpty(filePath) && hasError()) {
                    handler.removeMessages(MSG_SNAPSHOT_TIMEOUT);
                    // The file name is the text after the last backslash. A path ending in
                    // "\IMG01.JPG" gives IMG01.JPG; with no backslash the index is -1 and the
                    // whole path is used.
                    int beginIndex = filePath.lastIndexOf('\\');
                    String name = filePath.substring(beginIndex + 1);
                    String host = ApiUrls.getHost(mainActivity);
                    String url = "http://" + host + "/SD/Picture/" + name;
                    mainActivity.showSnapshot(url);
                }
                // The snapshot is shown even when not resumed, but mode handling needs the
                // activity to be resumed.
                if (mainActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) return;

                CarDVRecordStatus mStatus = new CarDVRecordStatus();
                mStatus.setMode(com.mibetro.dashcam.ui.filter.RecordInfoParser.parseMode(data));
                mStatus.setStatus(com.mibetro.dashcam.ui.filter.RecordInfoParser.parseRecordStatus(data));
                onModeChanged(mStatus);
                // The parsed IP is only logged.
                String getDeviceIP = com.mibetro.dashcam.ui.filter.RecordInfoParser.parseIpAddress(data);
                if (getDeviceIP != null) {
                    Logger.info("StreamPlayFragment", "===Get device IP Address " + getDeviceIP);
                }
            }
        });
    }

    /**
     * Reports whether a snapshot is pending, by returning the snapshotting flag; the log line
     * records the calling thread.
     */
    @Override
    public boolean hasError() {
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + mainActivity.hashCode() + ":::mSnapshoting=" + snapshotting);
        return snapshotting;
    }

    /**
     * Sets the flag and schedules the timeout before sending the request, so a broadcast that
     * arrives quickly still finds snapshotting true. A true result does nothing here: the picture
     * arrives through the sniffer broadcast, and if none comes within 10 * 1000 ms the timeout
     * fails the snapshot.
     */
    public void takeSnapshot() {
        disableControls();
        snapshotting = true;
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + mainActivity.hashCode() + ":::mSnapshoting=" + snapshotting);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_SNAPSHOT_TIMEOUT), 10 * 1000);
        mainActivity.showLoading(mainActivity.getString(R.string.dc_home_capturing));
        new com.mibetro.dashcam.network.api.NotBusyCheckRequest(mainActivity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // A false result is handled the same way as an error: the flag is cleared, the
                // timeout cancelled, the controls restored and a failure toast shown.
                if (!aBoolean) {
                    snapshotting = false;
                    handler.removeMessages(MSG_SNAPSHOT_TIMEOUT);
                    enableControls();
                    mainActivity.showToast(mainActivity.getString(R.string.dc_snapshot_fail));
                }
            }

            @Override
            public void onError(int i, String s) {
                snapshotting = false;
                handler.removeMessages(MSG_SNAPSHOT_TIMEOUT);
                enableControls();
                mainActivity.showToast(mainActivity.getString(R.string.dc_snapshot_fail));
            }
        }).execute();
    }

    /**
     * Unlike setControlsEnabled(false), this method also hides the player controller.
     */
    public void disableControls() {
        if (mediaPlayer != null) {
            mediaPlayer.showController(false);
        }
        shortRecordButton.setEnabled(false);
        browserButton.setEnabled(false);
        mainActivity.setMoreButtonEnabled(false);
    }

    /**
     * Also hides the loading overlay that takeSnapshot shows, which is why the snapshot failure
     * paths use this method.
     */
    public void enableControls() {
        if (mediaPlayer != null) {
            mediaPlayer.showController(true);
        }
        shortRecordButton.setEnabled(true);
        browserButton.setEnabled(true);
        mainActivity.setMoreButtonEnabled(true);
        mainActivity.hideLoading();
    }

    /**
     * Receives the sniffer broadcasts while resumed and passes the "data" extra to showSnapshot.
     */
    private BroadcastReceiver snifferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.maidr.v1.camera.sniffer")) {
                showSnapshot(intent.getStringExtra("data"));
            } 
        }
    };
    
    /**
     * Handles only the messages sent by what code; posted runnables carry what 0 and run directly
     * without reaching handleMessage. MSG_STATE_CHANGED and MSG_RETRY both lead to
     * STATE_CAPTURE_READY, so the retry button reloads the record status.
     */
    public class StateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STATE_CHANGED:
                case MSG_RETRY:
                    updateState(STATE_CAPTURE_READY, 0);
                    break;
                
                // The timeout fires when no snapshot broadcast arrived within ten seconds, and
                // ends the snapshot the same way a failed request does.
                case MSG_SNAPSHOT_TIMEOUT:
                    snapshotting = false;
                    handler.removeMessages(MSG_SNAPSHOT_TIMEOUT);
                    enableControls();
                    mainActivity.showToast(mainActivity.getString(R.string.dc_snapshot_fail));
                    break;
                
            }
        }
    }
}
