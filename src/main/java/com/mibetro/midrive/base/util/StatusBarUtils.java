/*
 * Switches status-bar icons between dark and light, and can make the bar transparent. Each
 * light-mode method tries one mechanism: the API 23 system UI flag, a MIUI window extra flag, or a
 * Flyme LayoutParams field. Each returns false when its mechanism is absent.
 */
package com.mibetro.midrive.base.util;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status-bar icons on a light status bar: the Android M flag, and the MIUI and Flyme window
 * flags on those systems. Each returns whether it could be applied.
 */
public class StatusBarUtils {

    public static boolean setStatusBarLightMode(Window window, boolean light) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 on, so older systems report false
        // without touching the window.
        if (window == null || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit changes; the OR or AND-NOT keeps the other visibility
        // flags as they were.
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }

    public static boolean setMiuiStatusBarLightMode(Window window, boolean light) {
        if (window == null) {
            return false;
        }
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkMode = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(params);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask. With the flag as the mask, passing the flag
            // as the value sets the bit and passing 0 clears it.
            setExtraFlags.invoke(window, light ? darkMode : 0, darkMode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean setFlymeStatusBarLightMode(Window window, boolean light) {
        if (window == null) {
            return false;
        }
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            meizuFlags.setInt(lp, light ? value | bit : value & ~bit);
            // The field is changed only on the params object, and setAttributes hands that object
            // back to the window so the change takes effect.
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @TargetApi(21)
    public static void setStatusBarTransparent(Window window) {
        if (Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor only applies when translucent status is off and the window draws
            // its own system bar backgrounds, hence the two flag changes before it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
