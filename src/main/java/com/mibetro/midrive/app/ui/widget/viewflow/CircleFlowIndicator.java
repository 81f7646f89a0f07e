/*
 * Draws one dot per real adapter item of its ViewFlow and fills the dot of the selected position.
 * The flow hands itself over through setViewFlow and calls onSwitched after each rebuild of its
 * views, and both re-measure and redraw because the count, and so the width, may have changed. The
 * count prefers a ViewFlowAdapter's real count, so a looping adapter's huge getCount never sizes
 * the row.
 */
package com.mibetro.midrive.app.ui.widget.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.mibetro.midrive.app.R;

/**
 * A row of dots under a ViewFlow, one per real item, with the current item's dot filled.
 */
public class CircleFlowIndicator extends View {

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    /**
     * Null until setViewFlow, and while it is null the count reads as zero, so nothing is drawn.
     */
    private ViewFlow viewFlow;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(R.dimen.home_indicator_radius);
        activePaint.setColor(ContextCompat.getColor(context, R.color.home_indicator_on));
        inactivePaint.setColor(ContextCompat.getColor(context, R.color.home_indicator_off));
    }

    void setViewFlow(ViewFlow viewFlow) {
        this.viewFlow = viewFlow;
        requestLayout();
        invalidate();
    }

    /**
     * Called by the flow when its current item changes.
     */
    void onSwitched() {
        requestLayout();
        invalidate();
    }

    /**
     * Zero without a flow or an adapter, otherwise a ViewFlowAdapter's real item count, else the
     * adapter's plain getCount.
     */
    private int getRealCount() {
        if (viewFlow == null || viewFlow.getAdapter() == null) {
            return 0;
        }
        if (viewFlow.getAdapter() instanceof ViewFlowAdapter) {
            return ((ViewFlowAdapter) viewFlow.getAdapter()).getRealCount();
        }
        return viewFlow.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getRealCount();
        // Each dot takes four radii: its own width and as much again as the gap.
        int width = (int) (count * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getRealCount();
        if (count <= 0) {
            return;
        }
        // The modulo maps a looping adapter's position onto a real item: with 3 real items,
        // position 7 fills dot 1.
        int current = viewFlow.getSelectedItemPosition() % count;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            // Centres sit four radii apart, starting two radii in from the left padding: with
            // radius 5 the dots are at 10, 30 and 50 past the padding.
            float cx = getPaddingLeft() + radius * 2 + i * radius * 4;
            canvas.drawCircle(cx, cy, radius, i == current ? activePaint : inactivePaint);
        }
    }
}
