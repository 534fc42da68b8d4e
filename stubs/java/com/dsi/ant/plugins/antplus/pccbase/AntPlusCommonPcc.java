/*
 * Stand-in for the ANT+ Android plugin library (served by no registry): only the members the app
 * uses. See pcc.AntPlusHeartRatePcc for what the stand-in simulates.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * Events common to ANT+ device profiles.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    /**
     * Receives the signal strength of the device in dBm.
     */
    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> evtFlags, int rssi);
    }

    protected AntPlusCommonPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }
}
