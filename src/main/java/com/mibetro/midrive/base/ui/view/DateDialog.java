/*
 * Shows a year/month/day picker dialog and reports the chosen date through OnDateSelectedListener.
 * Callers set the title, the starting date and whether future dates are allowed before the window
 * is bound, because bindWindow reads those fields once to set each picker's range and starting
 * value. After that, onValueChange recomputes the month and day limits whenever the year or month
 * picker changes, using selectedCalendar for the calculation and nowCalendar as the cut-off. The
 * pickers and the listener count months from 1, while Calendar.MONTH counts from 0, so every
 * crossing between them adds or subtracts one.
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

public class DateDialog extends BaseDialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private String title;

    /**
     * Starting date as set by setDate, with the month counted from 1. A value of 0, the default,
     * means unset, and bindWindow then uses today's value for that field.
     */
    private int year;
    private int month;
    private int day;

    /**
     * When false, no date after today can be picked. The year tops out at the current year, and
     * the month and day caps shrink only while the current year, or the current year and month,
     * are selected.
     */
    private boolean allowFuture;

    private NumberPicker yearPicker;

    private NumberPicker monthPicker;

    private NumberPicker dayPicker;

    /**
     * Used to work out how many days the chosen month has.
     */
    private Calendar selectedCalendar = Calendar.getInstance();

    private Calendar nowCalendar = Calendar.getInstance();

    private OnDateSelectedListener listener;

    public DateDialog(Context context) {
        super(context);

    }

    @Override
    public void bindWindow(Window window) {

        if (selectedCalendar == null) {
            selectedCalendar = Calendar.getInstance();
        }
        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            window.findViewById(R.id.title).setVisibility(View.GONE);
        }

        yearPicker = (NumberPicker) window.findViewById(R.id.year);
        yearPicker.setLabel(getContext().getString(R.string.field_date_dailog_year));
        monthPicker = (NumberPicker) window.findViewById(R.id.month);
        monthPicker.setLabel(getContext().getString(R.string.field_date_dailog_month));
        dayPicker = (NumberPicker) window.findViewById(R.id.day);
        dayPicker.setLabel(getContext().getString(R.string.field_date_dailog_date));

        // Refreshed each time the window is bound, so the "today" limit matches the moment the
        // dialog is shown.
        nowCalendar.setTime(new Date(System.currentTimeMillis()));
        if (!allowFuture) {
            yearPicker.setMaxValue(nowCalendar.get(Calendar.YEAR));
        } else {
            // Without the future limit the years run from 1900 to 3000.
            yearPicker.setMaxValue(3000);
        }
        yearPicker.setMinValue(1900);
        yearPicker.setOnValueChangedListener(this);
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (year > 0) {
            yearPicker.setValue(year);
        } else {
            yearPicker.setValue(nowCalendar.get(Calendar.YEAR));
        }

        // Example: today is 2024-05-20 and future dates are barred. Picking 2024 caps the months
        // at 5, and 2024-05 then caps the days at 20, while 2023 gets all 12 months.
        if (!allowFuture && (yearPicker.getValue() == nowCalendar.get(Calendar.YEAR))) {
            monthPicker.setMaxValue(nowCalendar.get(Calendar.MONTH) + 1);
        } else {
            monthPicker.setMaxValue(12);
        }
        monthPicker.setMinValue(1);
        monthPicker.setOnValueChangedListener(this);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (month > 0) {
            monthPicker.setValue(month);
        } else {
            monthPicker.setValue(nowCalendar.get(Calendar.MONTH) + 1);
        }

        selectedCalendar.set(Calendar.YEAR, yearPicker.getValue());
        selectedCalendar.set(Calendar.MONTH, monthPicker.getValue() - 1);

        // getActualMaximum gives the chosen month's length, e.g. 29 for February 2024 and 28 for
        // February 2023.
        int maxDay = selectedCalendar.getActualMaximum(Calendar.DATE);
        dayPicker.setMaxValue(maxDay);
        // The today cap replaces the month length only when both the current year and the current
        // month are selected.
        if (!allowFuture && (yearPicker.getValue() == nowCalendar.get(Calendar.YEAR) && monthPicker.getValue() == nowCalendar.get(Calendar.MONTH) + 1)) {
            dayPicker.setMaxValue(nowCalendar.get(Calendar.DAY_OF_MONTH));
        }
        dayPicker.setMinValue(1);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (day > 0) {
            dayPicker.setValue(day);
        } else {
            dayPicker.setValue(nowCalendar.get(Calendar.DAY_OF_MONTH));
        }

        Button cancelBtn = (Button) window.findViewById(R.id.btn_left);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setOnClickListener(this);
        Button confirmBtn = (Button) window.findViewById(R.id.btn_right);
        confirmBtn.setText(R.string.confirm);
        confirmBtn.setOnClickListener(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Reads epoch milliseconds in the default time zone and stores the year, the month counted
     * from 1, and the day, which bindWindow later uses as starting values.
     */
    public void setDate(long value) {
        if (selectedCalendar == null) {
            selectedCalendar = Calendar.getInstance();
        }
        selectedCalendar.setTime(new Date(value));
        year = selectedCalendar.get(Calendar.YEAR);
        month = selectedCalendar.get(Calendar.MONTH) + 1;
        day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public void setAllowFuture(boolean allowFuture) {
        this.allowFuture = allowFuture;
    }

    public void setListener(OnDateSelectedListener l) {
        this.listener = l;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_field_date;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The dialog is dismissed before the listener runs, and the picker values are read after
        // that. Cancel only dismisses.
        dismiss();
        if (viewId == R.id.btn_right) {
            if (listener != null) {
                listener.onDateSelected(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
            }
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Day 1 is set first. With a lenient Calendar, a day of 31 left in place while the month
        // becomes February would roll into March, and getActualMaximum would then report 31.
        selectedCalendar.set(Calendar.DAY_OF_MONTH, 1);
        selectedCalendar.set(Calendar.YEAR, yearPicker.getValue());
        selectedCalendar.set(Calendar.MONTH, monthPicker.getValue() - 1);

        int maxDay = selectedCalendar.getActualMaximum(Calendar.DATE);
        // The month cap is reset to 12 first, so that moving away from the current year lifts the
        // earlier cap. It is narrowed again below if the current year is still chosen.
        monthPicker.setMaxValue(12);
        dayPicker.setMaxValue(maxDay);
        if (!allowFuture && (yearPicker.getValue() == nowCalendar.get(Calendar.YEAR))) {
            monthPicker.setMaxValue(nowCalendar.get(Calendar.MONTH) + 1);
        }
        if (!allowFuture && (yearPicker.getValue() == nowCalendar.get(Calendar.YEAR) && monthPicker.getValue() == nowCalendar.get(Calendar.MONTH) + 1)) {
            dayPicker.setMaxValue(nowCalendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }
}
