package com.brareza.zxing.util;

import android.util.Log;

import com.brareza.zxing.BuildConfig;

/**
 * The scanner's logging; quiet unless the library is built for debugging.
 */
public class LogUtils {
    private static final String TAG = "zxing";

    public static void log(String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
