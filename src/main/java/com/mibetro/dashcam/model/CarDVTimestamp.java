/*
 * Holds a date and time as six decimal strings and turns them into either a string in a
 * resource-defined pattern or epoch milliseconds, both through a Calendar in the default time zone
 * and locale. Callers fill the fields with the setters, and both conversion methods then parse
 * every field with Integer.valueOf. All six must therefore hold numeric text first: a null or
 * non-numeric field throws NumberFormatException.
 */
package com.mibetro.dashcam.model;

import android.content.Context;

import com.mibetro.midrive.base.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CarDVTimestamp{
    private String year;
    private String month;
    private String day;
    private String hour;
    private String minute;
    private String second;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    /**
     * The Context is used only to read the date pattern from resources; the Calendar steps are the
     * same as in getDate.
     */
    public String formatDateString(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_format_yyyyMMddHHmmss));
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.valueOf(year));
        // Calendar months count from zero, so "03" becomes 2, which is March; the default Calendar
        // is lenient, so "13" rolls over to January of the next year.
        calendar.set(Calendar.MONTH, Integer.valueOf(month) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
        calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
        calendar.set(Calendar.SECOND, Integer.valueOf(second));

        String localDevTime = sdf.format(calendar.getTime());

        return localDevTime;
    }

    /**
     * The millisecond field is never set, so the result keeps the milliseconds (0 to 999) of the
     * moment getInstance was called, and two calls on the same values can differ by up to a
     * second.
     */
    public Long getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.valueOf(year));
        calendar.set(Calendar.MONTH, Integer.valueOf(month) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
        calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
        calendar.set(Calendar.SECOND, Integer.valueOf(second));
        return calendar.getTimeInMillis();
    }
}
