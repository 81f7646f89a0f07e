/*
 * Draws a horizontal frame selector: a filled rounded outline with its inner area left clear, a
 * translucent mask band on the right acting as a handle, and two short vertical lines in the side
 * gaps. Sizes come from styled attributes. onMeasure lays out the rectangles for offset zero, and
 * onDraw rebuilds them with the current offset so the handle edge moves left. Callers set the
 * frame count with setCount and call advance per frame, which turns the frame index into a pixel
 * offset.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mibetro.midrive.app.R;

public class SlidingframeView extends View {

    private int cornerRadius;

    private int edgePadding;
    private int innerPadding;
    private int handleWidth;
    /**
     * Offset that would be reached when the index equals count; since advance stops below count,
     * offset stays under this value.
     */
    private int maxOffset;
    private int offset;

    private int line1X;
    private int line1Y;
    private int line2X;
    private int line2Y;
    private int lineStrokeWidth;
    private int lineLength;
    private Paint linePaint;

    private int viewWidth;
    private int viewHeight;

    private RectF leftRect;
    private RectF middleRect;
    private RectF rightRect;

    private Paint activePaint;
    private Paint maskPaint;

    private int count; //Frame count of this media.
    int currentIndex; //Default is 0.


    public SlidingframeView(Context context) {
        this(context, null);
    }

    public SlidingframeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingframeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr);

    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // Attributes are read by styleable index, and each falls back to a dp value converted for
        // screen density, e.g. a 36dp default at density 2.0 becomes 72 pixels.
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.SlidingframeView, defStyleAttr, 0);
        cornerRadius = ta.getDimensionPixelOffset(6,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()));
        edgePadding = ta.getDimensionPixelOffset(1,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()));
        innerPadding = ta.getDimensionPixelOffset(0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()));
        handleWidth = ta.getDimensionPixelOffset(5,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, getResources().getDisplayMetrics()));
        maxOffset = ta.getDimensionPixelOffset(4,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, getResources().getDisplayMetrics()));
        // Stroke width and line length default to 0dp, so the handle lines get their size only
        // from attributes.
        lineStrokeWidth = ta.getDimensionPixelOffset(3,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources().getDisplayMetrics()));
        lineLength = ta.getDimensionPixelOffset(2,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, getResources().getDisplayMetrics()));
        activePaint = new Paint();
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(Color.parseColor("#23BBB6"));
        activePaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.parseColor("#000000"));
        maskPaint.setAntiAlias(true);
        // 153 out of 255 gives the mask about 60 percent opacity.
        maskPaint.setAlpha(153);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.parseColor("#FFFFFF"));
        linePaint.setAntiAlias(true);


        ta.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        if (null == leftRect) {
            leftRect = new RectF();
        }
        if (null == middleRect) {
            middleRect = new RectF();
        }
        if (null == rightRect) {
            rightRect = new RectF();
        }
        // These bounds assume offset zero; onDraw overwrites them with the current offset before
        // painting.
        leftRect.set(0, 0,
                viewWidth - handleWidth,
                viewHeight);
        middleRect.set(edgePadding + innerPadding, edgePadding,
                viewWidth - edgePadding - innerPadding - handleWidth,
                viewHeight - edgePadding);

        rightRect.set(viewWidth - handleWidth, edgePadding,
                viewWidth,
                viewHeight - edgePadding);

        // Each line sits midway in a side gap; with width 400, edgePadding 10, innerPadding 10 and
        // handle 72, line1X is 10, centred in the 0 to 20 gap, and line2X is 318, between the
        // clear area's right edge at 308 and the handle at 328.
        line1X = (edgePadding + innerPadding) / 2;
        line1Y = viewHeight / 2;
        line2X = (edgePadding + innerPadding) / 2 + viewWidth - edgePadding - innerPadding - handleWidth;
        line2Y = viewHeight / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // All right-hand edges shift left by offset, so the outline shrinks and the mask band
        // widens as frames advance.
        leftRect.set(0, 0,
                viewWidth - handleWidth - offset,
                viewHeight);
        middleRect.set(edgePadding + innerPadding, edgePadding,
                viewWidth - edgePadding - innerPadding - handleWidth - offset,
                viewHeight - edgePadding);

        rightRect.set(viewWidth - handleWidth - offset, edgePadding,
                viewWidth,
                viewHeight - edgePadding);
        line2X = (edgePadding + innerPadding) / 2 + viewWidth - edgePadding - innerPadding - handleWidth - offset;
        line2Y = viewHeight / 2;
        canvas.save();
        // XOR with the full clip excludes middleRect, so the rounded fill becomes a ring around
        // the clear inner area.
        canvas.clipRect(middleRect, Region.Op.XOR);
        canvas.drawRoundRect(leftRect, cornerRadius, cornerRadius, activePaint);
        canvas.restore();

        // Drawn after restore, so the mask is not clipped by the XOR region.
        canvas.drawRect(rightRect, maskPaint);
        canvas.drawLine(
                line1X, line1Y - lineLength / 2,
                line1X, line1Y + lineLength / 2,
                linePaint);
        canvas.drawLine(
                line2X, line2Y - lineLength / 2,
                line2X, line2Y + lineLength / 2,
                linePaint);
    }

    /**
     * Advances one frame and moves the handle accordingly.
     */
    public void advance() {
        // The index is incremented before the check, so once it reaches count the offset keeps its
        // last value; with count 0 the first call returns at once and no division by zero happens.
        currentIndex++;
        if (currentIndex >= count) {
            return;
        }
        // The factors of 100 cancel, leaving currentIndex / count × maxOffset; with count 10,
        // index 3 and maxOffset 200 the offset is 60 pixels.
        offset = (int) ((double) (currentIndex * 100) / ((double) count * 100.0) * (double)maxOffset);
        invalidate();
    }

    /**
     * set this Media frames' array size.
     *
     * @param count The count of frames.
     */
    public void setCount(int count) {
        // Leaves currentIndex and offset as they are.
        this.count = count;
    }
}
