/*
 * Stand-in for the ANT+ Android plugin library (served by no registry): only the members the app
 * uses. See pcc.AntPlusHeartRatePcc for what the stand-in simulates.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * A running scan for devices of one profile; the found devices arrive at its receiver until
 * closeScanController() is called.
 */
public abstract class AsyncScanController<T extends AntPluginPcc> {

    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reasonStopped);

        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }

    /**
     * A device found by the scan.
     */
    public static class AsyncScanResultDeviceInfo {
        private final int antDeviceNumber;
        private final String deviceDisplayName;
        private final boolean alreadyConnected;

        AsyncScanResultDeviceInfo(int antDeviceNumber, String deviceDisplayName, boolean alreadyConnected) {
            this.antDeviceNumber = antDeviceNumber;
            this.deviceDisplayName = deviceDisplayName;
            this.alreadyConnected = alreadyConnected;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        /** True when the plugin already holds a connection to this device. */
        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }
    }

    private final IAsyncScanResultReceiver receiver;
    private boolean closed = false;

    protected AsyncScanController(IAsyncScanResultReceiver receiver) {
        this.receiver = receiver;
    }

    /** Hands a found device to the receiver, unless the scan was closed. */
    protected void reportDevice(int antDeviceNumber, String deviceDisplayName, boolean alreadyConnected) {
        if (!closed) {
            receiver.onSearchResult(new AsyncScanResultDeviceInfo(antDeviceNumber, deviceDisplayName, alreadyConnected));
        }
    }

    public void closeScanController() {
        if (closed) {
            return;
        }
        closed = true;
        stopScan();
    }

    /** Stops searching; no more results follow. */
    protected abstract void stopScan();
}
