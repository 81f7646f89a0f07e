/*
 * Device picker screen for feedback. It keeps the device passed in through EXTRA_DEVICE, or the
 * one saved in the instance state after recreation, and exposes it through getSelectedDevice. The
 * field is static, so every instance of this activity shares one value.
 */
package com.mibetro.midrive.app.ui.activity;

import android.os.Bundle;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.service.PlatformDevice;

public class FeedBackDevicesActivity extends BaseActivity {

    /**
     * One key serves the incoming intent extra, the saved instance state and the result
     * FeedBackActivity reads back.
     */
    public static final String EXTRA_DEVICE = "device";

    /**
     * Static: written by each onCreate, so the latest instance's value wins for every reader.
     */
    private static PlatformDevice selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_devices);
        setTitle(R.string.device);
        // After recreation the saved value is used instead of the intent's original extra.
        if (savedInstanceState != null) {
            selectedDevice = savedInstanceState.getParcelable(EXTRA_DEVICE);
        } else {
            selectedDevice = getIntent().getParcelableExtra(EXTRA_DEVICE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_DEVICE, selectedDevice);
    }

    public PlatformDevice getSelectedDevice() {
        return selectedDevice;
    }
}
