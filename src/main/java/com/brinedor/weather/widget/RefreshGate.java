package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * Open while at least one widget is placed on the home screen.
 */
public final class RefreshGate {

    private RefreshGate() {
    }

    /**
     * Counts the placed WidgetProvider widgets. Uses App.getInstance(), so it needs App.onCreate
     * to have run.
     */
    public static boolean isEnabled() {
        App app = App.getInstance();
        return AppWidgetManager.getInstance(app)
                .getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length > 0;
    }

    public static boolean canRefresh() {
        return isEnabled();
    }
}
