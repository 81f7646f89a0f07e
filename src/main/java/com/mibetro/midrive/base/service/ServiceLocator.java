/*
 * Process-wide singleton over a private shared-preferences file. getUuid creates a random UUID the
 * first time it is asked and reads the same value back on every later call and start.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small persistent key-value store of the app, and the source of the install's UUID that signed
 * requests carry.
 */
public class ServiceLocator {
    private static final String PREFS = "service_locator";
    private static final String KEY_UUID = "uuid";
    private static ServiceLocator instance;
    private final SharedPreferences prefs;

    private ServiceLocator(Context context) {
        // The application context is kept, so the singleton does not hold on to an Activity passed
        // in.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ServiceLocator getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceLocator(context);
        }
        return instance;
    }

    /**
     * Makes the install's UUID on the first start.
     */
    public void init() {
        getUuid();
    }

    /**
     * Synchronized so two first calls cannot generate and save two different UUIDs. Dropping the
     * dashes turns the 36-character form into 32 hex characters. apply writes to disk
     * asynchronously, but the next getString already sees the value in memory.
     */
    public synchronized String getUuid() {
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
