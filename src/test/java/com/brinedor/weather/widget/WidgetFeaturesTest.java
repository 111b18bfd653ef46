/*
 * Exercises the widget end to end. Each test places a widget, feeds it events such as taps,
 * alarms, screen-on, installs and launcher restarts, then checks the drawn views, started
 * activities, service bindings and alarms. Weather comes from the server in °C. When the server is
 * stopped and the main weather app is installed, the main app supplies the data under its own °F
 * config.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.service.WeatherClientService.ACTION_REQUEST_WEATHER_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.ConfigUtils;
import com.brinedor.weather.widget.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

/** One test for each thing the widget does, from placing it to removing it. */
public class WidgetFeaturesTest extends WidgetTestBase {

    @Test
    public void placingTheWidgetRequestsDataSetsTheAlarmAndDrawsCachedData() throws Exception {
        host.placeWidget();
        assertTrue(host.ranActions.contains(ACTION_REQUEST_WEATHER_DATA));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 1800000 ms is a 30-minute repeat. The alarm's saved intent must carry the periodic
        // action so that PeriodicRefreshReceiver handles it.
        assertEquals(1800000L, alarm.getIntervalMs());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

        // a second widget shows the cached data at once, before any new load
        int second = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Reads the second widget's view straight after creation, with no settle step, so only
        // data already held can make the content area visible.
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(second);
        assertEquals(View.VISIBLE, view.findViewById(R.id.relativeLayout).getVisibility());
    }

    @Test
    public void ownDataFillsTheWidgetInCelsius() throws Exception {
        host.placeWidget();
        assertEquals(View.VISIBLE, visibility(R.id.relativeLayout));
        assertEquals(View.GONE, visibility(R.id.loading_error));
        // No main app is installed here, so the city, description and icon come from the server's
        // forecast; the icon id maps to the rain image.
        assertEquals("Bergen", text(R.id.city));
        assertEquals("Light rain", text(R.id.weather_des));
        assertEquals(R.mipmap.rain, imageResource(R.id.icon_weather));
        // The temperature is drawn as a bitmap rather than as text, so only the drawable type can
        // be checked.
        assertTrue(((ImageView) host.widget().findViewById(R.id.temp)).getDrawable() instanceof BitmapDrawable);
        // today 8.9/3.1 °C, decimals cut; 7 days give today's max/min and 4 rows
        assertEquals("8°/3°", text(R.id.max_min));
        LinearLayout rows = host.widget().findViewById(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        // item_week and item_temp match the first forecast row, expected as Sun and 7°/2° under
        // the same cut of decimals.
        assertEquals("Sun", text(R.id.item_week));
        assertEquals("7°/2°", text(R.id.item_temp));
        assertEquals(R.mipmap.brokenclouds, imageResource(R.id.item_weather));

        // built anew from what Android holds, the widget keeps its data and its click
        host.step("launcher-restart");
        assertEquals("Bergen", text(R.id.city));
        // Without the main app, a tap on the content area is expected to start an ACTION_VIEW
        // activity.
        host.step("relativeLayout");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void mainAppDataReachesTheWidgetAndADisconnectRebinds() throws Exception {
        // Stopping the server leaves the installed main app as the only source, so any value drawn
        // must have come through it.
        server.stop();
        mainApp.install(app);
        host.placeWidget();
        // the main app's config is °F: 8.9 °C is 48.02 °F, 3.1 °C is 37.58 °F, decimals cut
        assertEquals("48°/37°", text(R.id.max_min));

        // Changing the city before the disconnect makes a fresh delivery visible: Oslo can only
        // appear if the widget binds again and gets new data.
        setCity("Oslo");
        // Takes the first bound connection and reports the service as gone, which should make the
        // client bind again.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        host.settle();
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void refreshButtonShowsTheSpinnerAndLoads() throws Exception {
        host.placeWidget();
        // a failed load: the spinner shows over the data, which stays when the widget is built anew
        Files.delete(forecast.toPath());
        host.step("iv_refresh");
        host.step("launcher-restart");
        // After the rebuild the spinner is still expected, together with Bergen from before the
        // failure.
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        assertEquals("Bergen", text(R.id.city));

        setCity("Oslo");
        host.step("iv_refresh");
        // While loading, the refresh icon is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.iv_refresh));
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        assertEquals("Oslo", text(R.id.city));
        // A manual refresh must not add a second alarm; only the one set on placing remains.
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Waits past five seconds, by which point the widget is expected to have restored the
        // refresh icon and hidden the spinner.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, visibility(R.id.iv_refresh));
        assertEquals(View.GONE, visibility(R.id.progress));
        // Oslo survives a rebuild, so the new data replaced the cache.
        host.step("launcher-restart");
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void periodicAlarmRequestsData() throws Exception {
        // With the main app installed, the alarm step is expected to go through a data request and
        // deliver Oslo.
        mainApp.install(app);
        host.placeWidget();
        setCity("Oslo");
        host.step("alarm");
        assertTrue(host.ranActions.contains(ACTION_REQUEST_WEATHER_DATA));
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void screenOnRefreshesAtMostEveryTenMinutes() throws Exception {
        host.placeWidget();
        setCity("Oslo");
        host.step("screen-on");
        assertEquals("Oslo", text(R.id.city));

        // This second screen-on comes straight after the first, well inside ten minutes, so no
        // action may run.
        host.step("screen-on");
        assertTrue(host.ranActions.isEmpty());
    }

    @Test
    public void mainAppInstalledOnceAndRemoved() throws Exception {
        // The server is stopped, so only the install handling can bring the data.
        server.stop();
        host.placeWidget();
        host.step("main-app-installed");
        // The install handling launches the main app, which is checked through the started
        // activity's package.
        assertEquals(ConfigUtils.MAIN_APP_PACKAGE, shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(host.ranActions.contains(ACTION_REQUEST_WEATHER_DATA));
        // Once the main app is present, the settings button shows the settings icon and keeps it
        // across a rebuild.
        assertEquals(R.mipmap.icon_settings, imageResource(R.id.iv_setting));
        host.step("launcher-restart");
        assertEquals(R.mipmap.icon_settings, imageResource(R.id.iv_setting));

        // the flag makes the install handling run once per device
        host.step("main-app-installed");
        assertNull(shadowOf(app).getNextStartedActivity());

        // an update of the main app removes it only to replace it
        new InstallationReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + ConfigUtils.MAIN_APP_PACKAGE)).putExtra(Intent.EXTRA_REPLACING, true));
        host.settle();
        assertEquals(R.mipmap.icon_settings, imageResource(R.id.iv_setting));

        host.step("main-app-removed");
        // A real removal swaps the button back to the logo image.
        assertEquals(R.mipmap.weather_logo, imageResource(R.id.iv_setting));
        host.step("launcher-restart");
        // The content stays visible after a rebuild with the main app gone, so the cached data is
        // still drawn.
        assertEquals(View.VISIBLE, visibility(R.id.relativeLayout));
    }

    @Test
    public void settingsButtonOpensTheMainAppSettingsAndBinds() throws Exception {
        server.stop();
        host.placeWidget();
        host.step("main-app-installed");
        // Clears the activity the install step launched, so the next started activity is the one
        // from the settings tap.
        shadowOf(app).clearNextStartedActivities();
        host.step("iv_setting");
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The tap also binds to the main app, whose °F config turns the 8.9/3.1 °C day into
        // 48°/37°.
        assertEquals("48°/37°", text(R.id.max_min));
    }

    @Test
    public void widgetTapOpensTheStoreOrTheMainApp() throws Exception {
        host.placeWidget();
        // With no main app, the settings button opens a view intent with a market: URI, which
        // leads to the app store.
        host.step("iv_setting");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        mainApp.install(app);
        host.step("relativeLayout");
        // Once the main app is installed, a tap on the content area starts its launcher activity.
        assertEquals(Intent.CATEGORY_LAUNCHER, shadowOf(app).getNextStartedActivity().getCategories().iterator().next());
    }

    @Test
    public void skinButtonSetsThePickedBackground() throws Exception {
        host.placeWidget();
        host.step("iv_skin");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), intent.getComponent().getClassName());

        // cancelled: nothing changes
        HomeScreenActivity cancelled = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(cancelled);
        // A cancelled result with null data must finish the activity and store no background path.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertNull(PrefsHelper.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));

        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An image from the app's own resources serves as the picked file.
        File image = new File("src/main/res/mipmap/clear.png");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        host.settle();
        ImageView background = host.widget().findViewById(R.id.widget_background);
        // The drawn background is expected to be 24 px wide, which shows the picked image reached
        // the widget.
        assertEquals(24, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());

        // built anew, the widget keeps its weather, and a weather update keeps the background
        host.step("launcher-restart");
        assertEquals("Bergen", text(R.id.city));
        // A weather request after the skin change must not reset the background, which is checked
        // after the next rebuild.
        WeatherClientService.sendAction(app, ACTION_REQUEST_WEATHER_DATA);
        host.settle();
        host.step("launcher-restart");
        background = host.widget().findViewById(R.id.widget_background);
        assertEquals(24, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() throws Exception {
        host.placeWidget();
        // Placing a widget registers a screen-on receiver. Removing the last widget is expected to
        // unregister it and cancel every alarm.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        host.step("remove-widget");
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
