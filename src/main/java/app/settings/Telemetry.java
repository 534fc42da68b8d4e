package app.settings;

import app.data.GpxRoute;

/**
 * Snapshot of live readings. Numbers start at 0 and device at null. There is no equals override,
 * so comparisons are by identity.
 */
public class Telemetry
{
    private boolean running = false;
    private boolean paused = false;
    private int heartRate   = 0;
    private int cadence     = 0;
    private double speed    = 0;
    private double distance = 0;
    private double power    = 0;
    private int calories    = 0;
    private double altitude = 0;
    private double incline  = 0;
    private double grade    = 0;
    private GpxRoute device = null;

    public double getGrade()
    {
        return grade;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public double getIncline()
    {
        return incline;
    }

    public GpxRoute getDevice()
    {
        return device;
    }

    public int getCalories()
    {
        return calories;
    }

    public double getPower()
    {
        return power;
    }

    public int getCadence()
    {
        return cadence;
    }

    public int getHeartRate()
    {
        return heartRate;
    }

    public double getSpeed()
    {
        return speed;
    }

    public double getDistance()
    {
        return distance;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Only these four fields change here. Heart rate, cadence, speed and distance are not touched.
     */
    public void update(int calories, double altitude, double incline, double grade, double power)
    {
        this.calories = calories;
        this.altitude = altitude;
        this.incline = incline;
        this.grade = grade;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    /**
     * Device GNSS position: speed, distance and power hold latitude, longitude and course.
     * Altitude and accuracy are not kept.
     */
    public void recordSample(double longitude, double latitude, double altitude, double accuracy, double course)
    {
        this.speed = latitude;
        this.distance = longitude;
        this.power = course;
    }

    /**
     * Device GNSS fix and differential state, kept in heartRate and cadence.
     */
    public void recordStatus(int fix, int diff)
    {
        this.heartRate = fix;
        this.cadence = diff;
    }

    /**
     * The route applied to the device, drawn by the map tab.
     */
    public void setDevice(GpxRoute device)
    {
        this.device = device;
    }
}
