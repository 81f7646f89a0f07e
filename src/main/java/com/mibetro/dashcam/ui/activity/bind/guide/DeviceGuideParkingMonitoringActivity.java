/*
 * Parking-monitoring guide screen that hands its logic to a ParkingGuideStep. The step is a
 * ParkingSettingsStep for MAIDashCam and MAIDashCam1s, or a ParkingMonitorToggleStep for
 * MAIHisiDashCam2, and it receives this activity. onCreate builds the views, creates the step and
 * calls checkParkingMode. The three public show methods switch between a usable layout with the
 * two-button no_park row and an unusable layout with the single yes_park_next button. Button taps
 * are throttled and forwarded to the step.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.steps.ParkingGuideStep;
import com.mibetro.dashcam.ui.activity.bind.guide.steps.ParkingMonitorToggleStep;
import com.mibetro.dashcam.ui.activity.bind.guide.steps.ParkingSettingsStep;
import com.mibetro.midrive.base.ui.ClickThrottle;
import com.mibetro.midrive.base.util.CommonUtils;

public class DeviceGuideParkingMonitoringActivity extends GuideBaseActivity implements View.OnClickListener {

    private ImageView icon;
    private TextView messageText;
    private TextView noAbortButton;
    private TextView noNextButton;
    private TextView yesParkNextButton;
    private LinearLayout noParkLayout;

    private ParkingGuideStep monitoringStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_70mai_device_guide_prak_monitor);
        setTitle(getString(R.string.dc_70mai_device_guide_prak_monitor_title));
        // Views are looked up before the step is created, so the view fields are already set when
        // checkParkingMode runs.
        initViews();
        if ("MAIDashCam1s".equals(getPluginName()) || "MAIDashCam".equals(getPluginName())) {
            monitoringStep = new ParkingSettingsStep(this);
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            monitoringStep = new ParkingMonitorToggleStep(this);
        }
        monitoringStep.checkParkingMode();
    }

    private void initViews() {
        icon = (ImageView) findViewById(R.id.icon);
        messageText = (TextView) findViewById(R.id.text);
        yesParkNextButton = (TextView) findViewById(R.id.yes_park_next);
        noAbortButton = (TextView) findViewById(R.id.no_abort);
        noNextButton = (TextView) findViewById(R.id.no_next);
        noParkLayout = (LinearLayout) findViewById(R.id.no_park);
        yesParkNextButton.setOnClickListener(this);
        noNextButton.setOnClickListener(this);
        noAbortButton.setOnClickListener(this);
    }

    /**
     * The usable layout uses a 20 dp bottom margin, converted to pixels and truncated to int. At a
     * density of 2 that gives 40 px.
     */
    public void showUsable() {
        icon.setImageResource(R.mipmap.dc_ic_70mai_device_park_monitor_canuse);
        ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        lp.bottomMargin = (int) CommonUtils.dp2px(getResources(), 20);
        icon.setLayoutParams(lp);
        messageText.setText(getString(R.string.dc_guide_park_monitor_use_tip));
        // Only one button group is visible at a time: the no_park row here, the single next button
        // in the other two layouts.
        yesParkNextButton.setVisibility(View.GONE);
        noParkLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same view as showCheckError: an unusable icon, a 40 dp margin and a single next button. Keep
     * the two in step.
     */
    public void showUnusable() {
        icon.setImageResource(R.mipmap.dc_ic_70mai_device_park_monitor_unuse);
        ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        lp.bottomMargin = (int) CommonUtils.dp2px(getResources(), 40);
        icon.setLayoutParams(lp);
        messageText.setText(getString(R.string.dc_guide_park_monitor_unuse_tip));
        yesParkNextButton.setVisibility(View.VISIBLE);
        noParkLayout.setVisibility(View.GONE);
    }

    public void showCheckError() {
        icon.setImageResource(R.mipmap.dc_ic_70mai_device_park_monitor_unuse);
        ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        lp.bottomMargin = (int) CommonUtils.dp2px(getResources(), 40);
        icon.setLayoutParams(lp);
        messageText.setText(getString(R.string.dc_guide_park_monitor_unuse_tip));
        yesParkNextButton.setVisibility(View.VISIBLE);
        noParkLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.yes_park_next) {
            // The single next button, shown in the unusable and error layouts, calls the step's
            // goToNextStep with 0.
            monitoringStep.goToNextStep(0);
        } else if (v.getId() == R.id.no_abort) {
            // no_abort calls disableParkingMonitor and no_next calls enableParkingMonitor, both on
            // the step object.
            monitoringStep.disableParkingMonitor();
        } else if (v.getId() == R.id.no_next) {
            monitoringStep.enableParkingMonitor();
        }
    }
}
