/*
 * Keeps the dashcam's phone-side Wi-Fi link from staying up after the app goes to the background.
 * The single instance registers a listener with ActivityManager: a true call schedules three
 * delayed messages on a private HandlerThread, and a false call removes them. When a message fires
 * while ActivityManager reports the app in the background, the handler broadcasts a local intent,
 * unbinds the process from the network and disconnects Wi-Fi networks matching the device file
 * pattern. register() must run before any scheduling happens through the listener.
 */
package com.mibetro.dashcam.background;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.mibetro.dashcam.ui.activity.MainActivity;
import com.mibetro.dashcam.util.DashCamUtils;
import com.mibetro.midrive.base.callback.ThrowingBiConsumer;
import com.mibetro.midrive.base.ui.ActivityManager;
import com.mibetro.midrive.base.ui.CustomActivity;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.midrive.base.util.Logger;

import java.util.regex.Pattern;

public class BackgroundMonitor {

    private static final String TAG = "a";

    /**
     * Lazily created by getInstance; only the context passed on the first call is used.
     */
    private static BackgroundMonitor instance;

    private static int MSG_BACK_TO_MAIN = 1;
    private static int MSG_POLL_FOREGROUND = 2;
    private static int MSG_CLOSE_PLUGIN = 3;

    private Handler handler;
    private Context appContext;
    private ThrowingBiConsumer<CustomActivity, Boolean> activityListener;

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static BackgroundMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundMonitor(context);
        }
        return instance;
    }

    private BackgroundMonitor(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity.
        this.appContext = context.getApplicationContext();
        if (this.handler == null) {
            // handleMessage runs on this thread's looper, off the UI thread, so the disconnect
            // calls and the 500 ms post below do not block the UI.
            HandlerThread handlerThread = new HandlerThread("check-background");
            handlerThread.start();
            this.handler = new BackgroundHandler(handlerThread.getLooper());
        }
    }

    public void register() {
        // Guarded so repeated register() calls add only one listener to ActivityManager.
        if (activityListener == null) {
            activityListener = new ThrowingBiConsumer<CustomActivity, Boolean>() {

                @Override
                public void accept(CustomActivity param, Boolean visible) throws Exception {
                    if (visible) {
                        scheduleChecks(param);
                    } else {
                        cancelChecks();
                    }
                }
            };
            ActivityManager.getInstance().addVisibilityListener(activityListener);
        }
    }

    public void unregister() {
        ActivityManager.getInstance().removeVisibilityListener(activityListener);
        // Clearing the field lets a later register() build and add a new listener.
        activityListener = null;
    }

    public void scheduleChecks(CustomActivity param) {
        // All three messages are removed first, so each call restarts the timers instead of
        // stacking a second set.
        handler.removeMessages(MSG_BACK_TO_MAIN);
        handler.removeMessages(MSG_POLL_FOREGROUND);
        handler.removeMessages(MSG_CLOSE_PLUGIN);
        // Anything other than a MainActivity falls into the 10000 ms case, because topActivity is
        // then null.
        MainActivity topActivity = param instanceof MainActivity ? (MainActivity)param : null;
        // Back-to-main delay is 180000 ms when MainActivity has a load pending, 60000 ms when
        // hasLoadError is true, and 10000 ms otherwise.
        int backtoMain = 0;
        if (topActivity != null && topActivity.isLoading()) {
            backtoMain = 1000 * 60 * 3;
        } else if (topActivity != null && topActivity.hasLoadError()) {
            backtoMain = 1000 * 60;
        } else {
            backtoMain = 1000 * 10;
        }
        handler.sendEmptyMessageDelayed(MSG_BACK_TO_MAIN, backtoMain);
        // The close-plugin message fires 600000 ms (ten minutes) after scheduling, whatever the
        // back-to-main delay is.
        handler.sendEmptyMessageDelayed(MSG_CLOSE_PLUGIN, 1000 * 60 * 10);
        handler.sendEmptyMessageDelayed(MSG_POLL_FOREGROUND, 1000);
    }

    public void cancelChecks() {
        // Used when the listener gets false, so timers started while the app was visible do not
        // fire later.
        handler.removeMessages(MSG_BACK_TO_MAIN);
        handler.removeMessages(MSG_POLL_FOREGROUND);
        handler.removeMessages(MSG_CLOSE_PLUGIN);
    }

    public class BackgroundHandler extends Handler {

        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only act while the app is in the background
            if (!ActivityManager.getInstance().isInBackground()) {
                // A message that arrives while the app is in the foreground is dropped, not
                // rescheduled.
                return;
            }
            if (msg.what == MSG_BACK_TO_MAIN) {
                Logger.debug(TAG, "Processe background back to main!");
                LocalBroadcastManager.getInstance(BackgroundMonitor.this.appContext).sendBroadcast(new Intent("com.ralledor.cardvr.backto.main"));
                // The checks short-circuit, so cancelKeepAlive runs only if cancelPolling returned
                // true. If any check fails, the disconnect is delayed by 500 ms on this handler;
                // otherwise it runs at once.
                if (BackgroundMonitor.this.appContext == null || !DeviceConnectionMonitor.getInstance(BackgroundMonitor.this.appContext).cancelPolling() || !DashCamSessionManager.getInstance(BackgroundMonitor.this.appContext).cancelKeepAlive()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.unbindProcessFromNetwork(appContext);
                            CommonUtils.disconnectWifi(appContext, false,
                                    Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
                        }
                    }, 500);
                } else {
                    CommonUtils.unbindProcessFromNetwork(appContext);
                    CommonUtils.disconnectWifi(appContext, false,
                            Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
                }
            } else if (msg.what == MSG_CLOSE_PLUGIN) {
                Logger.debug(TAG, "Processe background close plugin!");
                // This path broadcasts a different action than back-to-main, then disconnects
                // straight away with no polling or keep-alive checks.
                LocalBroadcastManager.getInstance(BackgroundMonitor.this.appContext).sendBroadcast(new Intent("com.ralledor.cardvr.backto.app"));
                CommonUtils.unbindProcessFromNetwork(appContext);
                CommonUtils.disconnectWifi(appContext, false,
                        Pattern.compile(".*" + DashCamUtils.getDeviceFilePattern() + ".*"));
            }
        }

    }

}
