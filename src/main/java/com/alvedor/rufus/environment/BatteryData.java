package com.alvedor.rufus.environment;

/**
 * Plain mutable holder for battery voltage, state of charge and ampere hours.
 */
public class BatteryData {
    public float voltage;
    public float stateOfCharge;
    public float ampereHours;
}
