/*
 * Lets the user pick one of three mutually exclusive options, with the first one preselected.
 * Choosing the first option and tapping next moves on directly. Any other option opens a dialog
 * that sends an on or off setting to the device before moving on. The setting goes through
 * ResetRequest for MAIDashCam1s and through SetOptionLTask for other plugins. goToNextStep picks
 * the following screen from the plugin name, the fromFlashGuide flag, device info and static state
 * in MainLoadPresenterImpl.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.network.api.ResetRequest;
import com.mibetro.dashcam.command.SetOptionLTask;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadPresenterImpl;
import com.mibetro.midrive.base.service.callback.ResultCallback;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.ui.view.MessageDialog;

public class DeviceGuideCigaretteLighterActivity extends GuideBaseActivity implements View.OnClickListener {

    /**
     * This one key serves as both the intent extra name and the saved-state key.
     */
    public final static String EXTRA_FROM_FLASH_GUIDE = "isFormFlashGuide";

    private View nextButton;
    private View container1;
    private ImageView checkIcon1;
    private View container2;
    private ImageView checkIcon2;
    private View container3;
    private ImageView checkIcon3;
    /**
     * Set to 1 when the flash-light step opened this screen and -1 when the intent has no such
     * extra. Only the value 1 takes the flash-guide branches in goToNextStep.
     */
    private int fromFlashGuide;
    private MessageDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved bundle takes priority over the intent, so the flag written in
        // onSaveInstanceState survives recreation.
        if (savedInstanceState != null) {
            fromFlashGuide = savedInstanceState.getInt(EXTRA_FROM_FLASH_GUIDE);
        } else {
            fromFlashGuide = getIntent().getIntExtra(EXTRA_FROM_FLASH_GUIDE, -1);
        }
        setContentView(R.layout.dc_activity_70mai_device_guide_cigarette_lighter);
        setTitle(R.string.dc_70mai_device_guide_car_cigarett_title);
        initViews();
    }

    private void initViews() {
        container1 = findViewById(R.id.checkbox_container1);
        checkIcon1 = (ImageView) findViewById(R.id.checkbox1);
        container1.setOnClickListener(this);
        container2 = findViewById(R.id.checkbox_container2);
        checkIcon2 = (ImageView) findViewById(R.id.checkbox2);
        container2.setOnClickListener(this);
        container3 = findViewById(R.id.checkbox_container3);
        checkIcon3 = (ImageView) findViewById(R.id.checkbox3);
        container3.setOnClickListener(this);
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        // The first option starts selected, with its checked icon set to match the view state.
        container1.setSelected(true);
        checkIcon1.setImageResource(R.mipmap.dc_ic_checked);
    }

    @Override
    public void onClick(View v) {
        // Tapping a selected option deselects it and leaves no option chosen. Each option branch
        // also clears the other two, so at most one option is selected.
        v.setSelected(!v.isSelected());
        if (v.getId() == R.id.checkbox_container1) {
            checkIcon1.setImageResource(v.isSelected() ? R.mipmap.dc_ic_checked : R.mipmap.dc_ic_uncheck);
            checkIcon2.setImageResource(R.mipmap.dc_ic_uncheck);
            checkIcon3.setImageResource(R.mipmap.dc_ic_uncheck);
            container2.setSelected(false);
            container3.setSelected(false);
        } else if (v.getId() == R.id.checkbox_container2) {
            checkIcon1.setImageResource(R.mipmap.dc_ic_uncheck);
            checkIcon2.setImageResource(v.isSelected() ? R.mipmap.dc_ic_checked : R.mipmap.dc_ic_uncheck);
            checkIcon3.setImageResource(R.mipmap.dc_ic_uncheck);
            container1.setSelected(false);
            container3.setSelected(false);
        } else if (v.getId() == R.id.checkbox_container3) {
            checkIcon1.setImageResource(R.mipmap.dc_ic_uncheck);
            checkIcon2.setImageResource(R.mipmap.dc_ic_uncheck);
            checkIcon3.setImageResource(v.isSelected() ? R.mipmap.dc_ic_checked : R.mipmap.dc_ic_uncheck);
            container1.setSelected(false);
            container2.setSelected(false);
        } else {
            // Rapid-click throttling applies only to the next button, not to the option toggles.
            if (ClickThrottle.isRapidClick()) {
                return;
            }
            // The first option continues without sending anything to the device. The second or
            // third option first asks whether to open the setting.
            if (container1.isSelected()) {
                goToNextStep();
            } else {
                // Repeated taps while the dialog is showing do not stack a second dialog.
                if (dialog != null && dialog.isShowing()) return;
                dialog = new MessageDialog(this);
                dialog.setMessage(getString(R.string.dc_cigarett_ligher_dailog));
                dialog.setLeftButton(getString(R.string.dc_not_open), R.color.dc_text_color_999, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyLighterSetting(0);
                    }
                });
                dialog.setRightButton(getString(R.string.dc_open), R.color.lightseagreen, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyLighterSetting(1);
                    }
                });
                dialog.show();
            }
        }
        // This runs after every click, so next turns disabled as soon as a tap leaves no option
        // selected.
        nextButton.setEnabled(container1.isSelected() || container2.isSelected() || container3.isSelected());
    }

    /**
     * val 1 sends "20MIN". val 0 sends "OFF" through ResetRequest or "0" through SetOptionLTask.
     * Both the success and error callbacks hide the loading dialog and continue, so a failed
     * request does not stop the guide.
     */
    private void applyLighterSetting(final int val) {
        showLoading();
        if ("MAIDashCam1s".equals(getPluginName())) {
            new ResetRequest(this, new ResultCallback<Boolean>() {

                @Override
                public void onSuccess(Boolean data) {
                    hideLoadingDialog();
                    goToNextStep();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    hideLoadingDialog();
                    goToNextStep();
                }
            }).sendRequest(val == 1 ? "20MIN" : "OFF");
        } else {
            new SetOptionLTask(this, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    hideLoadingDialog();
                    goToNextStep();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    hideLoadingDialog();
                    goToNextStep();
                }
            }).send(val == 1 ? "20MIN" : "0");
        }
    }

    private void goToNextStep() {
        // For MAIDashCam1s coming from the flash step, a non-empty speech-sensitivity field leads
        // to the voice step. Otherwise a non-empty mediaUrl in video mode leads to the
        // camera-angle check. Anything else shows a skip toast and jumps to completion. Without
        // the flag, the voice check is skipped.
        if ("MAIDashCam1s".equals(getPluginName())) {
            if (fromFlashGuide == 1) {
                DBDeviceInfo deviceInfo = getDeviceInfo();
                if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getApkGetSpeechSens())) {
                    startActivity(createIntent(DeviceGuideVoiceActivity.class));
                } else if (!TextUtils.isEmpty(MainLoadPresenterImpl.mediaUrl) && MainLoadPresenterImpl.isVideoMode(MainLoadPresenterImpl.currentMode)) {
                    startActivity(createIntent(DeviceCameraAngleCheckActivity.class));
                } else {
                    showToast(getString(R.string.dc_70mai_device_guide_skip_camera_angle_check));
                    startActivity(createIntent(DeviceGuideComplete.class));
                }
            } else {
                if (!TextUtils.isEmpty(MainLoadPresenterImpl.mediaUrl) && MainLoadPresenterImpl.isVideoMode(MainLoadPresenterImpl.currentMode)) {
                    startActivity(createIntent(DeviceCameraAngleCheckActivity.class));
                } else {
                    showToast(getString(R.string.dc_70mai_device_guide_skip_camera_angle_check));
                    startActivity(createIntent(DeviceGuideComplete.class));
                }
            }
        } else {
            // Plugins other than MAIDashCam1s never skip the camera-angle check. At most they
            // visit the voice step first, and only when coming from the flash step with a
            // non-empty speech-sensitivity field.
            if (fromFlashGuide == 1) {
                DBDeviceInfo deviceInfo = getDeviceInfo();
                if(deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getApkGetSpeechSens())){
                    startActivity(createIntent(DeviceGuideVoiceActivity.class));
                }else{
                    startActivity(createIntent(DeviceCameraAngleCheckActivity.class));
                }
            } else {
                startActivity(createIntent(DeviceCameraAngleCheckActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here means a dialog still open at destroy time does not outlive the
        // activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the flag back under the same key that onCreate reads from the saved bundle.
        outState.putInt(EXTRA_FROM_FLASH_GUIDE, fromFlashGuide);
    }
}
