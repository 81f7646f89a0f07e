package com.mibetro.dashcam.ui.activity.bind;

import android.os.Bundle;
import android.view.View;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.activity.WifiHelperActivity;
import com.mibetro.midrive.base.util.CommonUtils;

/**
 * Second guide screen: sends the user to the system Wi-Fi settings to join the camera. Back from
 * there, the pairing screen opens, which checks the network the phone is on (a foreign one leads
 * to the connect error screen). The help link shows the Wi-Fi help pictures.
 */
public class StepTwoActivity extends GuideBaseActivity {
    private boolean connectRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_guide_step_two);
        setTitle(R.string.dc_guide_step_two_title);
        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectRequested = true;
                CommonUtils.openWifiSettings(StepTwoActivity.this);
            }
        });
        findViewById(R.id.helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(createIntent(WifiHelperActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (connectRequested) {
            connectRequested = false;
            startActivity(createIntent(BindActivity.class));
        }
    }
}
