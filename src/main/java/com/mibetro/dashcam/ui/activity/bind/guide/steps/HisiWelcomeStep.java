/*
 * Runs the welcome-page password step for one device kind. applyPassword sends the password with
 * SetOptionHTask. Only after the device reports success does syncHisiMenu fetch the device menu
 * and copy language, voice-control, language-list and parking values into the stored device
 * record. The loading indicator stays up across both requests and is hidden in a later callback.
 * Each callback that hides it then calls goToPowerButtonGuide on the activity.
 */
package com.mibetro.dashcam.ui.activity.bind.guide.steps;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.command.MenuRequest;
import com.mibetro.dashcam.command.SetOptionHTask;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.model.hisi.HisiMenu;
import com.mibetro.dashcam.ui.activity.bind.guide.DeviceGuideWelcomeActivity;

/**
 * Hisi设备向导欢迎步骤
 * 处理Hisi设备的密码设置逻辑
 */
public class HisiWelcomeStep implements WelcomeStep {

    private DeviceGuideWelcomeActivity activity;

    public HisiWelcomeStep(DeviceGuideWelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getIconResId() {
        return R.mipmap.dc_ic_hisi2_device_container;
    }

    @Override
    public String getWelcomeInfo() {
        return activity.getString(R.string.dc_70mai_device_guide_welcome_info);
    }

    @Override
    public void loadDeviceInfo() {
        // Hisi设备不需要在此加载设备信息
    }

    @Override
    public void applyPassword(String password) {
        activity.showLoading();
        new SetOptionHTask(activity, new com.mibetro.midrive.base.service.callback.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    // The indicator is not hidden here; syncHisiMenu's callbacks hide it once the
                    // menu request ends.
                    syncHisiMenu();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                activity.hideLoadingDialog();
                activity.showToast(activity.getString(R.string.modify_fail));
                activity.goToPowerButtonGuide();
            }
        }).send(password);
    }

    /**
     * 同步Hisi菜单设置
     */
    private void syncHisiMenu() {
        new MenuRequest(activity, new com.mibetro.midrive.base.service.callback.ResultCallback<HisiMenu>() {
            @Override
            public void onSuccess(HisiMenu menuSettings) {
                activity.hideLoadingDialog();
                if (menuSettings != null) {
                    DBDeviceInfo deviceInfo = activity.getDeviceInfo();
                    // The menu's default language, voice-control flag, supported-language list
                    // (made into one string by joinWithDash) and parking flag overwrite the
                    // matching fields of the activity's device record, which is then saved.
                    deviceInfo.setApkLanguage(menuSettings.getLanguage_default());
                    deviceInfo.setApkGetSpeechSens(menuSettings.getVoicecontrolenable());
                    deviceInfo.setApkLanguageList(com.mibetro.dashcam.util.DashCamUtils.joinWithDash(menuSettings.getLanguage_support()));
                    deviceInfo.setApkParkMonitor(menuSettings.getParking_on());
                    DeviceDatabase.getInstance(activity).saveDeviceInfo(deviceInfo);
                }
                // The success toast shows even when the menu came back null, because the password
                // was already accepted; only the saved record is skipped then.
                activity.showToast(activity.getString(R.string.modify_success));
                activity.goToPowerButtonGuide();
            }

            @Override
            public void onError(int errorCode, String msg) {
                // A failed menu fetch shows no toast and still moves on, leaving the stored record
                // as it was.
                activity.hideLoadingDialog();
                activity.goToPowerButtonGuide();
            }
        }).fetchMenu();
    }
}
