package app.settings;

import app.data.GpxRoute;

/**
 * Snapshot of live readings. Numbers start at 0 and autopilotRoute at null. There is no equals override,
 * so comparisons are by identity.
 */
public class Telemetry
{
    private boolean engaged = false;
    private boolean active = false;
    private int gnssFix   = 0;
    private int gnssDiff     = 0;
    private double gnssLatitude    = 0;
    private double gnssLongitude = 0;
    private double gnssCourse    = 0;
    private int autopilotStatus    = 0;
    private double autopilotLatitude = 0;
    private double autopilotLongitude  = 0;
    private double autopilotDistance    = 0;
    private GpxRoute autopilotRoute = null;

    public double getAutopilotDistance()
    {
        return autopilotDistance;
    }

    public double getAutopilotLatitude()
    {
        return autopilotLatitude;
    }

    public double getAutopilotLongitude()
    {
        return autopilotLongitude;
    }

    public GpxRoute getAutopilotRoute()
    {
        return autopilotRoute;
    }

    public int getAutopilotStatus()
    {
        return autopilotStatus;
    }

    public double getGnssCourse()
    {
        return gnssCourse;
    }

    public int getGnssDiff()
    {
        return gnssDiff;
    }

    public int getGnssFix()
    {
        return gnssFix;
    }

    public double getGnssLatitude()
    {
        return gnssLatitude;
    }

    public double getGnssLongitude()
    {
        return gnssLongitude;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isEngaged()
    {
        return engaged;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Only these four fields change here. The GNSS fields are not touched.
     */
    public void setAutopilotData(int autopilotStatus, double autopilotLatitude, double autopilotLongitude, double autopilotDistance, double autopilotTime)
    {
        this.autopilotStatus = autopilotStatus;
        this.autopilotLatitude = autopilotLatitude;
        this.autopilotLongitude = autopilotLongitude;
        this.autopilotDistance = autopilotDistance;
    }

    public void setEngaged(boolean engaged)
    {
        this.engaged = engaged;
    }

    /**
     * Device GNSS position: latitude, longitude and course. Altitude and accuracy are not kept.
     */
    public void setGnssData(double longitude, double latitude, double altitude, double accuracy, double gnssCourse)
    {
        this.gnssLatitude = latitude;
        this.gnssLongitude = longitude;
        this.gnssCourse = gnssCourse;
    }

    /**
     * Device GNSS fix and differential state.
     */
    public void setGnssFix(int fix, int gnssDiff)
    {
        this.gnssFix = fix;
        this.gnssDiff = gnssDiff;
    }

    /**
     * The route applied to the device, drawn by the map tab.
     */
    public void setAutopilotRoute(GpxRoute autopilotRoute)
    {
        this.autopilotRoute = autopilotRoute;
    }
}
