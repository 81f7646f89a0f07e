/*
 * Treats a click as rapid when it comes within 500 ms of the last accepted one, shared
 * process-wide: clicks at T, T+300 and T+600 give false, true, false.
 */
package com.mibetro.midrive.base.ui;

public class ClickThrottle {

    public static final long THROTTLE_INTERVAL_MS = 500;

    private static long lastClickTime;

    public static boolean isRapidClick() {
        long currentTIme = System.currentTimeMillis();
        if (currentTIme - lastClickTime > THROTTLE_INTERVAL_MS) {
            lastClickTime = currentTIme;
            return false;
        }
        return true;
    }
}
