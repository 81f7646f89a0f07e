/*
 * Hisi parking-monitor page with one switch row, built by HisiSwitchSettingActivity.
 */
package com.mibetro.dashcam.ui.activity.hisi;

import com.mibetro.dashcam.R;

/**
 * Parking monitoring of a Hisi camera.
 */
public class ParkMonitorSettingActivity extends HisiSwitchSettingActivity {

    @Override
    protected int getTitleId() {
        return R.string.dc_praking_monitor_title;
    }

    @Override
    protected Object[][] getItems() {
        // The title is also the row label. A tap switches "Parking_on", which shows as on only
        // when its value is "1".
        return new Object[][]{{R.string.dc_praking_monitor_title, "Parking_on"}};
    }
}
