package com.alvedor.rufus.environment;

/**
 * Holds a single route point as latitude and longitude doubles.
 */
public class RouteData {
    public double latitude;
    public double longitude;
}
