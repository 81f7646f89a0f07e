/*
 * Turns a Date into a day label by comparing its calendar year and day-of-year, in the default
 * time zone, with the current time. It answers the "today" string, then the "yesterday" string,
 * and otherwise formats the date as yyyy-MM-dd in the default locale. Any future date falls
 * through to the formatted form.
 */
package com.mibetro.smartmirror.util;

import android.content.Context;

import com.mibetro.smartmirror.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day labels for a time: "today", "yesterday", else the date as yyyy-MM-dd.
 */
public class TimeFormatter {

    public static String formatDate(Context context, Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) {
            return context.getString(R.string.today);
        }
        // Calendar.add carries across year boundaries. On January 1 this gives December 31 of the
        // previous year, and isSameDay compares the year as well, so that case still matches.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return context.getString(R.string.yesterday);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
