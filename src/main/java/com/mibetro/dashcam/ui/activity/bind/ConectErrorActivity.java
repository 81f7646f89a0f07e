/*
 * Shown when the phone failed to join the device's Wi-Fi, it re-checks the Wi-Fi state every 3
 * seconds through the base handler and shows the current network while there is no usable match. A
 * check stops polling once the phone is on a network whose SSID contains the model prefix. Then it
 * opens the main screen for an already bound device, or starts BindActivity. If the BSSID cannot
 * be read, it shows a permission dialog instead. Tapping the connect button opens system Wi-Fi
 * settings and sets a flag, so onResume shows a loading dialog and schedules the next check.
 * onPause cancels both.
 */
package com.mibetro.dashcam.ui.activity.bind;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.ui.view.CircleProgressDialog;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

import java.util.List;

public class ConectErrorActivity extends GuideBaseActivity {

    /**
     * Message code for a delayed Wi-Fi re-check, handled in onHandleMessage.
     */
    private static final int CHECK_WIFI_MSG = 1;
    private TextView currentWifiText;
    /**
     * Set when the user leaves for Wi-Fi settings and read in onResume to decide whether to show
     * loading and schedule a re-check on return.
     */
    private boolean waitingForWifiSettings;
    private DeviceDatabase deviceManager;
    /**
     * At most one instance is shown, because showLoading dismisses any previous dialog before
     * creating a new one.
     */
    CircleProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_guide_connect_error);
        setTitle(R.string.dc_guide_connect_error);
        if ("MAIDashCam".equals(getPluginName())) {
            findViewById(R.id.text2).setVisibility(View.VISIBLE);
            findViewById(R.id.text3).setVisibility(View.VISIBLE);
        }
        deviceManager = DeviceDatabase.getInstance(this);
        currentWifiText = (TextView) findViewById(R.id.current_wifi);
        findViewById(R.id.goto_connect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                waitingForWifiSettings = true;
                CommonUtils.openWifiSettings(ConectErrorActivity.this);
            }
        });
        // First check runs at once; each non-matching result goes through showWifiStatus, which
        // schedules the next one.
        checkWifiState();
    }

    /**
     * Picks one of five outcomes in order: Wi-Fi off, not connected, SSID without the model
     * prefix, matching SSID but no usable BSSID, matching SSID with BSSID. Only the first three
     * call showWifiStatus and so keep polling.
     */
    public void checkWifiState() {
        if (CommonUtils.isWifiEnabled(this)) {
            if (CommonUtils.isWifiConnected(this)) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
                String wifiName = currentWifiInfo.getSSID();
                String macAddress = currentWifiInfo.getBSSID();
                // contains() is used, so an SSID wrapped in quotes still matches the prefix.
                if (!TextUtils.isEmpty(wifiName) && wifiName.contains(DashCamUtils.getModelPrefix(getPluginName()))) {
                    // Returning here skips showWifiStatus, so polling stops. Both dialog buttons
                    // end the guide with a Wi-Fi disconnect, and the dialog cannot be cancelled.
                    if (DashCamUtils.isEmptyOrDefaultMac(macAddress)) {
                        // mac required permission
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setMessage(getString(R.string.cont_get_mac_may_no_location_permission));
                        messageDialog.setCancelable(false);
                        messageDialog.setLeftButton(getString(R.string.permission_denied_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitGuide(true);
                            }
                        });
                        messageDialog.setRightButton(getString(R.string.goto_set), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.openAppDetailsSettings(ConectErrorActivity.this);
                                exitGuide(true);
                            }
                        });
                        messageDialog.show();
                        return;
                    }

                    // 判断是否已经绑定过相同设备
                    List<DBDevice> bindedDevices = deviceManager.getDevicesByType(getPluginName());
                    // The BSSID is compared case-insensitively with each stored device ID of this
                    // plugin type. On a match the guide exits without disconnecting, leaving the
                    // phone on the device network for the main screen.
                    if (bindedDevices != null && bindedDevices.size() > 0) {
                        for (DBDevice bindedDevice : bindedDevices) {
                            if (bindedDevice.getDeviceId().equalsIgnoreCase(macAddress)) {
                                DashCamUtils.openMainActivity(this, macAddress);
                                exitGuide(false);
                                return;
                            }
                        }
                    }
                    // No stored device matched, so binding starts. No further check is scheduled
                    // from this path.
                    startActivity(createIntent(BindActivity.class));
                } else {
                    showWifiStatus(true, true, wifiName);
                }
            } else {
                showWifiStatus(true, false, null);
            }
        } else {
            showWifiStatus(false, false, null);
        }
    }

    public void showWifiStatus(boolean isWifiEnabled, boolean hasWifiConnected, String wifiName) {
        if (!isWifiEnabled) {
            currentWifiText.setText(R.string.dc_connect_no_wifi);
        } else if (!hasWifiConnected) {
            currentWifiText.setText(R.string.dc_connect_nothing);
        } else {
            if (!TextUtils.isEmpty(wifiName)) {
                // Strips one pair of surrounding quotes: "\"CAM_1\"" loses its first quote through
                // replaceFirst and its last through substring, giving CAM_1. The length check
                // stops a lone quote from counting as both ends.
                if (wifiName.length() >= 2 && wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
                    wifiName = wifiName.replaceFirst("\"", "");
                    wifiName = wifiName.substring(0, wifiName.length() - 1);
                }
            } else {
                wifiName = "";
            }

            SpannableString wifiSpannable = new SpannableString(getString(R.string.dc_guide_connect_current_wifi, wifiName));
            Drawable wifiDrawable = getResources().getDrawable(R.mipmap.dc_ic_wifi_grey);
            wifiDrawable.setBounds(0, 0, wifiDrawable.getIntrinsicWidth(), wifiDrawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(wifiDrawable, ImageSpan.ALIGN_BASELINE);
            // The icon replaces the first two characters of the formatted string, so that resource
            // must produce at least two characters.
            wifiSpannable.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            currentWifiText.setText(wifiSpannable);
        }
        // Removing first keeps at most one pending check, whatever mix of callers scheduled it.
        handler.removeMessages(CHECK_WIFI_MSG);
        handler.sendEmptyMessageDelayed(CHECK_WIFI_MSG, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForWifiSettings) {
            showLoading();
            // On return from settings the check is delayed 3 seconds, with loading shown, rather
            // than run immediately.
            handler.removeMessages(CHECK_WIFI_MSG);
            handler.sendEmptyMessageDelayed(CHECK_WIFI_MSG, 3000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideLoadingDialog();
        // Dropping the pending check means nothing polls while paused. onResume reschedules only
        // if the settings flag is set.
        handler.removeMessages(CHECK_WIFI_MSG);
    }

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == CHECK_WIFI_MSG) {
            // Closes the loading dialog opened in onResume before the check decides what to show.
            hideLoadingDialog();
            checkWifiState();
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
