/*
 * Base class for the device gallery and Wi-Fi guide screens; it keeps the phone on the device's
 * Wi-Fi and lets any screen close others through local broadcasts. Every instance registers
 * exitReceiver in onCreate and removes it in onDestroy, and each broadcast finishes a different
 * set of screens chosen by class. For screens other than the connect and guide screens, the first
 * onResume checks whether the current SSID matches the device. If it doesn't, it opens
 * WifiConnectActivity; if it does, it starts listening for system Wi-Fi broadcasts. Later resumes
 * and each Wi-Fi broadcast run the same check through WifiCheckTask after a short delay, and
 * onPause cancels it.
 */
package com.mibetro.smartmirror.ui.activity.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.util.regex.Pattern;

public class BaseDeviceActivity extends BaseActivity {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Chooses the immediate check in onResume; every later resume goes through the delayed task
     * instead.
     */
    private boolean firstResume = true;
    /**
     * True once WifiConnectActivity has been launched. The broadcast-driven check reads it so the
     * connect screen isn't launched again, and only a matching SSID in the connect-needed path
     * sets it back to false.
     */
    private boolean wifiConnectStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.mibetro.smartmirror.exit.wifi.guide");
        localFilter.addAction("com.mibetro.smartmirror.backto.gallery.main");
        localFilter.addAction("com.mibetro.smartmirror.exit.gallery");
        localBroadcastManager.registerReceiver(exitReceiver, localFilter);
    }

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes only the two guide steps, so the rest of the stack stays.
            if ("com.mibetro.smartmirror.exit.wifi.guide".equals(intent.getAction())) {
                if (BaseDeviceActivity.this instanceof GuideStepOneActivity || BaseDeviceActivity.this instanceof GuideStepTwoActivity) {
                    finish();
                }
            } else if ("com.mibetro.smartmirror.backto.gallery.main".equals(intent.getAction())) {
                // Closes every device screen except the gallery main screen, which stays in place.
                if (!(BaseDeviceActivity.this instanceof SmartMirrorGalleryActivity)) {
                    finish();
                }
            } else if ("com.mibetro.smartmirror.exit.gallery".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The connect screen and both guide steps skip the SSID check entirely, including the
        // registration of wifiStateReceiver.
        if (!(this instanceof WifiConnectActivity) && !(this instanceof GuideStepOneActivity) && !(this instanceof GuideStepTwoActivity)) {
            if (firstResume) {
                if (!MediaHelper.isSsidMatchingDevice(this, getPlugin())) {
                    Intent connectIntent = createIntent(WifiConnectActivity.class);
                    // Only the gallery main screen asks the connect screen to connect
                    // automatically.
                    if (this instanceof SmartMirrorGalleryActivity) {
                        connectIntent.putExtra("auto_connect", true);
                    }
                    startActivity(connectIntent);
                    wifiConnectStarted = true;
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    // The receiver is registered only when the SSID already matches. If the
                    // connect screen is opened instead, the receiver stays unregistered until a
                    // later check finds a match.
                    registerReceiver(wifiStateReceiver, filter);
                    wifiConnectStarted = false;
                }
            } else {
                // Removing before posting keeps a single pending check even when resumes come
                // quickly.
                wifiCheckTask.setConnectNeeded(true);
                handler.removeCallbacks(wifiCheckTask);
                handler.postDelayed(wifiCheckTask, 300);
            }
        }
        firstResume = false;
    }

    private WifiCheckTask wifiCheckTask = new WifiCheckTask();

    public class WifiCheckTask implements Runnable {

        /**
         * True when the check comes from onResume: it may launch the connect screen, and it
         * registers the receiver again on a match. False when it comes from a Wi-Fi broadcast,
         * which may only launch the connect screen.
         */
        private boolean connectNeeded;

        public void setConnectNeeded(boolean connectNeeded) {
            this.connectNeeded = connectNeeded;
        }

        @Override
        public void run() {
            if (connectNeeded) {
                if (!MediaHelper.isSsidMatchingDevice(BaseDeviceActivity.this, getPlugin())) {
                    Intent connectIntent = createIntent(WifiConnectActivity.class);
                    if (BaseDeviceActivity.this instanceof SmartMirrorGalleryActivity) {
                        connectIntent.putExtra("auto_connect", true);
                    }
                    startActivity(connectIntent);
                    wifiConnectStarted = true;
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    registerReceiver(wifiStateReceiver, filter);
                    wifiConnectStarted = false;
                }
            } else {
                if (!MediaHelper.isSsidMatchingDevice(BaseDeviceActivity.this, getPlugin())) {
                    // Repeated broadcasts while disconnected open the connect screen once; the
                    // flag stays true until a resume-driven check finds a matching SSID.
                    if (!wifiConnectStarted) {
                        startActivity(createIntent(WifiConnectActivity.class));
                    }
                    wifiConnectStarted = true;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!(this instanceof WifiConnectActivity) && !(this instanceof GuideStepOneActivity) && !(this instanceof GuideStepTwoActivity)) {
            handler.removeCallbacks(wifiCheckTask);
            // Unregistering throws if the receiver wasn't registered during this resume, as when
            // the SSID did not match, and that exception is swallowed.
            try {
                unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
            }
        }
    }

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Several Wi-Fi broadcasts in a row collapse into one check, run 500 ms after the last
            // of them.
            wifiCheckTask.setConnectNeeded(false);
            handler.removeCallbacks(wifiCheckTask);
            handler.postDelayed(wifiCheckTask, 500);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(exitReceiver);
    }

    public void exitWifiGuide() {
        localBroadcastManager.sendBroadcast(new Intent("com.mibetro.smartmirror.exit.wifi.guide"));
    }

    public void backToGalleryMain() {
        localBroadcastManager.sendBroadcast(new Intent("com.mibetro.smartmirror.backto.gallery.main"));
    }

    public void exitGallery() {
        // The synchronous send runs every exitReceiver before it returns, so each open device
        // screen has called finish before the network binding is dropped and the Wi-Fi is
        // disconnected.
        localBroadcastManager.sendBroadcastSync(new Intent("com.mibetro.smartmirror.exit.gallery"));
        CommonUtils.unbindProcessFromNetwork(this);
        // Each listed plugin id picks an SSID pattern for the networks to drop. The first id uses
        // its own pattern and all the others share one, and an id that isn't listed disconnects
        // nothing.
        if (getPlugin().equals("70maiSmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*70mai-.*"));
        } else if (getPlugin().equals("MJSmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*MAIOS-.*"));
        } else if (getPlugin().equals("70mai2SmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*MAIOS-.*"));
        } else if (getPlugin().equals("70mai3SmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*MAIOS-.*"));
        } else if (getPlugin().equals("70mai4SmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*MAIOS-.*"));
        } else if (getPlugin().equals("70mai5SmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*MAIOS-.*"));
        } else if (getPlugin().equals("70mai6SmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*MAIOS-.*"));
        }else if (getPlugin().equals("FordSmartMirror")) {
            CommonUtils.disconnectWifi(getApplicationContext(), false, Pattern.compile(".*MAIOS-.*"));
        }
    }

}
