package com.brinedor.weather;

import android.content.Context;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Loads the widget's own weather data from the weather server and keeps the last model.
 */
public class WeatherDataManager {
    private static final String TAG = "WeatherDataManager";

    /**
     * Made on the first getInstance call and kept for the whole process.
     */
    private static WeatherDataManager instance;

    private final Context context;
    /**
     * Written on the io thread by load and read from any thread, so volatile makes the newest
     * model visible. Null until the first successful load.
     */
    private volatile WeatherSetModel weatherSetModel;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two first calls cannot make two instances. Only the application context
     * is kept, so a passed activity is not held; later calls ignore their argument.
     */
    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataManager(context.getApplicationContext());
        }
        return instance;
    }

    public static WeatherDataManager from(Context context) {
        return getInstance(context);
    }

    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    /**
     * Loads the forecast off the main thread when subscribed. The document is in °C and the widget
     * converts it per config when drawing. A failed load emits nothing and no error, and the last
     * model stays.
     */
    public Observable<WeatherSetModel> withConfig(WeatherConfig config) {
        // fromCallable runs load again for each subscription, so every subscriber makes its own
        // request.
        return Observable.fromCallable(this::load)
                .doOnError(e -> Log.e(TAG, "load failed: " + e))
                .onErrorResumeNext(Observable.empty())
                .subscribeOn(Schedulers.io());
    }

    /**
     * The model is stored only after the whole body has been read and parsed, so a failed request
     * or a bad document leaves the last model in place.
     */
    private WeatherSetModel load() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.weather_api_url)).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // \A matches only at the start of input, so next() returns the whole body. An empty
            // body makes next() throw, and withConfig swallows that like any other failure.
            weatherSetModel = WeatherSetModel.fromJson(scanner.useDelimiter("\\A").next());
            return weatherSetModel;
        } finally {
            // Runs whether reading or parsing succeeded or threw.
            connection.disconnect();
        }
    }
}
