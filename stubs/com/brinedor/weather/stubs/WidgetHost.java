/*
 * Stand-in for Android's launcher and the system around the widget: places the widget, runs the
 * services that the code starts (Robolectric only records startService: one instance per service
 * class, created once, then a start command per intent), and delivers taps and Android's events.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.ConfigUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.plugins.RxJavaHooks;

public class WidgetHost {

    private static final AtomicInteger BACKGROUND_WORK = new AtomicInteger();

    static {
        // counts the work that RxJava has scheduled and not yet run, so settle can wait for it
        RxJavaHooks.setOnScheduleAction(action -> {
            BACKGROUND_WORK.incrementAndGet();
            return () -> {
                try {
                    action.call();
                } finally {
                    BACKGROUND_WORK.decrementAndGet();
                }
            };
        });
    }

    /** The actions of the service start commands run since the last step. */
    public final List<String> ranActions = new ArrayList<>();

    private final Application app;
    private final MainWeatherAppStub mainApp;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int widgetId;
    private int startId;

    public WidgetHost(Application app, MainWeatherAppStub mainApp) {
        this.app = app;
        this.mainApp = mainApp;
        // Android calls onServiceDisconnected when the service's process dies, not on unbindService
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Places one widget: Android sends APPWIDGET_ENABLED, then APPWIDGET_UPDATE. */
    public void placeWidget() throws InterruptedException {
        ranActions.clear();
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        settle();
    }

    public View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    /** A view id of the widget to tap, or one of Android's events. */
    public void step(String step) throws InterruptedException {
        ranActions.clear();
        switch (step) {
            case "screen-on":
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                if (alarm != null) {
                    // Fires the earliest alarm at once, whatever its trigger time, unlike Android,
                    // which waits for that time. With no alarm set, the step does nothing.
                    alarms.fireAlarm(alarm);
                }
                break;
            case "main-app-installed":
                mainApp.install(app);
                packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
                break;
            case "main-app-removed":
                mainApp.uninstall(app);
                packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
                break;
            case "launcher-restart":
                // the launcher builds the widget anew from the views that Android holds for it
                shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
                break;
            case "remove-widget":
                Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos");
                widgets.remove(widgetId);
                // Only APPWIDGET_DISABLED is sent, to a new provider instance. Android first sends
                // APPWIDGET_DELETED with the removed id, then DISABLED when the last widget goes.
                new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
                break;
            default:
                View view = widget().findViewById(app.getResources().getIdentifier(step, "id", app.getPackageName()));
                if (view == null) {
                    throw new IllegalArgumentException("no such view or step: " + step);
                }
                view.performClick();
                break;
        }
        settle();
    }

    /**
     * Robolectric registers manifest receivers with their actions only, so it drops a broadcast that
     * carries data, as the package broadcasts do: this delivers it as Android does.
     */
    private void packageBroadcast(String action) {
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + ConfigUtils.MAIN_APP_PACKAGE)));
    }

    /** Runs what the code has set going until nothing is left: services, the main looper, RxJava's work. */
    public void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runServices() && BACKGROUND_WORK.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private boolean runServices() {
        ShadowApplication shadow = shadowOf(app);
        boolean ran = false;
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ran = true) {
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue; // a bind to another app's service: the stand-ins answer those
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.computeIfAbsent(name, this::createService);
            ranActions.add(intent.getAction());
            controller.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ran = true) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        return ran;
    }

    private ServiceController<? extends Service> createService(String className) {
        Class<? extends Service> type = ReflectionHelpers.loadClass(app.getClassLoader(), className).asSubclass(Service.class);
        return Robolectric.buildService(type).create();
    }
}
