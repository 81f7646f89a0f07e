/*
 * Shows the dash cam's settings list and writes each changed setting to the connected device. A
 * constructor picks the rows from the activity's platform string and hands them to the
 * HisiMenuAdapter, which reports user changes back through onSettingSelected. release starts a
 * fixed load chain of device attributes, then wifi info, then setting values, in which each step
 * calls the next whatever its outcome, and only the last step closes the loading indicator and
 * fills the adapter. Most rows send one device request and, when it succeeds, copy the value into
 * the shared hisiMenu model and refresh that row. Rows that open a sub-screen pass hisiMenu as
 * JSON and take the edited copy back in handleResult.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.command.DeviceAttrRequest;
import com.mibetro.dashcam.command.BackSensorRequest;
import com.mibetro.dashcam.command.MenuRequest;
import com.mibetro.dashcam.command.ParkingWireRequest;
import com.mibetro.dashcam.command.LockRequest;
import com.mibetro.dashcam.command.SimpleRequest;
import com.mibetro.dashcam.command.SetStringRequest;
import com.mibetro.dashcam.command.WifiStatusRequest;
import com.mibetro.dashcam.device.command.SetSystemTimeRequest;
import com.mibetro.dashcam.device.command.SetAudioMuteRequest;
import com.mibetro.dashcam.device.command.SetVolumeRequest;
import com.mibetro.dashcam.device.command.SetBackSensorRecRequest;
import com.mibetro.dashcam.device.command.SetBootMusicRequest;
import com.mibetro.dashcam.device.command.SetCollisionLevelRequest;
import com.mibetro.dashcam.device.command.SetCarWarningRequest;
import com.mibetro.dashcam.device.command.SetVoiceLanguageRequest;
import com.mibetro.dashcam.device.command.SetLapseRecordRequest;
import com.mibetro.dashcam.device.command.SetP1nEnableRequest;
import com.mibetro.dashcam.device.command.SetParkingEnterTimeRequest;
import com.mibetro.dashcam.device.command.SetParkingThresholdRequest;
import com.mibetro.dashcam.device.command.SetRearviewRequest;
import com.mibetro.dashcam.device.command.SetSplitTimeRequest;
import com.mibetro.dashcam.device.command.SetLcdBrightnessRequest;
import com.mibetro.dashcam.device.command.SetScreenSaverTimeRequest;
import com.mibetro.dashcam.device.command.SetScreenSleepTimeRequest;
import com.mibetro.dashcam.device.command.SetVoiceControlRequest;
import com.mibetro.dashcam.device.command.SetWdrRequest;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.model.hisi.HisiDeviceAttr;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.dashcam.model.hisi.HisiWifiInfo;
import com.mibetro.dashcam.ui.activity.AdvancedSettingActivity;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.dashcam.ui.activity.DeviceSettingActivity;
import com.mibetro.dashcam.ui.activity.hisi.AdasSettingActivity;
import com.mibetro.dashcam.ui.activity.hisi.ElectronicDogSettingActivity;
import com.mibetro.dashcam.ui.activity.hisi.ParkMonitorSettingActivity;
import com.mibetro.dashcam.ui.activity.hisi.VideoSettingActivity;
import com.mibetro.dashcam.ui.adapter.HisiMenuAdapter;
import com.mibetro.dashcam.ui.presenter.ActivityResultPresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves one settings screen: it takes change events from the adapter and results from the
 * sub-screens it starts, and keeps the device's setting values that both of them update.
 */
public class SettingPresenterImpl implements HisiMenuAdapter.SettingChangeListener, ActivityResultPresenter {

    /**
     * One request code is shared by every sub-screen started here (video, parking monitor, ADAS,
     * electronic dog, advanced), so handleResult treats all their results alike and reads only the
     * returned "menu" extra.
     */
    private static final int REQUEST_MENU = 1;
    /**
     * The presenter's own progress dialog, separate from the activity's
     * showLoading/hideLoadingDialog indicator. In this file only the SD card format row uses it,
     * through showLoading(String) and hideLoading().
     */
    CircleProgressDialog loadingDialog;

    /**
     * Typed as the shared base so that either constructor's activity fits. It supplies the
     * platform, channel, handler, dialogs, toasts and the intents for sub-screens.
     */
    private BaseDeviceActivity activity;
    /**
     * Setting values read from the device. It starts null on the main settings screen and is
     * filled by loadMenu or replaced by handleResult; each confirmed write changes one of its
     * fields in place.
     */
    private HisiMenu hisiMenu;
    /**
     * Device attributes, set only by loadDeviceAttr and null after either constructor. While it is
     * null, release starts the chain from loadDeviceAttr, and the system time row rewrites its
     * device time after a sync.
     */
    private HisiDeviceAttr deviceAttr;
    /**
     * The full row list in display order, including the repeated BG_LINE separators.
     * onSettingSelected takes a row's position from it with indexOf, which gives the first match,
     * or -1 when the row is not in the list.
     */
    private List<SettingMenu> menuItems = new ArrayList<>();
    /**
     * The adapter shows the rows and also calls back into this presenter when the user changes
     * one.
     */
    private HisiMenuAdapter view;
    /**
     * The wifi key passed to the adapter. If it is null or empty, release refetches wifi info.
     */
    private String wifiKey;

    /**
     * Constructor for the advanced settings screen. It takes the setting values and wifi key
     * already held by that activity, so the write callbacks have a model to update before any
     * fetch; deviceAttr stays null, so release still runs the whole chain.
     */
    public SettingPresenterImpl(AdvancedSettingActivity activity, HisiMenuAdapter view) {
        this.activity = activity;
        this.hisiMenu = activity.getHisiMenu();
        this.wifiKey = activity.getWifi();
        this.view = view;
        // From here on, every user change in the adapter arrives in onSettingSelected.
        this.view.setSettingChangeListener(this);
        // Only the "MAIHisiDashCam2" platform gets rows on this screen. For any other platform the
        // list passed on to the filter is empty.
        if ("MAIHisiDashCam2".equals(this.activity.getPlatform())) {
            menuItems.add(SettingMenu.BG_LINE);
            menuItems.add(SettingMenu.WIFI_SETTING);
            menuItems.add(SettingMenu.BOOT_MUSIC);
            menuItems.add(SettingMenu.VIDEO_SETTING);
            menuItems.add(SettingMenu.GSENSOR);
            menuItems.add(SettingMenu.PARK_MONITOR_THRESHOLD);
            menuItems.add(SettingMenu.PARK_MONITOR_ENTERTIME);
            menuItems.add(SettingMenu.TIME_LAPSE);
            menuItems.add(SettingMenu.WDR);
            menuItems.add(SettingMenu.P1N);
            menuItems.add(SettingMenu.SET_WIFI_PASSPORT);
            menuItems.add(SettingMenu.FATIGUE_DRIVING);
        }
        // Rows pass through DashCamUtils.filterSettingMenus before reaching the adapter. menuItems
        // itself keeps the unfiltered order and is what position lookups use.
        this.view.setMenus(DashCamUtils.filterSettingMenus(activity, menuItems));
    }

    /**
     * Constructor for the main device settings screen. hisiMenu and wifiKey start null here, so
     * their values arrive only through release and the load chain, or through a sub-screen result.
     */
    public SettingPresenterImpl(DeviceSettingActivity activity, HisiMenuAdapter view) {
        this.activity = activity;
        this.view = view;
        this.view.setSettingChangeListener(this);

        // A separator opens the list on this screen whatever the platform.
        menuItems.add(SettingMenu.BG_LINE);
        // The platform string picks one of three layouts. The stream-media list is grouped under
        // video and system headers with separators, "MAIHisiDashCam2" gets a short list with an
        // entry to the advanced screen, and every other platform gets the default list further
        // down.
        if ("MAIStreamMediaDashCam".equals(this.activity.getPlatform())) {
            menuItems.add(SettingMenu.GROUP_VIDEO);
            menuItems.add(SettingMenu.GSENSOR);
            menuItems.add(SettingMenu.PARK_MONITOR_THRESHOLD);
            menuItems.add(SettingMenu.TIME_LAPSE);
            menuItems.add(SettingMenu.RECORD_TIME);

            // The second group starts with its own separator and system header, followed by the
            // device-wide rows.
            menuItems.add(SettingMenu.BG_LINE);
            menuItems.add(SettingMenu.GROUP_SYSTEN);
            menuItems.add(SettingMenu.WIFI_SETTING);
            menuItems.add(SettingMenu.AUDIO);
            menuItems.add(SettingMenu.SCREEN_SAVER);
            menuItems.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
            menuItems.add(SettingMenu.SCREEN_BRIGHTLNESS);
            menuItems.add(SettingMenu.VOICE_CONTROL);
            menuItems.add(SettingMenu.VOLUME);
            menuItems.add(SettingMenu.PARK_MONITOR_ENTERTIME);
            menuItems.add(SettingMenu.SYSTEMTIME);
            menuItems.add(SettingMenu.SET_WIFI_PASSPORT);

            // The last group holds the SD card, reset and about rows after one more separator.
            menuItems.add(SettingMenu.BG_LINE);
            menuItems.add(SettingMenu.SD_FORMAT);
            menuItems.add(SettingMenu.RESET);
            menuItems.add(SettingMenu.ABOUT);
        } else if ("MAIHisiDashCam2".equals(this.activity.getPlatform())) {
            menuItems.add(SettingMenu.AUDIO);
            menuItems.add(SettingMenu.VOLUME);
            menuItems.add(SettingMenu.RECORD_TIME);
            menuItems.add(SettingMenu.SYSTEMTIME);
            menuItems.add(SettingMenu.ADVANCED_SETTING);
            menuItems.add(SettingMenu.SD_FORMAT);
            menuItems.add(SettingMenu.VOICE_LANGUAGE);
            menuItems.add(SettingMenu.RESET);
            menuItems.add(SettingMenu.ABOUT);
        } else {
            menuItems.add(SettingMenu.WIFI_SETTING);
            menuItems.add(SettingMenu.BOOT_MUSIC);
            menuItems.add(SettingMenu.AUDIO);
            menuItems.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
            menuItems.add(SettingMenu.SYSTEMTIME);
            // Voice control is placed between system time and the G-sensor row only on the mirror
            // platform.
            if ("MAIHisiMirrorDashCam".equals(this.activity.getPlatform())) {
                menuItems.add(SettingMenu.VOICE_CONTROL);
            }
            menuItems.add(SettingMenu.GSENSOR);
            menuItems.add(SettingMenu.VOLUME);
            menuItems.add(SettingMenu.VIDEO_SETTING);
            menuItems.add(SettingMenu.RECORD_TIME);
            menuItems.add(SettingMenu.LOGO_WATER_MARK);
            menuItems.add(SettingMenu.SET_WIFI_PASSPORT);
            menuItems.add(SettingMenu.P1N);
            menuItems.add(SettingMenu.PARK_MONITORING);
            // On "MAIHisiDashCam", TIME_LAPSE is added only for the two listed channel values. The
            // mirror platform always gets it, and any other platform in this branch never does.
            if ("MAIHisiDashCam".equals(this.activity.getPlatform())) {
                // The channel is matched with equals against the two long values, so any other
                // channel on this platform leaves the time-lapse row out.
                if (this.activity.getChannel().equals(16001001L) || this.activity.getChannel().equals(16001002L)) {
                    menuItems.add(SettingMenu.TIME_LAPSE);
                }
            } else if ("MAIHisiMirrorDashCam".equals(this.activity.getPlatform())) {
                    menuItems.add(SettingMenu.TIME_LAPSE);
            }
            // ADAS is added for every platform that reaches this branch.
            menuItems.add(SettingMenu.ADAS);
            // The electronic dog row follows the same channel rule as time-lapse. The mirror
            // platform also gets the rear sensor recording and rear view rows here.
            if ("MAIHisiDashCam".equals(this.activity.getPlatform())) {
                if (this.activity.getChannel().equals(16001001L) || this.activity.getChannel().equals(16001002L)) {
                    menuItems.add(SettingMenu.ELECTRONIC_DOG);
                }
            } else if ("MAIHisiMirrorDashCam".equals(this.activity.getPlatform())) {
                menuItems.add(SettingMenu.ELECTRONIC_DOG);
                menuItems.add(SettingMenu.BACKSENSORREC);
                menuItems.add(SettingMenu.REARVIEW);
            }


            // SD format, reset and about always close the default list, in that order.
            menuItems.add(SettingMenu.SD_FORMAT);

            menuItems.add(SettingMenu.RESET);
            menuItems.add(SettingMenu.ABOUT);
        }

        this.view.setMenus(DashCamUtils.filterSettingMenus(activity, menuItems));
    }

    /**
     * Starts the load chain at the first missing piece, checking deviceAttr, then wifiKey, then
     * hisiMenu. Because each step calls the next, starting at loadDeviceAttr also refetches wifi
     * info and the menu. When all three are present it does nothing and shows no indicator.
     */
    @Override
    public void release() {
        // Load whatever is still missing: device attributes, then wifi info, then the menu
        if (deviceAttr == null) {
            // The indicator opened here stays up until loadMenu's callback hides it at the end of
            // whichever chain runs.
            activity.showLoading();
            // The first request is posted 400 ms later on the activity's handler instead of being
            // sent at once. For example, with deviceAttr null the run is: wait 400 ms, then
            // loadDeviceAttr, then loadWifiInfo, then loadMenu.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDeviceAttr();
                }
            }, 400);
        } else if (TextUtils.isEmpty(wifiKey)) {
            // Reached only when deviceAttr is already set. The chain starts at wifi info and still
            // ends with loadMenu, even if hisiMenu is present.
            activity.showLoading();
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWifiInfo();
                }
            }, 400);
        } else if (hisiMenu == null) {
            // Reached only when deviceAttr is set and wifiKey is non-empty, so only the setting
            // values are fetched.
            activity.showLoading();
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMenu();
                }
            }, 400);
        }
    }

    /**
     * Takes back the edited setting values from any sub-screen opened with REQUEST_MENU. A
     * cancelled result, a missing intent or an empty "menu" extra leaves hisiMenu as it was.
     */
    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // All three checks must pass. Because the request code is shared, the code does not tell
        // which sub-screen returned.
        if (requestCode == REQUEST_MENU && resultCode == Activity.RESULT_OK && data != null) {
            String menu = data.getStringExtra("menu");
            if (!TextUtils.isEmpty(menu)) {
                // The parsed JSON replaces the whole model rather than single fields.
                this.hisiMenu = JSON.parseObject(menu, HisiMenu.class);
                // The adapter is rebuilt from the returned copy, with the current deviceAttr and
                // wifiKey, so every row reflects the sub-screen's changes and not just one.
                view.setMenus(hisiMenu, deviceAttr, wifiKey);
            }
        }
    }

    /**
     * First step of the chain. An error still moves on to wifi info, so the menu can load without
     * device attributes. A null success response moves on to wifi info the same way.
     */
    public void loadDeviceAttr() {
        // The indicator opened by release stays up through this step and the next. On a null
        // response deviceAttr keeps any earlier value.
        new DeviceAttrRequest(activity, new ResultCallback<HisiDeviceAttr>() {
            @Override
            public void onSuccess(HisiDeviceAttr response) {
                if (response != null) {
                    deviceAttr = response;
                }
                // loadWifiInfo is called after the optional store, so loadMenu later rebuilds the
                // adapter with the newest deviceAttr.
                loadWifiInfo();
            }

            @Override
            public void onError(int code, String msg) {
                loadWifiInfo();
            }
        }).fetchDeviceAttr();
    }

    /**
     * Second step. Every outcome moves on to loadMenu.
     */
    public void loadWifiInfo() {
        // wifiKey is replaced only when the response carries a non-null key, so a failed or
        // keyless answer keeps the previous key, which may still be null.
        new WifiStatusRequest(activity, new ResultCallback<HisiWifiInfo>() {
            @Override
            public void onSuccess(HisiWifiInfo response) {
                if (response != null && response.getWifikey() != null) {
                    wifiKey = response.getWifikey();
                }
                // The key is stored before the call, so loadMenu passes the fresh key to the
                // adapter.
                loadMenu();
            }

            @Override
            public void onError(int code, String msg) {
                loadMenu();
            }
        }).fetchWifiStatus();
    }

    /**
     * Last step of the chain. A null result or an error shows the connection error toast and
     * leaves hisiMenu and the adapter unchanged.
     */
    public void loadMenu() {
        new MenuRequest(activity, new ResultCallback<HisiMenu>() {
            @Override
            public void onSuccess(HisiMenu data) {
                // The indicator is hidden first so that it closes on both branches below.
                activity.hideLoadingDialog();
                if (data == null) {
                    activity.showToast(activity.getString(R.string.dc_connect_device_error));
                } else {
                    hisiMenu = data;
                    // The adapter gets whatever deviceAttr and wifiKey the earlier steps left, and
                    // either one may be null if its fetch failed.
                    view.setMenus(hisiMenu, deviceAttr, wifiKey);
                }
            }

            @Override
            public void onError(int code, String msg) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.dc_connect_device_error));
            }
        }).fetchMenu();
    }

    /**
     * Called by the adapter with the new value and its row. Rows that open a sub-screen send
     * nothing and wait for handleResult; the time-lapse, rear sensor, rear view and stream-media
     * parking threshold rows may run a check request before the write.
     */
    @Override
    public void onSettingSelected(final String value, final SettingMenu menu) {
        // SD format uses the presenter's own dialog and the advanced row only opens a screen, so
        // both skip the activity's indicator. Every other row opens it here, and each path below
        // closes it again.
        if (menu != SettingMenu.SD_FORMAT && menu != SettingMenu.ADVANCED_SETTING)
            activity.showLoading();
        // Index of the first matching entry in menuItems, or -1 if the row is not in it. It is
        // final so the callbacks below can refresh that row.
        final int position = menuItems.indexOf(menu);
        switch (menu) {
            // Pattern shared by most write rows: hide the indicator, then on true store the value
            // in its hisiMenu field, refresh the row and show the success toast; on false or on an
            // error, show only the failure toast and leave the model untouched.
            case WIFI_SETTING:
                new SetStringRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            // The model is changed only after the device accepts, here in the
                            // wifibootenable field.
                            hisiMenu.setWifibootenable(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // Boot music follows the shared write pattern and is stored in bootmusic.
            case BOOT_MUSIC:
                new SetBootMusicRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setBootmusic(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // The audio-in mute flag follows the shared write pattern and is stored in
            // audioin_mute.
            case AUDIO:
                new SetAudioMuteRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setAudioin_mute(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // The screen auto-sleep time is stored in screenautosleep_time after a true reply.
            case SCREEN_POWER_DOWN_TIME:
                new SetScreenSleepTimeRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setScreenautosleep_time(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // sendRequest carries nothing from the adapter, so value is unused in this row.
            case SYSTEMTIME:
                new SetSystemTimeRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            // Device clock now follows the phone, so show the phone's current time
                            Calendar manager = Calendar.getInstance();
                            // The pattern yields 14 digits: four for the year, then two each for
                            // month, day, 24-hour hour, minute and second, taken from the phone's
                            // default time zone.
                            String strToday = new SimpleDateFormat("yyyyMMddHHmmss").format(manager.getTime());
                            // deviceAttr is null if its fetch failed. In that case nothing is
                            // stored, but the row is still refreshed and the success toast shown.
                            if (deviceAttr != null) {
                                deviceAttr.setDevts(strToday);
                            }

                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest();
                break;
            // Collision sensitivity follows the shared write pattern and is stored in
            // collision_level.
            case GSENSOR:
                new SetCollisionLevelRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setCollision_level(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // Volume follows the shared write pattern and is stored in volume.
            case VOLUME:
                new SetVolumeRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setVolume(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            case TIME_LAPSE:
                // Turning time-lapse on first checks the parking wire and tells the user about it
                if ("1".equals(value)) {
                    // The check's callback closes the indicator before any dialog appears. On
                    // true, the user must tap the dialog button to go on, and that tap reopens the
                    // indicator before setLapseRecord; on false, only the warning is shown and
                    // nothing is written. Any value other than "1", including null, skips the
                    // check and writes at once.
                    new ParkingWireRequest(activity, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            activity.hideLoadingDialog();
                            MessageDialog messageDialog = new MessageDialog(activity);
                            if (success) {
                                messageDialog.setMessage(activity.getString(R.string.dc_parking_wire_open_alert));
                                messageDialog.setSingleButton(activity.getString(R.string.know), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.showLoading();
                                        setLapseRecord(value, position);
                                    }
                                });
                                messageDialog.show();
                            } else {
                                messageDialog.setMessage(activity.getString(R.string.dc_parking_wire_close_alert));
                                messageDialog.setSingleButton(activity.getString(R.string.know), null);
                                messageDialog.show();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }).fetchParkingWire();
                } else {
                    setLapseRecord(value, position);
                }
                break;
            case SD_FORMAT:
                // The activity indicator was skipped at the top for this row, and the presenter's
                // dialog with the formatting message shows progress instead.
                activity.hideLoadingDialog();
                showLoading(activity.getString(R.string.dc_sd_formating));
                // The screen is kept on while formatting. Both callbacks turn this off and dismiss
                // the dialog, so neither outcome leaves either one set.
                activity.getWindow().getDecorView().setKeepScreenOn(true);
                new SimpleRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        hideLoading();
                        activity.getWindow().getDecorView().setKeepScreenOn(false);
                        activity.showToast(activity.getString(R.string.dc_sd_format_success));
                    }

                    // A format failure shows a dialog the user must acknowledge, not a passing
                    // toast.
                    @Override
                    public void onError(int code, String msg) {
                        hideLoading();
                        activity.getWindow().getDecorView().setKeepScreenOn(false);
                        MessageDialog messageDialog = new MessageDialog(activity);
                        messageDialog.setMessage(activity.getString(R.string.dc_sd_format_fail));
                        messageDialog.setSingleButton(activity.getString(R.string.know), null);
                        messageDialog.show();
                    }
                }).sendRequest();
                break;
            case RESET:
                // Reset runs through LockRequest.triggerLock with the screen kept on. Both
                // outcomes clear keep-screen-on and close the indicator opened at the top, and
                // they differ only in the toast shown.
                activity.getWindow().getDecorView().setKeepScreenOn(true);
                new LockRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        activity.getWindow().getDecorView().setKeepScreenOn(false);
                        activity.showToast(activity.getString(R.string.dc_set_factory_reset_success));
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.getWindow().getDecorView().setKeepScreenOn(false);
                        activity.showToast(activity.getString(R.string.dc_set_factory_reset_error));
                    }
                }).triggerLock();
                break;
            // Sub-screen rows close the indicator at once, send hisiMenu as JSON in the "menu"
            // extra and start the screen for REQUEST_MENU; the edited copy comes back through
            // handleResult.
            case VIDEO_SETTING:
                activity.hideLoadingDialog();
                Intent videoInent = activity.createDeviceIntent(VideoSettingActivity.class);
                videoInent.putExtra("menu", JSON.toJSONString(hisiMenu));
                activity.startActivityForResult(videoInent, REQUEST_MENU);
                break;
            // The parking monitor screen uses the same hand-off as the video row.
            case PARK_MONITORING:
                activity.hideLoadingDialog();
                Intent parkmonitorseInent = activity.createDeviceIntent(ParkMonitorSettingActivity.class);
                parkmonitorseInent.putExtra("menu", JSON.toJSONString(hisiMenu));
                activity.startActivityForResult(parkmonitorseInent, REQUEST_MENU);
                break;
            // The ADAS screen uses the same hand-off, with the same request code and extra name.
            case ADAS:
                activity.hideLoadingDialog();
                Intent adasIntent = activity.createDeviceIntent(AdasSettingActivity.class);
                adasIntent.putExtra("menu", JSON.toJSONString(hisiMenu));
                activity.startActivityForResult(adasIntent, REQUEST_MENU);
                break;
            // The electronic dog screen uses the same hand-off.
            case ELECTRONIC_DOG:
                activity.hideLoadingDialog();
                Intent electInent = activity.createDeviceIntent(ElectronicDogSettingActivity.class);
                electInent.putExtra("menu", JSON.toJSONString(hisiMenu));
                activity.startActivityForResult(electInent, REQUEST_MENU);
                break;
            // Voice control follows the shared write pattern and is stored in voicecontrolenable.
            case VOICE_CONTROL:
                new SetVoiceControlRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setVoicecontrolenable(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // This row follows the shared write pattern and is stored in P1N0enable.
            case P1N:
                new SetP1nEnableRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setP1N0enable(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            case BACKSENSORREC:
                // Turning it off is sent directly; turning it on requires the rear sensor check first
                if ("0".equals(value)) {
                    // In both write paths of this row, any success callback stores the value and
                    // refreshes the row; only onError shows the failure toast.
                    new SetBackSensorRecRequest(activity, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            activity.hideLoadingDialog();
                            hisiMenu.setBacksensorrec(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        }

                        @Override
                        public void onError(int code, String msg) {
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }).applySetting(value);
                } else {
                    // The indicator opened at the top stays up across the sensor check and the
                    // write. It closes only in the write's callbacks, on a false check, or on an
                    // error from the check.
                    new BackSensorRequest(activity, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if (success) {
                                new SetBackSensorRecRequest(activity, new ResultCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean success) {
                                        activity.hideLoadingDialog();
                                        hisiMenu.setBacksensorrec(value);
                                        view.notifyItemChanged(position);
                                        activity.showToast(activity.getString(R.string.modify_success));
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        activity.hideLoadingDialog();
                                        activity.showToast(activity.getString(R.string.modify_fail));
                                    }
                                }).applySetting(value);
                            } else {
                                // When the check reports no rear sensor, nothing is written and a
                                // dialog tells the user why.
                                activity.hideLoadingDialog();
                                MessageDialog messageDialog = new MessageDialog(activity);
                                messageDialog.setMessage(activity.getString(R.string.dc_backsensor_fail));
                                messageDialog.setSingleButton(activity.getString(R.string.know), null);
                                messageDialog.show();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }).fetchBackSensor();
                }
                break;
            case REARVIEW:
                // Uses the same two paths as the rear sensor recording row: "0" is written at
                // once, any other value first needs BackSensorRequest to report true, and a false
                // answer shows the rear view failure dialog.
                if ("0".equals(value)) {
                    new SetRearviewRequest(activity, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            activity.hideLoadingDialog();
                            hisiMenu.setRearview(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        }

                        @Override
                        public void onError(int code, String msg) {
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }).applySetting(value);
                } else {
                    new BackSensorRequest(activity, new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean success) {
                            if (success) {
                                new SetRearviewRequest(activity, new ResultCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean success) {
                                        activity.hideLoadingDialog();
                                        hisiMenu.setRearview(value);
                                        view.notifyItemChanged(position);
                                        activity.showToast(activity.getString(R.string.modify_success));
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        activity.hideLoadingDialog();
                                        activity.showToast(activity.getString(R.string.modify_fail));
                                    }
                                }).applySetting(value);
                            } else {
                                activity.hideLoadingDialog();
                                MessageDialog messageDialog = new MessageDialog(activity);
                                messageDialog.setMessage(activity.getString(R.string.dc_rearview_fail));
                                messageDialog.setSingleButton(activity.getString(R.string.know), null);
                                messageDialog.show();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }).fetchBackSensor();
                }
                break;
            // Opens the advanced screen with the model under "hisi_menu" and the wifi key under
            // "wifi", not the "menu" extra the other sub-screens get. Its result still comes back
            // through the same request code.
            case ADVANCED_SETTING:
                activity.hideLoadingDialog();
                Intent videoIntent = activity.createDeviceIntent(AdvancedSettingActivity.class);
                videoIntent.putExtra("hisi_menu", JSON.toJSONString(hisiMenu));
                videoIntent.putExtra("wifi", wifiKey);
                activity.startActivityForResult(videoIntent, REQUEST_MENU);
                break;
            // Recording split time follows the shared write pattern and is stored in splittime.
            case RECORD_TIME:
                new SetSplitTimeRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setSplittime(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // Only the stream-media platform checks the parking wire, and only for a threshold
            // other than "0". "0" and every other platform write straight away.
            case PARK_MONITOR_THRESHOLD:
                if ("MAIStreamMediaDashCam".equals(activity.getPlatform())) {
                    if (!"0".equals(value)) {
                        // On true, the indicator stays open into setParkingThreshold, whose
                        // callbacks close it. On false, nothing is written and the wire warning
                        // dialog is shown.
                        new ParkingWireRequest(activity, new ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean success) {
                                if (success) {
                                    setParkingThreshold(value, position);
                                } else {
                                    activity.hideLoadingDialog();
                                    MessageDialog messageDialog = new MessageDialog(activity);
                                    messageDialog.setMessage(activity.getString(R.string.dc_parking_wire_close_alert_0009));
                                    messageDialog.setSingleButton(activity.getString(R.string.know), null);
                                    messageDialog.show();
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                activity.hideLoadingDialog();
                                activity.showToast(activity.getString(R.string.modify_fail));
                            }
                        }).fetchParkingWire();
                    } else {
                        setParkingThreshold(value, position);
                    }
                } else {
                    setParkingThreshold(value, position);
                }
                break;
            // The parking entry time follows the shared write pattern and is stored in
            // parking_entertime.
            case PARK_MONITOR_ENTERTIME:
                new SetParkingEnterTimeRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setParking_entertime(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // WDR follows the shared write pattern and is stored in wdr_enable.
            case WDR:
                new SetWdrRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setWdr_enable(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // The fatigue driving row writes through SetCarWarningRequest and stores the value in
            // car_warning.
            case FATIGUE_DRIVING:
                new SetCarWarningRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setCar_warning(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            case VOICE_LANGUAGE:
                // The indicator is closed before the language request is sent, so this write runs
                // without it. The callbacks still call hideLoadingDialog, and a true reply stores
                // language_default.
                activity.hideLoadingDialog();
                new SetVoiceLanguageRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setLanguage_default(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // LCD brightness follows the shared write pattern and is stored in lcdbrightness.
            case SCREEN_BRIGHTLNESS:
                new SetLcdBrightnessRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setLcdbrightness(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;

            // The screensaver time follows the shared write pattern and is stored in
            // screensaver_time.
            case SCREEN_SAVER:
                new SetScreenSaverTimeRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        activity.hideLoadingDialog();
                        if (success) {
                            hisiMenu.setScreensaver_time(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).applySetting(value);
                break;
            // Rows without their own case also land here, such as separators, group headers and
            // the about row.
            default:
                // a row with nothing to send (the watermark here) closes the indicator it opened
                activity.hideLoadingDialog();
                break;
        }
    }

    /**
     * Dismisses any dialog still open rather than stacking a second one, then shows a new one with
     * the given message that is marked not cancellable.
     */
    public void showLoading(String message) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CircleProgressDialog(activity);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    /**
     * Dismisses and clears the dialog. A second call finds the field null and does nothing.
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shared time-lapse write, used at once for any value other than "1" and after the parking
     * wire dialog for "1". Only a true reply stores lapserec_on and refreshes the row at the given
     * position.
     */
    private void setLapseRecord(final String value, final int position) {
        new SetLapseRecordRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                activity.hideLoadingDialog();
                if (success) {
                    hisiMenu.setLapserec_on(value);
                    view.notifyItemChanged(position);
                    activity.showToast(activity.getString(R.string.modify_success));
                } else {
                    activity.showToast(activity.getString(R.string.modify_fail));
                }
            }

            @Override
            public void onError(int code, String msg) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.modify_fail));
            }
        }).applySetting(value);
    }

    /**
     * Shared parking threshold write, reached directly or after a true parking wire check. Only a
     * true reply stores parking_threshold and refreshes the row, and every outcome closes the
     * indicator.
     */
    private void setParkingThreshold(final String value, final int position) {
        new SetParkingThresholdRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                activity.hideLoadingDialog();
                if (success) {
                    hisiMenu.setParking_threshold(value);
                    view.notifyItemChanged(position);
                    activity.showToast(activity.getString(R.string.modify_success));
                } else {
                    activity.showToast(activity.getString(R.string.modify_fail));
                }
            }

            @Override
            public void onError(int code, String msg) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.modify_fail));
            }
        }).applySetting(value);
    }


}
