/*
 * Turns Wi-Fi on and tells the callback whether it came on within 15 seconds. connect either
 * reports true at once or registers as a listener, asks WifiManager to enable Wi-Fi and sets a
 * timeout message on the main looper. Whichever comes first, onWifiEnabled or the timeout, calls
 * finish, which cancels the other.
 */
package com.mibetro.midrive.base.service;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mibetro.midrive.base.callback.ThrowingConsumer;

public class WifiEnabler implements AppWifiManager.WifiStateListener {
    private static final long TIMEOUT_MS = 15000;

    private AppWifiManager appManager;
    private WifiManager wifiManager;
    private ThrowingConsumer<Boolean>
            callback;
    private TimeoutHandler handler;

    public WifiEnabler(AppWifiManager manager, ThrowingConsumer<Boolean> cb) {
        appManager = manager;
        wifiManager = manager.getWifiManager();
        callback = cb;
        handler = new TimeoutHandler(Looper.getMainLooper());
    }

    public void connect() {
        if (!appManager.isWifiEnabled()) {
            appManager.addWifiStateListener(this);
            wifiManager.setWifiEnabled(true);
            // Clearing any pending message first means a repeated connect restarts the 15-second
            // window instead of leaving two timeouts.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, TIMEOUT_MS);
        } else {
            finish(true);
        }
    }

    public void finish(boolean enabled) {
        handler.removeMessages(0);
        appManager.removeWifiStateListener(this);
        // Exceptions from the callback are caught and printed so they do not reach the handler or
        // listener that called finish.
        try {
            callback.accept(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiEnabled() {
        finish(true);
    }

    public void release() {
        callback = null;
    }

    private class TimeoutHandler extends Handler {

        public TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            finish(false);
        }
    }
}
