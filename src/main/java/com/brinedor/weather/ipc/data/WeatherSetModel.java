/*
 * Builds the widget's weather data from the forecast JSON and moves it between processes as a
 * Parcelable. fromJson turns the top-level current fields into a WeatherModel and each daily entry
 * into a WeatherDailyInfo, keeping the array order. Parcelling writes the two parts as
 * Serializable objects, and createFromParcel reads them back in the same order.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The current weather and the daily forecast, made from the forecast document:
 * {"city", "weatherDesc", "weatherIconID", "currentTemp", "daily": [{"dt", "tempMax", "tempMin", "weatherIconID"}]},
 * temperatures in °C and dt in epoch seconds.
 */
public class WeatherSetModel implements Parcelable {

    private final WeatherModel weatherModel;
    private final WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.dailyModel = dailyModel;
    }

    /**
     * A missing key or a value of the wrong type makes org.json throw JSONException, so a bad
     * document yields no model at all, never a partial one. An empty daily array gives an empty
     * list.
     */
    public static WeatherSetModel fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        WeatherModel weatherModel = new WeatherModel(root.getString("city"), root.getString("weatherDesc"),
                root.getInt("weatherIconID"), root.getDouble("currentTemp"));
        JSONArray daily = root.getJSONArray("daily");
        List<WeatherDailyModel.WeatherDailyInfo> weathers = new ArrayList<>();
        for (int i = 0; i < daily.length(); i++) {
            JSONObject day = daily.getJSONObject(i);
            weathers.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("tempMax"),
                    day.getDouble("tempMin"), day.getInt("weatherIconID")));
        }
        return new WeatherSetModel(weatherModel, new WeatherDailyModel(weathers));
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: weatherModel goes first and dailyModel second, matching the reads in
        // createFromParcel. A null part is written as null and read back as null.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(dailyModel);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel((WeatherModel) in.readSerializable(), (WeatherDailyModel) in.readSerializable());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
