/*
 * Stand-in that completes the widget host: Robolectric's AppWidgetManager ignores
 * updateAppWidget(ComponentName, RemoteViews), the form the widget uses, so this hands the views
 * to every placed widget of that provider, as Android does. As Android does, it also keeps its own
 * copy of each widget's views: a full update replaces it, a partial update merges into it, and
 * the host shows that copy.
 */
package com.brinedor.weather.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class ShadowComponentAppWidgetManager extends ShadowAppWidgetManager {

    private final Map<Integer, RemoteViews> held = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        RemoteViews copy = new RemoteViews(views);
        held.put(appWidgetId, copy);
        super.updateAppWidget(appWidgetId, copy);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews stored = held.get(appWidgetId);
            if (stored == null) {
                updateAppWidget(appWidgetId, views);
            } else {
                stored.mergeRemoteViews(views);
                super.updateAppWidget(appWidgetId, stored);
            }
        }
    }
}
