/*
 * Forwards every lifecycle callback of this activity to the PlatformSettings object that MiDrive
 * returns, each time after the activity's own super call. On creation it also passes along the
 * push message string from the starting intent. The settings object is fetched once in onCreate
 * and kept in a field, so the later callbacks rely on onCreate having run first.
 */
package com.mibetro.midrive.app.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.mibetro.midrive.app.MiDrive;
import com.mibetro.midrive.base.service.PlatformSettings;

import standin.push.PushService;

/**
 * Landing page of a system push notification: hands its lifecycle and the push message to
 * MiDrive.getSettings() (SystemPushManager), which routes to the notification's target.
 */
public class SystemPushActivity extends Activity {

    private PlatformSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any forwarding; every later callback uses this same instance.
        settings = MiDrive.getInstance(this).getSettings();
        settings.onCreate(this, savedInstanceState);
        // When the intent has no message extra, getStringExtra returns null and that null is
        // passed on.
        settings.onPushReceived(this, getIntent().getStringExtra(PushService.EXTRA_MESSAGE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        settings.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        settings.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings.onDestroy(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        settings.onSaveInstanceState(this, outState);
    }
}
