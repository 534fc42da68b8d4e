package com.alvedor.rufus.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.rufus.control.RufusDevice;

/**
 * Receives the system's time changes (RufusApp registers it for ACTION_TIME_CHANGED). The app time
 * (ServerClock) is the system time plus an offset taken from the device's time stamps, so a new
 * system time makes that offset stale: the device session is asked to take it again from the next
 * time stamp it receives.
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = TimeChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.info(TAG, "System time changed: " + intent.getAction());
        RufusDevice session = RufusRegistry.getInstance().getSession();
        if (session != null) {
            session.scheduleClockUpdate();
        }
    }
}
