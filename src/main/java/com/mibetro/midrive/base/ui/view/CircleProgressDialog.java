/*
 * Shows a modal spinner. bindWindow finds the circle and message views, applies any message stored
 * by setMessage, starts an endless rotation and records the show time. dismiss reads that time,
 * and if the dialog has been up less than half a second it reschedules itself on the message view
 * until the minimum has passed.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

public class CircleProgressDialog extends BaseDialog {

    private ImageView circleView;
    private TextView messageView;
    private String message;
    private static final long MIN_SHOW_MILLIS = 500;
    /**
     * Set in bindWindow and 0 until then, so a dismiss before binding sees a huge elapsed time and
     * closes at once.
     */
    private long startTime;

    public CircleProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void bindWindow(Window window) {
        startTime = System.currentTimeMillis();
        circleView = (ImageView) window.findViewById(R.id.circle);
        messageView = (TextView) window.findViewById(R.id.message);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        // Spins from 0 to 360 degrees about the image's centre, one turn every 3 seconds,
        // repeating forever.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        circleView.startAnimation(rotateAnimation);

        setCanceledOnTouchOutside(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_circle_progress;
    }

    // keeps the dialog visible for at least MIN_SHOW_MILLIS
    @Override
    public void dismiss() {
        long t = System.currentTimeMillis() - startTime;
        // Example: dismissed 200 ms after binding, the retry is posted 300 ms later; it then
        // measures 500 ms, which is not below the limit, and closes.
        if (t < MIN_SHOW_MILLIS) {
            messageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, MIN_SHOW_MILLIS - t);
        } else {
            // Any exception from the base dismiss is ignored.
            try {
                super.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Only stores the text, and only bindWindow copies it to the view, so a later call does not
     * change a dialog that is already bound.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
