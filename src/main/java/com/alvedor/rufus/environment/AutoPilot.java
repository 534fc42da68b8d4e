/*
 * Holds the latest satellite-positioning fix and autopilot target values as plain mutable fields
 * that callers fill through grouped setters and read back through single-value getters. Nothing
 * here computes or checks values, so readers see exactly what the last caller stored. The engaged
 * and active flags are independent booleans, both false until set, and the route starts as null.
 */
package com.alvedor.rufus.environment;

import com.alvedor.rufus.usersession.WaypointRoute;

public class AutoPilot {

    private boolean isEngaged = false;
    private boolean mIsActive = false;
    private int mGnssFix = 0;
    private int mGnssDiff = 0;
    private double mGnssLatitude = 0;
    private double mGnssLongitude = 0;
    private double mGnssAltitude = 0;
    private double mGnssAccuracy = 0;
    private double mGnssCourse = 0;
    private int mAutopilotStatus = 0;
    private double mAutopilotLatitude = 0;
    private double mAutopilotLongitude = 0;
    private double mAutopilotDistance = 0;
    private double mAutopilotTime = 0;

    private WaypointRoute mAutopilotRoute = null;

    public boolean isEngaged(){
        return isEngaged;
    }

    public void setEngaged(final boolean newEngaged){
        this.isEngaged = newEngaged;
    }

    public void setActive( boolean isActive ) {
        this.mIsActive = isActive;
    }
    /**
     * Takes longitude before latitude, while setAutopilotData takes latitude first, so arguments
     * passed in the wrong order are stored as swapped coordinates without any error.
     */
    public void setGnssData(double longitude, double latitude, double altitude, double accuracy, double course){
        this.mGnssLatitude = latitude;
        this.mGnssLongitude = longitude;
        this.mGnssAltitude = altitude;
        this.mGnssAccuracy = accuracy;
        this.mGnssCourse = course;
    }
    /**
     * Fix and diff are written in one call so they stay a matched pair.
     */
    public void setGnssFix(int gnss_fix, int gnss_diff){
        this.mGnssFix = gnss_fix;
        this.mGnssDiff = gnss_diff;
    }
    /**
     * Overwrites the whole autopilot group at once; status starts at 0 until the first call.
     */
    public void setAutopilotData(int status, double latitude, double longitude, double distance, double time){
        this.mAutopilotStatus = status;
        this.mAutopilotLatitude = latitude;
        this.mAutopilotLongitude = longitude;
        this.mAutopilotDistance = distance;
        this.mAutopilotTime = time;
    }
    public void setAutopilotRoute(WaypointRoute route) { this.mAutopilotRoute = route; }

    /**
     * Returns null until setAutopilotRoute has been called with a route.
     */
    public WaypointRoute getAutopilotRoute() { return this.mAutopilotRoute; }

    public double getGnssLatitude() { return mGnssLatitude; }

    public double getGnssLongitude() { return mGnssLongitude; }

    public double getGnssAltitude() { return mGnssAltitude; }

    public int getGnssFix() { return mGnssFix; }

    public int getGnssDiff() { return mGnssDiff; }

    public double getGnssAccuracy() { return mGnssAccuracy; }

    public double getGnssCourse() { return mGnssCourse; }

    public int getAutopilotStatus() { return mAutopilotStatus; }

    public double getAutopilotLatitude() { return mAutopilotLatitude; }

    public double getAutopilotLongitude() { return mAutopilotLongitude; }

    public double getAutopilotDistance() { return mAutopilotDistance; }

    public boolean isActive() { return mIsActive; }

    /**
     * Integer codes 0 to 3; UNKNOWN equals 0, which is also the initial value of mAutopilotStatus.
     */
    public final class Status {
        public static final int UNKNOWN = 0; // unknown
        public static final int RUNNING = 1; // running
        public static final int INACTIVE = 2;
        public static final int WAITING = 3;

        private Status() {} // not instantiable

    }
}
