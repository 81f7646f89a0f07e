/*
 * An abstract centred tip dialog whose content is always dialog_image_tip_layout. onCreate removes
 * the title, sets that layout and then calls setupWindow, where subclasses fill in the views. show
 * stretches the window to fill the screen and applies the stored vertical offset each time the
 * dialog is shown.
 */
package com.mibetro.midrive.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.mibetro.midrive.base.R;

public abstract class TipDialog extends Dialog {
    private Context context;
    /**
     * Stays 0 unless a constructor that takes yOffset supplies one.
     */
    private int yOffset = 0;

    protected TipDialog(Context context, int theme, int gravity, int yOffset) {
        super(context, theme);
        this.context = context;
        this.yOffset = yOffset;
    }

    /**
     * These cancelable constructors use the AlertDialog style and set the cancel behaviour at
     * construction.
     */
    protected TipDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.AlertDialog);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        this.context = context;
    }

    protected TipDialog(Context context, boolean cancelable, OnCancelListener cancelListener, int gravity, int yOffset) {
        super(context, R.style.AlertDialog);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        this.context = context;
        this.yOffset = yOffset;
    }

    protected TipDialog(Context context) {
        this(context, R.style.AlertDialog);
    }

    protected TipDialog(Context context, int theme) {
        this(context, theme, Gravity.CENTER, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Gravity is always centre here, whichever constructor was used.
        getWindow().setGravity(Gravity.CENTER);

        getWindow().setContentView(R.layout.dialog_image_tip_layout);

        setupWindow(getWindow());
    }

    public abstract void setupWindow(Window window);

    public void show() {
        super.show();
        // Runs after super.show, once onCreate has built the window, so this size and offset are
        // set again on every show.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.y = yOffset;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }
}
