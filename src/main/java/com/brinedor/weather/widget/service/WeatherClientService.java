/*
 * Keeps a foreground client of a remote weather provider service in another app, and rebroadcasts
 * the weather data it gets to the widget side. onCreate binds to the remote. onServiceConnected
 * pulls the config, joins with the shared client binder, registers the AIDL listener and asks for
 * data. Listener callbacks arrive on binder threads and are posted to MessageHandler, so
 * broadcasting and config handling run on the looper thread that created the service. Intents sent
 * through sendAction are dispatched in handleAction, which can also start a local RxJava load
 * whose results take the same broadcastWeather path. Binding state lives in isBound and
 * weatherService, and isConnected needs both.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.RefreshGate;
import com.brinedor.weather.widget.util.ConfigUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    private static final String TAG = "WeatherClientService";
    /**
     * Package prefix the two public action constants are built from; the click actions in
     * handleAction spell the same prefix out literally, so both must change together.
     */
    public static final String WIDGET_PACKAGE = "com.weather.widget.weatherclockwidgetbook";

    public static final String ACTION_REQUEST_WEATHER_DATA = WIDGET_PACKAGE + "service.REQUEST_WEATHER_DAT";
    public static final String ACTION_BIND_REMOTE_SERVICE = WIDGET_PACKAGE + "service.BIND_REMOTE_SERVICE";

    /**
     * The what codes MessageHandler dispatches on. MSG_LOAD_DATA is also reused by the retry
     * Handler in refreshIfConnected, whose callback never inspects the code.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_LOAD_PAGER = 3;

    private static final int FOREGROUND_NOTIFICATION_ID = 2;

    /**
     * Built during field initialization, so it is tied to the looper of the thread constructing
     * the service; listener callbacks hop onto it from binder threads.
     */
    private MessageHandler handler = new MessageHandler(Looper.myLooper());
    /**
     * Token that identifies this client to the remote in join, leave, listener registration and
     * requestData; it is taken from App in onCreate, so it is null before then.
     */
    private IBinder clientBinder;
    private IWeatherProviderService weatherService;
    /**
     * Last non-null set that was broadcast; a config change of type 0 rebroadcasts it instead of
     * making a remote round trip.
     */
    private WeatherSetModel cachedWeatherSet;
    private boolean isBound = false;
    private BroadcastReceiver screenReceiver;
    private boolean isConnecting = false;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * AIDL callback object; its methods run on binder threads, so the ones that act only post a
     * message to handler and never touch service state directly.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig weatherConfig, int changeType) throws RemoteException {
            // changeType travels in arg1 and the config in obj; handleConfigChange reads them back
            // from those same slots.
            WeatherClientService.this.handler.obtainMessage(MSG_CONFIG_CHANGED, changeType, 0, weatherConfig).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(WeatherPager weatherPager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + weatherPager);
        }

        @Override
        public void onLoadedData(int code, String message) throws RemoteException {

        }

        @Override
        public void onLoadWeatherData(WeatherSetModel weatherSetModel) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            // The model rides in obj and ends in broadcastWeather, which also caches it.
            WeatherClientService.this.handler.obtainMessage(MSG_LOAD_DATA, 0, 0, weatherSetModel).sendToTarget();
        }

        @Override
        public void onRequestError(int errorCode) throws RemoteException {
            Log.e(TAG, "onRequestError: " + errorCode);
            WeatherClientService.this.handler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0).sendToTarget();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e(TAG, "onServiceConnected: ");
            weatherService = IWeatherProviderService.Stub.asInterface(iBinder);
            try {
                App.getInstance().setWeatherConfig(weatherService.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(weatherService.getSupportMiniVersion());
                registerListener();
                weatherService.requestData(clientBinder);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (weatherService != null) {
                try {
                    weatherService.leave(clientBinder);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            weatherService = null;
            unbindRemote();
            if (canBind()) {
                bindRemote();
            }
        }
    };

    /**
     * Entry point used by other components to send an action into handleAction; any exception from
     * startService is printed and swallowed.
     */
    public static void sendAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shutdown(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clientBinder = App.getInstance().getClientBinder();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
        } else {
            promoteToForeground();
        }
        bindRemote();
        registerScreenReceiver();
    }

    /**
     * A null set is ignored and keeps the old cache. A non-null set replaces cachedWeatherSet and
     * is sent under the key "INTENT_KEY_DATA".
     */
    private void broadcastWeather(WeatherSetModel weatherSetModel) {
        if (weatherSetModel != null) {
            cachedWeatherSet = weatherSetModel;
            Intent intent = new Intent();
            intent.setAction("com.weather.widget.weatherclockwidgetbook.ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", weatherSetModel);
            sendBroadcast(intent);
        }
    }

    private void onPagerLoaded(WeatherPager weatherPager) {
    }

    private void handleRequestError(int err) {
    }

    /**
     * Type 0 stores the config, then asks the remote for data only when nothing is cached, and
     * otherwise replays the cached set. Type 2 stores the config, refreshes the remote or binds,
     * and also starts a local load. Every other value, 1 for example, is ignored.
     */
    private void handleConfigChange(WeatherConfig weatherConfig, int changeType) throws RemoteException {
        switch (changeType) {
            case 0:
                App.getInstance().setWeatherConfig(weatherConfig);
                if (cachedWeatherSet == null) {
                    weatherService.requestData(clientBinder);
                } else {
                    broadcastWeather(cachedWeatherSet);
                }
                break;
            case 2:
                App.getInstance().setWeatherConfig(weatherConfig);
                if (isConnected()) {
                    refreshIfConnected();
                } else if (canBind()) {
                    bindRemote();
                }
                requestWeatherData();
                break;
            default:
                break;
        }
    }

    private void registerScreenReceiver() {
        // A non-null screenReceiver means it is already registered, so repeated calls never
        // register twice; onDestroy unregisters it.
        if (screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            start(this);
            return super.onStartCommand(intent, Service.START_STICKY, startId);
        }
        try {
            // Only RemoteException is caught here; other exceptions from handleAction propagate.
            handleAction(intent);
        } catch (RemoteException e) {
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        // Intents from start() carry no action and end here.
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_REQUEST_WEATHER_DATA:
                if (ConfigUtils.isWeatherAppAvailable(this)) {
                    EventLogger.logEvent("请求数据", "请求源", "天气主app");
                } else {
                    EventLogger.logEvent("请求数据", "请求源", "独立数据");
                }
                // When connected, the remote is refreshed. Otherwise a bind is attempted, and
                // onServiceConnected will request data. The local load below runs in every case,
                // so widgets can get data even when the remote app is absent.
                if (isConnected()) {
                    refreshIfConnected();
                } else if (canBind()) {
                    bindIfNeeded();
                }
                requestWeatherData();
                break;
            case ACTION_BIND_REMOTE_SERVICE:
                bindIfNeeded();
                break;
            // The click is forwarded as a broadcast with the same action string.
            case "com.weather.widget.weatherclockwidgetbook.CLICK_REFRESH":
                // 点击刷新按钮
                sendBroadcast(new Intent("com.weather.widget.weatherclockwidgetbook.CLICK_REFRESH"));
                break;
            case "com.weather.widget.weatherclockwidgetbook.CLICK_SETTING":
                // 点击设置按钮
                if (ConfigUtils.isPackageInstalled(this, "com.brinedor.temperature.weather")) {
                    EventLogger.logEvent("点击设置按钮");
                    try {
                        Intent mIntent = new Intent();
                        mIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                        ComponentName componentName = new ComponentName("com.brinedor.temperature.weather",
                                "com.brinedor.weather.view.acitivity.OtherSettingActivity");
                        mIntent.setComponent(componentName);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!isConnected() && canBind()) {
                        bindRemote();
                    }
                }
                break;
            case "com.weather.widget.weatherclockwidgetbook.CLICK_SKIN":
                // 点击换肤按钮
                EventLogger.logEvent("打开更换背景页面");
                // Opens this app's own activity; the action is simply the package name, and the
                // component decides the target.
                Intent activityIntent = new Intent();
                activityIntent.setAction(getPackageName());
                activityIntent.setComponent(new ComponentName(getPackageName(),
                        "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(activityIntent);
                break;
            case "com.weather.widget.weatherclockwidgetbook.CLICK_WIDGET":
                // 点击widget区域
                if (ConfigUtils.isPackageInstalled(this, "com.brinedor.temperature.weather")) {
                    // 点击widget进入主天气app
                    EventLogger.logEvent("点击widget进入主天气app");
                    try {
                        // If getLaunchIntentForPackage returns null, addFlags throws and the empty
                        // catch skips both the launch and the rebind.
                        Intent mIntent = getPackageManager()
                                .getLaunchIntentForPackage("com.brinedor.temperature.weather");
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mIntent);
                        if (!isConnected() && canBind()) {
                            bindRemote();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // 点击widget跳到googleplay
                    EventLogger.logEvent("点击widget跳到googleplay");
                    EventLogger.logEvent("跳到googleplay");
                    // When the main app is not installed, the click opens its store listing
                    // instead.
                    ConfigUtils.openUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3Dweatherclockwidgetbook");
                }
                break;
            // The alarm action is re-sent as a broadcast for receivers listening for it.
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                sendBroadcast(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
                break;
            default:
                break;
        }
    }

    /**
     * A request goes out only when the proxy exists and the binding is marked. With no proxy yet,
     * refreshFromMessage is scheduled on a new Handler for the current thread's looper; for
     * example, a call at time t retries at t+3000 ms.
     */
    private void refreshIfConnected() {
        try {
            if (weatherService != null) {
                if (isConnected()) {
                    weatherService.requestData(clientBinder);
                }
            } else {
                // retry after a delay once the remote service may be available
                Handler handler = new Handler(this::refreshFromMessage);
                handler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 3000);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * When connected, data is requested. Otherwise it binds directly, without consulting canBind.
     * Returning false leaves the message to Handler's own handleMessage.
     */
    private boolean refreshFromMessage(Message msg) {
        try {
            if (isConnected()) {
                if (weatherService != null) {
                    weatherService.requestData(clientBinder);
                }
            } else {
                bindRemote();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each call adds one subscription that onDestroy unsubscribes. Results are observed on the
     * main scheduler, so cachedWeatherSet is updated on the main thread, the same as when a set
     * comes in through MessageHandler.
     */
    private void requestWeatherData() {
        addSubscription(WeatherDataManager.from(this)
                .withConfig(App.getInstance().getWeatherConfig())
                .observeOn(RxSchedulers.mainScheduler())
                .subscribe(this::broadcastWeather));
    }

    @Override
    public void onDestroy() {
        // The remote calls have their own try block, so a dead remote does not skip the local
        // clean-up. Unregistering comes before leave so no callbacks arrive for a departed client.
        super.onDestroy();
        try {
            if (weatherService != null) {
                weatherService.unregisterWeatherDataListener(clientBinder, dataListener);
                weatherService.leave(clientBinder);
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            unbindRemote();
            unregisterReceiver(screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception e) {
            // ignore
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void promoteToForeground() {
        try {
            ForegroundService.attach(this);
            Intent i = new Intent(this, ForegroundService.class);
            startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unbindRemote() {
        // The isBound guard keeps unbindService from being called for a connection that was never
        // bound, which the platform would reject.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * The remote is reached by an explicit package and class. isBound is set only when
     * bindService succeeded, so a failed bind is tried again later.
     */
    private void bindRemote() {
        Log.d(TAG, "bindService: ");
        // The action is the AIDL interface's fully qualified name, paired with the explicit class
        // name below.
        final Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void bindIfNeeded() {
        // Binds only when not already bound, no proxy exists and canBind allows it; exceptions
        // from bindRemote, such as a refused permission, are printed.
        if (!isBound) {
            if (weatherService == null && canBind()) {
                try {
                    bindRemote();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private boolean canBind() {
        // Both conditions must hold: the remote app must be available and RefreshGate must
        // currently permit a refresh.
        return ConfigUtils.isWeatherAppAvailable(this) && RefreshGate.canRefresh();
    }

    private void registerListener() throws RemoteException {
        // join runs before listener registration, and onServiceConnected requests data only after
        // both.
        weatherService.join(clientBinder, getPackageName(), 0);
        weatherService.registerWeatherDataListener(clientBinder, dataListener);
    }

    protected boolean isConnected() {
        // isBound becomes true as soon as bindService returns success, but weatherService is set
        // only in onServiceConnected, so both are needed before remote calls are made.
        return isBound && weatherService != null;
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Runs on the looper given at construction and dispatches on what; any code without a case is
     * ignored.
     */
    private final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    broadcastWeather((WeatherSetModel) msg.obj);
                    break;
                case MSG_LOAD_PAGER:
                    onPagerLoaded((WeatherPager) msg.obj);
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
                case MSG_CONFIG_CHANGED:
                    try {
                        // The RemoteException from a remote requestData is printed here, so one
                        // failed call does not stop later messages.
                        handleConfigChange((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    }
}
