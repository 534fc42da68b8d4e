package com.alvedor.rufus.environment;

/**
 * Holds whether the handles are activated, plus a float sensor value.
 */
public class HandlesData {
    public boolean isActivated;
    public float sensorValue;
}
