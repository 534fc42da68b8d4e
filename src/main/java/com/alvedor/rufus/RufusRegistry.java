/*
 * Process-wide holder, created lazily on first access, for the current System and the active
 * IRufus handle. Each is set and read through the single instance with plain setters and getters,
 * so a getter returns null until its setter has run. A deprecated Android Context is also kept
 * there, reached through static accessors that forward to the instance.
 */
package com.alvedor.rufus;

import android.content.Context;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System;
import com.alvedor.rufus.rufusdriver.api.IRufus;

public class RufusRegistry {

    private static RufusRegistry instance = null;
    private System system;

    private RufusRegistry() { }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static RufusRegistry getInstance() {
        if (instance == null) {
            instance = new RufusRegistry();
        }
        return instance;
    }

    @Deprecated
    private Context context = null;

    @Deprecated
    public static Context getContext() {
        // Logs a warning but still returns the null context, so callers must handle null
        // themselves.
        if (getInstance().context == null) {
            Log.w("RufusRegistry", "Returning a null context. It looks like setContext has not been" +
                    " invoked before (in the main Activity).");
        }
        return getInstance().context;
    }

    @Deprecated
    public static void setContext(Context context) {
        getInstance().context = context;
    }

    public void setSystem(System system) {
        this.system = system;
    }

    public System getSystem() {
        return system;
    }

    private IRufus rufusHandle = null;

    public IRufus getRufusHandle() {
        return rufusHandle;
    }

    public void setRufusHandle(IRufus rufusHandle) {
        this.rufusHandle = rufusHandle;
    }

}
