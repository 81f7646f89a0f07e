/*
 * Keeps the message in a field until onCreate builds the text view, so setMessage works both
 * before and after the first show. showFor and dismiss share one handler: each showFor replaces
 * any pending auto-dismiss, and every dismiss, manual or timed, cancels it.
 */
package com.mibetro.midrive.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibetro.midrive.base.util.CommonUtils;

/**
 * Toast-like dialog: a message in a dark rounded box in the middle of the screen, without dimming
 * what is behind it. The content is built in code, so no layout is needed.
 */
public class ToastDialog extends Dialog {
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView messageView;
    private String message;

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public ToastDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // requestFeature must come before setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the rounded box visible, without the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Without this flag the screen behind the dialog would be darkened.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);

        int padH = (int) CommonUtils.dp2px(getContext().getResources(), 20);
        int padV = (int) CommonUtils.dp2px(getContext().getResources(), 12);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(CommonUtils.dp2px(getContext().getResources(), 6));

        messageView = new TextView(getContext());
        messageView.setBackgroundDrawable(background);
        messageView.setPadding(padH, padV, padH, padV);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Shows a message set before the dialog was created.
        messageView.setText(message);
        setContentView(messageView);
    }

    public void setMessage(String message) {
        this.message = message;
        // messageView stays null until onCreate, which runs on the first show.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * Shows the dialog and dismisses it ms milliseconds later, on the main thread.
     */
    public void showFor(long ms) {
        show();
        // Removing before posting restarts the countdown. showFor(2000) followed a second later by
        // showFor(3000) closes the dialog three seconds after the second call.
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, ms);
    }

    @Override
    public void dismiss() {
        // Cancels a pending task so it cannot close the dialog after it has been shown again.
        handler.removeCallbacks(dismissTask);
        super.dismiss();
    }
}
