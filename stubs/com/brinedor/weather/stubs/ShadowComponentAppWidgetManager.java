/*
 * Stand-in that completes the widget host: Robolectric's AppWidgetManager ignores
 * updateAppWidget(ComponentName, RemoteViews), the form the widget uses, so this hands the views
 * to every placed widget of that provider, as Android does.
 */
package com.brinedor.weather.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowComponentAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
