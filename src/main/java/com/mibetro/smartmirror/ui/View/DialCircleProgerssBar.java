/*
 * Draws a square ring of short arc ticks spaced evenly around 360 degrees, filling the first part
 * of the ring according to a progress value out of 100. The constructor reads angles, stroke
 * widths and colours from XML attributes and derives the tick count. onMeasure fixes the square
 * size, the arc bounds and the colour evaluator that onDraw needs, so drawing relies on a measure
 * pass having run first. setProgress stores the value and triggers a redraw from any thread.
 */
package com.mibetro.smartmirror.ui.View;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.mibetro.smartmirror.R;

public class DialCircleProgerssBar extends View {

    private int size;
    private float tickSplitAngle;
    private float normalTickSize;
    private float currentTickSize;
    private int normalTickColor;
    private float tickBlockAngle;
    private int gradientStartColor;
    private int gradientEndColor;
    private int tickCount;
    private int progress;

    private Paint paint;
    private RectF arcRect;

    private ArgbEvaluator argbEvaluator;

    /**
     * Guards the thread check in setProgress; uiThread is the thread that constructed the view,
     * recorded in readAttributes.
     */
    private Object lock = new Object();
    private Thread uiThread;

    /**
     * Fallbacks when the layout omits an attribute: 3 degrees of gap and 3 of tick give 60 ticks,
     * and filled ticks shade from opaque green to opaque red.
     */
    private final int defaultTickSplitAngle = 3;
    private final int defaultTickBlockAngle = 3;
    private final float defaultNormalTickSize = 60;
    private final float defaultCurrentTickSize = 85;
    private final int defaultGradientStartColor = 0xFF00FF00;
    private final int defaultGradientEndColor = 0xFFFF0000;
    private final int defaultNormalTickColor = 0xFF888888;

    public DialCircleProgerssBar(Context context) {
        this(context, null);
    }

    public DialCircleProgerssBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialCircleProgerssBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attribute initialization
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialCircleProgerssBar,
                defStyleAttr, 0);
        readAttributes(a);

    }

    private void readAttributes(TypedArray a) {
        tickSplitAngle = a.getDimension(R.styleable.DialCircleProgerssBar_tick_split_angle, defaultTickSplitAngle);
        normalTickSize = a.getDimension(R.styleable.DialCircleProgerssBar_normal_tick_size, defaultNormalTickSize);
        currentTickSize = a.getDimension(R.styleable.DialCircleProgerssBar_current_tick_size, defaultCurrentTickSize);
        tickBlockAngle = a.getDimension(R.styleable.DialCircleProgerssBar_tick_block_angle, defaultTickBlockAngle);
        gradientStartColor = a.getColor(R.styleable.DialCircleProgerssBar_gradient_start_color, defaultGradientStartColor);
        gradientEndColor = a.getColor(R.styleable.DialCircleProgerssBar_gradient_end_color, defaultGradientEndColor);
        normalTickColor = a.getColor(R.styleable.DialCircleProgerssBar_tick_normal_color, defaultNormalTickColor);
        // The TypedArray is recycled here, so every attribute read must come before this line.
        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Number of tick-plus-gap slots that fit in a full turn, truncated: with the defaults 360
        // / (3 + 3) = 60.
        tickCount = (int) (360 / (tickSplitAngle + tickBlockAngle));

        uiThread = Thread.currentThread();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = measureSize(widthMeasureSpec);
        final int height = measureSize(heightMeasureSpec);

        // The view is always square, using the smaller of the two measured sizes.
        size = width < height ? width : height;

        setMeasuredDimension(size, size);

        // A stroke is centred on its arc, so insetting by half the thickest stroke keeps the
        // current tick inside the view bounds.
        float padding = currentTickSize / 2;
        arcRect = new RectF(padding, padding, size - padding, size - padding);

        argbEvaluator = new ArgbEvaluator();

    }

    private int measureSize(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // UNSPECIFIED falls through and yields 0, so the view needs an exact or bounded size from
        // its parent; AT_MOST takes the whole limit.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.max(0, specSize);
        }

        return result;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // With 60 ticks and progress 50, showTickCount is 30: ticks 0 to 28 get normal width and
        // gradient colour, tick 29 is drawn thicker, and ticks 30 to 59 are grey. Progress 0
        // leaves every tick grey.
        int showTickCount = (int) (tickCount * (progress / 100f));

        for (int i = 0; i < tickCount; i++) {
            if (i == showTickCount - 1) {
                paint.setStrokeWidth(currentTickSize);
                // The colour fraction is the tick's start angle over 360, so with 6-degree slots
                // tick 29 is shaded 174/360 of the way from start to end colour.
                paint.setColor((int) argbEvaluator.evaluate((i * (tickSplitAngle + tickBlockAngle)) / 360f,
                        gradientStartColor, gradientEndColor));
            } else if (i < showTickCount) {
                paint.setStrokeWidth(normalTickSize);
                paint.setColor((int) argbEvaluator.evaluate((i * (tickSplitAngle + tickBlockAngle)) / 360f,
                        gradientStartColor, gradientEndColor));
            } else {
                paint.setStrokeWidth(normalTickSize);
                paint.setColor(normalTickColor);
            }
            // Starts at i slot widths and sweeps only tickBlockAngle, leaving the rest of the slot
            // empty as the gap; Android measures angle 0 at three o'clock, increasing clockwise.
            canvas.drawArc(arcRect, i * (tickSplitAngle + tickBlockAngle), tickBlockAngle, false, paint);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        synchronized (lock) {
            // invalidate must run on the UI thread, so calls from other threads use postInvalidate
            // instead.
            if (Thread.currentThread() != uiThread) {
                this.postInvalidate();
            } else {
                invalidate();
            }
        }
    }
}
