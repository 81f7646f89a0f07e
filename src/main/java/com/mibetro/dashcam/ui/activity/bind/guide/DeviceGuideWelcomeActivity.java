/*
 * Shows the first step of the device guide. A WelcomeStep chosen by plugin name supplies the icon
 * and welcome text, and the user can either skip the whole guide or go on. On the first next tap,
 * the activity loads device info and offers a voice-language dialog when a language list is
 * present. Choosing a different language hands it to guideStep.applyPassword, while keeping the
 * current one or having no list moves on to the power button guide. The back key is ignored.
 */
package com.mibetro.dashcam.ui.activity.bind.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDeviceInfo;
import com.mibetro.dashcam.ui.activity.bind.GuideBaseActivity;
import com.mibetro.dashcam.ui.activity.bind.guide.steps.HisiWelcomeStep;
import com.mibetro.dashcam.ui.activity.bind.guide.steps.WelcomeStep;
import com.mibetro.dashcam.ui.activity.bind.guide.steps.WifiWelcomeStep;
import com.mibetro.midrive.base.ui.view.SelectDialog;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.ui.ClickThrottle;

import java.util.Arrays;

public class DeviceGuideWelcomeActivity extends GuideBaseActivity {

    /**
     * Becomes true after any dialog selection, so later next taps go straight to the power button
     * guide without asking again.
     */
    private boolean languageConfirmed = false;
    private DeviceDatabase deviceHelper;
    private WelcomeStep guideStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dc_activity_70mai_device_guide_welcome);

        setTitle(getString(R.string.dc_70mai_device_guide_welcome_title, DashCamUtils.getPluginName(this, getPluginName())));

        hideReturnButton();

        deviceHelper = DeviceDatabase.getInstance(this);

        // The skip button calls completeUserGuide with the device database at once, bypassing the
        // language check.
        setNextButton(getString(R.string.jump), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeUserGuide(deviceHelper, true);
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickThrottle.isRapidClick()) {
                    return;
                }
                if (languageConfirmed) {
                    goToPowerButtonGuide();
                } else {
                    // The step loads device info before it is read; a null info or an empty
                    // language list skips the dialog.
                    guideStep.loadDeviceInfo();
                    DBDeviceInfo deviceInfo = getDeviceInfo();
                    if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getApkLanguageList())) {
                        goToPowerButtonGuide();
                        return;
                    }

                    final String[] apkLanguages = DashCamUtils.splitByDash(deviceInfo.getApkLanguageList());
                    // If the current language is not in the list, indexOf returns 0, so the first
                    // entry is preselected.
                    final int selectedIndex = indexOf(apkLanguages, deviceInfo.getApkLanguage());

                    SelectDialog languageSwitchDialog = new SelectDialog(DeviceGuideWelcomeActivity.this);
                    languageSwitchDialog.setTitle(getString(R.string.dc_voice_language_title));
                    languageSwitchDialog.setItemsWithSelection(Arrays.asList(apkLanguages), selectedIndex);
                    languageSwitchDialog.setSelectListener(new SelectDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(int which) {
                            languageConfirmed = true;
                            // Only an unchanged choice navigates here; a new language goes to
                            // applyPassword and this listener starts no screen.
                            if (which != selectedIndex) {
                                guideStep.applyPassword(apkLanguages[which]);
                            } else {
                                goToPowerButtonGuide();
                            }
                        }
                    });

                    languageSwitchDialog.show();
                }
            }
        });

        ImageView iconView = (ImageView) findViewById(R.id.icon);
        TextView texView = (TextView) findViewById(R.id.text1);

        adjustLayoutSize((RelativeLayout.LayoutParams) iconView.getLayoutParams(), iconView);
        // "MAIDashCam1s" and "MAIDashCam" share the Wi-Fi step, and "MAIHisiDashCam2" uses the
        // Hisi step; guideStep is assigned only for these three names.
        if ("MAIDashCam1s".equals(getPluginName())
                || "MAIDashCam".equals(getPluginName())) {
            guideStep = new WifiWelcomeStep(this);
        } else if ("MAIHisiDashCam2".equals(getPluginName())) {
            guideStep = new HisiWelcomeStep(this);
        }
        iconView.setImageResource(guideStep.getIconResId());
        texView.setText(guideStep.getWelcomeInfo());
    }

    @Override
    public void onBackPressed() {
        // 不做任何处理, 屏蔽返回键
    }

    public void goToPowerButtonGuide() {
        startActivity(createIntent(DeviceGuidePowerButtonActivity.class));
    }

    /**
     * Does a linear search by equals and returns the first matching index, or 0 when nothing
     * matches, including a null currentLanguage. For example, ["a","b"] with "b" gives 1, and with
     * "c" gives 0. Entries of languages must be non-null.
     */
    public int indexOf(String[] languages, String currentLanguage) {
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(currentLanguage)) {
                return i;
            }
        }
        return 0;
    }
}
