/*
 * Base for screens tied to one dash cam: it loads the device record named by the deviceId extra,
 * keeps the phone on that device's Wi-Fi, and lets any screen close the device screens. onCreate
 * fails fast when the device is unknown, so the getters use device without a null check. The first
 * resume compares the Wi-Fi BSSID with the device id. Later resumes and Wi-Fi broadcasts schedule
 * WifiCheckTask, which opens WifiConnectActivity when the link is lost. Two local broadcasts reach
 * every open instance: one finishes all screens except MainActivity, the other finishes all of
 * them.
 */
package com.mibetro.dashcam.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mibetro.dashcam.background.BackgroundMonitor;
import com.mibetro.dashcam.background.DashCamSessionManager;
import com.mibetro.dashcam.background.DeviceDatabase;
import com.mibetro.dashcam.model.DBDevice;
import com.mibetro.dashcam.ui.BaseActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.service.IPlatformPlugin;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.util.regex.Pattern;

public class BaseDeviceActivity extends BaseActivity {

    /**
     * Key for the device id in both the intent extras and the saved state; createDeviceIntent sets
     * it for the next screen.
     */
    public static final String DEVICE_ID_KEY = "deviceId";

    private DBDevice device;
    private String deviceId;
    private String platform;
    private DeviceDatabase deviceStore;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set once the connect screen has been started, so broadcast-driven checks do not start it
     * again until a check finds the link back.
     */
    private boolean pendingWifiConnect;
    private boolean firstResume = true;
    /**
     * Every instance registers this receiver, so one broadcast closes each open device screen. The
     * main action spares MainActivity; the app action closes all of them.
     */
    private BroadcastReceiver backToReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ralledor.cardvr.backto.main".equals(intent.getAction())) {
                if (!(BaseDeviceActivity.this instanceof MainActivity)) {
                    finish();
                }
            } else if ("com.ralledor.cardvr.backto.app".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralledor.cardvr.backto.main");
        intentFilter.addAction("com.ralledor.cardvr.backto.app");
        broadcastManager.registerReceiver(backToReceiver, intentFilter);
        deviceStore = DeviceDatabase.getInstance(this);
        if (savedInstanceState != null) {
            deviceId = savedInstanceState.getString(DEVICE_ID_KEY);
        } else {
            deviceId = getIntent().getStringExtra(DEVICE_ID_KEY);
        }
        // An empty id, or an id with no stored record, throws here, so the screen never runs with
        // a null device; this assignment is the only place device is set.
        if (TextUtils.isEmpty(deviceId) || (device = deviceStore.getDevice(deviceId)) == null) {
            Logger.error(deviceId + " is not an available device!");
            throw new IllegalArgumentException(deviceId + " is not an available device!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WifiConnectActivity is where the link gets made, so it skips these checks and the
        // receiver.
        if (!(this instanceof WifiConnectActivity)) {
            if (firstResume) {
                // getBssid returns the device id, which is matched here as the BSSID.
                if (!CommonUtils.isWifiConnectedToBssid(this, getBssid())) {
                    // Not on the device's network yet, so the connect screen opens; only
                    // MainActivity asks it to connect on its own.
                    Intent intent = createDeviceIntent(WifiConnectActivity.class);
                    if (this instanceof MainActivity) {
                        intent.putExtra("auto_connect", true);
                    }
                    startActivity(intent);
                    pendingWifiConnect = true;
                } else {
                    // Already connected, so only later changes are watched; each Wi-Fi or network
                    // state broadcast schedules a check.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    registerReceiver(wifiStateReceiver, filter);
                    pendingWifiConnect = false;
                }
            } else {
                // Later resumes, such as coming back from the connect screen, recheck after 300 ms
                // under the same rules as the first resume. Removing the pending task first keeps
                // a single check queued.
                wifiCheckTask.setConnected(true);
                handler.removeCallbacks(wifiCheckTask);
                handler.postDelayed(wifiCheckTask, 300);
            }
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!(this instanceof WifiConnectActivity)) {
            try {
                // unregisterReceiver throws when the receiver is not registered, as after a resume
                // that opened the connect screen instead, so the error is ignored.
                unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DEVICE_ID_KEY, deviceId);
    }

    public String getBssid() {
        return device.getDeviceId();
    }

    public String getSsid() {
        return device.getSsid();
    }

    public String getDisplayName() {
        if (!TextUtils.isEmpty(device.getNickName())) {
            return device.getNickName();
        } else {
            String id = device.getDeviceId();
            // Builds a suffix from the id's tail. For example, a 17-character id AA:BB:CC:DD:EE:FF
            // gives "EE" + "FF", so the name reads "<plugin name>-EEFF". An id shorter than five
            // characters throws.
            String _id = id.substring(id.length() - 5, id.length() - 3) + id.substring(id.length() - 2);
            return DashCamUtils.getPluginName(this, getPlatform()) + "-" + _id;
        }
    }

    public DBDevice getDevice() {
        return device;
    }

    public String getPlatform() {
        // Looked up once and cached; if no plugin matches, null is kept and the lookup runs again
        // on the next call.
        if (TextUtils.isEmpty(platform)) {
            IPlatformPlugin platformPlugin = DashCamUtils.findPluginForDevice(this, deviceId);
            platform = platformPlugin != null ? platformPlugin.getPlugin() : null;
        }
        return platform;
    }

    /**
     * Reads the stored record again instead of using the cached device, so values updated in the
     * database after onCreate are returned, or null if the record was removed; getModule and
     * getType work the same way.
     */
    public Long getChannel() {
        DBDevice device = DeviceDatabase.getInstance(this).getDevice(deviceId);
        return device != null ? device.getChannel() : null;
    }

    public Integer getModule() {
        DBDevice device = DeviceDatabase.getInstance(this).getDevice(deviceId);
        return device != null ? device.getModule() : null;
    }

    public Integer getType() {
        DBDevice device = DeviceDatabase.getInstance(this).getDevice(deviceId);
        return device != null ? device.getType() : null;
    }

    /**
     * The id extra lets a BaseDeviceActivity target pass its onCreate check.
     */
    public Intent createDeviceIntent(Class clz) {
        Intent intent = new Intent(this, clz);
        intent.putExtra(DEVICE_ID_KEY, device.getDeviceId());
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!(this instanceof WifiConnectActivity)) {
            try {
                unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
            }
        }
        broadcastManager.unregisterReceiver(backToReceiver);
    }

    /**
     * Any Wi-Fi or network state change queues one check 500 ms later with connected set to false.
     * Removing the earlier callback first means a burst of broadcasts leads to a single check.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wifiCheckTask.setConnected(false);
            handler.removeCallbacks(wifiCheckTask);
            handler.postDelayed(wifiCheckTask, 500);
        }
    };

    private WifiCheckTask wifiCheckTask = new WifiCheckTask();

    // Checks whether the phone is still on the device's Wi-Fi and opens the connect screen if not
    public class WifiCheckTask implements Runnable {

        private boolean connected;

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        @Override
        public void run() {
            // The connected path mirrors the first onResume, including registering the receiver
            // again when the link is fine.
            if (connected) {
                if (!CommonUtils.isWifiConnectedToBssid(BaseDeviceActivity.this, getBssid())) {
                    Intent intent = createDeviceIntent(WifiConnectActivity.class);
                    if (BaseDeviceActivity.this instanceof MainActivity) {
                        intent.putExtra("auto_connect", true);
                    }
                    startActivity(intent);
                    pendingWifiConnect = true;
                } else {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    registerReceiver(wifiStateReceiver, filter);
                    pendingWifiConnect = false;
                }
            } else {
                // Broadcast path: the connect screen opens, without the auto-connect extra, only
                // if it is not already pending, so repeated drops do not stack connect screens.
                if (!CommonUtils.isWifiConnectedToBssid(BaseDeviceActivity.this, getBssid())) {
                    if (!pendingWifiConnect) {
                        Intent intent = createDeviceIntent(WifiConnectActivity.class);
                        startActivity(intent);
                    }
                    pendingWifiConnect = true;
                }
            }
        }
    }

    public void sendBackToMain() {
        broadcastManager.sendBroadcast(new Intent("com.ralledor.cardvr.backto.main"));
    }

    /**
     * Leaves the device: stops background monitoring, drops the network binding and disconnects
     * any Wi-Fi matching the device file pattern, then closes every device screen. When
     * cancelKeepAlive returns false, the disconnect waits 300 ms.
     */
    public void returnToApp() {
        BackgroundMonitor.getInstance(this).unregister();
        if (DashCamSessionManager.getInstance(this).cancelKeepAlive()) {
            CommonUtils.unbindProcessFromNetwork(BaseDeviceActivity.this);
            CommonUtils.disconnectWifi(getApplication(), false, Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.unbindProcessFromNetwork(BaseDeviceActivity.this);
                    CommonUtils.disconnectWifi(getApplication(), false, Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
                }
            }, 300);
        }
        // The synchronous send makes every registered screen run finish before this method
        // returns.
        broadcastManager.sendBroadcastSync(new Intent("com.ralledor.cardvr.backto.app"));
    }

    /**
     * Same as returnToApp, but keeps the Wi-Fi connection and the network binding.
     */
    public void resetToApp() {
        BackgroundMonitor.getInstance(this).unregister();
        broadcastManager.sendBroadcastSync(new Intent("com.ralledor.cardvr.backto.app"));
    }
}
