package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

/**
 * PtrClassicFrameLayout whose pull gesture can be switched off while touches still reach the
 * content.
 */
public class CustomPtrClassicFrameLayout extends PtrClassicFrameLayout {
    private boolean pullEnabled = true;

    public CustomPtrClassicFrameLayout(Context context) {
        super(context);
    }

    public CustomPtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When false, touches go straight to the children and pulling does nothing. Auto refresh still
     * works.
     */
    public void setPullEnabled(boolean pullEnabled) {
        this.pullEnabled = pullEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!pullEnabled) {
            return dispatchTouchEventSupper(e);
        }
        return super.dispatchTouchEvent(e);
    }
}
