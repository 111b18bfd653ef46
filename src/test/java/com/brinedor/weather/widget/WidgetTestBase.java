/*
 * Gives every widget test a fresh Robolectric setup and helpers that read what the placed widget
 * shows. setUp creates one forecast file that both the weather server and the main-app object
 * read, and a test may rewrite it through setCity before or between steps. The view helpers look
 * ids up in host.widget(), the views held for the host's current widget.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.stubs.MainWeatherAppStub;
import com.brinedor.weather.stubs.WeatherServerStub;
import com.brinedor.weather.stubs.WidgetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Each test starts with the weather server serving a copy of stubs/forecast.json, the main weather
 * app absent (its stand-in ready, in °F) and no widget placed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestBase {

    final Application app = RuntimeEnvironment.getApplication();
    File forecast;
    MainWeatherAppStub mainApp;
    WeatherServerStub server;
    WidgetHost host;

    @Before
    public void setUp() throws Exception {
        // the sandbox keeps static fields from one test to the next
        ReflectionHelpers.setStaticField(WeatherDataManager.class, "instance", null);
        // There is one temp file per test. setCity must run after this line because it writes into
        // the file. The server reads the file on every request, so a later setCity shows on the
        // next refresh.
        forecast = File.createTempFile("forecast", ".json");
        setCity("Bergen");
        mainApp = new MainWeatherAppStub(forecast, 1);
        MainWeatherAppStub.declareAbsent(app);
        server = WeatherServerStub.start(app, forecast);
        host = new WidgetHost(app, mainApp);
    }

    @After
    public void tearDown() {
        // Frees the host and port of weather_api_url, which the next test's server binds again.
        server.stop();
    }

    void setCity(String city) throws Exception {
        // Copies the sample with every "Bergen" replaced, so setCity("Oslo") makes each Bergen in
        // the JSON read Oslo. The path is relative to the working directory.
        String sample = new String(Files.readAllBytes(Paths.get("stubs/forecast.json")), "UTF-8");
        Files.write(forecast.toPath(), sample.replace("Bergen", city).getBytes("UTF-8"));
    }

    String text(int id) {
        return ((TextView) host.widget().findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return host.widget().findViewById(id).getVisibility();
    }

    int imageResource(int id) {
        // Gives the resource id that the image's drawable was loaded from, for comparing with
        // R.drawable or R.mipmap ids.
        return shadowOf(((ImageView) host.widget().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }
}
