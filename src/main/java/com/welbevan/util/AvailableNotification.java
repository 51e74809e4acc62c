/*
 * A started service that posts an ongoing notification showing statusText() and cancels it when
 * destroyed. Subclasses change only statusText, which is also the notification id. Each status
 * string therefore has its own id, and stopping one status service leaves another's notification
 * up. Tapping the notification opens DriverHome.
 */
package com.welbevan.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welbevan.taxiyaDriver.DriverHome;
import com.welbevan.taxiyaDriver.R;

/**
 * Shows an ongoing notification with the driver's status while it is started; tapping it opens
 * DriverHome.
 */
public class AvailableNotification extends Service {

    private static final String CHANNEL = "driver_status";

    /** The status shown; its resource id is also the notification's id. */
    protected int statusText() {
        return R.string.available_driver;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not make a second one, so every start can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for DriverHome and
        // refreshes it on each start.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DriverHome.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(statusText(), new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(statusText()))
                .setOngoing(true)
                .setContentIntent(open)
                .build());
        // START_STICKY has the system restart the service after it is killed, calling this again
        // with a null intent; the intent is not read, so the notification is simply posted again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(statusText());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is only started and stopped.
        return null;
    }
}
