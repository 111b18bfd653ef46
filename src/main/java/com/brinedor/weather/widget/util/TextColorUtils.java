/*
 * Creates a new light sans-serif Typeface in normal style on each call.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public final class TextColorUtils {

    private TextColorUtils() {
    }

    /**
     * The typeface of the temperature text.
     */
    public static Typeface getTextStyle() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
