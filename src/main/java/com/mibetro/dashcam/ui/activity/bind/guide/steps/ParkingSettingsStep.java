/*
 * Handles the parking-monitor step for the device kind driven by ConfigValueRequest and
 * RecordingQueryRequest. checkParkingMode asks whether parking mode is supported and picks one of
 * three views. Enable and disable send one entry of the park_monitoring_values array through
 * RecordingQueryRequest. Whatever the request outcome, both then call goToNextStep(1). That method
 * chooses between the camera-angle check and the completion page using MainLoadPresenterImpl's
 * static mediaUrl and currentMode, which WifiWelcomeStep.loadDeviceInfo also writes.
 */
package com.mibetro.dashcam.ui.activity.bind.guide.steps;

import android.content.Intent;
import android.text.TextUtils;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.network.api.ConfigValueRequest;
import com.mibetro.dashcam.network.api.RecordingQueryRequest;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceCameraAngleCheckActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideCigaretteLighterActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideComplete;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideParkingMonitoringActivity;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadPresenterImpl;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * WiFi设备向导停车监控步骤
 * 处理WiFi设备的停车监控设置逻辑
 */
public class ParkingSettingsStep implements ParkingGuideStep {

    private DeviceGuideParkingMonitoringActivity activity;

    public ParkingSettingsStep(DeviceGuideParkingMonitoringActivity activity) {
        this.activity = activity;
    }

    @Override
    public void checkParkingMode() {
        // Parking mode is usable only when the value is exactly "YES". Any other value, null
        // included, shows it unusable, and a request error shows the error view.
        ConfigValueRequest configValueRequest = new ConfigValueRequest(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if ("YES".equals(result)) {
                    activity.showUsable();
                } else {
                    activity.showUnusable();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                activity.showCheckError();
            }
        });
        configValueRequest.execute();
    }

    @Override
    public void enableParkingMonitor() {
        activity.showLoading();
        // The array must hold at least three entries: index 0 is sent to enable here and index 2
        // to disable below, while index 1 is not used by this class.
        String[] parkMonitoringValues = activity.getResources().getStringArray(R.array.park_monitoring_values);
        RecordingQueryRequest recordingQueryRequest = new RecordingQueryRequest(activity,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        activity.hideLoadingDialog();
                        // Success and error both hide the indicator and continue with parkModel 1,
                        // so a failed request does not stop the guide.
                        goToNextStep(1);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        activity.hideLoadingDialog();
                        goToNextStep(1);
                    }
                });
        recordingQueryRequest.sendRequest(parkMonitoringValues[0]);
    }

    @Override
    public void disableParkingMonitor() {
        activity.showLoading();
        String[] parkMonitoringValues = activity.getResources().getStringArray(R.array.park_monitoring_values);
        RecordingQueryRequest recordingQueryRequest = new RecordingQueryRequest(activity,
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        activity.hideLoadingDialog();
                        goToNextStep(1);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        activity.hideLoadingDialog();
                        goToNextStep(1);
                    }
                });
        // Same flow as enableParkingMonitor; it differs only in sending index 2 of the array.
        recordingQueryRequest.sendRequest(parkMonitoringValues[2]);
    }

    @Override
    public void goToNextStep(int parkModel) {
        // Only 0 opens the cigarette-lighter guide; enable and disable in this class both pass 1,
        // so from here the else branch is the one taken.
        if (parkModel == 0) {
            Intent cigIntent = activity.createIntent(DeviceGuideCigaretteLighterActivity.class);
            cigIntent.putExtra("isFormFlashGuide", 0);
            activity.startActivity(cigIntent);
        } else {
            // The camera-angle check opens only when mediaUrl is non-empty and currentMode counts
            // as video mode. For example, if loadDeviceInfo stored an RTSP address but the
            // recorded mode is not video, a toast explains the skip and the guide goes straight to
            // DeviceGuideComplete.
            if (!TextUtils.isEmpty(MainLoadPresenterImpl.mediaUrl) && MainLoadPresenterImpl.isVideoMode(MainLoadPresenterImpl.currentMode)) {
                activity.startActivity(activity.createIntent(DeviceCameraAngleCheckActivity.class));
            } else {
                activity.showToast(activity.getString(R.string.dc_70mai_device_guide_skip_camera_angle_check));
                activity.startActivity(activity.createIntent(DeviceGuideComplete.class));
            }
        }
    }
}
