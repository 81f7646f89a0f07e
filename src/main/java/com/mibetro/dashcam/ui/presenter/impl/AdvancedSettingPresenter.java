/*
 * Drives a dash-cam settings list: it chooses which setting rows to show for the connected
 * device's platform and firmware, loads the device's current values, and sends each change the
 * user makes back to the device. Loading is a chain started by release(): timestamp, then
 * wifiPassport, then the settings object. Each step goes on to the next even when it fails, and
 * the last step saves the values to the local device database and fills the adapter. Changes
 * arrive through onSettingSelected, which sends one request per setting and writes the new value
 * into the shared settings object only after the device accepts it. The menus, settings,
 * wifiPassport and timestamp fields are shared by all these callbacks, and the advanced sub-screen
 * is opened and its result read back through one request code.
 */
package com.mibetro.dashcam.ui.presenter.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mibetro.dashcam.R;
import com.mibetro.dashcam.network.api.StorageStatusRequest;
import com.mibetro.dashcam.network.api.ValueLookupRequest;
import com.mibetro.dashcam.network.api.ParamSetRequest;
import com.mibetro.dashcam.network.api.ParamQueryRequest;
import com.mibetro.dashcam.network.api.ConfigSetRequest;
import com.mibetro.dashcam.network.api.ConfigQueryRequest;
import com.mibetro.dashcam.network.api.FileListRequest;
import com.mibetro.dashcam.network.api.FormatRequest;
import com.mibetro.dashcam.network.api.RecordingSetRequest;
import com.mibetro.dashcam.network.api.RecordingQueryRequest;
import com.mibetro.dashcam.network.api.ResetRequest;
import com.mibetro.dashcam.network.api.UpgradeRequest;
import com.mibetro.dashcam.network.api.PhotoRequest;
import com.mibetro.dashcam.network.api.VideoRequest;
import com.mibetro.dashcam.network.api.TimeSyncRequest;
import com.mibetro.dashcam.network.api.WifiRequest;
import com.mibetro.dashcam.network.api.PlaybackRequest;
import com.mibetro.dashcam.network.api.DeleteRequest;
import com.mibetro.dashcam.network.api.OkResponseRequest;
import com.mibetro.dashcam.network.api.ConfigValueRequest;
import com.mibetro.dashcam.network.api.ResetTask;
import com.mibetro.dashcam.network.api.MenuSettingsFetcher;
import com.mibetro.dashcam.network.api.TimestampLoader;
import com.mibetro.dashcam.network.api.WifiPassportQueryTask;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.CarDVTimestamp;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.model.SettingMenu;
import com.mibetro.dashcam.ui.activity.AdvancedSettingActivity;
import com.mibetro.dashcam.ui.activity.BaseDeviceActivity;
import com.mibetro.dashcam.ui.activity.DeviceSettingActivity;
import com.mibetro.dashcam.ui.adapter.SettingsAdapter;
import com.mibetro.dashcam.ui.presenter.ActivityResultPresenter;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the adapter's change listener and as the activity's result handler, so both user picks
 * and returned sub-screen results land here. Callbacks read fields such as settings and timestamp
 * when they fire, so they see any value stored after the request was sent.
 */
public class AdvancedSettingPresenter implements SettingsAdapter.SettingChangeListener, ActivityResultPresenter {

    /**
     * Request code passed to startActivityForResult for the advanced sub-screen; handleResult
     * ignores any result that carries a different code.
     */
    private static final int REQUEST_ADVANCED_SETTING = 1;
    /**
     * Typed as the base activity so both constructors can store their own subclass. It supplies
     * the platform checks, loading dialog, toasts, the handler used for delays, and the getBssid()
     * key for database lookups.
     */
    private BaseDeviceActivity activity;
    private SettingsAdapter view;
    /**
     * Rows in the order they were added. The adapter receives the result of
     * DashCamUtils.filterSettingMenus on this list, while onSettingSelected looks up row positions
     * in the list itself.
     */
    private List<SettingMenu> menus = new ArrayList<>();
    /**
     * Latest values known for the device. It is replaced by loadSettings or handleResult, and
     * single fields are changed only after the device confirms a change. The DeviceSettingActivity
     * constructor leaves it null until one of those fills it.
     */
    private MenuSettings settings;
    /**
     * Passed to the view together with settings. A null or empty value makes release() start the
     * chain at loadWifiPassport.
     */
    private String wifiPassport;
    /**
     * Device clock as last read or set. It stays null until loadTimestamp stores a non-null
     * result, and release() treats null as the reason to start from the first loading step.
     */
    private CarDVTimestamp timestamp;

    /**
     * Builds the rows of the advanced sub-screen, taking settings and wifiPassport from the
     * activity that opened it (see the ADVANCED_SETTING case). Only the platform tested below gets
     * rows. For any other platform the list stays empty, and the view receives whatever
     * filterSettingMenus returns for an empty list.
     */
    public AdvancedSettingPresenter(AdvancedSettingActivity activity, SettingsAdapter view) {
        this.activity = activity;
        // The advanced screen takes its settings from its activity at once, so unlike the other
        // constructor it can hold values before release() runs. release() still refetches
        // everything, because timestamp is null here.
        this.settings = activity.getMenuSettings();
        this.wifiPassport = activity.getWifi();
        this.view = view;
        this.view.setSettingChangeListener(this);
        // The same platform string appears in the other constructor and in refreshMenus, where
        // ADVANCED_SETTING is one of its rows; this constructor builds the rows behind that entry.
        if ("MAIDashCam1s".equals(this.activity.getPlatform())) {
            this.menus.add(SettingMenu.BG_LINE);
            this.menus.add(SettingMenu.WIFI_SETTING);
            this.menus.add(SettingMenu.BOOT_MUSIC);
            this.menus.add(SettingMenu.VIDEO_QUALITY);
            this.menus.add(SettingMenu.GSENSOR);
            this.menus.add(SettingMenu.PARK_MONITORING_ACC);
            this.menus.add(SettingMenu.PARK_MONITOR_ENTERTIME);
            this.menus.add(SettingMenu.TIME_LAPSE);
            this.menus.add(SettingMenu.WDR);
            this.menus.add(SettingMenu.LOGO_WATER_MARK);
            this.menus.add(SettingMenu.P1N);
            this.menus.add(SettingMenu.SET_WIFI_PASSPORT);
        }
        // menus keeps every row added above for position lookups, and only the filtered result
        // goes to the adapter.
        this.view.setMenus(DashCamUtils.filterSettingMenus(activity, menus));
    }

    /**
     * Builds the main settings rows. settings and wifiPassport are not set here, so settings stays
     * null until loadSettings or handleResult fills it. Every branch starts with BG_LINE, and the
     * final else branch covers any platform string not matched by the others.
     */
    public AdvancedSettingPresenter(DeviceSettingActivity activity, SettingsAdapter view) {
        this.activity = activity;
        this.view = view;
        this.view.setSettingChangeListener(this);
        // Stored record for this device, keyed by getBssid(). The code treats a null record as
        // unknown firmware and leaves out every row that depends on the firmware version.
        DBDeviceInfo deviceInfo = DeviceDatabase.getInstance(this.activity).getDeviceInfo(this.activity.getBssid());
        // BG_LINE is added before the platform branches, so it is always the row at index 0 of
        // menus in this constructor.
        this.menus.add(SettingMenu.BG_LINE);
        if ("MJDashCam".equals(this.activity.getPlatform())) {
            this.menus.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
            this.menus.add(SettingMenu.GSENSOR);
          // WIFI_SETTING is added only when a record exists and CommonUtils.isVersionLess does not
          // report its firmware as older than 1.0.11. A missing record hides the row.
          if (deviceInfo != null && !CommonUtils.isVersionLess(deviceInfo.getFWversion(),"1.0.11")) {
            this.menus.add(SettingMenu.WIFI_SETTING);
          }

            this.menus.add(SettingMenu.SYSTEMTIME);
        } else if ("MJMirrorDashCam".equals(this.activity.getPlatform())) {
            this.menus.add(SettingMenu.WIFI_SETTING);
            this.menus.add(SettingMenu.SET_WIFI_PASSPORT);
            this.menus.add(SettingMenu.GSENSOR);
            this.menus.add(SettingMenu.AUDIO);
            this.menus.add(SettingMenu.VOLUME);
            this.menus.add(SettingMenu.VOICE_CONTROL);
            this.menus.add(SettingMenu.VIDEO_QUALITY);
            this.menus.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
            this.menus.add(SettingMenu.SYSTEMTIME);
            this.menus.add(SettingMenu.ABOUT);
        } else if ("MJDashCam1s".equals(this.activity.getPlatform())) {
            this.menus.add(SettingMenu.BOOT_MUSIC);
            this.menus.add(SettingMenu.AUDIO);
            this.menus.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
            this.menus.add(SettingMenu.SYSTEMTIME);
            this.menus.add(SettingMenu.GSENSOR);
            this.menus.add(SettingMenu.VOLUME);
            this.menus.add(SettingMenu.VOICE_CONTROL);
            this.menus.add(SettingMenu.VIDEO_QUALITY);
            this.menus.add(SettingMenu.SET_WIFI_PASSPORT);
            this.menus.add(SettingMenu.PARK_MONITORING);
            this.menus.add(SettingMenu.SD_STATUS);
            this.menus.add(SettingMenu.RESET);
            this.menus.add(SettingMenu.ABOUT);
        } else if ("MAIDashCam1s".equals(this.activity.getPlatform())) {
            this.menus.add(SettingMenu.AUDIO);
            this.menus.add(SettingMenu.VOICE_CONTROL);
            this.menus.add(SettingMenu.VOLUME);
            this.menus.add(SettingMenu.RECORD_TIME);
            this.menus.add(SettingMenu.SYSTEMTIME);
            this.menus.add(SettingMenu.ADVANCED_SETTING);
            this.menus.add(SettingMenu.SD_STATUS);
            this.menus.add(SettingMenu.RESET);
            this.menus.add(SettingMenu.VOICE_LANGUAGE);
            this.menus.add(SettingMenu.ABOUT);
        } else if ("MaiDashCamLowCostDown".equals(this.activity.getPlatform())) {
            this.menus.add(SettingMenu.WIFI_SETTING);
            this.menus.add(SettingMenu.BOOT_MUSIC);
            this.menus.add(SettingMenu.VOICE_CONTROL);
            this.menus.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
            this.menus.add(SettingMenu.VOLUME);
            this.menus.add(SettingMenu.SYSTEMTIME);
            this.menus.add(SettingMenu.RECORD_TIME);
            this.menus.add(SettingMenu.GSENSOR);
            this.menus.add(SettingMenu.PARK_MONITORING);
            this.menus.add(SettingMenu.TIME_LAPSE);
            this.menus.add(SettingMenu.PARK_MONITOR_ENTERTIME);
            this.menus.add(SettingMenu.WDR);
            this.menus.add(SettingMenu.P1N);
            this.menus.add(SettingMenu.VOICE_LANGUAGE);
            this.menus.add(SettingMenu.SD_FORMAT);
            this.menus.add(SettingMenu.RESET);
            this.menus.add(SettingMenu.ABOUT);
        } else {
            // Fallback for any platform string not matched above. Two of its rows depend on the
            // firmware version through DashCamUtils helpers.
            this.menus.add(SettingMenu.WIFI_SETTING);
            this.menus.add(SettingMenu.SET_WIFI_PASSPORT);
            this.menus.add(SettingMenu.GSENSOR);
            this.menus.add(SettingMenu.AUDIO);
            this.menus.add(SettingMenu.VOLUME);
            // Without a stored record neither VOICE_CONTROL nor VIDEO_QUALITY is added, so the
            // list is two rows shorter than with a record that passes both checks.
            if (deviceInfo != null && DashCamUtils.isVersionAtLeast100(deviceInfo.getFWversion())) {
                this.menus.add(SettingMenu.VOICE_CONTROL);
            }
            if (deviceInfo != null && DashCamUtils.isVersionAtLeast0033(deviceInfo.getFWversion())) {
                this.menus.add(SettingMenu.VIDEO_QUALITY);
            }
            this.menus.add(SettingMenu.SYSTEMTIME);
            this.menus.add(SettingMenu.CAMERA_CALIBRATE);
            this.menus.add(SettingMenu.SD_STATUS);
            this.menus.add(SettingMenu.RESET);
            this.menus.add(SettingMenu.ABOUT);
        }
        this.view.setMenus(DashCamUtils.filterSettingMenus(activity, menus));
    }

    /**
     * Starts the loading chain at the first missing piece, checked in the order timestamp,
     * wifiPassport, settings. Each step calls the next, so starting at loadTimestamp also fetches
     * the passport and the settings, while starting later skips the earlier steps. When all three
     * are already present, nothing is sent and no loading dialog is shown. The dialog shown here
     * is hidden only by the callbacks of loadSettings, where every started chain ends.
     */
    @Override
    public void release() {
        // Neither constructor sets timestamp, so unless loadTimestamp has already stored one, this
        // branch is taken and all three steps run.
        if (this.timestamp == null) {
            this.activity.showLoading();
            // Posting through activity.handler runs the load 400 ms later on that handler, after
            // release() has returned.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTimestamp();
                }
            }, 400);
        } else if (TextUtils.isEmpty(this.wifiPassport)) {
            this.activity.showLoading();
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWifiPassport();
                }
            }, 400);
        } else if (this.settings == null) {
            this.activity.showLoading();
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadSettings();
                }
            }, 400);
        }
    }

    /**
     * Reads back the sub-screen's result: a JSON form of MenuSettings under the "menu" extra, the
     * same key the ADVANCED_SETTING case uses when it starts the screen. A cancelled result,
     * another request code, missing data or an empty string leaves settings as it was.
     */
    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADVANCED_SETTING && resultCode == Activity.RESULT_OK && data != null) {
            String settingsJson = data.getStringExtra("menu");
            if (!TextUtils.isEmpty(settingsJson)) {
                // Replaces the whole settings object instead of merging, so any field the JSON
                // lacks is whatever parseObject leaves unset. wifiPassport is not read back; the
                // presenter's current value is passed on.
                this.settings = JSON.parseObject(settingsJson, MenuSettings.class);
                this.view.setSettings(settings, wifiPassport);
            }
        }
    }

    /**
     * First step of the loading chain. Either outcome moves on to loadWifiPassport, so a device
     * that cannot report its clock still gets its passport and settings loaded.
     */
    public void loadTimestamp() {
        new TimestampLoader(activity, new ResultCallback<CarDVTimestamp>() {
            @Override
            public void onSuccess(CarDVTimestamp timeStamp) {
                // A null result still continues the chain but keeps the timestamp already held,
                // which is null on a first run.
                if (timeStamp != null) {
                    timestamp = timeStamp;
                }
                loadWifiPassport();
            }

            @Override
            public void onError(int i, String s) {
                loadWifiPassport();
            }
        }).execute();
    }

    /**
     * Second step of the chain. A success stores the string exactly as returned, even if empty or
     * null, and an error keeps the previous value; both continue to loadSettings.
     */
    public void loadWifiPassport() {
        new WifiPassportQueryTask(this.activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                wifiPassport = s;
                loadSettings();
            }

            @Override
            public void onError(int i, String s) {
                loadSettings();
            }
        }).execute();
    }

    /**
     * Last step of the chain, and the one that closes the loading dialog on every outcome. On a
     * non-null result it merges the values into the device's database record, saves it, and hands
     * settings, timestamp and wifiPassport to the view. A null result or an error shows the
     * connection error toast and leaves settings unchanged.
     */
    public void loadSettings() {
        new MenuSettingsFetcher(this.activity, new ResultCallback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings menuSettings) {
                // The dialog is hidden before the result is checked, so it closes whether or not
                // the device sent usable values.
                activity.hideLoadingDialog();
                if (menuSettings != null) {
                    settings = menuSettings;
                    // The value from getBssid() is used as the key for the device record, as
                    // in the constructor.
                    DBDeviceInfo info = DeviceDatabase.getInstance(activity).getDeviceInfo(activity.getBssid());
                    // A device with no record gets a new one keyed by the same getBssid() value.
                    // The save below then stores it, so the next constructor run can check its
                    // firmware version.
                    if (info == null) {
                        info = new DBDeviceInfo();
                        info.setBssid(activity.getBssid());
                    }
                    // Each field is copied only when the device sent a non-empty value, so a blank
                    // reply never overwrites what the record already holds. For example, an empty
                    // LCDPower keeps the stored one, while a non-empty GSensor replaces the old
                    // value.
                    if (!TextUtils.isEmpty(settings.getLCDPower())) {
                        info.setLCDPower(settings.getLCDPower());
                    }
                    if (!TextUtils.isEmpty(settings.getGSensor())) {
                        info.setGSensor(settings.getGSensor());
                    }
                    if (!TextUtils.isEmpty(settings.getFWversion())) {
                        info.setFWversion(settings.getFWversion());
                    }
                    if (settings.getFWversionDate() != null) {
                        info.setFWversionDate(settings.getFWversionDate());
                    }
                    if (!TextUtils.isEmpty(settings.getApkPwrOnWifi())) {
                        info.setApkPwrOnWifi(settings.getApkPwrOnWifi());
                    }
                    if (!TextUtils.isEmpty(settings.getApkLanguage())) {
                        info.setApkLanguage(settings.getApkLanguage());
                    }
                    if (!TextUtils.isEmpty(settings.getApkTFStatus())) {
                        info.setApkTFStatus(settings.getApkTFStatus());
                    }
                    if (!TextUtils.isEmpty(settings.getApkEventStorageAvailable())) {
                        info.setApkEventStorageAvailable(settings.getApkEventStorageAvailable());
                    }
                    if (!TextUtils.isEmpty(settings.getApkNormalStorageAvailable())) {
                        info.setApkNormalStorageAvailable(settings.getApkNormalStorageAvailable());
                    }
                    // The timestamp from the first step, if there is one, goes into the record
                    // through its getDate() value.
                    if (timestamp != null) {
                        info.setTimestamp(timestamp.getDate());
                    }
                    // Saved on each successful load, so the record follows the latest values,
                    // including the firmware version the constructor checks when it chooses rows.
                    DeviceDatabase.getInstance(activity).saveDeviceInfo(info);
                    // This is the only place the timestamp reaches the view; handleResult passes
                    // only settings and wifiPassport.
                    view.setSettingsWithTimestamp(settings, timestamp, wifiPassport);
                } else {
                    // A successful call that returns no settings is treated the same as a
                    // connection error.
                    activity.showToast(activity.getString(R.string.dc_connect_device_error));
                }
            }

            @Override
            public void onError(int i, String s) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.dc_connect_device_error));
            }
        }).execute();
    }

    /**
     * Applies one user change: value is the new setting as the adapter supplies it, and menu
     * chooses which request carries it. Except for ADVANCED_SETTING, each case shows the loading
     * dialog first, and each of its exits hides it again, either directly or through setTimelapse,
     * setParkMonitoring or dismissLoading. A case writes value into settings and refreshes its row
     * only after the device answers true. A false answer or an error leaves settings untouched and
     * shows a failure toast.
     */
    @Override
    public void onSettingSelected(final String value, final SettingMenu menu) {
        // ADVANCED_SETTING only opens another screen and sends no request, so no callback would
        // ever hide a dialog shown for it.
        if (menu != SettingMenu.ADVANCED_SETTING) {
            this.activity.showLoading();
        }
        // Index in this presenter's menus list, declared final so the callbacks can refresh that
        // row later. It is looked up once, before any request is sent.
        final int position = this.menus.indexOf(menu);
        switch (menu) {
            case SCREEN_POWER_DOWN_TIME:
                // Pattern shared by most of the cases below: the device's Boolean answer decides
                // between storing value and failing. Here a confirmed change updates LCDPower.
                new ConfigQueryRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        // aBoolean is unboxed here, as in every case below, and only a true answer
                        // changes settings.
                        if (aBoolean) {
                            settings.setLCDPower(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case WIFI_SETTING:
                // A confirmed change is stored in ApkPwrOnWifi, one of the fields loadSettings
                // copies into the database record.
                new ParamSetRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setApkPwrOnWifi(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case GSENSOR:
                new ConfigSetRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setGSensor(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case VIDEO_QUALITY:
                new WifiRequest(this.activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setApkRecQuality(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case AUDIO:
                new FormatRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setApkGetMic(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case VOLUME:
                new DeleteRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setApkGetVol(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case VOICE_CONTROL:
                new PhotoRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setApkGetSpeechSens(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            // The time request takes no argument. On success the cached timestamp is overwritten
            // with the phone's current local time, so the row can show the new time without
            // reading it from the device again.
            case SYSTEMTIME:
                new TimeSyncRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            Calendar calendar = Calendar.getInstance();
                            // Because every field is separated by a dash and the string is split
                            // on dashes, this always yields six strings: index 0 year, 1 month, 2
                            // day, 3 hour, 4 minute, 5 second, each zero-padded to the pattern's
                            // width. A time of 9:05:07 gives "09", "05" and "07" at indices 3 to
                            // 5.
                            String[] new_timer = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(calendar.getTime()).split("-");
                            // When no timestamp was ever loaded there is nothing to update, so
                            // only the row refresh and the success toast follow.
                            if (timestamp != null) {
                                timestamp.setYear(new_timer[0]);
                                timestamp.setMonth(new_timer[1]);
                                timestamp.setDay(new_timer[2]);
                                timestamp.setHour(new_timer[3]);
                                timestamp.setMinute(new_timer[4]);
                                timestamp.setSecond(new_timer[5]);
                            }
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.dc_set_timeStamp_success));
                        } else {
                            activity.showToast(activity.getString(R.string.dc_set_timeStamp_error));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.dc_set_timeStamp_error));
                    }
                }).sendRequest();
                break;
            case RESET:
                // Keeps the screen on while the reset runs; both callbacks switch it back off
                // before anything else is shown.
                activity.getWindow().getDecorView().setKeepScreenOn(true);
                new ResetTask(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        activity.getWindow().getDecorView().setKeepScreenOn(false);
                        if (aBoolean) {
                            // On this platform a success shows a titled dialog with a confirm
                            // button, posted through activity.handler 2000 ms later, instead of a
                            // toast.
                            if ("MAIDashCam".equals(activity.getPlatform())){
                                activity.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        final MessageDialog messageDialog = new MessageDialog(activity);
                                        messageDialog.setTitle(activity.getString(R.string.dc_set_factory_reset_success_alert_title));
                                        messageDialog.setMessage(activity.getString(R.string.dc_set_factory_reset_success_alert));
                                        messageDialog.setSingleButton(activity.getString(R.string.confirm), null);
                                        messageDialog.show();
                                    }
                                },2000);
                            } else {
                                activity.showToast(activity.getString(R.string.dc_set_factory_reset_success));
                            }
                        } else {
                            activity.showToast(activity.getString(R.string.dc_set_factory_reset_error));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.getWindow().getDecorView().setKeepScreenOn(false);
                        activity.showToast(activity.getString(R.string.dc_set_factory_reset_error));
                    }
                }).execute();
                break;
            case BOOT_MUSIC:
                new ParamQueryRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setBootMusic(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            // Sends through the same request class and into the same ParkMonitoring field as
            // setParkMonitoring, but without the "YES" check that PARK_MONITORING_ACC runs first.
            case PARK_MONITORING:
                new RecordingQueryRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setParkMonitoring(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case ADVANCED_SETTING:
                // Passes the current settings as JSON and the wifiPassport to the sub-screen. Its
                // result comes back through handleResult under the same "menu" key and the
                // REQUEST_ADVANCED_SETTING code.
                Intent intent = this.activity.createDeviceIntent(AdvancedSettingActivity.class);
                intent.putExtra("menu", JSON.toJSONString(this.settings));
                intent.putExtra("wifi", this.wifiPassport);
                this.activity.startActivityForResult(intent, REQUEST_ADVANCED_SETTING);
                break;
            // A confirmed value is stored in PowerOffDelay.
            case PARK_MONITOR_ENTERTIME:
                new ResetRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setPowerOffDelay(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case WDR:
                // This request is started with execute(value) instead of sendRequest(value), but
                // its callbacks work the same way as in the other cases.
                new OkResponseRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setWDR(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).execute(value);
                break;
            case TIME_LAPSE:
                // Only switching to "ON" is checked first: ConfigValueRequest must answer "YES"
                // before setTimelapse sends the change. Any other value goes straight to
                // setTimelapse. During the check the loading dialog stays up, because the "YES"
                // path leaves hiding it to setTimelapse.
                if ("ON".equals(value)) {
                    new ConfigValueRequest(activity, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            // A "YES" answer passes value and the captured position on to
                            // setTimelapse, which hides the dialog when the device replies.
                            if ("YES".equals(s)) {
                                setTimelapse(value, position);
                            } else {
                                // Any answer other than "YES", including null, blocks the change:
                                // the loading dialog closes and an explanation dialog appears
                                // instead of the toast used for errors.
                                activity.hideLoadingDialog();
                                final MessageDialog messageDialog = new MessageDialog(activity);
                                messageDialog.setMessage(activity.getString(R.string.dc_time_lapse_fail));
                                messageDialog.setSingleButton(activity.getString(R.string.know), null);
                                messageDialog.show();
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }).execute();
                } else {
                    setTimelapse(value, position);
                }
                break;
            case RECORD_TIME:
                new UpgradeRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setLoopingVideo(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case VOICE_LANGUAGE:
                // A language change takes two requests: PlaybackRequest sends it, then a fresh
                // read of all settings follows. The loading dialog stays up across both.
                new PlaybackRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // A true answer leaves the dialog up for the second read, whose callbacks
                        // hide it.
                        if (aBoolean) {
                            new MenuSettingsFetcher(activity, new ResultCallback<MenuSettings>() {
                                @Override
                                public void onSuccess(MenuSettings menuSettings) {
                                    activity.hideLoadingDialog();
                                    if (menuSettings != null) {
                                        // Only the chosen language and the re-read speech
                                        // sensitivity go into settings. The rest of the fresh read
                                        // feeds refreshMenus, and the whole list is redrawn
                                        // instead of one row.
                                        settings.setApkLanguage(value);
                                        settings.setApkGetSpeechSens(menuSettings.getApkGetSpeechSens());
                                        activity.showToast(activity.getString(R.string.modify_success));
                                        // refreshMenus can replace this.menus, so later position
                                        // lookups in onSettingSelected use the new list.
                                        refreshMenus(menuSettings);
                                        view.notifyDataSetChanged();
                                    } else {
                                        activity.showToast(activity.getString(R.string.modify_fail));
                                    }
                                }

                                @Override
                                public void onError(int i, String s) {
                                    activity.hideLoadingDialog();
                                    activity.showToast(activity.getString(R.string.modify_fail));
                                }
                            }).execute();
                        } else {
                            // A false answer ends the change here, without the second read.
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case PARK_MONITORING_ACC:
                // Any value other than "OFF" needs the device to answer "YES" first, as with
                // TIME_LAPSE. "OFF" is sent straight away through setParkMonitoring, which stores
                // it in ParkMonitoring.
                if (!"OFF".equals(value)) {
                    new ConfigValueRequest(activity, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            if ("YES".equals(s)) {
                                setParkMonitoring(value, position);
                            } else {
                                activity.hideLoadingDialog();
                                final MessageDialog messageDialog = new MessageDialog(activity);
                                messageDialog.setMessage(activity.getString(R.string.dc_park_monitor_fail));
                                messageDialog.setSingleButton(activity.getString(R.string.know), null);
                                messageDialog.show();
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            activity.hideLoadingDialog();
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }).execute();
                } else {
                    setParkMonitoring(value, position);
                }
                break;
            case P1N:
                // A confirmed value is stored in P1N through RecordingSetRequest.
                new RecordingSetRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setP1N(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
            case SD_FORMAT:
                // StorageStatusRequest starts the format. A true answer hands off to polling with
                // a count of 0, and the loading dialog stays up until polling ends. A false answer
                // or an error ends at once through dismissLoading, with the format failure toast.
                new StorageStatusRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        if (aBoolean) {
                            formatSdCardWithRetry(0);
                        } else {
                            dismissLoading();
                            activity.showToast(activity.getString(R.string.dc_sd_format_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        dismissLoading();
                        activity.showToast(activity.getString(R.string.dc_sd_format_fail));
                    }
                }).sendRequest();
                break;
            case LOGO_WATER_MARK:
                // A confirmed value is stored in ApkTimeStampEn.
                new FileListRequest(activity, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        activity.hideLoadingDialog();
                        if (aBoolean) {
                            settings.setApkTimeStampEn(value);
                            view.notifyItemChanged(position);
                            activity.showToast(activity.getString(R.string.modify_success));
                        } else {
                            activity.showToast(activity.getString(R.string.modify_fail));
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                    }
                }).sendRequest(value);
                break;
        }
    }

    // Polls the card state every two seconds until it reports READY, giving up after a few attempts.
    private void formatSdCardWithRetry(final int retryCount) {
        // Counts start at 0, and a count above 5 stops. Calls with counts 0 to 5 each poll once
        // after a 2000 ms delay, and the call with count 6 fails without polling. That makes six
        // polls over about twelve seconds before the failure toast.
        if (retryCount > 5) {
            dismissLoading();
            activity.showToast(activity.getString(R.string.dc_sd_format_fail));
        } else {
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ValueLookupRequest(activity, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            // Only the exact string "READY" counts as done. Any other answer, null
                            // included, schedules the next poll with the count raised by one,
                            // while a request error stops at once with no retry.
                            if ("READY".equals(s)) {
                                dismissLoading();
                                activity.showToast(activity.getString(R.string.dc_sd_format_success));
                            } else {
                                // The retry calls this method again, which posts a new delayed
                                // poll, so no loop or thread waits between polls.
                                formatSdCardWithRetry(retryCount + 1);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            dismissLoading();
                            activity.showToast(activity.getString(R.string.dc_sd_format_fail));
                        }
                    }).sendRequest();
                }
            }, 2000);
        }
    }

    private void dismissLoading() {
        activity.hideLoadingDialog();
        activity.getWindow().getDecorView().setKeepScreenOn(false);
    }

    /**
     * Builds a row list from a fresh settings read and stores it in preferences; then, for one
     * platform, rebuilds this.menus. The stored list names, in a fixed order, each row whose
     * device value is non-empty, followed by eight rows that are always appended. For example, a
     * read with only LCDPower and GSensor set and a one-entry language list stores
     * SCREEN_POWER_DOWN_TIME, GSENSOR and the eight fixed rows, ten in all.
     */
    private void refreshMenus(MenuSettings menuSettings) {
        if (menuSettings != null) {
            // This local list shadows the field, so only the platform branch at the end changes
            // this.menus.
            List<SettingMenu> menus = new ArrayList<>();
            if (!TextUtils.isEmpty(menuSettings.getLCDPower())) {
                menus.add(SettingMenu.SCREEN_POWER_DOWN_TIME);
            }
            if (!TextUtils.isEmpty(menuSettings.getApkPwrOnWifi())) {
                menus.add(SettingMenu.WIFI_SETTING);
            }
            if (!TextUtils.isEmpty(menuSettings.getGSensor())) {
                menus.add(SettingMenu.GSENSOR);
            }
            if (!TextUtils.isEmpty(menuSettings.getApkRecQuality())) {
                menus.add(SettingMenu.VIDEO_QUALITY);
            }
            if (!TextUtils.isEmpty(menuSettings.getApkGetMic())) {
                menus.add(SettingMenu.AUDIO);
            }
            if (!TextUtils.isEmpty(menuSettings.getApkGetVol())) {
                menus.add(SettingMenu.VOLUME);
            }
            if (!TextUtils.isEmpty(menuSettings.getApkGetSpeechSens())) {
                menus.add(SettingMenu.VOICE_CONTROL);
            }
            if (!TextUtils.isEmpty(menuSettings.getBootMusic())) {
                menus.add(SettingMenu.BOOT_MUSIC);
            }
            // One non-empty ParkMonitoring value adds two rows, because the PARK_MONITORING case
            // and setParkMonitoring both write that one field.
            if (!TextUtils.isEmpty(menuSettings.getParkMonitoring())) {
                menus.add(SettingMenu.PARK_MONITORING);
                menus.add(SettingMenu.PARK_MONITORING_ACC);
            }
            if (!TextUtils.isEmpty(menuSettings.getPowerOffDelay())) {
                menus.add(SettingMenu.PARK_MONITOR_ENTERTIME);
            }
            if (!TextUtils.isEmpty(menuSettings.getTimelapse())) {
                menus.add(SettingMenu.TIME_LAPSE);
            }
            if (!TextUtils.isEmpty(menuSettings.getWDR())) {
                menus.add(SettingMenu.WDR);
            }
            if (!TextUtils.isEmpty(menuSettings.getP1N())) {
                menus.add(SettingMenu.P1N);
            }
            if (!TextUtils.isEmpty(menuSettings.getLoopingVideo())) {
                menus.add(SettingMenu.RECORD_TIME);
            }
            // VOICE_LANGUAGE is stored only when there is a choice, meaning a list of two or more
            // languages; a null list or a single entry leaves it out.
            if (menuSettings.getApkLanguageList() != null && menuSettings.getApkLanguageList().length > 1) {
                menus.add(SettingMenu.VOICE_LANGUAGE);
            }

            // These eight rows are appended on every call, whatever values were read.
            menus.add(SettingMenu.SET_WIFI_PASSPORT);
            menus.add(SettingMenu.SYSTEMTIME);
            menus.add(SettingMenu.CAMERA_CALIBRATE);
            menus.add(SettingMenu.SD_STATUS);
            menus.add(SettingMenu.RESET);
            menus.add(SettingMenu.ABOUT);
            menus.add(SettingMenu.SD_FORMAT);
            menus.add(SettingMenu.ADVANCED_SETTING);

            // The rows are stored as the JSON string that JSON.toJSONString produces for the list.
            String menuCache = JSON.toJSONString(menus);
            // The list is written only when getChannel() is non-null. The key comes from
            // DashCamUtils.getModelPrefix for the platform, so a later write for the same platform
            // uses the same key.
            if (this.activity.getChannel() != null) {
                PreferenceUtils.put(this.activity, DashCamUtils.getModelPrefix(this.activity.getPlatform()), menuCache);
            }
        }
        // This branch runs even when menuSettings is null. It resets this.menus to the same rows
        // the DeviceSettingActivity constructor adds for this platform and filters them again.
        if ("MAIDashCam1s".equals(activity.getPlatform())) {
            this.menus.clear();
            this.menus.add(SettingMenu.BG_LINE);
            this.menus.add(SettingMenu.AUDIO);
            this.menus.add(SettingMenu.VOICE_CONTROL);
            this.menus.add(SettingMenu.VOLUME);
            this.menus.add(SettingMenu.RECORD_TIME);
            this.menus.add(SettingMenu.SYSTEMTIME);
            this.menus.add(SettingMenu.ADVANCED_SETTING);
            this.menus.add(SettingMenu.SD_STATUS);
            this.menus.add(SettingMenu.RESET);
            this.menus.add(SettingMenu.VOICE_LANGUAGE);
            this.menus.add(SettingMenu.ABOUT);
            // From here this.menus holds the filtered list, not the unfiltered one the
            // constructors keep.
            this.menus = DashCamUtils.filterSettingMenus(activity, menus);
        }
    }

    /**
     * Sends a time-lapse value through VideoRequest and, on a true answer, stores it in Timelapse
     * and refreshes the row at position. It shows no loading dialog itself but hides it on every
     * outcome, so the caller must have shown it first, as onSettingSelected does.
     */
    public void setTimelapse(final String value, final int position) {
        new VideoRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                activity.hideLoadingDialog();
                if (aBoolean) {
                    settings.setTimelapse(value);
                    view.notifyItemChanged(position);
                    activity.showToast(activity.getString(R.string.modify_success));
                } else {
                    activity.showToast(activity.getString(R.string.modify_fail));
                }
            }

            @Override
            public void onError(int i, String s) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.modify_fail));
            }
        }).sendRequest(value);
    }

    /**
     * Same flow as setTimelapse, but through RecordingQueryRequest and the ParkMonitoring field,
     * which the PARK_MONITORING case also uses. The PARK_MONITORING_ACC case reaches it for "OFF",
     * or after a "YES" check for any other value.
     */
    public void setParkMonitoring(final String value, final int position) {
        new RecordingQueryRequest(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                activity.hideLoadingDialog();
                if (aBoolean) {
                    settings.setParkMonitoring(value);
                    view.notifyItemChanged(position);
                    activity.showToast(activity.getString(R.string.modify_success));
                } else {
                    activity.showToast(activity.getString(R.string.modify_fail));
                }
            }

            @Override
            public void onError(int i, String s) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.modify_fail));
            }
        }).sendRequest(value);
    }
}
