/*
 * Writes app log lines through android.util.Log, under a fixed tag or one the caller gives. One
 * static flag gates the verbose and debug levels: init sets it from the app's debuggable flag and
 * setDebug can change it later. Info and error always print.
 */
package com.mibetro.midrive.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log output through android.util.Log: log and debug only while debugging is on (a debuggable
 * build, or setDebug(true)); info and error always.
 */
public class Logger {
    private static final String TAG = "MiDrive";
    private static boolean debug;

    public static void init(Context context) {
        // Only the FLAG_DEBUGGABLE bit of the application flags is tested, and a later setDebug
        // call overrides the result.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (debug) Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, Object msg) {
        // A Throwable passed as the message is also given as the throwable, so its stack trace is
        // logged with its text.
        if (debug) Log.d(tag, String.valueOf(msg), msg instanceof Throwable ? (Throwable) msg : null);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg), msg instanceof Throwable ? (Throwable) msg : null);
    }
}
