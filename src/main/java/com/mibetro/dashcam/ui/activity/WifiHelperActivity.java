/*
 * Shows the help screen for finding the device's Wi-Fi network, with three step illustrations. The
 * set of images depends on the plugin name. An unrecognised plugin name leaves whatever images the
 * layout itself sets.
 */
package com.mibetro.dashcam.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;

public class WifiHelperActivity extends GuideBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_wifi_helper);
        setTitle(R.string.dc_wifi_helper_title);

        ImageView item1 = findViewById(R.id.device_wifi_1);
        ImageView item2 = findViewById(R.id.device_wifi_2);
        // The third view is bound to the device_wifi_4 id, and each branch below fills it with the
        // matching _4 image.
        ImageView item3 = findViewById(R.id.device_wifi_4);
        // Each branch compares the literal first, so a null plugin name simply matches nothing.
        if ("MJMirrorDashCam".equals(getPluginName())) {
            item1.setImageResource(R.mipmap.dc_ic_mj_mirror_device_wifi_1);
            item2.setImageResource(R.mipmap.dc_ic_mj_mirror_device_wifi_2);
            item3.setImageResource(R.mipmap.dc_ic_mj_mirror_device_wifi_4);
        } else if ("MJDashCam1s".equals(getPluginName())) {
            item1.setImageResource(R.mipmap.dc_ic_midrv2_device_wifi_1);
            item2.setImageResource(R.mipmap.dc_ic_midrv2_device_wifi_2);
            item3.setImageResource(R.mipmap.dc_ic_midrv2_device_wifi_4);
        } else if ("MAIHisiDashCam".equals(getPluginName())) {
            item1.setImageResource(R.mipmap.dc_ic_hisi_device_wifi_1);
            item2.setImageResource(R.mipmap.dc_ic_hisi_device_wifi_2);
            item3.setImageResource(R.mipmap.dc_ic_hisi_device_wifi_4);
        } else if ("MAIHisiMirrorDashCam".equals(getPluginName())) {
            item1.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_wifi_1);
            item2.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_wifi_2);
            item3.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_wifi_4);
        }else if ("MaiDashCamLowCostDown".equals(getPluginName())) {
            item1.setImageResource(R.mipmap.dc_ic_mailowcost_device_wifi_1);
            item2.setImageResource(R.mipmap.dc_ic_mailowcost_device_wifi_2);
            item3.setImageResource(R.mipmap.dc_ic_mailowcost_device_wifi_4);
        }
    }
}
