/*
 * The start: stands in for the home screen that hosts the widget. Run it with
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dforecast=FILE]
 * [-DmainApp=true] [-Dunit=F] [-Dsteps=iv_refresh,screen-on,...]. It starts the weather server
 * stand-in, places one widget, runs each step, and after each prints what the widget shows and the
 * activities started, and writes target/launcher/NN-STEP.png.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    private int shown;

    @Test
    public void start() throws Exception {
        File forecast = new File(System.getProperty("forecast", "stubs/forecast.json"));
        MainWeatherAppStub mainApp = new MainWeatherAppStub(forecast, "F".equalsIgnoreCase(System.getProperty("unit")) ? 1 : 0);
        if (Boolean.getBoolean("mainApp")) {
            mainApp.install(app);
        } else {
            MainWeatherAppStub.declareAbsent(app);
        }
        WeatherServerStub server = WeatherServerStub.start(app, forecast);
        try {
            WidgetHost host = new WidgetHost(app, mainApp);
            host.placeWidget();
            show(host, "placed");
            for (String step : System.getProperty("steps", "").split(",")) {
                if (!step.trim().isEmpty()) {
                    host.step(step.trim());
                    show(host, step.trim());
                }
            }
        } finally {
            server.stop();
        }
    }

    private void show(WidgetHost host, String step) throws Exception {
        StringBuilder out = new StringBuilder("== " + step + " ==\nservice commands: " + host.ranActions + "\n");
        View widget = step.equals("remove-widget") ? null : host.widget();
        if (widget != null) {
            describe(widget, out, "");
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.append("activity started: ").append(intent).append('\n');
        }
        if (widget != null) {
            File png = new File(String.format("target/launcher/%02d-%s.png", ++shown, step));
            writePng(widget, png);
            out.append("picture: ").append(png).append('\n');
        }
        System.out.print(out);
    }

    private void describe(View view, StringBuilder out, String indent) throws Exception {
        Resources res = app.getResources();
        out.append(indent).append(view.getId() > 0 ? res.getResourceEntryName(view.getId()) : view.getClass().getSimpleName());
        if (view.getVisibility() != View.VISIBLE) {
            out.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView) {
            out.append(": ").append(((TextView) view).getText());
        } else if (view instanceof ImageView) {
            out.append(": ").append(imageName(((ImageView) view).getDrawable()));
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent + "  ");
            }
        }
    }

    private String imageName(Drawable drawable) throws Exception {
        if (drawable instanceof ColorDrawable) {
            return String.format("colour #%08X", ((ColorDrawable) drawable).getColor());
        }
        if (!(drawable instanceof BitmapDrawable)) {
            return String.valueOf(drawable);
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        for (Class<?> type : new Class<?>[] {R.mipmap.class, R.drawable.class}) {
            for (Field field : type.getFields()) {
                Drawable known = app.getResources().getDrawable(field.getInt(null), null);
                if (known instanceof BitmapDrawable && ((BitmapDrawable) known).getBitmap().sameAs(bitmap)) {
                    return field.getName();
                }
            }
        }
        return "picture " + bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static void writePng(View view, File file) throws Exception {
        // The widget is always drawn at 400 by 240 pixels, unlike a real home screen, which sizes
        // it from its own cell grid and the widget's declared size.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 240);
        Bitmap bitmap = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
