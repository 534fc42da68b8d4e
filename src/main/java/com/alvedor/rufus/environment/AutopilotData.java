package com.alvedor.rufus.environment;

/**
 * Plain mutable holder for autopilot status, coordinates, distance and time values.
 */
public class AutopilotData {
    public int status;
    public double latitude;
    public double longitude;
    public double distance;
    public double time;
}
