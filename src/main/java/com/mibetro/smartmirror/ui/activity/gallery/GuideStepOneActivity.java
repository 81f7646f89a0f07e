/*
 * First step of the Wi-Fi guide: it explains how to join the device's Wi-Fi, needs the user to
 * tick a checkbox before Next is enabled, and offers a help page. The texts, the help URL and the
 * illustration are chosen by plugin id. Next requests location permission and then opens
 * GuideStepTwoActivity. As a BaseDeviceActivity, this screen skips the SSID check and closes when
 * the Wi-Fi guide exit broadcast arrives.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.mibetro.smartmirror.util.MediaHelper;

public class GuideStepOneActivity extends BaseDeviceActivity {

    private TextView tipView, tip3View;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product form returned for the plugin fills in the title and both tips.
        setTitle(getString(R.string.sm_guide_step_one_title, MediaHelper.getProductForm(getPlugin(),this)));
        setContentView(R.layout.sm_activity_guide_step_one);
        tipView = findViewById(R.id.tip);
        tipView.setText(getString(R.string.sm_guide_step_one_info_1,MediaHelper.getProductForm(getPlugin(),this)));
        tip3View = findViewById(R.id.tip3);
        tip3View.setText(getString(R.string.sm_guide_step_one_info_3,MediaHelper.getProductForm(getPlugin(),this)));
        final ImageView checkBox = findViewById(R.id.checkbox);
        final View next = findViewById(R.id.next);
        // Next stays disabled until the checkbox is ticked, and goes back to disabled when it is
        // unticked.
        next.setEnabled(false);
        findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox's selected state is the only record of consent; on each tap the
                // image and Next's enabled state are derived from it.
                checkBox.setSelected(!checkBox.isSelected());
                checkBox.setImageResource(checkBox.isSelected() ? R.mipmap.sm_ic_checkbox_checked : R.mipmap.sm_ic_checkbox_unchecked);
                next.setEnabled(checkBox.isSelected());
            }
        });

        findViewById(R.id.helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bd = new Bundle();
                PluginConfigs configs = PluginConfigLoader.getInstance(GuideStepOneActivity.this).getConfigs();
                // Maps the plugin id to its parameter list. Two ids share the default paramList,
                // and an id that isn't listed maps to null.
                PluginConfigs.ParamList mParamList = getPlugin().equals("70maiSmartMirror")?
                        configs._70maiParamList:getPlugin().equals("MJSmartMirror")?
                        configs.paramList:getPlugin().equals("70mai2SmartMirror")?
                        configs._70mai2ParamList:getPlugin().equals("70mai3SmartMirror")?
                        configs._70mai3ParamList:getPlugin().equals("70mai4SmartMirror")?
                        configs._70mai4ParamList:getPlugin().equals("70mai5SmartMirror")?
                        configs._70mai5ParamList:getPlugin().equals("70mai6SmartMirror")?
                        configs._70mai6ParamList:getPlugin().equals("FordSmartMirror")?
                        configs.paramList:null;
                bd.putString("url",mParamList.wifiOpenHelpPage);
                // The bundle carries the help page address under the key url.
                CommonUtils.startActivity(GuideStepOneActivity.this, WebViewActivity.class, bd);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLocationPermission();

            }
        });

        // Some ids reuse another id's illustration, and an id that isn't listed keeps the image
        // set by the layout.
        ImageView iconView = findViewById(R.id.icon);
        if (getPlugin().equals("70maiSmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mai_device_wifi_tip);
        }else if (getPlugin().equals("MJSmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mijia_device_wifi_tip);
        }else if (getPlugin().equals("70mai2SmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mai2_device_wifi_tip);
        }else if (getPlugin().equals("70mai3SmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mai3_device_wifi_tip);
        }else if (getPlugin().equals("70mai4SmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mai4_device_wifi_tip);
        }else if (getPlugin().equals("70mai5SmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mai5_device_wifi_tip);
        }else if (getPlugin().equals("70mai6SmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mai4_device_wifi_tip);
        }else if (getPlugin().equals("FordSmartMirror")){
            iconView.setImageResource(R.mipmap.sm_ic_mijia_device_wifi_tip);
        }
    }

    private void requestLocationPermission() {
        // Below API 27 the runtime request asks for coarse and fine location with a rationale.
        // Both actions passed to it open step two, so the guide goes on whichever one the helper
        // runs.
        if(Build.VERSION.SDK_INT < 27) {
            requestPermissionsWithRationale(getResources().getString(R.string.loaction_permission_to_connect), new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    startActivity(createIntent(GuideStepTwoActivity.class));
                }
            }, new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    startActivity(createIntent(GuideStepTwoActivity.class));
                }
            }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // From API 27 on, a helper that takes three message strings is used instead. Only its
            // first action opens step two, and the second is null.
            requestLocationPermission(getResources().getString(R.string.loaction_permission_to_connect), getResources().getString(R.string.may_no_location_permission_or_service), getResources().getString(R.string.loaction_service_to_connect), new ThrowingAction() {
                @Override
                public void run() throws Exception {
                    startActivity(createIntent(GuideStepTwoActivity.class));
                }
            }, null);
        }
    }
}
