/*
 * Keeps process-wide widget state: the static instance set in onCreate, the current display
 * config, the main app's reported minimum version and one binder token. getInstance returns null
 * until onCreate has run.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {

    private static App instance;

    // °C until the main weather app sends its own config
    private WeatherConfig weatherConfig = new WeatherConfig(0);
    private int supportMiniVersion;
    private IBinder clientBinder;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }

    /**
     * This client's token for the main weather app's service, made once.
     */
    public synchronized IBinder getClientBinder() {
        // Because the method is synchronized, concurrent first calls share one Binder instead of
        // each creating its own.
        if (clientBinder == null) {
            clientBinder = new Binder();
        }
        return clientBinder;
    }
}
