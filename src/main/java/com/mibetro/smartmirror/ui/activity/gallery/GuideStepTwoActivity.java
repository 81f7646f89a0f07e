/*
 * Walks the user through joining the device's Wi-Fi: the screen shows a plugin-specific icon and
 * tips, and the connect button opens the system Wi-Fi settings and sets connectRequested. When the
 * user comes back, onResume shows a non-cancelable loading dialog and posts MSG_CHECK_CONNECTION
 * with a 3 s delay. onHandleMessage then hides the dialog and compares the phone's SSID with the
 * device, returning to the gallery main screen on a match and leaving the guide otherwise. The
 * helper text opens a web page whose URL comes from the plugin configs.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.PluginConfigLoader;
import com.mibetro.smartmirror.model.PluginConfigs;
import com.mibetro.smartmirror.ui.activity.WebViewActivity;
import com.mibetro.smartmirror.util.MediaHelper;

public class GuideStepTwoActivity extends BaseDeviceActivity {
    private static final int MSG_CHECK_CONNECTION = 0x01;
    private TextView helperView;

    /**
     * Set only by the connect button and never cleared, so once the user has gone to Wi-Fi
     * settings, every later resume runs the connection check again.
     */
    private boolean connectRequested;
    CircleProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_guide_step_two);
        setTitle(R.string.sm_guide_step_two_title);
        setupWifiTips();
        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectRequested = true;
                CommonUtils.openWifiSettings(GuideStepTwoActivity.this);
            }
        });

        helperView = (TextView)findViewById(R.id.helper);
        // The helper text gets the product form for the current plugin in its placeholder.
        helperView.setText(getString(R.string.sm_guide_step_two_info_2, MediaHelper.getProductForm(getPlugin(), this)));
        helperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                PluginConfigs configs = PluginConfigLoader.getInstance(GuideStepTwoActivity.this).getConfigs();
                // Picks the parameter set for the current plugin id and reads its wifiPWDHelpPage;
                // two of the ids share paramList, and the URL goes to WebViewActivity under the
                // "url" key.
                bundle.putString("url", (getPlugin().equals("70maiSmartMirror")?configs._70maiParamList
                        :getPlugin().equals("MJSmartMirror")?configs.paramList
                        :getPlugin().equals("70mai2SmartMirror")?configs._70mai2ParamList
                        :getPlugin().equals("70mai3SmartMirror")?configs._70mai3ParamList
                        :getPlugin().equals("70mai4SmartMirror")?configs._70mai4ParamList
                        :getPlugin().equals("70mai5SmartMirror")?configs._70mai5ParamList
                        :getPlugin().equals("70mai6SmartMirror")?configs._70mai6ParamList
                        :getPlugin().equals("FordSmartMirror")?configs.paramList:null).wifiPWDHelpPage);

                CommonUtils.startActivity(GuideStepTwoActivity.this, WebViewActivity.class, bundle);
            }
        });
    }

    /**
     * Only the first plugin id gets its own icon; every other listed id shares one icon, and an
     * unlisted id keeps whatever image the layout sets.
     */
    private void setupWifiTips() {
        ImageView icon = (ImageView)findViewById(R.id.icon);
        if (getPlugin().equals("70maiSmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mai_wifi_setting);
        } else if (getPlugin().equals("MJSmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mj_wifi_setting);
        } else if (getPlugin().equals("70mai2SmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mj_wifi_setting);
        } else if (getPlugin().equals("70mai3SmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mj_wifi_setting);
        } else if (getPlugin().equals("70mai4SmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mj_wifi_setting);
        } else if (getPlugin().equals("70mai5SmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mj_wifi_setting);
        } else if (getPlugin().equals("70mai6SmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mj_wifi_setting);
        } else if (getPlugin().equals("FordSmartMirror")){
            icon.setImageResource(R.mipmap.sm_ic_mj_wifi_setting);
        }

        TextView wifiTips = (TextView)findViewById(R.id.wifi_tips);

        String appLabel = getAppLabel();
        // The tip takes two placeholders: the product form, then this app's label.
        wifiTips.setText(getString(R.string.sm_guide_step_two_info_1, MediaHelper.getProductForm(getPlugin(), this), appLabel));
    }

    /**
     * Looks up this app's own ApplicationInfo (flags 0) through the package manager and returns
     * the label shown to the user.
     */
    private String getAppLabel() {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (connectRequested) {
            showLoading();

            // Removing any pending check before posting means repeated resumes leave only one
            // check in the queue, 3 s after the latest resume.
            handler.removeMessages(MSG_CHECK_CONNECTION);
            handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 3000);
        }
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MSG_CHECK_CONNECTION:
                // The dialog is hidden before either branch, because both branches leave this
                // screen.
                hideLoadingDialog();
                if (MediaHelper.isSsidMatchingDevice(this, getPlugin())) {
                    backToGalleryMain();
                } else {
                    exitWifiGuide();
                }
                break;
        }
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CircleProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
