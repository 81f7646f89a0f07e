package com.mibetro.midrive.base.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical number picker: an up button, the value with an optional unit label, and a down button.
 * The buttons step by one and wrap around at the ends. The value always stays in [min, max]; as in
 * android.widget.NumberPicker, only the buttons notify the listener, not setValue or a bound change.
 */
public class NumberPicker extends LinearLayout {
    private final TextView valueView;
    private final TextView labelView;
    private int minValue;
    private int maxValue;
    private int value;
    private OnValueChangeListener listener;
    private Formatter2 formatter;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout valueRow = new LinearLayout(context);
        valueRow.setOrientation(HORIZONTAL);
        valueRow.setGravity(Gravity.CENTER_VERTICAL);
        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setPadding((int) (4 * getResources().getDisplayMetrics().density), 0, 0, 0);
        labelView.setVisibility(GONE);
        valueRow.addView(valueView);
        valueRow.addView(labelView);

        addView(createStepButton(context, android.R.drawable.arrow_up_float, 1));
        addView(valueRow);
        addView(createStepButton(context, android.R.drawable.arrow_down_float, -1));
        updateValueView();
    }

    private View createStepButton(Context context, int iconRes, final int step) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setBackgroundDrawable(null);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepBy(step);
            }
        });
        return button;
    }

    private void stepBy(int step) {
        int next = value + step;
        if (next > maxValue) {
            next = minValue;
        } else if (next < minValue) {
            next = maxValue;
        }
        int old = value;
        if (next != old) {
            setValue(next);
            if (listener != null) {
                listener.onValueChange(this, old, value);
            }
        }
    }

    /**
     * A max below the new min is raised to it.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        setValue(value);
    }

    /**
     * A min above the new max is lowered to it.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    /**
     * Clamped to [min, max]; does not call the listener.
     */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        updateValueView();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Unit shown after the value, such as a year or month suffix. Empty hides it.
     */
    public void setLabel(String label) {
        labelView.setText(label);
        labelView.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    /**
     * Null shows the plain number.
     */
    public void setFormatter(Formatter2 formatter) {
        this.formatter = formatter;
        updateValueView();
    }

    private void updateValueView() {
        valueView.setText(formatter != null ? formatter.format(value) : String.valueOf(value));
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter2 {
        String format(int value);
    }
}
