package com.mibetro.midrive.base.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView covered by a dim layer with a clear circular hole. The hole is centred on the pierce
 * point (view coordinates) and is the largest circle there that stays inside the view.
 */
public class PiercedImageView extends ImageView {
    private static final int DIM_COLOR = 0x99000000;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private float pierceX = -1;
    private float pierceY = -1;

    public PiercedImageView(Context context) {
        super(context);
        dimPaint.setColor(DIM_COLOR);
    }

    public PiercedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(DIM_COLOR);
    }

    public PiercedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimPaint.setColor(DIM_COLOR);
    }

    /**
     * Negative coordinates mean no hole.
     */
    public void setPiercePoint(float x, float y) {
        pierceX = x;
        pierceY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, w, h, Path.Direction.CW);
        float radius = Math.min(Math.min(pierceX, pierceY), Math.min(w - pierceX, h - pierceY));
        if (radius > 0) {
            dimPath.addCircle(pierceX, pierceY, radius, Path.Direction.CW);
        }
        canvas.drawPath(dimPath, dimPaint);
    }
}
