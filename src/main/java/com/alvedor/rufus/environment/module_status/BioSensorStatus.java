package com.alvedor.rufus.environment.module_status;

/**
 * Biosensor states, covering connection, signal strength and data validity.
 */
public enum BioSensorStatus
{
    UNKNOWN,
    NO_ERROR,
    NO_CONNECTION,
    RSSI_LOW,
    RSSI_TOO_LOW,
    INVALID_DATA,
    OUTDATED_DATA
}
