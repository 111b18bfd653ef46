package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/** Callbacks from the main weather app to a joined client. */
interface IWeatherDataListener {
    void onWeatherConfigSettingChanged(in WeatherConfig weatherConfig, int changeType);

    void onLoadWeatherPager(in WeatherPager weatherPager);

    void onLoadedData(int code, String message);

    void onLoadWeatherData(in WeatherSetModel weatherSetModel);

    void onRequestError(int code);
}
