package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class WeekFormatter {

    private WeekFormatter() {
    }

    /**
     * The short weekday name in the device's locale, for a time in epoch seconds.
     */
    public static String formatWeekday(long dt) {
        // dt is in seconds and Date takes milliseconds. A new formatter per call, so no
        // SimpleDateFormat is shared between threads.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000L));
    }
}
