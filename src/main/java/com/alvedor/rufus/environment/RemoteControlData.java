package com.alvedor.rufus.environment;

/**
 * Holds a remote control's time stamp, voltage and state of charge.
 */
public class RemoteControlData {
    public long timeStampInMs;
    public float voltage;
    public float stateOfCharge;
}
