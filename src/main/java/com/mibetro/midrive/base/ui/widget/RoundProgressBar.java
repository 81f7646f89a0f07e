/*
 * The progress getter and the setters are synchronized and redraw through postInvalidate. onDraw
 * paints a grey full ring, then a blue arc covering progress/max of 360 degrees.
 */
package com.mibetro.midrive.base.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to the maximum (100).
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        // Clamped to [0, max]: 150 with max 100 becomes 100, and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    public synchronized void setMax(int max) {
        // At least 1, so the sweep division in onDraw never divides by zero.
        this.max = Math.max(1, max);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side but never under 4 px, so a 120 px view gets
        // 10 px.
        float stroke = Math.max(4, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        // The stroke is centred on the oval's outline, so insetting by half its width keeps the
        // ring inside the view.
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        // -90 degrees is twelve o'clock and a positive sweep runs clockwise, so progress 25 of 100
        // sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
