package com.android.bip.core;

import android.util.Log;

/**
 * Log lines of the toolkit service, all under one tag. The caller is an object, whose class name
 * prefixes the line, or a String used as the prefix as it is.
 */
public abstract class CatLog {
    static final String TAG = "StkBIP";

    public static void d(Object caller, String msg) {
        Log.d(TAG, prefix(caller) + msg);
    }

    /**
     * A line that always shows.
     */
    public static void s(Object caller, String msg) {
        Log.i(TAG, prefix(caller) + msg);
    }

    private static String prefix(Object caller) {
        if (caller instanceof String) {
            return caller + ": ";
        }
        String name = caller.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1) + ": ";
    }
}
