/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, by keeping the last
 * handled screen-on time in preferences. When ConfigUtils reports the main-app channel enabled, it
 * schedules the periodic refresh, which also requests data at once. Otherwise it broadcasts
 * CLICK_REFRESH so the widget shows its refresh spinner.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.ConfigUtils;
import com.brinedor.weather.widget.util.PrefsHelper;

/* 描述 : 监听手机屏幕点亮广播接收者
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    // 两次刷新间隔
    private static final long REFRESH_INTERVAL_MILLIS = 10 * 60 * 1000L;

    /**
     * Nothing in this class logs with it yet.
     */
    private static final String TAG = "ScreenListenerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null)
            return;

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_OFF:
                break;
            case Intent.ACTION_SCREEN_ON:

                handleScreenOn(context);

                break;
            default:
                break;
        }
    }

    private void handleScreenOn(Context context) {
        final long screenOn = PrefsHelper.getLong(context, "screen_on", 0L);
        final long now = System.currentTimeMillis();
        // The stored default of 0 lets the first screen-on pass. Example: with 1,000,000 stored, a
        // screen-on at 1,599,999 is skipped and one at 1,600,000 passes, since 600,000 ms has
        // elapsed. The time is saved only when a refresh passes, so skipped screen-ons do not push
        // the window back.
        if (now - screenOn >= REFRESH_INTERVAL_MILLIS) {

            // 标记亮屏时间
            PrefsHelper.putLong(context, "screen_on", now);

            // 如果开启time模式
            if (ConfigUtils.isMainAppChannelEnabled(context)) {

                // 触发联网操作
                PeriodicRefreshReceiver.scheduleRefresh(context);

                // 否则 触发点击刷新动作广播操作
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetbook.CLICK_REFRESH");
            }
        }
    }

}
