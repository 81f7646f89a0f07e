package com.mibetro.midrive.base.service;

import android.os.Handler;
import android.os.Looper;

import com.mibetro.midrive.base.ui.helpers.ServiceObservable;
import com.mibetro.midrive.base.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Polls the device snapshots shown on the home stream: each pass runs every registered
 * observable on the main thread. A pass runs at once when an observable registers; after that
 * start() arms the next pass, interval ms later. Polling stops when none is registered.
 */
public class DeviceSnapshotListener {
    private static final String TAG = "DeviceSnapshotListener";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<ServiceObservable> observables = new LinkedHashSet<>();
    private long interval = 10 * 1000;
    private boolean scheduled;

    private final Runnable pass = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            for (ServiceObservable observable : new ArrayList<>(observables)) {
                try {
                    observable.run();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
    };

    public void register(ServiceObservable observable) {
        if (observables.add(observable)) {
            handler.removeCallbacks(pass);
            scheduled = true;
            handler.post(pass);
        }
    }

    public void unregister(ServiceObservable observable) {
        observables.remove(observable);
        if (observables.isEmpty()) {
            handler.removeCallbacks(pass);
            scheduled = false;
        }
    }

    public void start() {
        if (!scheduled && !observables.isEmpty()) {
            scheduled = true;
            handler.postDelayed(pass, interval);
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public boolean isRunning() {
        return !observables.isEmpty();
    }
}
