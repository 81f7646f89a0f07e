/*
 * connect reuses a saved network for the SSID or adds a new one. It then registers itself as an
 * AppWifiManager connection listener, arms a 30 s timeout on a main-looper Handler and asks
 * WifiManager to enable the network. A connection, a password failure, the timeout or an immediate
 * failure all end in finish. finish disarms the timer and the listener and calls the callback at
 * most once.
 */
package com.mibetro.midrive.base.service;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

/**
 * Joins a device's Wi-Fi and reports once: (true, REASON_CONNECTED) when the phone is on it,
 * (false, REASON_PASSWORD) for a refused password, (false, REASON_FAILED) when the network can't
 * be added or enabled, (false, REASON_TIMEOUT) if 30 s pass first. A null password joins an open
 * network.
 */
public class WifiConnector implements AppWifiManager.WifiConnectionListener {
    public static final int REASON_CONNECTED = 0;
    public static final int REASON_PASSWORD = 1;
    public static final int REASON_FAILED = 2;
    public static final int REASON_TIMEOUT = 3;
    private static final long TIMEOUT_MS = 30000;

    private AppWifiManager appManager;
    private WifiManager wifiManager;
    private ThrowingBiConsumer<Boolean, Integer> callback;
    /**
     * Message what 0 is the timeout. Because the Handler is bound to the main looper, the timeout
     * callback runs on the main thread whatever thread called connect.
     */
    private Handler handler;
    private String ssid;

    public WifiConnector(AppWifiManager manager, ThrowingBiConsumer<Boolean, Integer> cb) {
        appManager = manager;
        wifiManager = manager.getWifiManager();
        callback = cb;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                finish(false, REASON_TIMEOUT);
            }
        };
    }

    public void connect(String ssid, String password) {
        this.ssid = ssid;
        // When the phone is already on this SSID, success is reported at once, with no timer or
        // listener set up.
        if (CommonUtils.isWifiConnectedToSsid(appManager.getContext(), ssid)) {
            finish(true, REASON_CONNECTED);
            return;
        }
        WifiConfiguration config = CommonUtils.getConfiguredWifi(appManager.getContext(), ssid);
        // The code treats -1 as "no such network". addNetwork also returns -1 on failure, so both
        // cases reach the REASON_FAILED check below.
        int networkId = config != null ? config.networkId : -1;
        if (networkId == -1) {
            config = new WifiConfiguration();
            // WifiConfiguration wants plain-text SSIDs and passphrases wrapped in double quotes.
            // For example, Cam01 becomes "Cam01" with the quotes included.
            config.SSID = "\"" + ssid + "\"";
            if (password == null) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            networkId = wifiManager.addNetwork(config);
        }
        Logger.debug("WifiConnector", "connect " + ssid + " network " + networkId);
        appManager.addConnectionListener(this);
        // Clearing any pending timeout before re-arming means a repeated connect leaves only one
        // timer running.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, TIMEOUT_MS);
        // The listener and timer are set up before enabling, so an event that arrives during
        // enableNetwork is still handled. A failed enable unwinds both through finish.
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            finish(false, REASON_FAILED);
        }
    }

    /**
     * Drops the callback, so an attempt still running reports nothing.
     */
    public void clearCallback() {
        callback = null;
        handler.removeMessages(0);
        appManager.removeConnectionListener(this);
    }

    private void finish(boolean connected, int reason) {
        handler.removeMessages(0);
        appManager.removeConnectionListener(this);
        // Taking the callback and nulling it first means a later event, such as the timeout after
        // a connection, finds null and reports nothing. Exceptions thrown by the callback are
        // printed and swallowed after cleanup is already done.
        ThrowingBiConsumer<Boolean, Integer> cb = callback;
        callback = null;
        if (cb != null) {
            try {
                cb.accept(connected, reason);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public void onConnected() {
        finish(true, REASON_CONNECTED);
    }

    @Override
    public void onPasswordFailure() {
        finish(false, REASON_PASSWORD);
    }
}
