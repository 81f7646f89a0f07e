/*
 * Final guide screen. It hides the return button and shows a completion message built from the
 * display name that DashCamUtils returns for the plugin. Tapping next calls completeUserGuide with
 * the device database and false. Back presses do nothing.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;
import com.mibetro.dashcam.util.DashCamUtils;

public class DeviceGuideComplete extends GuideBaseActivity {

    private static final String TAG = DeviceGuideComplete.class.getSimpleName();
    private TextView infoText;
    private DeviceDatabase guideHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_70mai_device_guide_complete);
        setTitle(R.string.dc_70mai_device_guide_complete_title);
        // The database instance is fetched once here and handed to completeUserGuide when next is
        // tapped.
        guideHelper = DeviceDatabase.getInstance(this);
        hideReturnButton();
        infoText = (TextView) findViewById(R.id.text1);
        // The display name fills the format argument of the completion string resource.
        infoText.setText(getString(R.string.dc_70mai_device_guide_complete_info1, DashCamUtils.getPluginName(this, getPluginName())));
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeUserGuide(guideHelper, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on the final guide step
    }
}
