/*
 * Stand-in for the ANT+ Android plugin library (served by no registry): only the members the app
 * uses. See pcc.AntPlusHeartRatePcc for what the stand-in simulates.
 */
package com.dsi.ant.plugins.antplus.pccbase;

/**
 * Handle of an access request: close() cancels a pending request or releases the granted device,
 * after which no more results or events arrive.
 */
public abstract class PccReleaseHandle<T extends AntPluginPcc> {

    private boolean closed = false;

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        release();
    }

    /** Cancels the request and stops the granted device's events. */
    protected abstract void release();
}
