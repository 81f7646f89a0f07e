/*
 * Shows the parking monitor screen, whose helper button opens the configured help page in
 * WebViewActivity.
 */
package com.mibetro.midrive.app.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.ui.BaseActivity;
import com.mibetro.midrive.base.util.CommonUtils;

/**
 * 停车监控
 */
public class ParkMonitorActivity extends BaseActivity{

    /**
     * Filled in onCreate and read when the helper button is tapped.
     */
    private AppConfigs appConfigs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_monitor);
        setTitle(R.string.park_monitor);
        setNextButton(getString(R.string.helper), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("url", appConfigs.appParamList.h5parkmonitorhelper);
                extras.putString("page_initial_title", getString(R.string.park_monitor_event_helper_title));
                CommonUtils.startActivity(ParkMonitorActivity.this, WebViewActivity.class, extras);
            }
        });
        // Set after the button listener is added, which works because the listener reads
        // appConfigs only on click.
        appConfigs = AppConfigLoader.getInstance(this).getConfig();
    }
}
