/*
 * Holds a pulse reading and an rssi value, both as floats.
 */
package com.alvedor.rufus.environment;

/**
 * Biosensor data
 */
public class BioSensorData {
    public float pulse;
    public float rssi;
}
