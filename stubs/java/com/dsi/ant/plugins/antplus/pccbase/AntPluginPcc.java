/*
 * Stand-in for the ANT+ Android plugin library (served by no registry): only the members the app
 * uses. See pcc.AntPlusHeartRatePcc for what the stand-in simulates.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Access to one device through the plugin service.
 */
public abstract class AntPluginPcc {

    /** Display name and package of the plugin service, for the "missing dependency" prompt. */
    private static final String PLUGIN_SERVICE_NAME = "ANT+ Plugins Service";
    private static final String PLUGIN_SERVICE_PACKAGE = "com.dsi.ant.plugins.antplus";

    /**
     * Receives the outcome of an access request; result is null unless resultCode is SUCCESS.
     */
    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    /**
     * Receives the device's state changes after access was granted.
     */
    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private final int antDeviceNumber;
    private final String deviceName;

    protected AntPluginPcc(int antDeviceNumber, String deviceName) {
        this.antDeviceNumber = antDeviceNumber;
        this.deviceName = deviceName;
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public static String getMissingDependencyName() {
        return PLUGIN_SERVICE_NAME;
    }

    public static String getMissingDependencyPackageName() {
        return PLUGIN_SERVICE_PACKAGE;
    }
}
