/*
 * Shows the voice-prompt step of the device setup guide: onCreate wires the next button, and
 * initViews picks the info texts, hidden rows and icon from the plugin name and the device
 * channel. For the "MAIDashCam" and "MAIDashCam1s" plugins the icon runs a looping animation.
 * startPulseAnimation scales the icon, and one of its steps ends by calling startDiffuseAnimation.
 * That method expands and fades three circles in turn through handler, and the end of the third
 * circle starts the pulse again. The next button routes by plugin, shared media URL and mode, and
 * device info to the camera angle check, the completion screen, parking monitoring or the
 * cigarette lighter step.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;
import com.mibetro.dashcam.ui.presenter.impl.MainLoadPresenterImpl;
import com.mibetro.midrive.base.ui.ClickThrottle;

public class DeviceGuideVoiceActivity extends GuideBaseActivity {

    private ImageView iconView;
    /**
     * The three circles are INVISIBLE between runs and are shown only while animateDiffuseCircle
     * is running on them.
     */
    private View diffuseCircle1;
    private View diffuseCircle2;
    private View diffuseCircle3;

    /**
     * initViews replaces these rows' texts per plugin and channel; rows 4 to 7 are hidden through
     * the text4 to text7 container views rather than through these fields.
     */
    private TextView info2Text;
    private TextView info3Text;
    private TextView info4Text;
    private TextView info5Text;
    private TextView info6Text;
    private TextView info7Text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dc_activity_70mai_device_guide_voice);

        setTitle(R.string.dc_70mai_device_guide_voice_title);

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that ClickThrottle flags as rapid return early, before any screen is
                // started.
                if (ClickThrottle.isRapidClick()) {
                    return;
                }
                if ("MAIDashCam".equals(getPluginName())) {
                    // mediaUrl and currentMode are static state on MainLoadPresenterImpl set
                    // elsewhere; with no media URL or a non-video mode, the angle check is skipped
                    // with a toast and the guide jumps to the completion screen.
                    if (TextUtils.isEmpty(MainLoadPresenterImpl.mediaUrl) || !MainLoadPresenterImpl.isVideoMode(MainLoadPresenterImpl.currentMode)) {
                        showToast(getString(R.string.dc_70mai_device_guide_skip_camera_angle_check));
                        startActivity(createIntent(DeviceGuideComplete.class));
                    } else {
                        startActivity(createIntent(DeviceCameraAngleCheckActivity.class));
                    }
                } else {
                    // 是否支持驻车监控
                    if (!TextUtils.isEmpty(getDeviceInfo().getApkParkMonitor())) {
                        startActivity(createIntent(DeviceGuideParkingMonitoringActivity.class));
                    } else {
                        Intent intent = createIntent(DeviceGuideCigaretteLighterActivity.class);
                        // The cigarette lighter screen receives isFormFlashGuide as the int 0 from
                        // this step.
                        intent.putExtra("isFormFlashGuide", 0);
                        startActivity(intent);
                    }
                }
            }
        });

        initViews();
    }

    private void initViews() {
        iconView = (ImageView) findViewById(R.id.icon);
        diffuseCircle1 = findViewById(R.id.dffuse_circle_1);
        diffuseCircle2 = findViewById(R.id.dffuse_circle_2);
        diffuseCircle3 = findViewById(R.id.dffuse_circle_3);

        info2Text = (TextView) findViewById(R.id.info_2_2);
        info3Text = (TextView) findViewById(R.id.info_3_3);
        info4Text = (TextView) findViewById(R.id.info_4_2);
        info5Text = (TextView) findViewById(R.id.info_5_2);
        info6Text = (TextView) findViewById(R.id.info_6_2);
        info7Text = (TextView) findViewById(R.id.info_7_2);

        View view4 = findViewById(R.id.text4);
        View view5 = findViewById(R.id.text5);
        View view6 = findViewById(R.id.text6);
        View view7 = findViewById(R.id.text7);

        if ("MAIDashCam".equals(getPluginName())) {
            // The null test comes first so the later comparisons never unbox a null Integer.
            // Channels null, 0, 8001001 and 8001002 get all six texts; any other channel gets
            // short texts with rows 4 to 7 hidden. For example, channel 8001003 takes the _en
            // strings and hides rows 4 to 7.
            if (getDevice().getChannel() != null && getDevice().getChannel() != 0
                    && getDevice().getChannel() != 8001001 && getDevice().getChannel() != 8001002) {
                // Only 8001007 and 8001008 take the _ru strings; every other non-default channel
                // falls to the _en strings.
                if (getDevice().getChannel() == 8001007 || getDevice().getChannel() == 8001008) {
                    info2Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_2_ru));
                    info3Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_3_ru));
                    view4.setVisibility(View.GONE);
                    view5.setVisibility(View.GONE);
                    view6.setVisibility(View.GONE);
                    view7.setVisibility(View.GONE);
                } else {
                    info2Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_2_en));
                    info3Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_3_en));
                    view4.setVisibility(View.GONE);
                    view5.setVisibility(View.GONE);
                    view6.setVisibility(View.GONE);
                    view7.setVisibility(View.GONE);
                }
            } else {
                info2Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_2));
                info3Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_3));
                info4Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_4));
                info5Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_5));
                info6Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_6));
                info7Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_7));
            }
            iconView.setImageResource(R.mipmap.dc_ic_70mai_device_voice);
            startPulseAnimation(iconView);
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            info2Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_2));
            info3Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_3));
            view4.setVisibility(View.GONE);
            view5.setVisibility(View.GONE);
            view6.setVisibility(View.GONE);
            view7.setVisibility(View.GONE);
            iconView.setImageResource(R.mipmap.dc_ic_hisi2_device_voice);
        } else if ("MAIDashCam1s".equals(getPluginName())) {
            iconView.setImageResource(R.mipmap.dc_ic_70mai_device_voice);
            startPulseAnimation(iconView);
            // Channels null, 0, 27001001 and 27001002 fill rows 2 to 5; other channels use the _en
            // texts for rows 2 and 3 and hide rows 4 and 5. Rows 6 and 7 are hidden in both cases.
            if (getDevice().getChannel() != null && getDevice().getChannel() != 0
                    && getDevice().getChannel() != 27001001 && getDevice().getChannel() != 27001002) {
                info2Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_2_en));
                info3Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_3_en));
                view4.setVisibility(View.GONE);
                view5.setVisibility(View.GONE);
            } else {
                info2Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_2));
                info3Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_3));
                info4Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_4));
                info5Text.setText(getString(R.string.dc_70mai_device_guide_voice_info_5));
            }
            view6.setVisibility(View.GONE);
            view7.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds a four-step breathing effect around the icon's centre. It grows to 1.03 over 0 to 800
     * ms, shrinks to 0.98 over 800 to 1400 ms, grows to 1.02 over 1400 to 1800 ms and shrinks to
     * 0.98 over 1800 to 2200 ms. The start offsets chain the steps one after another.
     */
    private void startPulseAnimation(View view) {
        AnimationSet pulseAnimationSet = new AnimationSet(true);
        
        Animation scaleUp1 = new ScaleAnimation(1.0f, 1.03f, 1.0f, 1.03f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp1.setDuration(800);
        
        Animation scaleDown1 = new ScaleAnimation(1.0f, 0.98f, 1.0f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown1.setStartOffset(800);
        scaleDown1.setDuration(600);
        // When scaleDown1 ends, 1400 ms into the pulse, the diffuse circles start while scaleUp2
        // and scaleDown2 are still running.
        scaleDown1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startDiffuseAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        Animation scaleUp2 = new ScaleAnimation(1.0f, 1.02f, 1.0f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp2.setStartOffset(1400);
        scaleUp2.setDuration(400);
        
        Animation scaleDown2 = new ScaleAnimation(1.0f, 0.98f, 1.0f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown2.setStartOffset(1800);
        scaleDown2.setDuration(400);

        // fillAfter keeps each step's end scale applied. The set composes its children, so each
        // later step works on the size the earlier ones left.
        scaleUp1.setFillAfter(true);
        scaleDown1.setFillAfter(true);
        scaleUp2.setFillAfter(true);
        scaleDown2.setFillAfter(true);
        
        pulseAnimationSet.addAnimation(scaleUp1);
        pulseAnimationSet.addAnimation(scaleDown1);
        pulseAnimationSet.addAnimation(scaleUp2);
        pulseAnimationSet.addAnimation(scaleDown2);
        
        view.startAnimation(pulseAnimationSet);
    }
    
    /**
     * Staggers the circles at 0, 300 and 600 ms, each lasting 1600 ms. The third therefore ends
     * about 2200 ms after this call, which is 3600 ms after the pulse began; that end restarts the
     * pulse.
     */
    private void startDiffuseAnimation() {

        animateDiffuseCircle(diffuseCircle1, 1600, 1f);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateDiffuseCircle(diffuseCircle2, 1600, 1f);
            }
        }, 300);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateDiffuseCircle(diffuseCircle3, 1600, 1f);
            }
        }, 600);
    }
    
    /**
     * Expands the view from startScale to 1.6 times its size around its centre while fading alpha
     * from 1.0 to 0.1. The listener shows the view only while the animation runs.
     */
    private void animateDiffuseCircle(final View view, int duration, float startScale) {
        // Clearing first drops any earlier run still on this circle before the new set starts.
        view.clearAnimation();

        AnimationSet animationSet = new AnimationSet(true);
        
        Animation scale = new ScaleAnimation(
            startScale, 1.6f,
            startScale, 1.6f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        );
        
        Animation alpha = new AlphaAnimation(1.0f, 0.1f);
        
        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);
        
        // The duration set on the AnimationSet applies to both the scale and the alpha child, so
        // they finish together.
        animationSet.setDuration(duration);
        
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
                // Only the third circle's end restarts the pulse, which closes the loop; the first
                // two circles just hide again.
                if (view.getId() == R.id.dffuse_circle_3) {
                    startPulseAnimation(iconView);
                }
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        view.startAnimation(animationSet);
    }
}
