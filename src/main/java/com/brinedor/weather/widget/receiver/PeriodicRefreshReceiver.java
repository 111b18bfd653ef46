/*
 * Runs the half-hourly weather refresh. scheduleRefresh is called from the install, screen-on and
 * widget events. It asks WeatherClientService for data at once, then registers an inexact
 * repeating elapsed-time alarm every 30 minutes. That alarm's PendingIntent starts
 * WeatherClientService with PERIODIC_ALARM_ACTION. cancelRefresh rebuilds an equal PendingIntent
 * to remove the alarm. onReceive handles the same action when it arrives as a broadcast,
 * requesting data only when RefreshGate is enabled and time mode is on.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.ConfigUtils;
import com.brinedor.weather.widget.RefreshGate;
import com.brinedor.weather.widget.service.WeatherClientService;

/* 描述 : 定时刷新天气数据广播接收者
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    /**
     * Only declared here; nothing in this file reads it.
     */
    public static final long MILLION = 1000 * 1000L;

    // 1s
    public static final int ONE_SECOND_MILLIS = 1000;

    // 1分钟
    public static final int ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;

    // 1小时
    public final static int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;

    // 定时刷新定时器Action
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.weatherclockwidgetbook."
            + "receiver.action.widget.PERIODIC_ALARM";


    /**
     * @param context 上下文
     * @param intent Broadcast Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // 如果没有更新天气页面显示，则返回
        if (!RefreshGate.isEnabled()) {
            return;
        }

        // 如果没有开启天气主app time模式，则返回
        if (!ConfigUtils.isTimeModeEnabled(context)) {
            return;
        }

        // A null intent, or any action other than PERIODIC_ALARM_ACTION, does nothing.
        if (intent != null) {

            String mAction = intent.getAction();

            // 如果Action不存在，则返回
            if (mAction == null) {
                return;
            }

            switch (mAction) {

                case PERIODIC_ALARM_ACTION:

                    // 更新天气数据
                    WeatherClientService.sendAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);

                    break;
            }
        }
    }

    /**
     * 计划刷新操作
     *
     * @param mContext 上下文
     */
    public static void scheduleRefresh(Context mContext) {

        // 如果没有更新天气页面显示，则返回
        if (!RefreshGate.isEnabled()) {
            // With the gate closed, no data is requested and any alarm already set is left running
            // unchanged.
            return;
        }

        // 获取系统定时器管理
        AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // 更新天气数据
        WeatherClientService.sendAction(mContext, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);

        // 定义待执行任务
        PendingIntent mAlarmIntent = PendingIntent.getService(
                mContext, 0, new Intent(mContext, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION)
                , PendingIntent.FLAG_UPDATE_CURRENT);

        // AlarmManager matches alarms by an equal PendingIntent, here the same service, action and
        // request code 0. Cancelling first therefore clears the earlier alarm, so repeated calls
        // keep a single schedule whose first trigger moves to 30 minutes from now.
        mAlarmManager.cancel(mAlarmIntent);

        // 每30分钟刷新一次
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, mAlarmIntent);
    }

    /**
     * 取消 执行任务
     *
     * @param mContext 上下文
     */
    public static void cancelRefresh(Context mContext) {

        // 获取系统定时器管理
        AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // 定义待执行任务
        PendingIntent mAlarmIntent = PendingIntent.getService(
                mContext, 0, new Intent(mContext, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION)
                , PendingIntent.FLAG_CANCEL_CURRENT);

        // Removal relies on the same Intent equality, so this PendingIntent must keep the
        // component, action and request code used in scheduleRefresh.
        mAlarmManager.cancel(mAlarmIntent);
    }
}
