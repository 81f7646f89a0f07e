/*
 * Power-button guide screen whose text and image depend on the plugin name. When next is tapped,
 * prepareDevice sends a request to the device. The request is TimeSyncRequest for MAIDashCam and
 * MAIDashCam1s, and QueryOptionWTask for MAIHisiDashCam2. For those three plugins the screen then
 * opens the camera-light-bright step right away, without waiting for the request's result.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.network.api.TimeSyncRequest;
import com.mibetro.dashcam.command.QueryOptionWTask;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;
import com.mibetro.midrive.base.service.callback.ResultCallback;

public class DeviceGuidePowerButtonActivity extends GuideBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_70mai_device_guide_power_button);
        setTitle(R.string.dc_70mai_device_guide_power_button_title);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation does not wait for the request; startActivity runs right after it is
                // sent. A plugin name outside the three listed sends nothing and stays on this
                // screen.
                prepareDevice();
                if ("MAIDashCam".equals(getPluginName()) ||
                        "MAIDashCam1s".equals(getPluginName()) ||
                        "MAIHisiDashCam2".equals(getPluginName())) {
                    startActivity(createIntent(DeviceGuideCamLightBrightActivity.class));
                }
            }
        });
        TextView info2Text = (TextView) findViewById(R.id.info_2);
        TextView info3Text = (TextView) findViewById(R.id.info_3);
        View text6 = findViewById(R.id.text6);
        ImageView iconView = (ImageView) findViewById(R.id.icon);
        // The icon is sized before its image is chosen, and the same sizing applies to every
        // plugin.
        adjustLayoutSize((RelativeLayout.LayoutParams) iconView.getLayoutParams(),iconView);
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            info2Text.setText(R.string.dc_70mai_device_guide_power_button_info_2);
            info3Text.setText(R.string.dc_70mai_device_guide_power_button_info_3);
            iconView.setImageResource(R.mipmap.dc_ic_70mai_device_wifi_power);
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            info2Text.setText(R.string.dc_70mai_device_guide_power_button_info_2_dr0007);
            info3Text.setText(R.string.dc_70mai_device_guide_power_button_info_3_dr0007);
            // Only MAIHisiDashCam2 hides text6; the other plugins keep it as the layout defines
            // it.
            text6.setVisibility(View.GONE);
            iconView.setImageResource(R.mipmap.dc_ic_hisi2_device_power);
        }
    }

    private void prepareDevice() {
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            // Both callbacks are empty, so neither a success result nor an error code changes
            // anything on this screen.
            new TimeSyncRequest(this, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {

                }

                @Override
                public void onError(int errorCode, String msg) {

                }
            }).sendRequest();
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            // This branch ignores the callback results in the same way.
            new QueryOptionWTask(this, new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {

                }

                @Override
                public void onError(int errorCode, String msg) {

                }
            }).send();
        }
    }
}
