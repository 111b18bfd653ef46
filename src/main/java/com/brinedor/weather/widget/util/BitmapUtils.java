package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes the image file, or gives null when it is missing or unreadable.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales the bitmap down by the factor, so that a large picture fits the widget's limits.
     */
    public static Bitmap processBitmap(Bitmap bitmap, int factor) {
        if (bitmap == null) {
            return null;
        }
        // Math.max keeps each side at least 1 pixel. Example: 48x20 with factor 4 gives 12x5; a
        // 3-pixel side gives 1. factor must be positive; zero throws ArithmeticException.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor),
                Math.max(1, bitmap.getHeight() / factor), true);
    }

    /**
     * Draws the text on a transparent bitmap just large enough for it.
     */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // The ascent is negative, so descent minus ascent is the full line height.
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A baseline at -ascent puts the top of the tallest glyph at the bitmap's top edge.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
