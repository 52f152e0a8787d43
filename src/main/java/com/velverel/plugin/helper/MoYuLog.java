/*
 * Log lines of the image picker and the plugins, written through android.util.Log.
 */
package com.velverel.plugin.helper;

import android.util.Log;

public class MoYuLog {
    private static final String TAG = "MoYuLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String tag, String func, String msg) {
        Log.d(tag, func + ": " + msg);
    }
}
