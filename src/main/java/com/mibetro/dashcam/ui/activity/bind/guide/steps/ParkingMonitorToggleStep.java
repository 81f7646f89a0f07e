/*
 * Handles the parking-monitor step for the device kind set through SetOptionNTask. The mode is
 * always shown as usable, and enabling or disabling sends "1" or "0" with that task. On success or
 * error alike, the loading indicator is hidden and the cigarette-lighter guide opens, so the guide
 * moves on whether or not the device applied the setting.
 */
package com.mibetro.dashcam.ui.activity.bind.guide.steps;

import android.content.Intent;

import com.mibetro.dashcam.command.SetOptionNTask;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideCigaretteLighterActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideParkingMonitoringActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;

/**
 * Hisi设备停车监控步骤
 * 处理Hisi设备的停车监控设置逻辑
 */
public class ParkingMonitorToggleStep implements ParkingGuideStep {

    private DeviceGuideParkingMonitoringActivity activity;

    public ParkingMonitorToggleStep(DeviceGuideParkingMonitoringActivity activity) {
        this.activity = activity;
    }

    @Override
    public void checkParkingMode() {
        // Hisi设备直接显示可用界面
        activity.showUsable();
    }

    @Override
    public void enableParkingMonitor() {
        activity.showLoading();
        new SetOptionNTask(activity, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                activity.hideLoadingDialog();
                // The Boolean result is not checked, so a false reply moves on the same as true.
                goToNextStep(1);
            }

            @Override
            public void onError(int errorCode, String msg) {
                activity.hideLoadingDialog();
                goToNextStep(1);
            }
        }).send("1");
    }

    @Override
    public void disableParkingMonitor() {
        activity.showLoading();
        new SetOptionNTask(activity, new ResultCallback<Boolean>() {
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
        }).send("0");
    }

    @Override
    public void goToNextStep(int parkModel) {
        Intent cigIntent = activity.createIntent(DeviceGuideCigaretteLighterActivity.class);
        cigIntent.putExtra("isFormFlashGuide", 0);
        activity.startActivity(cigIntent);
    }
}
