package com.mibetro.dashcam.ui.activity.hisi;

import com.mibetro.dashcam.R;

/**
 * Driving assistance of a Hisi camera: on or off, and its three alerts.
 */
public class AdasSettingActivity extends HisiSwitchSettingActivity {

    @Override
    protected int getTitleId() {
        return R.string.dc_adas_title;
    }

    @Override
    protected Object[][] getItems() {
        return new Object[][]{{R.string.dc_adas_title, "adas_on"},
                {R.string.dc_adas_launch_title, "adas_limber_launch"},
                {R.string.dc_adas_lane_title, "adas_lane_departure"},
                {R.string.dc_adas_crash_title, "adas_limber_crash"}};
    }
}
