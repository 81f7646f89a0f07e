package com.mibetro.midrive.base.service;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.util.CommonUtils;

/**
 * Joins a Wi-Fi network by SSID (open, or WPA with a password) and reports once: (true, 0) when
 * the phone is on it, (false, CODE_PASSWORD) on a wrong password, (false, CODE_TIMEOUT) when 20 s
 * pass first.
 */
public class WifiConnector implements AppWifiManager.WifiConnectionListener {
    public static final int CODE_PASSWORD = -1;
    public static final int CODE_TIMEOUT = -2;
    private static final long TIMEOUT_MS = 20000;

    private AppWifiManager appManager;
    private ThrowingBiConsumer<Boolean, Integer> callback;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String ssid;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(false, CODE_TIMEOUT);
        }
    };

    public WifiConnector(AppWifiManager manager, ThrowingBiConsumer<Boolean, Integer> callback) {
        this.appManager = manager;
        this.callback = callback;
    }

    public void connect(String ssid, String password) {
        this.ssid = ssid;
        if (CommonUtils.isSameSsid(appManager.getSsid(), ssid)) {
            finish(true, 0);
            return;
        }
        WifiManager wifiManager = appManager.getWifiManager();
        WifiConfiguration config = CommonUtils.getConfiguredWifi(appManager.getContext(), ssid);
        int networkId;
        if (config != null) {
            networkId = config.networkId;
        } else {
            config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            if (TextUtils.isEmpty(password)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
            }
            networkId = wifiManager.addNetwork(config);
        }
        appManager.addConnectionListener(this);
        handler.postDelayed(timeout, TIMEOUT_MS);
        wifiManager.enableNetwork(networkId, true);
    }

    /**
     * No result is reported after this.
     */
    public void clearCallback() {
        callback = null;
        handler.removeCallbacks(timeout);
        appManager.removeConnectionListener(this);
    }

    private void finish(boolean connected, int code) {
        handler.removeCallbacks(timeout);
        appManager.removeConnectionListener(this);
        ThrowingBiConsumer<Boolean, Integer> cb = callback;
        callback = null;
        if (cb != null) {
            try {
                cb.accept(connected, code);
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
        finish(true, 0);
    }

    @Override
    public void onPasswordFailure() {
        finish(false, CODE_PASSWORD);
    }
}
