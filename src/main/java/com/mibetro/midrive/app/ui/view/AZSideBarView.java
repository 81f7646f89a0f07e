/*
 * Draws a list of strings centred in equal-height slots that fill the view's height, and turns a
 * touch position into a slot index. touchedIndex links the two: touch handling sets it and
 * invalidates, and onDraw paints that slot in a highlight colour. Lifting or cancelling the touch
 * clears it, and setLetters replaces the list and resets the highlight.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical index bar: the labels are drawn top to bottom in equal slots, and touching or
 * dragging over a slot reports that label once each time it changes.
 */
public class AZSideBarView extends View {

    /**
     * Never null: setLetters turns null into an empty list, which draws nothing and ignores
     * touches.
     */
    private List<String> letters = new ArrayList<>();
    private OnLetterChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no slot is touched; otherwise it holds the slot last reported to the listener.
     */
    private int touchedIndex = -1;

    public AZSideBarView(Context context) {
        this(context, null);
    }

    public AZSideBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AZSideBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    public void setLetters(List<String> letters) {
        this.letters = letters != null ? letters : new ArrayList<String>();
        touchedIndex = -1;
        invalidate();
    }

    public void setOnLetterChangeListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        // With 26 labels on a 520 px view, each slot is 20 px tall.
        float slot = (float) getHeight() / letters.size();
        float x = getWidth() / 2f;
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == touchedIndex ? Color.rgb(0x20, 0xB2, 0xAA) : Color.DKGRAY);
            // The baseline is shifted by half of descent plus ascent, so the text's vertical
            // centre sits at the slot's centre.
            canvas.drawText(letters.get(i), x, slot * i + slot / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            // Returning false with no labels lets the touch pass to the views beneath.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Scales y into an index: y 130 on a 520 px view with 26 labels gives 130/520*26 =
                // 6.5, cut to 6.
                int index = (int) (event.getY() / getHeight() * letters.size());
                // Clamped because a drag can move above the top or below the bottom of the view.
                index = Math.max(0, Math.min(letters.size() - 1, index));
                // The listener fires only when the slot changes, not on every move within one
                // slot.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    invalidate();
                    if (listener != null) {
                        listener.onLetterChanged(letters.get(index));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The touch has ended: clears the highlight without telling the listener.
                touchedIndex = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnLetterChangeListener {
        void onLetterChanged(String letter);
    }
}
