/*
 * Runs the home screen's load sequence with the camera, tied to the activity's lifecycle, and
 * handles the snapshot, browser and picture-quality buttons. On each resume it chains asynchronous
 * requests: keep-alive, device attributes, an optional record trigger, SD state and then the
 * settings menu. Each step starts the next one from its success callback, and the chain ends in
 * STATE_READY, which enables the controls and starts the live stream. The first four steps retry
 * after 400 ms and give up into a retry state whose tap restarts that step. The shared state field
 * and the handler let callbacks from a paused session drop out. Tips collected along the way are
 * queued in one FlowDialog and shown together at the end.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DashCamSessionManager;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.command.DeviceAttrRequest;
import com.mibetro.dashcam.command.FileBrowserRequest;
import com.mibetro.dashcam.command.FormatSdRequest;
import com.mibetro.dashcam.command.MenuRequest;
import com.mibetro.dashcam.command.QueryOptionWTask;
import com.mibetro.dashcam.command.RecordRequest;
import com.mibetro.dashcam.command.SdStateRequest;
import com.mibetro.dashcam.config.ApiUrls2;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.SDSTATUS;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.model.hisi.HisiDeviceAttr;
import com.mibetro.dashcam.model.hisi.HisiFileBrowserResult;
import com.mibetro.dashcam.model.hisi.HisiFileNode;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.dashcam.model.hisi.HisiSDState;
import com.mibetro.dashcam.ui.activity.DeviceGalleryActivity;
import com.mibetro.dashcam.ui.activity.DeviceSettingActivity;
import com.mibetro.dashcam.ui.activity.FWUpgradeActivity;
import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.ui.presenter.MainLoadPresenter;
import com.mibetro.dashcam.ui.view.ActionTipDialog;
import com.mibetro.dashcam.ui.view.FlowDialog;
import com.mibetro.dashcam.ui.view.SdStatusTip;
import com.mibetro.dashcam.ui.view.VideoPreviewContainer;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.Logger;
import com.mibetro.midrive.base.util.PreferenceUtils;
import com.mibetro.midrive.viewer.MediaPlayerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the snapshot, browser and quality-tip views. onClick tells them
 * apart by view id, and the quality tip is handled in the fallback branch.
 */
public class HisiMainLoadPresenterImpl implements View.OnClickListener, MainLoadPresenter {

    private static final String TAG = HisiMainLoadPresenterImpl.class.getSimpleName();

    /**
     * The *_LOADING and CONNECTING states show the spinner. STATE_SD_LOADED, STATE_ATTR_LOADED and
     * STATE_MENU_LOADED are entered only when a step gives up after three attempts, and so is
     * STATE_CONNECTED apart from startLoad. Those four states show a retry button instead. Only
     * STATE_READY enables the controls.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_SD_LOADING = 0;
    public static final int STATE_SD_LOADED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_ATTR_LOADING = 4;
    public static final int STATE_ATTR_LOADED = 5;
    public static final int STATE_MENU_LOADING = 6;
    public static final int STATE_MENU_LOADED = 7;
    public static final int STATE_READY = 8;
    public static final int STATE_ERROR = 9;
    /**
     * Holds the current step of the load chain. Each request callback compares this field with its
     * own loading state and returns if it has changed. This is how onPause, by resetting it to
     * STATE_NONE, cancels steps that are still in flight.
     */
    private int state = STATE_NONE;

    private MainActivity activity;
    private View browserView;
    private View shortRecordView;
    private View videoQualityTipView;

    private VideoPreviewContainer previewContainer;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * presenter. It carries the 400 ms retry runnables, and onPause removes them.
     */
    private Handler handler;
    /**
     * Queue of tips built by showSdStatusTip and topped up by showOtaDialog. It is null until
     * showSdStatusTip first runs.
     */
    private FlowDialog tipDialog;
    private MediaPlayerView player;

    /**
     * Set only when the firmware tip is actually displayed, so that tip is shown at most once for
     * each presenter instance.
     */
    private boolean otaTipShown;

    public HisiMainLoadPresenterImpl(MainActivity activity,
                                     MediaPlayerView player,
                                     VideoPreviewContainer previewContainer) {
        this.activity = activity;
        this.player = player;
        this.previewContainer = previewContainer;
        this.handler = new Handler();
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        browserView = activity.findViewById(R.id.browser);
        shortRecordView = activity.findViewById(R.id.short_record);
        videoQualityTipView = activity.findViewById(R.id.video_quality_tip);

        // The picture-quality tip is hidden for this one platform value and visible for every
        // other value.
        if("MAIStreamMediaDashCam".equals(activity.getPlatform())) {
            videoQualityTipView.setVisibility(View.GONE);
        }else{
            videoQualityTipView.setVisibility(View.VISIBLE);
        }
        // Both action buttons start disabled; updateState enables them only on reaching
        // STATE_READY.
        browserView.setEnabled(false);
        shortRecordView.setEnabled(false);
        browserView.setOnClickListener(this);
        shortRecordView.setOnClickListener(this);
        videoQualityTipView.setOnClickListener(this);
        // The more button opens device settings. Its enabled state is switched together with the
        // other controls by setControlsEnabled, hideControls and restoreControls.
        activity.setMoreButton(R.drawable.ic_home_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(activity.createDeviceIntent(DeviceSettingActivity.class));
            }
        });
    }

    @Override
    public void onStart(LifecycleOwner owner) {

    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Every resume restarts the whole chain at the keep-alive step with a fresh retry count.
        startLoading();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Resetting the state makes any callback still in flight fail its state check. Removing
        // handler messages drops pending retries. Together they stop the paused session from
        // advancing the chain.
        state = STATE_NONE;
        handler.removeCallbacksAndMessages(null);
        if (tipDialog != null && tipDialog.isShowing()) {
            // Drops any tips still queued from this load, so they are not shown later.
            tipDialog.clearAndDismiss();
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(LifecycleOwner owner) {

    }

    public void startLoading() {
        checkConnection(0);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void startLoad() {
        // Jumps straight to the retry state of the connection step. This disables the controls and
        // shows a retry button that calls checkConnection(2).
        updateState(STATE_CONNECTED, 0);
    }
    @Override
    public void retry() {
        // Clears the snapshot flag, so a late file-list reply is discarded rather than shown. It
        // then re-enables the controls and hides the activity's loading view.
        isSnapshotting = false;
        restoreControls();
    }

    /**
     * Stores the new state before acting on it, because every request callback compares against
     * this field.
     */
    public void updateState(int state, int param) {
        Logger.debug(TAG, "updateStateInfo:    " + state);
        this.state = state;
        switch (this.state) {
            case STATE_SD_LOADING:
                previewContainer.showLoading();
                break;
            case STATE_SD_LOADED:
                bindPreviewAction(STATE_SD_LOADED);
                break;
            case STATE_CONNECTING:
                previewContainer.showLoading();
                break;
            case STATE_CONNECTED:
                bindPreviewAction(STATE_CONNECTED);
                break;
            case STATE_ATTR_LOADING:
                previewContainer.showLoading();
                break;
            case STATE_ATTR_LOADED:
                bindPreviewAction(STATE_ATTR_LOADED);
                break;
            case STATE_MENU_LOADING:
                previewContainer.showLoading();
                break;
            case STATE_MENU_LOADED:
                bindPreviewAction(STATE_MENU_LOADED);
                break;
            case STATE_READY:
                previewContainer.hideStatus();
                break;
            default:
                break;
        }

        // Each state change re-evaluates the controls, so every state except STATE_READY leaves
        // them disabled.
        setControlsEnabled(this.state == STATE_READY);
    }

    /**
     * Only toggles the enabled flags. hideControls and restoreControls also change the player
     * controller, and restoreControls also hides the loading view.
     */
    public void setControlsEnabled(boolean enabled){
        if (enabled) {
            shortRecordView.setEnabled(true);
            browserView.setEnabled(true);
            activity.setMoreButtonEnabled(true);
        } else {
            shortRecordView.setEnabled(false);
            browserView.setEnabled(false);
            activity.setMoreButtonEnabled(false);
        }
    }

    /**
     * The retry tap restarts the failed step with tryTime 2, which allows one more attempt. If it
     * fails, the 400 ms retry runs the step with 3, and the step returns to this retry state.
     */
    public void bindPreviewAction(final int previewState) {
        View.OnClickListener action = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (previewState) {
                    case STATE_SD_LOADED:
                        loadSdState(2);
                        break;
                    case STATE_CONNECTED:
                        checkConnection(2);
                        break;
                    case STATE_ATTR_LOADED:
                        loadDeviceAttr(2);
                        break;
                    case STATE_MENU_LOADED:
                        loadStatusFlag(2);
                        break;
                    default:
                        break;
                }
            }
        };
        previewContainer.showRetry(action);
    }

    /**
     * Starts the session keep-alive and, on success, moves on to loadDeviceAttr. Retry count
     * example: starting at 0, three failures each post a 400 ms retry with 1, 2 and then 3. The
     * call with 3 gives up into STATE_CONNECTED, after about 1.2 s of waiting in total.
     */
    private void checkConnection(final int tryTime) {
        // Does nothing unless the activity is resumed, so a retry that fires around a pause cannot
        // restart the chain.
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (tryTime >= 3) {
            updateState(STATE_CONNECTED, 0);
            return;
        }
        updateState(STATE_CONNECTING, 0);
        DashCamSessionManager.getInstance(activity).startKeepAlive(new ThrowingBiConsumer<Boolean, Integer>() {
            @Override
            public void accept(Boolean isSeccess, Integer integer) throws Exception {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                // A reply that arrives after the state has moved on, for example after onPause or
                // a later restart, is ignored.
                if (state != STATE_CONNECTING) {
                    return;
                }
                if (isSeccess) {
                    loadDeviceAttr(0);
                } else {
                    // Error code -3 stops retrying and shows the connected-by-other dialog
                    // instead. The state stays at STATE_CONNECTING and no retry button is shown.
                    if (integer == -3) {
                        //Connected by other
                        activity.showConnectedByOtherDialog();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkConnection(tryTime + 1);
                            }
                        }, 400);
                    }
                }
            }
        });
    }

    private void prepareLoad() {
        new QueryOptionWTask(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                loadSdState(0);
            }

            @Override
            public void onError(int errCode, String msg) {
                loadSdState(0);
            }
        }).send();
    }

    /**
     * Fetches the SD card state. Errors follow the same three-attempt, 400 ms pattern as
     * checkConnection and end in STATE_SD_LOADED. This step is entered from loadDeviceAttr or
     * loadStatusFlag.
     */
    public void loadSdState(final int tryTime) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (tryTime >= 3) {
            updateState(STATE_SD_LOADED, 0);
            return;
        }
        updateState(STATE_SD_LOADING, 0);
        new SdStateRequest(activity, new ResultCallback<HisiSDState>() {
            @Override
            public void onSuccess(HisiSDState data) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_SD_LOADING) {
                    return;
                }
                // A null result passes a null status to the parser. The tips are only queued here
                // and are displayed at the end by showOtaDialog.
                showSdStatusTip(data == null ? null : data.getSdstate());
                // Moves on to the final step without setting a new state, so the state stays at
                // STATE_SD_LOADING until the menu reply arrives.
                loadSettingMenu();
            }

            @Override
            public void onError(int errCode, String msg) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_SD_LOADING) {
                    return;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadSdState(tryTime + 1);
                    }
                }, 400);
            }
        }).fetchSdState();
    }

    /**
     * Replaces tipDialog with a fresh queue on each call, so tips from an earlier load are
     * discarded. The status string is turned into an SDSTATUS by DashCamUtils.parseSdStatus.
     * Platform values not checked here add no steps.
     */
    private void showSdStatusTip(String sdStatusStr){
        tipDialog = new FlowDialog(activity);

        SDSTATUS sdStatus = DashCamUtils.parseSdStatus(sdStatusStr);

        // For the first pair of platform values, only the NONO status produces an SD tip.
        if("MAIHisiDashCam".equals(activity.getPlatform()) || "MAIHisiMirrorDashCam".equals(activity.getPlatform())){
            if(SDSTATUS.NONO.equals(sdStatus)){
                tipDialog.addStep(new SdStatusTip(activity, sdStatus, new SdCardPresenter(activity)));
            }
        }else if("MAIHisiDashCam2".equals(activity.getPlatform()) || "MAIStreamMediaDashCam".equals(activity.getPlatform())){
            // For the second pair, any status other than OK or UNKNOW gets an SD tip. A
            // device-lock tip is also added on every load until the user ticks its checkbox, which
            // writes the preference read here.
            final boolean isLockTipShown = (boolean) PreferenceUtils.get(activity, "com.mibetro.dashcam.device.lock.tip", false);
            if (!SDSTATUS.OK.equals(sdStatus) && !SDSTATUS.UNKNOW.equals(sdStatus)) {
                tipDialog.addStep(new SdStatusTip(activity, sdStatus, new SdCardPresenter(activity)).build("16"));
            }
            if (!isLockTipShown) {
                ActionTipDialog tip = new ActionTipDialog(activity);
                tip.setMessage(activity.getString(R.string.dc_tip_device_lock));
                tip.setCheckBox(isLockTipShown, activity.getString(R.string.dc_tip_device_lock_hide), new ActionTipDialog.TipCheckListener() {
                    @Override
                    public void onCheckChanged(boolean isCheck) {
                        PreferenceUtils.put(activity, "com.mibetro.dashcam.device.lock.tip", isCheck);
                    }
                });
                tip.setSingleButton(activity.getString(R.string.know), null);
                tipDialog.addStep(tip);
            }
        }


    }

    /**
     * Fetches device attributes and records the firmware version and device time under the
     * activity's BSSID. It then continues to loadStatusFlag or loadSdState. Errors retry like the
     * other steps and end in STATE_ATTR_LOADED.
     */
    public void loadDeviceAttr(final int tryTime) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (tryTime >= 3) {
            updateState(STATE_ATTR_LOADED, 0);
            return;
        }
        updateState(STATE_ATTR_LOADING, 0);
        new DeviceAttrRequest(activity, new ResultCallback<HisiDeviceAttr>() {
            @Override
            public void onSuccess(HisiDeviceAttr result) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_ATTR_LOADING) {
                    return;
                }
                if (result != null) {
                    // Loads the stored record for this BSSID or starts a new one, so fields not
                    // set below keep their stored values.
                    DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(activity).getDeviceInfo(activity.getBssid());
                    if(deviceInfo == null){
                        deviceInfo = new DBDeviceInfo();
                        deviceInfo.setBssid(activity.getBssid());
                    }
                    // An empty version leaves the stored firmware version unchanged.
                    if (!TextUtils.isEmpty(result.getSoftversion())) {
                        deviceInfo.setFWversion(result.getSoftversion());
                    }
                    if (!TextUtils.isEmpty(result.getDevts())) {
                        Date format_application = null;
                        try {
                            // The device time is read as a 14-digit year, month, day, hour,
                            // minute, second string in the phone's default time zone. If parsing
                            // throws, the error is printed and the stored timestamp stays as it
                            // was.
                            format_application = new SimpleDateFormat("yyyyMMddHHmmss").parse(result.getDevts());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (format_application != null) {
                            deviceInfo.setTimestamp(format_application.getTime());
                        }
                    }
                    DeviceDatabase.getInstance(activity).saveDeviceInfo(deviceInfo);


                    // Only for this platform value, a guidemode of "1" (compared ignoring case)
                    // inserts the record-trigger step before the SD step. A null result skips both
                    // the save and this check and goes straight to the SD step.
                    if("MAIHisiDashCam2".equals(activity.getPlatform())){
                        if ("1".equalsIgnoreCase(result.getGuidemode())) {
                            loadStatusFlag(0);
                            return;
                        }
                    }
                }
                // The SD step starts with its own fresh retry count of 0.
                loadSdState(0);
            }

            @Override
            public void onError(int errCode, String msg) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_ATTR_LOADING) {
                    return;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDeviceAttr(tryTime + 1);
                    }
                }, 400);
            }
        }).fetchDeviceAttr();
    }

    /**
     * Sends a record trigger and, on success, continues to loadSdState. It has its own loading
     * state, so its callbacks are ignored once the chain has moved on. After three attempts it
     * gives up into STATE_MENU_LOADED.
     */
    public void loadStatusFlag(final int tryTime) {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (tryTime >= 3) {
            updateState(STATE_MENU_LOADED, 0);
            return;
        }
        updateState(STATE_MENU_LOADING, 0);
        new RecordRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_MENU_LOADING) {
                    return;
                }
                loadSdState(0);
            }

            @Override
            public void onError(int errCode, String msg) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (state != STATE_MENU_LOADING) {
                    return;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadStatusFlag(tryTime + 1);
                    }
                }, 400);
            }
        }).triggerRecord();
    }

    /**
     * The final step. Unlike the earlier steps, it neither sets a loading state nor compares one,
     * and it never retries. Success and error both end in STATE_READY, start the live stream and
     * show the queued tips.
     */
    public void loadSettingMenu() {
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        new MenuRequest(activity, new ResultCallback<HisiMenu>() {
            @Override
            public void onSuccess(HisiMenu menu) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                if (menu != null) {
                    // Builds the list of settings this device supports. Each non-empty menu field
                    // adds its entry, in this fixed order, and seven entries follow
                    // unconditionally. For example, a menu with only volume and split time set
                    // yields VOLUME, RECORD_TIME and then the seven fixed entries, nine in all.
                    List<SettingMenu> supportList = new ArrayList<SettingMenu>();
                    if (!TextUtils.isEmpty(menu.getWifibootenable())) {
                        supportList.add(SettingMenu.WIFI_SETTING);
                    }
                    if (!TextUtils.isEmpty(menu.getBootmusic())) {
                        supportList.add(SettingMenu.BOOT_MUSIC);
                    }
                    if (!TextUtils.isEmpty(menu.getAudioin_mute())) {
                        supportList.add(SettingMenu.AUDIO);
                    }
                    if (!TextUtils.isEmpty(menu.getScreenautosleep_time())) {
                        supportList.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
                    }
                    if (!TextUtils.isEmpty(menu.getCollision_level())) {
                        supportList.add(SettingMenu.GSENSOR);
                    }
                    if (!TextUtils.isEmpty(menu.getVolume())) {
                        supportList.add(SettingMenu.VOLUME);
                    }
                    if (!TextUtils.isEmpty(menu.getParking_on())) {
                        supportList.add(SettingMenu.PARK_MONITORING);
                    }
                    if (!TextUtils.isEmpty(menu.getLapserec_on())) {
                        supportList.add(SettingMenu.TIME_LAPSE);
                    }
                    if (!TextUtils.isEmpty(menu.getAdas_on())) {
                        supportList.add(SettingMenu.ADAS);
                    }
                    if (!TextUtils.isEmpty(menu.getEdog_on())) {
                        supportList.add(SettingMenu.ELECTRONIC_DOG);
                    }
                    if (!TextUtils.isEmpty(menu.getP1N0enable())) {
                        supportList.add(SettingMenu.P1N);
                    }
                    if (!TextUtils.isEmpty(menu.getVoicecontrolenable())) {
                        supportList.add(SettingMenu.VOICE_CONTROL);
                    }
                    if (!TextUtils.isEmpty(menu.getRearview())) {
                        supportList.add(SettingMenu.REARVIEW);
                    }
                    if (!TextUtils.isEmpty(menu.getBacksensorrec())) {
                        supportList.add(SettingMenu.BACKSENSORREC);
                    }
                    if (!TextUtils.isEmpty(menu.getSplittime())) {
                        supportList.add(SettingMenu.RECORD_TIME);
                    }
                    if (!TextUtils.isEmpty(menu.getWdr_enable())) {
                        supportList.add(SettingMenu.WDR);
                    }
                    if (!TextUtils.isEmpty(menu.getCar_warning())) {
                        supportList.add(SettingMenu.FATIGUE_DRIVING);
                    }
                    if (!TextUtils.isEmpty(menu.getParking_entertime())) {
                        supportList.add(SettingMenu.PARK_MONITOR_ENTERTIME);
                    }
                    if (!TextUtils.isEmpty(menu.getParking_threshold())) {
                        supportList.add(SettingMenu.PARK_MONITOR_THRESHOLD);
                    }
                    // The language entry needs a non-null default and a supported list with at
                    // least one element, rather than a non-empty string.
                    if (menu.getLanguage_default() != null && menu.getLanguage_support().length > 0) {
                        supportList.add(SettingMenu.VOICE_LANGUAGE);
                    }
                    if (!TextUtils.isEmpty(menu.getLcdbrightness())) {
                        supportList.add(SettingMenu.SCREEN_BRIGHTLNESS);
                    }
                    if (!TextUtils.isEmpty(menu.getScreensaver_time())) {
                        supportList.add(SettingMenu.SCREEN_SAVER);
                    }
                    if (!TextUtils.isEmpty(menu.getLogo_watermark())) {
                        supportList.add(SettingMenu.LOGO_WATER_MARK);
                    }

                    supportList.add(SettingMenu.SYSTEMTIME);
                    supportList.add(SettingMenu.VIDEO_SETTING);
                    supportList.add(SettingMenu.SET_WIFI_PASSPORT);
                    supportList.add(SettingMenu.SD_FORMAT);
                    supportList.add(SettingMenu.RESET);
                    supportList.add(SettingMenu.ABOUT);
                    supportList.add(SettingMenu.ADVANCED_SETTING);

                    // The list is stored as JSON text under a key derived from the platform value,
                    // and only when the activity reports a non-null channel.
                    String rawSettings = JSON.toJSONString(supportList);

                    if (activity.getChannel() != null) {
                        PreferenceUtils.put(activity, DashCamUtils.getModelPrefix(activity.getPlatform()), rawSettings);
                    }

                    // Copies a subset of the raw menu values into the device record without the
                    // emptiness checks used for the list. The supported languages are joined into
                    // one string by DashCamUtils.joinWithDash.
                    DBDeviceInfo info = DeviceDatabase.getInstance(activity).getDeviceInfo(activity.getBssid());
                    if(info == null){
                        info = new DBDeviceInfo();
                        info.setBssid(activity.getBssid());
                    }
                    info.setLCDPower(menu.getScreenautosleep_time());
                    info.setApkPwrOnWifi(menu.getWifibootenable());
                    info.setGSensor(menu.getCollision_level());
                    info.setApkParkMonitor(menu.getParking_threshold());
                    info.setApkGetSpeechSens(menu.getVoicecontrolenable());
                    info.setApkLanguage(menu.getLanguage_default());
                    info.setApkLanguageList(DashCamUtils.joinWithDash(menu.getLanguage_support()));
                    DeviceDatabase.getInstance(activity).saveDeviceInfo(info);
                }

                // Reaching READY hides the status view and enables the controls before the stream
                // and tips start.
                updateState(STATE_READY, 0);
                if(player != null){
                    // The live stream address is built from the current device host with a fixed
                    // RTSP port and path.
                    player.setMediaUrl("rtsp://" + ApiUrls2.getHost() + ":554/livestream/12");
                    player.load();
                }
                showOtaDialog();
            }

            @Override
            public void onError(int errCode, String msg) {
                if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                    return;
                }
                // A failed menu fetch still leaves the screen usable; in that case nothing is
                // written to preferences or the database.
                updateState(STATE_READY, 0);
                if(player != null){
                    player.setMediaUrl("rtsp://" + ApiUrls2.getHost() + ":554/livestream/12");
                    player.load();
                }
                showOtaDialog();
            }
        }).fetchMenu();
    }

    /**
     * Adds a firmware-update tip to the queue when an update is available, the tip has not been
     * shown yet and a queue exists. It then shows the queue if it holds any step. Because
     * otaTipShown is set only in onShow, a tip that was queued but never displayed is offered
     * again on the next load.
     */
    private void showOtaDialog(){
        if(!otaTipShown && activity.isFirmwareUpdateAvailable() && tipDialog != null) {
            ActionTipDialog tip = new ActionTipDialog(activity);
            tip.setMessage(activity.getString(R.string.dc_home_have_new_ota));
            tip.setNegativeButton(activity.getString(R.string.cancel), null);
            tip.setPositiveButton(activity.getString(R.string.dc_home_goto_push), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(activity.createDeviceIntent(FWUpgradeActivity.class));
                }
            });
            tip.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    otaTipShown = true;
                }
            });
            tipDialog.addStep(tip);
        }
        // The queue is shown only when at least one tip was added, so a load with nothing to
        // report shows no dialog.
        if(tipDialog != null && !tipDialog.isQueueEmpty()){
            tipDialog.show();
        }
    }

    /**
     * True from startSnapshot until a failure path or retry() clears it. loadSnapshotFile shows
     * the image only while it is still set.
     */
    private boolean isSnapshotting;

    @Override
    public boolean hasError() {
        // Reports the snapshot-in-progress flag and logs the thread id and the activity's hash
        // code along with it.
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + activity.hashCode() + ":::mSnapshoting=" + isSnapshotting);
        return isSnapshotting;
    }

    /**
     * Disables the controls and shows a capturing message before sending the trigger request. On
     * success the newest file is fetched; on error the flag is cleared, the controls are restored
     * and a failure toast is shown.
     */
    public void startSnapshot() {
        hideControls();
        isSnapshotting = true;
        Logger.debug(TAG, "Thread=" + Thread.currentThread().getId() + ":::MainActivity=" + activity.hashCode() + ":::mSnapshoting=" + isSnapshotting);
        activity.showLoading(activity.getString(R.string.dc_home_capturing));
        new FormatSdRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                loadSnapshotFile();
            }

            @Override
            public void onError(int errCode, String msg) {
                isSnapshotting = false;
                restoreControls();
                activity.showToast(activity.getString(R.string.dc_snapshot_fail));
            }
        }).triggerFormatSd();
    }

    /**
     * Fetches the first page of the file list with the given argument and treats the first node as
     * the new picture.
     */
    public void loadSnapshotFile() {
        new FileBrowserRequest(activity, new ResultCallback<HisiFileBrowserResult>() {
            @Override
            public void onSuccess(HisiFileBrowserResult result) {
                // Treats as failure a null result, an empty list, a null first node, or a first
                // file whose size is zero or less. Each case clears the flag, restores the
                // controls and shows the failure toast.
                if (result == null || result.getFileNodeList().size() <= 0 || result.getFileNodeList().get(0) == null || ((HisiFileNode) result.getFileNodeList().get(0)).getFileSize() <= 0) {
                    isSnapshotting = false;
                    restoreControls();
                    activity.showToast(activity.getString(R.string.dc_snapshot_fail));
                } else {
                    // If the flag was cleared in the meantime, for example by retry(), the result
                    // is discarded and only the controls come back. Otherwise the file's URL goes
                    // to the activity and the flag stays set.
                    if (hasError()) {
                        String imgUrl = ApiUrls2.getFileUrl((HisiFileNode) result.getFileNodeList().get(0));
                        activity.showSnapshot(imgUrl);
                    } else {
                        restoreControls();
                    }
                }
            }

            @Override
            public void onError(int errCode, String msg) {
                isSnapshotting = false;
                restoreControls();
                activity.showToast(activity.getString(R.string.dc_snapshot_fail));
            }
        }).fetchFirstPage("3");

    }

    /**
     * Disables the same controls as setControlsEnabled(false) and also hides the player
     * controller. restoreControls reverses both and also hides the activity's loading view.
     */
    public void hideControls() {
        if(player != null) {
            player.showController(false);
        }
        shortRecordView.setEnabled(false);
        browserView.setEnabled(false);
        activity.setMoreButtonEnabled(false);
    }

    public void restoreControls() {
        if(player != null) {
            player.showController(true);
        }
        shortRecordView.setEnabled(true);
        browserView.setEnabled(true);
        activity.setMoreButtonEnabled(true);

        activity.hideLoading();
    }

    @Override
    public void onClick(View v) {
        // The snapshot starts only through requestPermissions for storage write access. The player
        // controller is hidden before the capture begins.
        if (v.getId() == R.id.short_record) {
            activity.requestPermissions(new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    if (player != null) {
                        player.showController(false);
                    }
                    startSnapshot();
                }
            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (v.getId() == R.id.browser) {
            // The gallery opens directly once the user has ticked this tip's checkbox. Until then
            // each tap shows the tip first, and confirming it opens the gallery.
            final boolean isBrowserTipShown = (boolean) PreferenceUtils.get(activity, "com.mibetro.dashcam.browser.tip", false);
            if (isBrowserTipShown) {
                activity.startActivity(activity.createDeviceIntent(DeviceGalleryActivity.class));
            } else {
                // Uses a local queue, so the tipDialog field and its load-time tips are left
                // untouched.
                FlowDialog tipDialog = new FlowDialog(activity);
                ActionTipDialog tip = new ActionTipDialog(activity);
                tip.setMessage(activity.getString(R.string.dc_tip_enter_browser));
                tip.setCheckBox(isBrowserTipShown, activity.getString(R.string.dc_tip_record_lock_hide), new ActionTipDialog.TipCheckListener() {
                    @Override
                    public void onCheckChanged(boolean isCheck) {
                        PreferenceUtils.put(activity, "com.mibetro.dashcam.browser.tip", isCheck);
                    }
                });
                tip.setNegativeButton(activity.getString(R.string.cancel), null);
                tip.setPositiveButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(activity.createDeviceIntent(DeviceGalleryActivity.class));
                    }
                });
                tipDialog.addStep(tip);
                tipDialog.show();
            }
        } else {
            // Any other clicked view shows the picture-quality explanation. The quality-tip view
            // is the only other view onCreate registers with this listener.
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.setMessage(activity.getString(R.string.dc_picture_quality_description_detail));
            dialog.setSingleButton(activity.getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
