/*
 * Walks the user through the camera's light colours by cycling one icon through green, blue and
 * red every four seconds, enabling only the matching step text. The next button opens
 * DeviceGuideCamLightFlashingActivity. The title and all three drawables depend on the plugin
 * name, and initViews loads them before it starts the cycle with showGreenStep.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;

public class DeviceGuideCamLightBrightActivity extends GuideBaseActivity {

    private View textStep1;
    private View textStep2;
    private View textStep3;
    private Drawable greenDrawable;
    private Drawable redDrawable;
    private Drawable blueDrawable;
    private ImageView iconView;
    private ImageView iconAnimView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_70mai_device_guide_cam_light_bright);

        // Only these three plugin names set a title here; any other name leaves the title unset by
        // this activity.
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            setTitle(R.string.dc_70mai_device_guide_light_title);
        }else if ("MAIHisiDashCam2".equals(getPluginName())) {
            setTitle(R.string.dc_70mai_device_guide_cam_light_title);
        }

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(createIntent(DeviceGuideCamLightFlashingActivity.class));
            }
        });

        initViews();
    }

    /**
     * Binds the views and picks the icon and colour drawables for the plugin. It must run before
     * showGreenStep, which uses these fields.
     */
    private void initViews() {
        textStep1 = findViewById(R.id.text2);
        textStep2 = findViewById(R.id.text3);
        textStep3 = findViewById(R.id.text4);

        iconView = (ImageView) findViewById(R.id.icon);
        iconAnimView = (ImageView) findViewById(R.id.icon_anim);

        adjustLayoutSize((RelativeLayout.LayoutParams) iconView.getLayoutParams(), iconView);
        adjustLayoutSize((RelativeLayout.LayoutParams) iconAnimView.getLayoutParams(), iconAnimView);

        // Each branch sets the base icon, the first anim frame and the three step drawables. For
        // the first two names the starting frame differs from greenDrawable, but showGreenStep
        // replaces it at once.
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            iconView.setImageResource(R.mipmap.dc_ic_70mai_device_wifi_container);
            iconAnimView.setImageResource(R.mipmap.dc_ic_70mai_device_green_anim_01);
            greenDrawable = getResources().getDrawable(R.mipmap.dc_ic_70mai_device_green_anim_06);
            blueDrawable = getResources().getDrawable(R.mipmap.dc_ic_70mai_device_blue_anim_06);
            redDrawable = getResources().getDrawable(R.mipmap.dc_ic_70mai_device_red_anim_06);
        }else if ("MAIHisiDashCam2".equals(getPluginName())) {
            iconView.setImageResource(R.mipmap.dc_ic_hisi2_device_wifi_container);
            iconAnimView.setImageResource(R.mipmap.dc_ic_hisi2_device_green_anim_06);
            greenDrawable = getResources().getDrawable(R.mipmap.dc_ic_hisi2_device_green_anim_06);
            blueDrawable = getResources().getDrawable(R.mipmap.dc_ic_hisi2_device_blue_anim_06);
            redDrawable = getResources().getDrawable(R.mipmap.dc_ic_hisi2_device_red_anim_06);
        }


        textStep1.setEnabled(true);
        textStep2.setEnabled(false);
        textStep3.setEnabled(false);

        showGreenStep();
    }


    /**
     * First of three steps that each show one drawable, enable one text and post the next step
     * after 4000 ms. Together they form a loop of green, blue and red that repeats every 12
     * seconds as long as the handler runs it.
     */
    private void showGreenStep() {
        iconAnimView.setImageDrawable(greenDrawable);
        textStep1.setEnabled(true);
        textStep2.setEnabled(false);
        textStep3.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBlueStep();
            }
        }, 4000);
    }

    /**
     * Second step, reached 4 s into each cycle; textStep2, bound to view text3, is the only
     * enabled line.
     */
    private void showBlueStep() {
        iconAnimView.setImageDrawable(blueDrawable);
        textStep1.setEnabled(false);
        textStep2.setEnabled(true);
        textStep3.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRedStep();
            }
        }, 4000);
    }


    /**
     * Third step, reached at 8 s; its post returns to showGreenStep and closes the 12 s cycle.
     */
    private void showRedStep() {
        iconAnimView.setImageDrawable(redDrawable);
        textStep1.setEnabled(false);
        textStep2.setEnabled(false);
        textStep3.setEnabled(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showGreenStep();
            }
        }, 4000);
    }
}
