/*
 * Holds the current weather for one city as an immutable Serializable value. The temperature is
 * stored in °C, and a Fahrenheit view is computed on demand.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The current weather, temperature in °C.
 */
public class WeatherModel implements Serializable {

    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    /**
     * celsius is a double, so celsius * 9 stays floating point and nothing is cut. For example,
     * 3.1 gives 37.58 and 0 gives 32.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }
}
