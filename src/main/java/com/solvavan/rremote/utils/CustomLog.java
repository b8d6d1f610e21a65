/*
 * Static wrappers that forward the tag and message to the android.util.Log method of the same
 * level, so callers log through one class; the three-argument e also passes the throwable for its
 * stack trace.
 */
package com.solvavan.rremote.utils;

import android.util.Log;

/**
 * The app's logging, over android.util.Log; a null message is logged as "null".
 */
public class CustomLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
