package com.mibetro.dashcam.ui.activity.hisi;

import com.mibetro.dashcam.R;

/**
 * Speed camera alerts of a Hisi camera: on or off, speed limits and photos.
 */
public class ElectronicDogSettingActivity extends HisiSwitchSettingActivity {

    @Override
    protected int getTitleId() {
        return R.string.dc_electronic_dog_title;
    }

    @Override
    protected Object[][] getItems() {
        return new Object[][]{{R.string.dc_electronic_dog_title, "edog_on"},
                {R.string.dc_edog_ratelimit_title, "edog_ratelimit_enable"},
                {R.string.dc_edog_photo_title, "edog_photo_enable"}};
    }
}
