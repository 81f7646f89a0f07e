package com.mibetro.midrive.base.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Activity root that lets one listener see every touch first, for example to close an open swipe
 * row when the user touches elsewhere.
 */
public class CustomRootView extends RelativeLayout {
    private RootTouchListener touchListener;

    public CustomRootView(Context context) {
        super(context);
    }

    public CustomRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any previous listener; null removes it.
     */
    public void setTouchEventInterceptor(RootTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null && touchListener.onDispatchTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null && touchListener.onInterceptTouch(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface RootTouchListener {
        /**
         * True takes the gesture away from the children (they get a cancel).
         */
        boolean onInterceptTouch(MotionEvent event);

        /**
         * Sees every event before it is dispatched; true consumes it.
         */
        boolean onDispatchTouch(MotionEvent event);
    }
}
