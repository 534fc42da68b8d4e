/*
 * Stand-in for the ANT+ Android plugin library (served by no registry): only the members the app
 * uses. See pcc.AntPlusHeartRatePcc for what the stand-in simulates.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * State of the channel to a device: TRACKING while its data arrives, DEAD once it is lost.
 */
public enum DeviceState {
    TRACKING, DEAD
}
