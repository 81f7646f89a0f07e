package com.mibetro.midrive.base.service;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity lifecycle hooks of the push settings, with the push payload.
 */
public interface PlatformSettings {
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onPushReceived(Activity activity, String extra);
}
