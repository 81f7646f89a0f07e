/*
 * Shows a guide screen with a looping light-flash animation, then routes the next button to the
 * following guide step. The screen title, the container image and the AnimationDrawable are chosen
 * by plugin name. onCreate sets the layout and title, wires the button, then calls initViews,
 * which loads the images and starts the animation cycle. The cycle runs through the inherited
 * handler: startAnimationCycle waits 400 ms and calls playAnimation(0). That call schedules
 * playAnimation(1) after one full pass, and playAnimation(1) schedules startAnimationCycle again.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;

public class DeviceGuideCamLightFlashingActivity extends GuideBaseActivity {

    private ImageView iconView;
    private ImageView animView;
    private AnimationDrawable animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_70mai_device_guide_cam_light_flashing);
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            setTitle(R.string.dc_70mai_device_guide_light_title);
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            setTitle(R.string.dc_70mai_device_guide_cam_light_title);
        }
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MAIDashCam plugin goes straight to the voice step. Other plugins choose by
                // device info: a non-empty speech-sensitivity field leads to the voice step.
                // Otherwise a non-empty park-monitor field leads to parking monitoring. Otherwise
                // the cigarette-lighter step opens with the flash-guide flag.
                if ("MAIDashCam".equals(getPluginName())) {
                    startActivity(createIntent(DeviceGuideVoiceActivity.class));
                } else {
                    DBDeviceInfo deviceInfo = getDeviceInfo();
                    if (deviceInfo != null) {
                        if(!TextUtils.isEmpty(deviceInfo.getApkGetSpeechSens())){
                            startActivity(createIntent(DeviceGuideVoiceActivity.class));
                        }else if(!TextUtils.isEmpty(deviceInfo.getApkParkMonitor())){
                            startActivity(createIntent(DeviceGuideParkingMonitoringActivity.class));
                        }else{
                            Intent it  = createIntent(DeviceGuideCigaretteLighterActivity.class);
                            // Flag value 1 tells the lighter step it was reached from here, which
                            // changes where its own goToNextStep sends the user.
                            it.putExtra(DeviceGuideCigaretteLighterActivity.EXTRA_FROM_FLASH_GUIDE,1);
                            startActivity(it);
                        }
                    } else {
                        // A null device info takes the same route as device info with both fields
                        // empty.
                        Intent it  = createIntent(DeviceGuideCigaretteLighterActivity.class);
                        it.putExtra(DeviceGuideCigaretteLighterActivity.EXTRA_FROM_FLASH_GUIDE,1);
                        startActivity(it);
                    }
                }
            }
        });
        initViews();
    }

    private void initViews() {
        iconView = ((ImageView) findViewById(R.id.icon));
        animView = ((ImageView) findViewById(R.id.icon_anim));
        // Both views are sized using iconView as the reference, so the animated layer gets the
        // same size as the container image under it.
        adjustLayoutSize((RelativeLayout.LayoutParams) iconView.getLayoutParams(), iconView);
        adjustLayoutSize((RelativeLayout.LayoutParams) animView.getLayoutParams(), iconView);
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            iconView.setImageResource(R.mipmap.dc_ic_70mai_device_wifi_container);
            animView.setImageResource(R.mipmap.dc_ic_70mai_device_blue_anim_01);
            // The drawable is only loaded here; playAnimation attaches it to animView and starts
            // it.
            animation = (AnimationDrawable) getResources().getDrawable(R.drawable.dc_device_blue_anim);
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            iconView.setImageResource(R.mipmap.dc_ic_hisi2_device_wifi_container);
            animView.setImageResource(R.mipmap.dc_ic_hisi2_device_blue_anim_06);
            animation = (AnimationDrawable) getResources().getDrawable(R.drawable.dc_device_hisi2_blue_anim);
        }
        startAnimationCycle();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startAnimationCycle() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playAnimation(0);
            }
        }, 400);
    }

    private void playAnimation(final int step) {
        // AnimationDrawable.start has no effect while the animation is running, so it is stopped
        // first to make each pass restart from the first frame.
        if (animation.isRunning()) {
            animation.stop();
        }
        animView.setImageDrawable(animation);
        animation.start();
        // Sums every frame's duration to get the length of one pass, e.g. six 100 ms frames give
        // 600 ms, so the callback fires when the pass ends.
        int duration = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            duration += animation.getDuration(i);
        }
        // Play the animation twice back to back, then restart after a short pause
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With a 600 ms pass the timeline is a 400 ms wait, a 600 ms pass, a second 600 ms
                // pass, then the 400 ms wait again.
                if (step == 0) {
                    playAnimation(1);
                } else {
                    startAnimationCycle();
                }
            }
        }, duration);
    }
}
