/*
 * Holds the welcome-page logic for the WiFi device kind, with two separate flows. applyPassword
 * sends the new password through PlaybackRequest. Once it is accepted, syncMenuSettings saves four
 * MenuSettings values into the activity's device record and then moves to the power-button guide.
 * loadDeviceInfo resolves the live stream address from the RtspPortTask reply, then reads the
 * record status. When the status is not video mode, it first asks the camera to switch. The
 * results go into MainLoadPresenterImpl's static mediaUrl, currentMode and lastMode, which
 * ParkingSettingsStep later reads.
 */
package com.mibetro.dashcam.ui.activity.bind.guide.steps;

import android.content.Context;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.config.ApiUrls;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.MenuSettings;
import com.mibetro.dashcam.network.api.MenuSettingsFetcher;
import com.mibetro.dashcam.network.api.PlaybackRequest;
import com.mibetro.dashcam.network.api.RecordStatusFetcher;
import com.mibetro.dashcam.network.api.RtspPortTask;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideWelcomeActivity;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadPresenterImpl;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * WiFi设备向导欢迎步骤
 * 处理WiFi设备的密码设置逻辑
 */
public class WifiWelcomeStep implements WelcomeStep {

    private DeviceGuideWelcomeActivity activity;

    public WifiWelcomeStep(DeviceGuideWelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getIconResId() {
        return R.mipmap.dc_ic_70mai_device_wifi;
    }

    @Override
    public String getWelcomeInfo() {
        return activity.getString(R.string.dc_70mai_device_guide_welcome_info);
    }

    @Override
    public void applyPassword(String password) {
        activity.showLoading();
        PlaybackRequest playbackRequest = new PlaybackRequest(activity,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // A false reply is routed into onError(-1, null), so it gets the same
                        // failure toast and navigation as a request error.
                        if (result) {
                            syncMenuSettings();
                        } else {
                            onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        // Even on failure the guide continues to the power-button page rather than
                        // staying on the welcome page.
                        activity.hideLoadingDialog();
                        activity.showToast(activity.getString(R.string.modify_fail));
                        activity.goToPowerButtonGuide();
                    }
                }
        );
        playbackRequest.sendRequest(password);
    }

    /**
     * 同步菜单设置
     */
    private void syncMenuSettings() {
        MenuSettingsFetcher fetcher = new MenuSettingsFetcher(activity, new ResultCallback<MenuSettings>() {
            @Override
            public void onSuccess(MenuSettings menuSettings) {
                activity.hideLoadingDialog();
                // The record is saved only for a non-null reply, but the success toast and
                // navigation follow either way, because the password change already succeeded.
                if (menuSettings != null) {
                    DBDeviceInfo deviceInfo = activity.getDeviceInfo();
                    deviceInfo.setApkLanguage(menuSettings.getApkLanguage());
                    deviceInfo.setApkGetSpeechSens(menuSettings.getApkGetSpeechSens());
                    deviceInfo.setApkLanguageList(com.mibetro.dashcam.util.DashCamUtils.joinWithDash(menuSettings.getApkLanguageList()));
                    deviceInfo.setApkParkMonitor(menuSettings.getParkMonitoring());
                    DeviceDatabase.getInstance(activity).saveDeviceInfo(deviceInfo);
                }
                activity.showToast(activity.getString(R.string.modify_success));
                activity.goToPowerButtonGuide();
            }

            @Override
            public void onError(int errorCode, String msg) {
                activity.hideLoadingDialog();
                activity.goToPowerButtonGuide();
            }
        });
        fetcher.execute();
    }

    @Override
    public void loadDeviceInfo() {
        final Context context = activity.getApplicationContext();
        // ip is read once before the request, so every candidate URL below uses the same host.
        final String ip = ApiUrls.getHost(activity);
        RtspPortTask rtspPortTask = new RtspPortTask(context, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                MainLoadPresenterImpl.mediaUrl = "http://" + ip + "/cgi-bin/liveMJPEG";
                if (result != null) {
                    try {
                        switch (result) {
                            case 1:
                                MainLoadPresenterImpl.mediaUrl = "rtsp://" + ip + "/liveRTSP/av1";
                                break;
                            case 2:
                                MainLoadPresenterImpl.mediaUrl = "rtsp://" + ip + "/liveRTSP/v1";
                                break;
                            case 3:
                                MainLoadPresenterImpl.mediaUrl = "rtsp://" + ip + "/liveRTSP/av2";
                                break;
                            case 4:
                                MainLoadPresenterImpl.mediaUrl = "rtsp://" + ip + "/liveRTSP/av4";
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The record status is requested only for a non-null reply; a null reply still
                    // leaves the MJPEG default in mediaUrl.
                    loadRecordStatus(context);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
            }
        });
        rtspPortTask.queryRtspAddress();
    }

    /**
     * 获取录制状态并切换到视频模式
     */
    private void loadRecordStatus(final Context context) {
        RecordStatusFetcher recordStatusFetcher = new RecordStatusFetcher(context,
                new ResultCallback<com.mibetro.dashcam.model.CarDVRecordStatus>() {
                    @Override
                    public void onSuccess(com.mibetro.dashcam.model.CarDVRecordStatus carDVRecordStatus) {
                        if (carDVRecordStatus != null) {
                            // A status already in video mode is applied directly; otherwise
                            // ExactOkRequest is sent first, and the status is applied only if the
                            // camera confirms.
                            if (MainLoadPresenterImpl.isVideoMode(carDVRecordStatus.getMode())) {
                                applyRecordStatus(carDVRecordStatus);
                            } else {
                                switchToVideoMode(context, carDVRecordStatus);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                    }
                });
        recordStatusFetcher.execute();
    }

    /**
     * 切换到视频模式
     */
    private void switchToVideoMode(Context context, final com.mibetro.dashcam.model.CarDVRecordStatus carDVRecordStatus) {
        com.mibetro.dashcam.network.api.ExactOkRequest exactOkRequest =
                new com.mibetro.dashcam.network.api.ExactOkRequest(context, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (result) {
                            // The mode is overwritten locally, so currentMode reflects the switch
                            // without a second status request.
                            carDVRecordStatus.setMode("VIDEO");
                            applyRecordStatus(carDVRecordStatus);
                        }
                    }

                    // On error, or a false reply above, nothing is applied and currentMode keeps
                    // its previous value.
                    @Override
                    public void onError(int errorCode, String msg) {
                    }
                });
        exactOkRequest.execute();
    }

    /**
     * 应用录制状态设置
     */
    public void applyRecordStatus(com.mibetro.dashcam.model.CarDVRecordStatus carDVRecordStatus) {
        // currentMode takes the reported string as is; lastMode becomes "VIDEO" only when that
        // string is exactly "Videomode". So after switchToVideoMode, which sets the mode to
        // "VIDEO", lastMode is left unchanged.
        MainLoadPresenterImpl.currentMode = carDVRecordStatus.getMode();
        if (MainLoadPresenterImpl.currentMode.equals("Videomode")) {
            MainLoadPresenterImpl.lastMode = "VIDEO";
        }
    }
}
