/*
 * Shows an ongoing low-importance notification and promotes the service to the foreground on each
 * ordinary start; a start intent whose action is ACTION_STOP instead removes that notification and
 * stops the service. Every path returns START_NOT_STICKY, so the system does not recreate the
 * service after killing it, and onBind returning null means it can only be started, never bound.
 */
package com.galletix.obd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps the app alive while an OBD session runs. startConnectionService
 * starts it once the adapter is connected; resetSession stops it with the STOP_OBD_FG action.
 */
public class ObdConnectionService extends Service {
    public static final String ACTION_STOP = "com.galletix.obd.STOP_OBD_FG";
    private static final String CHANNEL_ID = "obd_connection";
    /**
     * Any nonzero id works, since startForeground rejects 0; a fixed id means repeated starts
     * replace the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the normal start path below.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The notification is removed before stopSelf, so it does not stay behind once the
            // service is gone.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Notification.Builder builder;
            // API 26 and above need a notification channel, as startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "OBD", NotificationManager.IMPORTANCE_LOW);
                // Creating a channel whose id already exists changes nothing, so doing this on
                // every start is harmless.
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("OBD")
                .setContentText("\ucc28\ub7c9 \uc5f0\uacb0 \uc911")
                .setOngoing(true)
                .build();
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.w("ECO_OBD", "ObdConnectionService foreground: " + e.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
