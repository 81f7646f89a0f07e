package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one short toast at a time: a new message cancels the one still on screen.
 */
public class ToastManager {
    private static ToastManager instance;
    private Toast toast;

    private ToastManager() {
    }

    public static synchronized ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    /**
     * Must run on the main thread. The toast uses the application context, so it never holds an
     * activity.
     */
    public void show(Context context, String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
