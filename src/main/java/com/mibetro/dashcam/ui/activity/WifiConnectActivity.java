/*
 * Runs the screen that joins the phone to the device's Wi-Fi network and, when that fails, shows
 * which network the phone is on now. When started with the auto_connect extra, startConnecting
 * spins the icon, switches Wi-Fi on through waitForWifi if needed, and then calls connectWifi,
 * which joins getSsid() and checks that the phone is on getBssid(). Any failure ends in
 * showConnectError, which in auto mode posts MSG_RECHECK every 3 seconds. recheckConnection then
 * either calls sendBackToMain or calls showConnectError again, so polling goes on until a match,
 * pause or back press. Without the extra, the screen opens straight on the error view.
 */
package com.mibetro.dashcam.ui.activity;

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
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dashcam.R;
import com.mibetro.dashcam.background.DashCamSessionManager;
import com.mibetro.dashcam.background.DeviceConnectionMonitor;
import com.mibetro.dashcam.ui.activity.bind.StepOneActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.callback.ThrowingConsumer;
import com.mibetro.midrive.base.service.AppWifiManager;
import com.mibetro.midrive.base.service.WifiConnector;
import com.mibetro.midrive.base.service.WifiEnabler;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.midrive.base.util.CommonUtils;

public class WifiConnectActivity extends BaseDeviceActivity {

    /**
     * Handler code whose only job is to call recheckConnection; it is always posted with a 3000 ms
     * delay, and any earlier copy is removed first so only one is pending.
     */
    private static final int MSG_RECHECK = 1;

    /**
     * autoConnect comes from the intent and never changes. autoRetry becomes true the first time
     * showConnectError runs in auto mode and is never cleared, which lets onResume restart polling
     * after a pause.
     */
    private boolean autoConnect;
    private boolean autoRetry;

    private ImageView stateIcon;
    private TextView stateInfo;
    private TextView currentWifi;
    private View gotoConnect;

    /**
     * Both tasks are kept in fields so onBackPressed can detach their callbacks, and no result
     * arrives after the screen has been left.
     */
    private WifiEnabler waitTask;
    private WifiConnector connectTask;
    private boolean connecting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dc_activity_wifi_connect);
        setTitle(getDisplayName());
        // The extra defaults to false, so a plain launch skips connecting and shows the error
        // screen with the manual connect button.
        autoConnect = getIntent().getBooleanExtra("auto_connect", false);
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the activity is in the background; onResume puts it back only if a
        // failure has already started it.
        handler.removeMessages(MSG_RECHECK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first failure autoRetry is false, so a resume during the first connect
        // attempt does not start a recheck that would race it.
        if (autoRetry && autoConnect) {
            handler.removeMessages(MSG_RECHECK);
            handler.sendEmptyMessageDelayed(MSG_RECHECK, 3000);
        }
    }

    private void initViews() {
        stateIcon = findViewById(R.id.state_icon);
        stateInfo = findViewById(R.id.state_info);
        currentWifi = findViewById(R.id.current_wifi);
        gotoConnect = findViewById(R.id.goto_connect);
        gotoConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return to the app comes before the bind guide starts, with the platform
                // passed under the plugin key.
                resetToApp();
                Bundle bundle = new Bundle();
                bundle.putString("plugin", getPlatform());
                CommonUtils.startActivity(WifiConnectActivity.this, StepOneActivity.class, bundle);
            }
        });
        if (autoConnect) {
            startConnecting();
        } else {
            showConnectError();
        }
    }

    private void startConnecting() {
        connecting = true;
        stateIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_refresh);
        stateInfo.setText(R.string.dc_connecting);

        // Turns the icon about its own centre, one turn per second; a repeat count of -1 makes it
        // spin until showConnectError clears the animation.
        RotateAnimation rotate = new RotateAnimation(0f, 360f
                , Animation.RELATIVE_TO_SELF, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(-1);
        stateIcon.setAnimation(rotate);
        rotate.start();

        // If Wi-Fi is off, it is switched on first; connectWifi runs only after WifiEnabler
        // reports success.
        if (!AppWifiManager.getInstance(this).isWifiEnabled()) {
            waitForWifi();
        } else {
            connectWifi();
        }
    }

    public void waitForWifi() {
        // The callback gets true when Wi-Fi came up, which leads to the connect step, and false
        // otherwise, which leads to the error screen.
        waitTask = new WifiEnabler(AppWifiManager.getInstance(this), new ThrowingConsumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    connectWifi();
                } else {
                    showConnectError();
                }
            }
        });
        waitTask.connect();
    }

    public void connectWifi() {
        connectTask = new WifiConnector(AppWifiManager.getInstance(this), new ThrowingBiConsumer<Boolean, Integer>() {
            @Override
            public void accept(Boolean aBoolean, Integer integer) throws Exception {
                // A reported success is not enough: the phone must also be on the expected BSSID.
                // A network with the right name but another access point counts as a failure.
                if (aBoolean && CommonUtils.isWifiConnectedToBssid(WifiConnectActivity.this, getBssid())) {
                    sendBackToMain();
                } else {
                    showConnectError();
                }
            }
        });
        connectTask.connect(getSsid(), null);
    }

    public void showConnectError() {
        connecting = false;
        stateIcon.clearAnimation();
        stateIcon.setImageResource(R.mipmap.dc_ic_wifi_connect_question);
        setTitle(R.string.dc_guide_connect_error);
        stateInfo.setText(R.string.dc_guide_connect_error);
        currentWifi.setVisibility(View.VISIBLE);

        // With Wi-Fi connected, the current network is shown. Otherwise the text tells apart Wi-Fi
        // being on but unconnected from Wi-Fi being off.
        if (CommonUtils.isWifiConnected(this)) {
            WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            String currentSsid = info.getSSID();
            // A non-empty BSSID is lowercased before the MAC check; an empty or null value passes
            // through unchanged.
            String currentBssid = TextUtils.isEmpty(info.getBSSID()) ? info.getBSSID() : info.getBSSID().toLowerCase();
            // The permission prompt applies only when the phone is on a network whose SSID
            // contains this platform's model prefix but no usable MAC can be read.
            if (!TextUtils.isEmpty(currentSsid) && currentSsid.contains(DashCamUtils.getModelPrefix(getPlatform()))) {
                //获取不到设备的MAC地址时，弹出提示框，让用户去应用设置中更改权限。
                if (DashCamUtils.isEmptyOrDefaultMac(currentBssid)) {
                    // Because showConnectError repeats every 3 seconds in auto mode, the shared
                    // dialog is rebuilt only if none is showing, so copies do not stack.
                    if (wifiDialog == null || !wifiDialog.isShowing()) {
                        wifiDialog = new MessageDialog(this);
                        wifiDialog.setMessage(getString(R.string.cont_get_mac_may_no_location_permission));
                        wifiDialog.setCancelable(false);
                        wifiDialog.setLeftButton(getString(R.string.permission_denied_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                returnToApp();
                            }
                        });
                        wifiDialog.setRightButton(getString(R.string.goto_set), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils.openAppDetailsSettings(WifiConnectActivity.this);
                                returnToApp();
                            }
                        });
                        wifiDialog.show();
                    }
                }
            }
            if (!TextUtils.isEmpty(currentSsid)) {
                // The system may wrap the SSID in double quotes; both are removed, so "abc" in
                // quotes shows as abc. The first quote goes via replaceFirst and the last
                // character via substring.
                if (currentSsid.length() >= 2
                        && currentSsid.startsWith("\"")
                        && currentSsid.endsWith("\"")) {
                    currentSsid = currentSsid.replaceFirst("\"", "");
                    currentSsid = currentSsid.substring(0, currentSsid.length() - 1);
                }
            } else {
                currentSsid = "";
            }
            SpannableString ss = new SpannableString(getString(R.string.dc_connect_current_wifi, currentSsid));
            Drawable drawable = getResources().getDrawable(R.mipmap.dc_ic_wifi_grey);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // The grey Wi-Fi icon replaces the first two characters of the formatted string, so
            // that text must have at least two characters.
            ss.setSpan(span, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            currentWifi.setText(ss);
        } else {
            if (CommonUtils.isWifiEnabled(this)) {
                currentWifi.setText(R.string.dc_connect_nothing);
            } else {
                currentWifi.setText(R.string.dc_connect_no_wifi);
            }
        }

        gotoConnect.setVisibility(View.VISIBLE);
        // In auto mode each failure schedules the next recheck, which makes a 3-second polling
        // loop.
        if (autoConnect) {
            autoRetry = true;
            handler.removeMessages(MSG_RECHECK);
            handler.sendEmptyMessageDelayed(MSG_RECHECK, 3000);
        }

        // Both shared connection singletons are reset on every failure, including each repeat
        // during polling.
        DashCamSessionManager.getInstance(this).resetState();
        DeviceConnectionMonitor.getInstance(this).resetState();
    }

    /**
     * A recheck succeeds only if Wi-Fi is on, connected, and on the expected BSSID. Every other
     * case shows the error again, which also schedules the next recheck.
     */
    public void recheckConnection() {
        if (CommonUtils.isWifiEnabled(this) && CommonUtils.isWifiConnected(this)) {
            if (CommonUtils.isWifiConnectedToBssid(this, getBssid())) {
                sendBackToMain();
            } else {
                showConnectError();
            }
        } else {
            showConnectError();
        }
    }

    /**
     * Kept as a field rather than a local so repeated error passes can see whether a permission
     * dialog is already open.
     */
    MessageDialog wifiDialog;

    @Override
    public void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == MSG_RECHECK) {
            recheckConnection();
        }
    }

    @Override
    public void onBackPressed() {
        // Detaches or releases whichever tasks were created (either may still be null in manual
        // mode) before leaving.
        if (connectTask != null) {
            connectTask.clearCallback();
        }
        if (waitTask != null) {
            waitTask.release();
        }
        returnToApp();
    }
}
