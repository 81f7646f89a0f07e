/*
 * Shows a single hour picker and reports the chosen hour through OnHourSelectedListener on
 * confirm. setTime stores the hour of a timestamp, and bindWindow, run after the setters, sets the
 * picker's range to 1 through 24 along with its starting value. Each picker change is copied into
 * a Calendar field that onClick does not read, and the listener receives the raw picker value.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends BaseDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private String title;

    /**
     * -1 means unset. Otherwise it holds 0 to 23, taken from HOUR_OF_DAY.
     */
    private int hour = -1;

    private NumberPicker hourPicker;

    private Calendar calendar = Calendar.getInstance();

    private Calendar nowCalendar = Calendar.getInstance();

    private OnHourSelectedListener listener;

    public TimeDialog(Context context) {
        super(context);

    }

    @Override
    public void bindWindow(Window window) {

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            window.findViewById(R.id.title).setVisibility(View.GONE);
        }

        hourPicker = (NumberPicker) window.findViewById(R.id.hour);
        // Each hour is labelled through the time_hour_minute string, with the hour and a minute of
        // 0.
        hourPicker.setFormatter(new NumberPicker.Formatter2() {
            @Override
            public String format(int value) {
                return getContext().getString(R.string.time_hour_minute, value, 0);
            }
        });

        nowCalendar.setTime(new Date(System.currentTimeMillis()));
        // Hours run from 1 to 24 rather than 0 to 23, so the listener gets 24 for midnight.
        hourPicker.setMaxValue(24);
        hourPicker.setMinValue(1);
        hourPicker.setOnValueChangedListener(this);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // A negative hour counts as unset and falls back to the current hour. Midnight is shown as 24.
        if (hour >= 0) {
            hourPicker.setValue(hour == 0 ? 24 : hour);
        } else {
            int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
            hourPicker.setValue(nowHour == 0 ? 24 : nowHour);
        }

        Button cancelBtn = (Button) window.findViewById(R.id.btn_left);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setOnClickListener(this);
        Button shareLocationBtn = (Button) window.findViewById(R.id.btn_right);
        shareLocationBtn.setText(R.string.confirm);
        shareLocationBtn.setOnClickListener(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(long value) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // The hour is taken in the default time zone.
        calendar.setTime(new Date(value));
        hour = calendar.get(Calendar.HOUR_OF_DAY);
    }

    public void setListener(OnHourSelectedListener l) {
        this.listener = l;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_field_hour_layout;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The dialog is dismissed before the listener runs. Cancel only dismisses.
        dismiss();
        if (viewId == R.id.btn_right) {
            if (listener != null) {
                listener.onHourSelected(hourPicker.getValue());
            }
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // With the default lenient Calendar, a picker value of 24 becomes hour 0 of the following
        // day.
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
    }

    public interface OnHourSelectedListener {
        void onHourSelected(int hour);
    }
}
