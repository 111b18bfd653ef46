/*
 * Draws and updates the weather home-screen widget. onReceive dispatches the custom actions
 * broadcast by the other receivers. Install and removal swap the corner button and the body's tap
 * target. CLICK_REFRESH shows a spinner for five seconds, ACTION_UPDATE_WEATHER carries a
 * WeatherSetModel to draw, and CLICK_SKIN reapplies the stored background. Every click
 * PendingIntent built here starts WeatherClientService with an action, so taps on the widget reach
 * that service rather than this provider.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.ConfigUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.util.TextColorUtils;
import com.brinedor.weather.widget.util.WeekFormatter;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set to true once updateWidget begins drawing real data, after which onUpdate skips its
     * redraw from WeatherDataManager. Nothing in this class sets it back to false.
     */
    private boolean updatingWeather = false;
    /**
     * Filled by updateBackground with the stored background path each time it runs.
     */
    private String lastBackground;

    /**
     * Sends an implicit broadcast that carries only the action. Any exception is printed and
     * swallowed, so the calling receivers carry on.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call runs first so AppWidgetProvider can turn the standard widget broadcasts
        // into onUpdate, onEnabled, onDeleted and onDisabled before the custom actions are
        // checked.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.weatherclockwidgetbook.INSTALLED_MAINAPP":
                // With the main app present, the corner button shows the settings icon with the
                // CLICK_SETTING action, and the body keeps a CLICK_WIDGET tap.
                setupSettingsButton(context);
                setupWidgetClickAlt(context);
                break;
            case "com.weather.widget.weatherclockwidgetbook.CLICK_REFRESH":

                // 开始刷新动画
                EventLogger.logEvent("点击刷新按钮");

                startRefreshAnimation(context);

                break;
            case "com.weather.widget.weatherclockwidgetbook.ACTION_UPDATE_WEATHER":

                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                // A missing extra yields null, which updateWidget treats as nothing to draw.
                updateWidget(context, -1, weatherSetModel);
                break;
            case "com.weather.widget.weatherclockwidgetbook.REMOVE_MAINAPP":

                EventLogger.logEvent("移除主天气app");

                // Returns the corner button and the body tap to the logo and CLICK_WIDGET, the
                // same state bindClickActions picks when the main-app channel is off.
                setupLogoButton(context);
                setupWidgetClick(context);
                break;
            case "com.weather.widget.weatherclockwidgetbook.CLICK_SKIN":

                updateBackground(context);

                break;

            default:
                break;
        }
    }

    /**
     * Reads the stored background path. When it is non-empty, the method loads the bitmap, passes
     * it through BitmapUtils.processBitmap with 2, and sends it as a partial update to every
     * instance of this widget. With a null or empty path nothing is sent, and the widget keeps the
     * background it already shows.
     */
    private void updateBackground(Context context) {

        lastBackground = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);

        if (lastBackground != null && !lastBackground.equals("")) {

            RemoteViews remoteViews = new RemoteViews(
                    context.getPackageName(),
                    R.layout.weather_widget
            );

            // Only the background is set here, so it is merged into the widget's views as a partial
            // update, like the other updates that each push on their own.
            remoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtils.processBitmap(BitmapUtils.loadBitmap(lastBackground), 2));

            ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);

            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widgetComponent), remoteViews);
        }
    }

    /**
     * Each system update reschedules the refresh, which also requests fresh data. Unless this
     * instance has already drawn data, it then redraws from the model held by WeatherDataManager.
     * With no stored model, the widget is left as the layout draws it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        PeriodicRefreshReceiver.scheduleRefresh(context);

        if (!updatingWeather) {
            WeatherDataManager weatherDataManager = WeatherDataManager.getInstance(context);
            WeatherSetModel weatherModels = weatherDataManager.getWeatherSetModel();
            if (weatherModels != null) {
                updateWidget(context, 0, weatherModels);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        EventLogger.logEvent("添加桌面小部件");
        PeriodicRefreshReceiver.scheduleRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        EventLogger.logEvent("移除桌面小部件");

        // 关闭并清理天气客户端服务
        WeatherClientService.shutdown(context);

        // 取消定时刷新天气数据操作
        PeriodicRefreshReceiver.cancelRefresh(context);

        super.onDisabled(context);
    }

    /**
     * 开始刷新动画
     */
    private void startRefreshAnimation(final Context context) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        ComponentName mComponent = new ComponentName(context, WidgetProvider.class);

        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        PeriodicRefreshReceiver.scheduleRefresh(context);

        final Timer timer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

                ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);

                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widgetComponent), remoteViews);
                timer.cancel();
            }
        };

        // The spinner is cleared after a fixed 5 seconds, whether or not the data has arrived;
        // each click starts a new Timer thread, which ends once the task has run.
        timer.schedule(mTimerTask, 1000 * 5);

        // This push is what shows the spinner; the timer task's push five seconds later reverses
        // it.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(mComponent), remoteViews);
    }

    /**
     * Draws a WeatherSetModel on every instance of this widget. Nothing is drawn when the set, its
     * WeatherModel or the app's WeatherConfig is null. The int casts below truncate toward zero,
     * so 21.8 shows as 21° and -0.5 as 0°. The same views object is sent twice: first in full,
     * then again as a partial update once the icon, temperature, click targets and forecast rows
     * have been added.
     */
    public void updateWidget(Context context, int type, WeatherSetModel models) {
        if (models != null) {
            WeatherModel weatherModel = models.getWeatherModel();
            if (weatherModel != null) {
                // The flag is set before the config check, so even when the config is null and
                // nothing is drawn, later onUpdate calls skip their redraw.
                updatingWeather = true;
                WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
                if (weatherConfig != null) {
                    ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);
                    // Construct the RemoteViews object
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                    views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
                    views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
                    views.setViewVisibility(R.id.loading_error, View.GONE);

                    views.setTextViewText(R.id.city, weatherModel.getCity());
                    views.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

                    // The full update goes first, so that the background and buttons pushed below
                    // and the rest of these views are merged into it.
                    AppWidgetManager.getInstance(context).updateAppWidget(widgetComponent, views);

                    // 更新桌面皮肤背景
                    updateBackground(context);

                    Resources res = context.getResources();
                    int textSize = res.getDimensionPixelSize(R.dimen.widget_sp);
                    views.setImageViewResource(R.id.icon_weather, getWeatherIconResource(weatherModel.getWeatherIconID()));

                    // A temperature unit of 0 selects getCurrentTemp and any other value selects
                    // getCurrentTempFah. The forecast figures below use the same test.
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        // The temperature is rendered into a white bitmap at the widget_sp size in
                        // the app's text style, then set on an ImageView instead of as text.
                        views.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), TextColorUtils.getTextStyle(), textSize, Color.WHITE));
                    } else {
                        views.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), TextColorUtils.getTextStyle(), textSize, Color.WHITE));
                    }

                    // 绑定按钮点击事件
                    bindClickActions(context, views);

                    // 设置每日预报（最多五天）
                    WeatherDailyModel mWeatherDailyModel = models.getDailyModel();

                    if (mWeatherDailyModel != null && mWeatherDailyModel.getWeathers() != null) {

                        List<WeatherDailyModel.WeatherDailyInfo> mWeatherDailys;

                        // subList returns a view of the first five entries, not a copy. The first
                        // entry only fills the max/min label, so at most four item rows are added:
                        // seven days in the list give today's range plus four rows.
                        if (mWeatherDailyModel.getWeathers().size() > 5) {
                            mWeatherDailys = mWeatherDailyModel.getWeathers().subList(0, 5);
                        } else {
                            mWeatherDailys = mWeatherDailyModel.getWeathers();
                        }

                        // Clearing the container in the same views stops rows piling up across
                        // pushes. When there is no daily data this step is skipped, and rows from
                        // an earlier push stay on screen.
                        views.removeAllViews(R.id.linearLayout);

                        // 设置最低最高气温以及每日预报
                        for (int i = 0; i < mWeatherDailys.size(); i++) {

                            WeatherDailyModel.WeatherDailyInfo mDayWeather = mWeatherDailys.get(i);

                            // 显示最高最低气温
                            if (i == 0) {

                                if (weatherConfig.getTemperatureUnit() == 0) {
                                    views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) mDayWeather.getTempMax(), (int) mDayWeather.getTempMin()));
                                } else {
                                    views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) mDayWeather.getTempMaxFah(), (int) mDayWeather.getTempMinFah()));
                                }
                                // 显示之后几天的天气
                            } else {

                                RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.item);

                                if (weatherConfig.getTemperatureUnit() == 0) {
                                    mRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) mDayWeather.getTempMax(), (int) mDayWeather.getTempMin()));
                                } else {
                                    mRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) mDayWeather.getTempMaxFah(), (int) mDayWeather.getTempMinFah()));
                                }

                                mRemoteViews.setTextViewText(R.id.item_week, WeekFormatter.formatWeekday(mDayWeather.getDt()));
                                mRemoteViews.setImageViewResource(R.id.item_weather, getWeatherIconResource(mDayWeather.getWeatherIconID()));
                                views.addView(R.id.linearLayout, mRemoteViews);
                            }
                        }
                    }

                    // Instruct the widget manager to update the widget
                    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widgetComponent), views);
                }
            }
        }
    }

    /**
     * Maps the model's icon id to a mipmap resource. Each id from 1 to 19 has a case, and several
     * share a drawable: 6 and 7 use brokenclouds, 8 and 9 fog, 11 to 14 and 19 rain, and 15, 17
     * and 18 snow. Zero, negative ids and ids above 19 fall back to R.mipmap.clear.
     */
    public int getWeatherIconResource(int iconID) {
        int weatherIconResource = R.mipmap.clear;

        switch (iconID) {

            case 1:
                weatherIconResource = R.mipmap.nt_clear;
                break;
            case 2:
                weatherIconResource = R.mipmap.fewclouds;
                break;
            case 3:
                weatherIconResource = R.mipmap.nt_fewclouds;
                break;
            case 4:
                weatherIconResource = R.mipmap.scatteredclouds;
                break;
            case 5:
                weatherIconResource = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                weatherIconResource = R.mipmap.brokenclouds;
                break;
            case 7:
                weatherIconResource = R.mipmap.brokenclouds;
                break;
            case 8:
                weatherIconResource = R.mipmap.fog;
                break;
            case 9:
                weatherIconResource = R.mipmap.fog;
                break;
            case 10:
                weatherIconResource = R.mipmap.hazy;
                break;
            case 11:
                weatherIconResource = R.mipmap.rain;
                break;
            case 12:
                weatherIconResource = R.mipmap.rain;
                break;
            case 13:
                weatherIconResource = R.mipmap.rain;
                break;
            case 14:
                weatherIconResource = R.mipmap.rain;
                break;
            case 15:
                weatherIconResource = R.mipmap.snow;
                break;
            case 16:
                weatherIconResource = R.mipmap.tstorms;
                break;
            case 17:
                weatherIconResource = R.mipmap.snow;
                break;
            case 18:
                weatherIconResource = R.mipmap.snow;
                break;
            case 19:
                weatherIconResource = R.mipmap.rain;
                break;
            default:
                break;
        }


        return weatherIconResource;
    }

    /**
     * Not called within the widget; a missing launch intent ends in the catch.
     */
    public void startMainApp(Context context) {

        try {
            final PackageManager pm = context.getPackageManager();

            Intent launchInfo = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchInfo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(launchInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the logo on the corner button and points its tap at WeatherClientService with
     * CLICK_WIDGET, the same target the body gets in setupWidgetClick. Only these views change in
     * the partial update.
     */
    public void setupLogoButton(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        // 绑定点击事件
        try {
            // All click PendingIntents here use the same service and request code 0. They stay
            // distinct only because their actions differ, and FLAG_UPDATE_CURRENT reuses the
            // existing one that has an equal action.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetbook.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widgetComponent), remoteViews);
    }

    /**
     * Counterpart of setupLogoButton used once the main app is present: the corner button gets the
     * settings icon and the CLICK_SETTING action.
     */
    public void setupSettingsButton(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        // 绑定点击事件
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetbook.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widgetComponent), remoteViews);
    }

    /**
     * Makes a tap anywhere on relativeLayout start WeatherClientService with CLICK_WIDGET. A
     * failure to build the PendingIntent is printed, and an empty update is still pushed.
     */
    public void setupWidgetClick(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // 绑定点击事件
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetbook.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widgetComponent), remoteViews);
    }

    /**
     * Binds the same relativeLayout tap as setupWidgetClick, with no catch around it.
     * bindClickActions chooses it when the main-app channel is enabled.
     */
    public void setupWidgetClickAlt(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // 绑定点击事件
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatherclockwidgetbook.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widgetComponent), remoteViews);
    }

    /**
     * Chooses the corner icon and the body tap according to whether the main-app channel is
     * enabled. It reads the channel once for the icon and once for the tap.
     */
    private void bindClickActions(Context context, RemoteViews views) {

        // Each branch pushes its own partial update before the caller pushes the rest of the views.
        if (!ConfigUtils.isMainAppChannelEnabled(context)) {
            setupLogoButton(context);
        } else {
            setupSettingsButton(context);
        }

        if (!ConfigUtils.isMainAppChannelEnabled(context)) {
            setupWidgetClick(context);
        } else {
            setupWidgetClickAlt(context);
        }

        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.weatherclockwidgetbook.CLICK_SKIN");
        // The skin and refresh taps are set only on the caller's views, not pushed here, so they
        // take effect with updateWidget's final partial update.
        views.setOnClickPendingIntent(R.id.iv_skin,
                PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.weatherclockwidgetbook.CLICK_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
