/*
 * Shares the context, device connection and RufusDevice session through one lazily created
 * registry. The context uses static accessors, while session and connection go through
 * getInstance().
 */
package app.registry;

import android.content.Context;

import app.download.FileLogger;

import app.rufus.control.RufusDevice;

import app.settings.DeviceConnection;

/**
 * Single process-wide holder for the current context, device session and device connection. Each
 * of these stays null until its setter runs.
 */
public class RufusRegistry {
    private static RufusRegistry instance = null;
    @Deprecated
    private Context context = null;
    private DeviceConnection connection = null;
    private RufusDevice session = null;

    private RufusRegistry() {
    }

    @Deprecated
    public static Context getContext() {
        if (getInstance().context == null) {
            // Still returns null after the warning, so callers must handle a missing context.
            FileLogger.warn(RufusRegistry.class.getSimpleName(), "Returning a null context. It looks like setContext has not been invoked before (in the main Activity).");
        }
        return getInstance().context;
    }

    public static RufusRegistry getInstance() {
        if (instance == null) {
            // Created on first use with no locking, and never replaced afterwards.
            instance = new RufusRegistry();
        }
        return instance;
    }

    @Deprecated
    public static void setContext(Context context) {
        getInstance().context = context;
    }

    public RufusDevice getSession() {
        return this.session;
    }

    public DeviceConnection getConnection() {
        return this.connection;
    }

    /**
     * Replaces any previous session without touching the old one. Passing null clears it.
     */
    public void setSession(RufusDevice session) {
        this.session = session;
    }

    public void setConnection(DeviceConnection connection) {
        this.connection = connection;
    }
}
