/*
 * Checks, case by case, the rules the widget's features depend on: the icon id table, the refresh
 * gate with no widget placed, the silent failure of the widget's own data load, the Parcel round
 * trip of the weather model, and the two kinds of config change from the main app.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;

import java.nio.file.Files;

import rx.observers.TestSubscriber;

/** The rules and error paths that the widget's features rest on. */
public class WidgetRulesTest extends WidgetTestBase {

    @Test
    public void iconIdsMapToImages() {
        WidgetProvider provider = new WidgetProvider();
        // Both 0 and an id outside the table fall back to the clear image, while 16 maps to
        // thunderstorms.
        assertEquals(R.mipmap.clear, provider.getWeatherIconResource(0));
        assertEquals(R.mipmap.clear, provider.getWeatherIconResource(42));
        assertEquals(R.mipmap.tstorms, provider.getWeatherIconResource(16));
        // Each row lists two ids and the one image both map to; for example, 11 and 19 both give
        // rain.
        int[][] shared = {{6, 7, R.mipmap.brokenclouds}, {8, 9, R.mipmap.fog}, {11, 19, R.mipmap.rain}, {15, 18, R.mipmap.snow}};
        for (int[] ids : shared) {
            assertEquals(ids[2], provider.getWeatherIconResource(ids[0]));
            assertEquals(ids[2], provider.getWeatherIconResource(ids[1]));
        }
    }

    @Test
    public void closedGateLeavesNoRequestAndNoAlarm() throws Exception {
        // No widget is placed, so the refresh gate stays closed.
        mainApp.install(app);
        PeriodicRefreshReceiver.scheduleRefresh(app);
        // The alarm broadcast is expected to do nothing and to leave no alarm behind, even though
        // one was just scheduled.
        app.sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        host.settle();
        assertTrue(host.ranActions.isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void failedLoadEmitsNothingAndKeepsTheLastModel() throws Exception {
        host.placeWidget();
        WeatherDataManager manager = WeatherDataManager.getInstance(app);
        WeatherSetModel last = manager.getWeatherSetModel();
        // Stopping the server makes the next load fail.
        server.stop();
        TestSubscriber<WeatherSetModel> subscriber = new TestSubscriber<>();
        manager.withConfig(new WeatherConfig(0)).subscribe(subscriber);
        // This returns because the error is turned into an empty completion rather than left
        // hanging.
        subscriber.awaitTerminalEvent();
        subscriber.assertNoValues();
        subscriber.assertNoErrors();
        // assertSame checks for the very same object, so a failed load must not touch the stored
        // model.
        assertSame(last, manager.getWeatherSetModel());
    }

    @Test
    public void weatherSetModelSurvivesAParcel() throws Exception {
        WeatherSetModel model = WeatherSetModel.fromJson(new String(Files.readAllBytes(forecast.toPath()), "UTF-8"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(model, 0);
        // Rewinds the parcel; without this the read would start after the written data.
        parcel.setDataPosition(0);
        WeatherSetModel copy = parcel.readParcelable(WeatherSetModel.class.getClassLoader());
        parcel.recycle();
        assertEquals("Light rain", copy.getWeatherModel().getWeatherDesc());
        assertEquals(7.6, copy.getWeatherModel().getCurrentTemp(), 0);
        assertEquals(7, copy.getDailyModel().getWeathers().size());
        // Index 6 is the seventh and last day, so the whole daily list came through in order.
        assertEquals(1797595200L, copy.getDailyModel().getWeathers().get(6).getDt());
    }

    @Test
    public void configChangeRedrawsTheCacheOrRefreshes() throws Exception {
        mainApp.install(app);
        host.placeWidget();
        assertEquals("48°/37°", text(R.id.max_min));
        // Changing the city first means any real reload would show Oslo, so a result of Bergen
        // proves the cache was redrawn.
        setCity("Oslo");
        // 0: the new unit, drawn from the cached data without a new request
        mainApp.changeConfig(new WeatherConfig(0), 0);
        host.settle();
        assertEquals("8°/3°", text(R.id.max_min));
        assertEquals("Bergen", text(R.id.city));
        // 2: a refresh
        mainApp.changeConfig(new WeatherConfig(0), 2);
        host.settle();
        assertEquals("Oslo", text(R.id.city));
    }

    @Test
    public void configChangeWithoutCachedDataRequestsData() throws Exception {
        server.stop();
        Files.delete(forecast.toPath());
        mainApp.install(app);
        host.placeWidget();
        // With the server stopped and the forecast file gone, placing the widget finds no data, so
        // the content area stays hidden.
        assertEquals(View.GONE, visibility(R.id.relativeLayout));
        setCity("Oslo");
        // With no cache to redraw, type 0 is expected to fall back to a data request, which brings
        // Oslo.
        mainApp.changeConfig(new WeatherConfig(0), 0);
        host.settle();
        assertEquals("Oslo", text(R.id.city));
    }
}
