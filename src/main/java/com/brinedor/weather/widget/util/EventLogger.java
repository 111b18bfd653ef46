/*
 * Sends usage events to logcat at info level; the second form writes them as "event key=value".
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Writes the widget's usage events to the log.
 */
public final class EventLogger {
    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }
}
