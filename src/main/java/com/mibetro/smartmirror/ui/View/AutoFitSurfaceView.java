/*
 * Shrinks a SurfaceView to the width-to-height ratio given to setAspectRatio, fitting the largest
 * such rectangle inside the space offered by the parent; with no ratio set it takes the full
 * offered size.
 */
package com.mibetro.smartmirror.ui.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.mibetro.midrive.base.util.Logger;

public class AutoFitSurfaceView extends SurfaceView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitSurfaceView(Context context) {
        this(context, null);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置 SurfaceView 的显示比例，默认满屏
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        // Zero in either value restores the full-size behaviour; requestLayout makes onMeasure run
        // again with the new ratio.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            Logger.log("onMeasure","height "+height+"  width "+width+" mRatioHeight "+ratioHeight+"  mRatioWidth"+ratioWidth);
            // Example with ratio 4:3 and 1080x1920 offered: 1080 < 1920*4/3 = 2560, so the width
            // is kept and the height becomes 1080*3/4 = 810. Integer division truncates each
            // result.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
