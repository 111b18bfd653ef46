/*
 * Carries the temperature unit between the main app and the widget as a Parcelable. writeToParcel
 * and createFromParcel move the same single int, so the two must stay matched.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The display settings that the main weather app shares with the widget.
 */
public class WeatherConfig implements Parcelable {

    // 0 = °C, any other value = °F
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            // Reads back the one int that writeToParcel wrote. For example, 1 comes back as 1,
            // which means °F.
            return new WeatherConfig(in.readInt());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
