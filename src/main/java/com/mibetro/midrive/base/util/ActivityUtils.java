package com.mibetro.midrive.base.util;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityUtils {

    /**
     * Lets the page resize above the soft keyboard, so inputs near the bottom of a web page stay
     * visible.
     */
    public static void init(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
