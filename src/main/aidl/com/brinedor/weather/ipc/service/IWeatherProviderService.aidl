package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

/** The main weather app's service that widget clients join to receive its weather data. */
interface IWeatherProviderService {
    WeatherConfig requestWeatherConfig();

    int getSupportMiniVersion();

    void join(IBinder client, String packageName, int flags);

    void leave(IBinder client);

    void registerWeatherDataListener(IBinder client, IWeatherDataListener listener);

    void unregisterWeatherDataListener(IBinder client, IWeatherDataListener listener);

    void requestData(IBinder client);
}
