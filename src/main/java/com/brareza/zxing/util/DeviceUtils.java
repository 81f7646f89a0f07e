package com.brareza.zxing.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device checks for the scanner: how the screen orientation is pinned and whether a network is
 * up.
 */
public class DeviceUtils {

    /**
     * True pins the scanner to the sensor variant of its orientation, which also allows the 180
     * degree flip. The plain orientation is used here.
     */
    public static boolean useSensorOrientation() {
        return false;
    }

    /**
     * The orientation listener turns the camera preview when the screen may flip, which only
     * happens with the sensor orientations.
     */
    public static boolean needsOrientationListener(Context context) {
        return useSensorOrientation();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
