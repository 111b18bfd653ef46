/*
 * Stand-in for the main weather app: its package with a launcher activity in the package manager,
 * and its IWeatherProviderService for the widget's bind. It answers requestData with the model
 * from its own forecast file and pushes config changes to every joined client's listener.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.util.ConfigUtils;

import org.json.JSONException;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainWeatherAppStub extends IWeatherProviderService.Stub {

    private static final ComponentName SERVICE = new ComponentName(ConfigUtils.MAIN_APP_PACKAGE,
            "com.brinedor.weather.appwidget.WeatherRemoteService");
    private static final ComponentName LAUNCHER = new ComponentName(ConfigUtils.MAIN_APP_PACKAGE,
            "com.brinedor.weather.view.acitivity.MainActivity");
    private static final int SUPPORT_MINI_VERSION = 1;

    private final File forecast;
    private final Set<IBinder> clients = new HashSet<>();
    private final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private WeatherConfig config;

    public MainWeatherAppStub(File forecast, int temperatureUnit) {
        this.forecast = forecast;
        this.config = new WeatherConfig(temperatureUnit);
    }

    /**
     * Without the app Android refuses the bind; Robolectric would connect a null binder instead.
     */
    public static void declareAbsent(Application app) {
        shadowOf(app).declareActionUnbindable(IWeatherProviderService.class.getName());
    }

    public void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = ConfigUtils.MAIN_APP_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ConfigUtils.MAIN_APP_PACKAGE;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(LAUNCHER);
        packageManager.addIntentFilterForActivity(LAUNCHER, launcher);
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove(IWeatherProviderService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, this);
    }

    public void uninstall(Application app) {
        shadowOf(app.getPackageManager()).removePackage(ConfigUtils.MAIN_APP_PACKAGE);
        declareAbsent(app);
    }

    /**
     * The user changed the app's settings: every client hears of it.
     */
    public synchronized void changeConfig(WeatherConfig config, int changeType) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onWeatherConfigSettingChanged(config, changeType);
        }
    }

    @Override
    public synchronized WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return SUPPORT_MINI_VERSION;
    }

    @Override
    public synchronized void join(IBinder client, String packageName, int flags) {
        clients.add(client);
    }

    @Override
    public synchronized void leave(IBinder client) {
        clients.remove(client);
        listeners.remove(client);
    }

    @Override
    public synchronized void registerWeatherDataListener(IBinder client, IWeatherDataListener listener) {
        if (clients.contains(client)) {
            listeners.put(client, listener);
        }
    }

    @Override
    public synchronized void unregisterWeatherDataListener(IBinder client, IWeatherDataListener listener) {
        listeners.remove(client, listener);
    }

    @Override
    public synchronized void requestData(IBinder client) throws RemoteException {
        IWeatherDataListener listener = listeners.get(client);
        if (listener == null) {
            return;
        }
        try {
            listener.onLoadWeatherData(WeatherSetModel.fromJson(new String(Files.readAllBytes(forecast.toPath()), "UTF-8")));
        } catch (IOException | JSONException e) {
            listener.onRequestError(1);
        }
    }
}
