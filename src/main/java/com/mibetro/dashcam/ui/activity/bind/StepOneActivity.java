/*
 * First guide step. It chooses a layout and its illustrations from the plugin name, and it puts
 * inline icons into instruction strings in place of an " xx " placeholder. Two of the layouts gate
 * the next button behind a checkbox container. For some plugins a breathing-light animation plays
 * over the device image. In every layout the next button asks for location permission and then
 * opens StepTwoActivity through createIntent, so the guide state carries over.
 */
package com.mibetro.dashcam.ui.activity.bind;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.midrive.base.callback.ThrowingAction;

public class StepOneActivity extends GuideBaseActivity {
    /**
     * Set only on the initDeviceIcon path. The static image and the animation overlay are sized
     * together.
     */
    private ImageView icon;
    private ImageView iconAnim;
    private AnimationDrawable breatheAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.dc_guide_step_one_title);
        // These five plugins share one layout with three device Wi-Fi images, and each plugin sets
        // its own three images.
        if ("MJMirrorDashCam".equals(getPluginName())
                || "MJDashCam1s".equals(getPluginName())
                || "MAIHisiDashCam".equals(getPluginName())
                || "MAIHisiMirrorDashCam".equals(getPluginName())
                || "MaiDashCamLowCostDown".equals(getPluginName())
        ) {
            setContentView(R.layout.dc_activity_hisi_guide_step_one);
            ImageView deviceWifiOne = (ImageView) findViewById(R.id.device_wifi_1);
            ImageView deviceWifiTwo = (ImageView) findViewById(R.id.device_wifi_2);
            ImageView deviceWifiThree = (ImageView) findViewById(R.id.device_wifi_3);
            if ("MJMirrorDashCam".equals(getPluginName())) {
                deviceWifiOne.setImageResource(R.mipmap.dc_ic_mj_mirror_device_wifi_1);
                deviceWifiTwo.setImageResource(R.mipmap.dc_ic_mj_mirror_device_wifi_2);
                deviceWifiThree.setImageResource(R.mipmap.dc_ic_mj_mirror_device_wifi_3);
            } else if ("MJDashCam1s".equals(getPluginName())) {
                deviceWifiOne.setImageResource(R.mipmap.dc_ic_midrv2_device_wifi_1);
                deviceWifiTwo.setImageResource(R.mipmap.dc_ic_midrv2_device_wifi_2);
                deviceWifiThree.setImageResource(R.mipmap.dc_ic_midrv2_device_wifi_3);
            } else if ("MAIHisiDashCam".equals(getPluginName())) {
                deviceWifiOne.setImageResource(R.mipmap.dc_ic_hisi_device_wifi_1);
                deviceWifiTwo.setImageResource(R.mipmap.dc_ic_hisi_device_wifi_2);
                deviceWifiThree.setImageResource(R.mipmap.dc_ic_hisi_device_wifi_3);
            } else if ("MAIHisiMirrorDashCam".equals(getPluginName())) {
                deviceWifiOne.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_wifi_1);
                deviceWifiTwo.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_wifi_2);
                deviceWifiThree.setImageResource(R.mipmap.dc_ic_hisi_mirror_device_wifi_3);
            } else if ("MaiDashCamLowCostDown".equals(getPluginName())) {
                deviceWifiOne.setImageResource(R.mipmap.dc_ic_mailowcost_device_wifi_1);
                deviceWifiTwo.setImageResource(R.mipmap.dc_ic_mailowcost_device_wifi_2);
                deviceWifiThree.setImageResource(R.mipmap.dc_ic_mailowcost_device_wifi_3);
            }
            ImageView checkboxIcon = (ImageView) findViewById(R.id.checkbox);
            View nextStepBtn = findViewById(R.id.next);
            // The next button starts disabled. Each tap toggles the container's selected state and
            // swaps the check image to match.
            nextStepBtn.setEnabled(false);
            findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    checkboxIcon.setImageResource(v.isSelected() ? R.mipmap.dc_ic_checked : R.mipmap.dc_ic_uncheck);
                    nextStepBtn.setEnabled(checkboxIcon.isSelected());
                }
            });
        } else if ("MAIDashCam".equals(getPluginName()) || "MAIHisiDashCam2".equals(getPluginName())
                || "MAIDashCam1s".equals(getPluginName())) {
            setContentView(R.layout.dc_activity_70mai_guide_step_one);
            initDeviceIcon();
        } else if ("MAIStreamMediaDashCam".equals(getPluginName())) {
            setContentView(R.layout.dc_activity_70mai_guide_step_one_dr0009);

            TextView textView = (TextView) findViewById(R.id.text1);
            String streamMediaText = getString(R.string.dc_guide_step_one_info_1_stream_media);
            // Locates the " xx " placeholder. The span from index+1 to index+3 covers just the two
            // x characters. In "Tap xx now", index is 3 and the icon covers 4..6. When the
            // placeholder is missing or at position 0, the layout's own text stays.
            int index = streamMediaText.indexOf(" xx ");
            if (index > 0) {
                SpannableString spannableString = new SpannableString(streamMediaText);
                Drawable drawableWifi = getResources().getDrawable(R.mipmap.dc_hisi_stream_media_setting);
                drawableWifi.setBounds(0, 0, drawableWifi.getIntrinsicWidth(), drawableWifi.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(drawableWifi, ImageSpan.ALIGN_BOTTOM);
                spannableString.setSpan(imageSpan, index + 1, index + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(spannableString);
            }
            ImageView checkboxIcon = (ImageView) findViewById(R.id.checkbox);
            View nextStepBtn = findViewById(R.id.next);
            nextStepBtn.setEnabled(false);
            findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    checkboxIcon.setImageResource(v.isSelected() ? R.mipmap.dc_ic_checked : R.mipmap.dc_ic_uncheck);
                    nextStepBtn.setEnabled(checkboxIcon.isSelected());
                }
            });

        } else {
            setContentView(R.layout.dc_activity_guide_step_one);
            TextView info2 = (TextView) findViewById(R.id.info_2);
            TextView info3 = (TextView) findViewById(R.id.info_3);
            TextView info4 = (TextView) findViewById(R.id.info_4);
            ImageView icon = (ImageView) findViewById(R.id.icon);

            String info2Text = getString(R.string.dc_guide_step_one_info_2);
            String info3Text = getString(R.string.dc_guide_step_one_info_3);
            String info4Text = getString(R.string.dc_guide_step_one_info_4);
            if ("MJMirrorDashCam".equals(getPluginName())) {
                info2Text = getString(R.string.dc_guide_step_one_info_2_mj_mirror);
                info3Text = getString(R.string.dc_guide_step_one_info_3_mj_mirror);
                info4Text = getString(R.string.dc_guide_step_one_info_4_mj_mirror);
            }
            // Falls back to " xx" for a placeholder at the end of the text. In "Turn on xx", index
            // is 7, so the icon covers 8..10.
            int index = info2Text.indexOf(" xx ");
            if (index < 0) {
                index = info2Text.indexOf(" xx");
            }
            SpannableString spannableString = new SpannableString(info2Text);
            Drawable drawableWifi = getResources().getDrawable(R.mipmap.dc_ic_wifi);
            drawableWifi.setBounds(0, 0, drawableWifi.getIntrinsicWidth(), drawableWifi.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawableWifi, ImageSpan.ALIGN_BOTTOM);
            spannableString.setSpan(imageSpan, index + 1, index + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            info2.setText(spannableString);

            // The same placeholder search is repeated for the third line, which gets the Wi-Fi-off
            // icon.
            index = info3Text.indexOf(" xx ");
            if (index < 0) {
                index = info3Text.indexOf(" xx");
            }
            spannableString = new SpannableString(info3Text);
            drawableWifi = getResources().getDrawable(R.mipmap.dc_ic_wifi_off);
            drawableWifi.setBounds(0, 0, drawableWifi.getIntrinsicWidth(), drawableWifi.getIntrinsicHeight());
            imageSpan = new ImageSpan(drawableWifi, ImageSpan.ALIGN_BOTTOM);
            spannableString.setSpan(imageSpan, index + 1, index + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            info3.setText(spannableString);

            info4.setText(info4Text);
        }
        // Attached after every branch, so each of the four layouts must contain a view with the id
        // next.
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }
        });
    }

    /**
     * Runs only for the MAIDashCam, MAIDashCam1s and MAIHisiDashCam2 layout.
     */
    private void initDeviceIcon() {
        icon = (ImageView) findViewById(R.id.icon);
        iconAnim = (ImageView) findViewById(R.id.icon_anim);
        // Both views get the same plugin-specific size, so the overlay lines up with the static
        // image.
        adjustLayoutSize((RelativeLayout.LayoutParams) icon.getLayoutParams(), icon);
        adjustLayoutSize((RelativeLayout.LayoutParams) iconAnim.getLayoutParams(), iconAnim);

        TextView info2 = (TextView) findViewById(R.id.info_2);
        TextView info3 = (TextView) findViewById(R.id.info_3);
        if ("MAIDashCam".equals(getPluginName()) || "MAIDashCam1s".equals(getPluginName())) {
            icon.setImageResource(R.mipmap.dc_ic_70mai_device_wifi_container);
            iconAnim.setImageResource(R.mipmap.dc_ic_70mai_device_wifi_container);
            // The cast requires this resource to be an animation-list drawable; startBreathing
            // starts it on the overlay view.
            breatheAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.dc_70mai_device_breathe_light_blue_anim);
            startBreathing();
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            icon.setImageResource(R.mipmap.dc_ic_hisi2_device_wifi_power);
            // MAIHisiDashCam2 uses no overlay and replaces both instruction lines with its own
            // strings.
            iconAnim.setVisibility(View.GONE);
            info2.setText(getString(R.string.dc_70mai_guide_step_one_info_2_dr0007));
            info3.setText(getString(R.string.dc_70mai_guide_step_one_info_3_dr0007));
        }
    }

    private void startBreathing() {
        // The animation drawable replaces the image set on the overlay a moment earlier.
        iconAnim.setImageDrawable(breatheAnimation);
        breatheAnimation.start();
    }

    private void requestLocationPermission() {
        // Below API 27, both location permissions are requested, and the granted and refused
        // actions are the same, so step two opens either way. From API 27 a helper is used that
        // also takes a location-service message.
        if (Build.VERSION.SDK_INT < 27) {
            requestPermissionsWithRationale(getString(R.string.loaction_permission_to_connect), new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    startActivity(createIntent(StepTwoActivity.class));
                }
            }, new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    startActivity(createIntent(StepTwoActivity.class));
                }
            }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            requestLocationPermission(getString(R.string.loaction_permission_to_connect), getString(R.string.may_no_location_permission_or_service), getString(R.string.loaction_service_to_connect), new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    startActivity(createIntent(StepTwoActivity.class));
                }
            }, null);
        }
    }
}
