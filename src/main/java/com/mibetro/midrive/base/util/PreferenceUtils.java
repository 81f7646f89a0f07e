/*
 * Reads and writes single values in the app's default shared preferences. The typed getter or
 * setter is chosen from the runtime class of the default or value.
 */
package com.mibetro.midrive.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences; the type of a value follows the default passed to get
 * and the value passed to put (String, Integer, Long, Boolean, Float).
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Integer) {
            // The stored value must have the default's type, because SharedPreferences throws
            // ClassCastException when, for example, an int is asked for under a key saved as a
            // String.
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A String or null default falls through to getString, while a default of any other class,
        // such as Double, fails this cast with a ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other class is stored as its toString text, so reading it back needs a String
            // default.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so put
        // returns before the write ends.
        editor.apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
