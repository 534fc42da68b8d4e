package com.alvedor.rufus.environment;

/**
 * Plain mutable holder for one GPS reading: position, altitude, velocity and course, fix and
 * satellite details, the dilution of precision figures, accuracies and text information.
 */
public class GpsData {
    public double latitude;
    public double longitude;
    public double altitude;
    public double velocity;
    public double course;
    public int fix;
    public int diff;
    public int numberOfSatellites;
    public float horizontalDilutionOfPrecision;
    public float verticalDilutionOfPrecision;
    public float positionDilutionOfPrecision;
    public float geometricDilutionOfPrecision;
    public float timeDilutionOfPrecision;
    public double horizontalAccuracy;
    public double verticalAccuracy;
    public String information;
    public String rtcmInformation;
    /**
     * Set on its own, apart from fix and diff; nothing in this class links them.
     */
    public boolean fixOk;
}
