/*
 * Holds a lazily created singleton that owns one driver handle, built through RufusFactory from a
 * static configuration string that starts as "default". setConfiguration only has an effect if it
 * runs before the first getInstance call, because the handle is built once in the constructor and
 * never rebuilt. The deprecated context is stored on the same singleton, so getContext and
 * setContext also create the instance.
 */
package com.alvedor.rufus.rufusdriver.api;

import android.content.Context;

import com.alvedor.rufus.common.Log;

public class RufusRegistry {

    private static RufusRegistry instance = null;

    private static String configuration = "default";
    private IRufus rufusHandle = null;

    @Deprecated
    private Context context = null;

    private RufusRegistry() {
        if (rufusHandle == null)
            rufusHandle = RufusFactory.createRufusInstance(configuration);
    }

    public static RufusRegistry getInstance() {
        if (instance == null)
            instance = new RufusRegistry();

        return instance;
    }

    public static void setConfiguration(String configuration) {
        RufusRegistry.configuration = configuration;
    }

    public IRufus getRufusHandle() {
        // The assert only runs when assertions are enabled; otherwise an unrecognised
        // configuration hands null to the caller.
        assert rufusHandle != null;
        return rufusHandle;
    }

    @Deprecated
    public static Context getContext() {
        if (getInstance().context == null)
            Log.w("RufusRegistry", "Returning a null context. It looks like setContext has not been " +
                    "invoked before (in the main Activity).");
        return getInstance().context;
    }

    @Deprecated
    public static void setContext(Context context) {
        getInstance().context = context;
    }
}
