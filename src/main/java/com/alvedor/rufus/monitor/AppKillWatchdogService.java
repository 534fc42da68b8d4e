/*
 * Runs as a started service that cannot be bound and exists to react to the app being shut down.
 * When the user removes the app's task, it logs a warning and stops itself, and its destruction
 * then closes the accessory held by the registry's session and logs whether that worked.
 */
package com.alvedor.rufus.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.download.FileLogger;
import app.registry.RufusRegistry;

public class AppKillWatchdogService extends Service {

    private static final String logTag = AppKillWatchdogService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        FileLogger.debug(logTag, "Finishing watchdog service.");
        if (!RufusRegistry.getInstance().getSession().closeAccessory())
            FileLogger.warn(logTag, "Error closing accessory.");
        else
            FileLogger.debug(logTag, "Accessory closed.");
        super.onDestroy();
    }

    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLogger.info(logTag, "watchdog service started " + startId + ": " + intent);
        // START_NOT_STICKY tells the system not to recreate the service if its process is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        FileLogger.warn(logTag, "User killed app!");
        // stopSelf leads to onDestroy, which is where the accessory gets closed.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
