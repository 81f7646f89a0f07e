/*
 * Base for dialogs that take their content from a subclass. onCreate removes the title, applies
 * the gravity, sets the layout from getLayoutId and passes the window to bindWindow for view
 * setup. Each show stretches the window to full width with wrapped height and applies the vertical
 * offset. Helpers dismiss the dialog after a delay and show or hide the soft keyboard.
 */
package com.mibetro.midrive.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.mibetro.midrive.base.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseDialog extends Dialog implements DialogInterface {
    private Context context;
    private int windowY = 0;
    private int gravity = Gravity.CENTER;

    /**
     * gravity and windowY are used in onCreate and show; the constructor that takes only cancel
     * settings keeps CENTER and 0.
     */
    protected BaseDialog(Context context, int theme, int gravity, int windowY) {
        super(context, theme);
        this.context = context;
        this.windowY = windowY;
        this.gravity = gravity;
    }

    protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.AlertDialog);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        this.context = context;
    }

    protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener, int gravity, int windowY) {
        super(context, R.style.AlertDialog);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        this.context = context;
        this.windowY = windowY;
        this.gravity = gravity;
    }

    protected BaseDialog(Context context) {
        this(context, R.style.AlertDialog);
    }

    protected BaseDialog(Context context, int theme) {
        this(context, theme,  Gravity.CENTER, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // requestFeature must run before any content is set, which is why the layout is applied
        // after it here.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(gravity);

        window.setContentView(getLayoutId());
        bindWindow(window);
    }

    public abstract void bindWindow(Window window);
    public abstract int getLayoutId();

    @Override
    public void show() {
        super.show();
        // Changing and re-setting the attributes after super.show applies full width, wrapped
        // height and the y offset to the window now showing.
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.y = windowY;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(windowParams);
    }

    public void showAndDismissAfter(final long ms) {
        show();
        // Each call starts its own Timer, cancelled once dismiss has run after ms milliseconds.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                dismiss();
                timer.cancel();
            }

        }, ms);
    }

    public void showKeyboardFor(final View ev) {
        // The keyboard request runs 200 ms later on a one-shot Timer that cancels itself after
        // firing.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(ev, InputMethodManager.SHOW_FORCED);
                timer.cancel();
            }
        }, 200);
    }

    /**
     * Uses the view's window token, so the view has to be attached to a window for the keyboard to
     * close.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
