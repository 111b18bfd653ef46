package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the attached service in the foreground: both go foreground under the same notification id,
 * then this one stops, which leaves the attached service in the foreground.
 */
public class ForegroundService extends Service {

    /**
     * Both services use this id, so when this one stops the notification stays with the attached
     * service.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;

    private static Service attached;

    public static void attach(Service service) {
        attached = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (attached != null) {
            Notification notification = new Notification();
            // The attached service goes foreground first, so it already holds the notification
            // when this one takes it and then stops.
            attached.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            // Cleared so that a later start does nothing until attach is called again, and the
            // static field stops holding the service.
            attached = null;
        }
        stopSelf();
        // Not restarted if killed; each start does its work at once.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
