/*
 * Accumulates a workout's statistics from a stream of device readings. recordDistance and
 * recordTotalSeconds receive cumulative readings; while recording is off, they fold the growth
 * into offsets, so getDistance and getElapsedSeconds count only the recorded parts. Both then call
 * updateCalories. Heart rate, velocity and position recorders keep current, maximum, minimum and
 * average figures and the elevation gain. toJson gathers the totals into one summary object.
 */
package app.settings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.FileLogger;
import app.download.ServerClock;

/**
 * Running totals for one workout. Distance is in km, taken from the cumulative reading passed to
 * recordDistance. Time is in seconds, from recordTotalSeconds. Both leave out whatever accrues while
 * not recording.
 */
public final class TrainingSession
{
    private static final String TAG = "e";

    /**
     * Body mass, the multiplier for both calories and metabolic power.
     */
    private float  weight;
    /**
     * Last raw cumulative seconds reading. Elapsed time is this minus pausedSeconds.
     */
    private int totalSeconds;
    private int pausedSeconds;
    private double calories;
    private int avgHeartRate;
    /**
     * Sum and count grow only while recording. The sum is a long so that long sessions do not
     * overflow it.
     */
    private long   heartRateSum;
    private int currentHeartRate;
    private long   heartRateCount;
    private int maxHeartRate;
    private int heartRateGain;
    private int avgCadence;
    private int maxCadence;
    private int elevationGain;
    private int minAltitude;
    private int maxAltitude;
    private int lastAltitude;
    /**
     * Last raw cumulative km reading. odometerOffset collects the distance covered while not
     * recording, and getDistance subtracts it.
     */
    private float  odometer;
    private float  odometerOffset;
    private float  avgVelocity;
    private float  velocity;
    private float  maxVelocity;
    private float  avgPace;
    /**
     * 0 means not yet set. Otherwise it is the lowest average pace seen, in minutes per km, where
     * lower is better.
     */
    private float  bestPace;
    private float  avgStrideLength;
    private boolean firstAltitudeReceived;
    private boolean heartRateMonitorActive;

    private double latitude;
    private double longitude;
    private double altitude;
    private int cadence;
    private String controlMode;
    private double accuracy;
    private float roll;
    private float pitch;
    private float yaw;
    private Date startTime;
    /**
     * Elapsed seconds at the previous updateCalories call. It lets that method add only the new
     * seconds.
     */
    private int lastElapsed;
    private boolean recording;
    private float speedSetpoint;
    private float paceSetpoint;
    private float pulseSetpoint;

    static
    {
        new DecimalFormat("#.####");
    }
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Everything starts at zero, with recording off, startTime at the epoch and controlMode
     * "velocityControl". setRecording(true) must be called before readings count toward the
     * averages and totals.
     */
    public TrainingSession(float weight)
    {
        this.weight = weight;

        this.totalSeconds = 0;
        this.pausedSeconds    = 0;

        this.calories = 0;

        this.avgHeartRate      = 0;
        this.heartRateSum      = 0;
        this.currentHeartRate  = 0;
        this.heartRateCount    = 0;
        this.maxHeartRate      = 0;
        this.heartRateGain     = 0;

        this.avgCadence        = 0;
        this.maxCadence        = 0;

        this.elevationGain     = 0;
        this.minAltitude       = 0;
        this.maxAltitude       = 0;
        this.lastAltitude      = 0;

        this.odometer          = 0;
        this.odometerOffset    = 0;

        this.avgVelocity       = 0;
        this.velocity          = 0;
        this.maxVelocity       = 0;

        this.avgPace           = 0;
        this.bestPace          = 0;

        this.avgStrideLength   = 0;

        this.firstAltitudeReceived = false;

        this.heartRateMonitorActive = false;

        this.latitude     = 0;
        this.longitude     = 0;
        this.altitude      = 0;
        this.accuracy         = 0;
        this.cadence  = 0;
        this.controlMode   = "velocityControl";

        this.roll        = 0;
        this.pitch        = 0;
        this.yaw        = 0;

        startTime          = new Date(0);
        lastElapsed        = 0;
        recording          = false;

        speedSetpoint             = 0;
        paceSetpoint         = 0;
        pulseSetpoint        = 0;
    }

    public float getYaw()
    {
        return yaw;
    }

    public float getVelocity()
    {
        return velocity;
    }

    public float getSpeedSetpoint()
    {
        return speedSetpoint;
    }

    public float getRoll()
    {
        return roll;
    }

    public void recordLocation(double distance, double latitude, double longitude)
    {

    }

    public void recordStatus(int state, int index)
    {

    }

    public void recordSample(double arg0, double arg1, double arg2, double arg3, double arg4)
    {

    }

    public void recordPosition(double latitude, double longitude, int altitude, double accuracy)
    {
        // The first call only seeds min, max and last; gain starts counting from the second call.
        if (!firstAltitudeReceived)
        {
            minAltitude = altitude;
            maxAltitude = altitude;
            lastAltitude = altitude;
            firstAltitudeReceived = true;
        }
        else
        {
            // The else is enough because, after seeding, minAltitude never exceeds maxAltitude, so
            // a value below the minimum cannot also be above the maximum. Min and max update
            // whatever the accuracy.
            if (minAltitude > altitude)
            {
                minAltitude = altitude;
            }
            else
            {
                if (maxAltitude < altitude) maxAltitude = altitude;
            }

            // elevation gain only counts while the fix is accurate enough
            if (accuracy <= 5.0)
            {
                // Only rises add to the gain. lastAltitude moves only on accurate samples, so a
                // climb made with an accuracy above 5 is counted once the fix is accurate again,
                // measured from the last accurate sample.
                int delta = altitude - lastAltitude;
                // Example, altitudes 100 (accuracy 3), 104 (accuracy 8), 110 (accuracy 4): the
                // first call seeds, the second leaves lastAltitude at 100, and the third adds 10.
                if (delta > 0.0f) elevationGain += delta;
                lastAltitude = altitude;
            }
        }
        // The position fields take every sample, accurate or not.
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public void recordHeartRate(int heartRate)
    {
        // Set on the first reading, even while not recording.
        this.heartRateMonitorActive = true;
        if (recording)
        {
            heartRateSum += (long) heartRate;
            // The count is incremented before the division, so it is never zero here. Integer
            // division truncates: readings 120 and 131 give a sum of 251 and an average of 125.
            avgHeartRate = (int) (heartRateSum / (++heartRateCount));
        }
        currentHeartRate = heartRate;
        // The maximum is tracked even while not recording.
        if (maxHeartRate < currentHeartRate) maxHeartRate = currentHeartRate;
    }

    public void recordVelocity(float velocity)
    {
        this.velocity = velocity;
        // Any value, zero or negative included, becomes the current velocity. Only positive values
        // can raise the maximum.
        if ((velocity > 0.0f) && (maxVelocity < velocity)) maxVelocity = velocity;
    }

    public void setControlMode(DeviceConnection.ControlMode mode)
    {
        // SPEED_MODE leaves controlMode as it is, so once it is "heartRateControl" it stays so.
        if (mode == DeviceConnection.ControlMode.PULSE_MODE) controlMode = "heartRateControl";
    }

    public void recordDistance(float km)
    {
        km = Math.abs(km);
        // Example: with recording off and odometer 0, a reading of 0.3 raises the offset to 0.3.
        // After recording is turned on, a reading of 1.3 gives getDistance 1.0. Negative readings
        // are treated as positive.
        if (!recording) odometerOffset += (km - odometer);
        odometer = km;

        // The 5 m and 1 s minimums keep tiny divisors from producing huge speeds. Distance 1.0 km
        // over 600 s gives 1.0 / (600 / 3600) = 6.0 km/h.
        if (getDistance() > 0.005 && getElapsedSeconds() >= 1.0f)
        {
            avgVelocity = getDistance() / (((float) getElapsedSeconds()) / 3600.0f);
        }

        if (getDistance() > 0.1 && getElapsedSeconds() > 0.01f)
        {
            // Minutes per km: 600 s over 1.0 km gives 10.0. The first pace above 1.0 seeds
            // bestPace, and after that it only moves down.
            avgPace = (((float) getElapsedSeconds()) / 60.0f) / getDistance();
            if (bestPace == 0.0f && avgPace > 1.0f) bestPace = avgPace;
            if (avgPace < bestPace) bestPace = avgPace;
        }

        updateCalories();
    }

    public void recordTotalSeconds(int elapsed)
    {
        // Same offset scheme as recordDistance. A reading going from 600 to 660 while paused adds 60
        // to pausedSeconds.
        if (!recording) pausedSeconds += (elapsed - totalSeconds);
        totalSeconds = elapsed;

        // Calories are also updated from recordDistance. updateCalories adds only the seconds
        // gained since its last call, whichever caller triggered it.
        updateCalories();
    }

    public void setRecording(boolean recording)
    {
        // While false, growth in the distance and seconds readings goes into the offsets instead
        // of the totals.
        this.recording = recording;
    }

    public void setOrientation(float roll, float pitch, float yaw)
    {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public void setPaceSetpoint(float paceSetpoint)
    {
        this.paceSetpoint = paceSetpoint;
    }

    public float getPitch()
    {
        return pitch;
    }

    public void setPulseSetpoint(float pulseSetpoint)
    {
        this.pulseSetpoint = pulseSetpoint;
    }

    public void setSpeedSetpoint(float speedSetpoint)
    {
        this.speedSetpoint = speedSetpoint;
    }

    public void setStartTime(Date startTime)
    {
        // Used only for the "Time" value in toJson.
        this.startTime = startTime;
    }

    /**
     * Adds only the seconds since the last call, so calls from both recordDistance and
     * recordTotalSeconds never count a second twice. Uses average speed, not current speed. For
     * example, MET 10 at weight 70 over 60 s adds 10 × 70 × 60/3600 ≈ 11.67.
     */
    public void updateCalories()
    {
        int delta = getElapsedSeconds() - lastElapsed;
        lastElapsed = getElapsedSeconds();
        float met = estimateMet(avgVelocity);
        float hours = (float) delta / 3600.f;
        calories += met * weight * hours;
    }

    public double getAccuracy()
    {
        return accuracy;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public int getAvgHeartRate()
    {
        return avgHeartRate;
    }

    public float getAvgPace()
    {
        return avgPace;
    }

    public float getAvgVelocity()
    {
        return avgVelocity;
    }

    public float getBestPace()
    {
        return bestPace;
    }

    public double getCalories()
    {
        return calories;
    }

    public int getCadence()
    {
        return cadence;
    }

    public String getControlMode()
    {
        return controlMode;
    }

    public float getDistance()
    {
        return odometer - odometerOffset;
    }

    /**
     * Truncates rather than rounds: 1.2345 km gives 1234.
     */
    public int getDistanceMeters()
    {
        return (int)(1000.0f * getDistance());
    }

    public int getElapsedSeconds()
    {
        return totalSeconds - pausedSeconds;
    }

    public int getHeartRateMonitorActive()
    {
        // Reported as 1 or 0 rather than as a boolean.
        return heartRateMonitorActive ? 1 : 0;
    }

    public int getCurrentHeartRate()
    {
        return currentHeartRate;
    }

    public boolean isRecording()
    {
        return recording;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        // JSONObject.put rejects NaN or infinite numbers with a JSONException. In that case the
        // warning is logged and the object returned holds only the keys put before the failure.
        try
        {
            // Class.toString gives "class " followed by the qualified name, not a workout name.
            json.put("Name", TrainingSession.class.toString());
            json.put("Type", "unknown");
            // The date comes from the server clock at the moment of the call, while "Time" below
            // comes from startTime.
            json.put("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date(ServerClock.getCurrentTime())));
            json.put("Time", TIME_FORMAT.format(startTime));
            // Reported in minutes: 600 elapsed seconds give 10.0.
            json.put("Duration", ((float) getElapsedSeconds()) / 60.0f);
            json.put("Distance", getDistance());
            json.put("Calories", calories);
            json.put("AvgHR", avgHeartRate);
            json.put("MaxHR", maxHeartRate);
            json.put("GainHR", heartRateGain);
            json.put("AvgCadence", avgCadence);
            json.put("MaxCadence", maxCadence);
            json.put("ElevationGain", elevationGain);
            json.put("MinAltitude", minAltitude);
            json.put("MaxAltitude", maxAltitude);
            json.put("AvgVelocity", avgVelocity);
            json.put("MaxVelocity", maxVelocity);
            json.put("AvgPace", avgPace);
            json.put("BestPace", bestPace);
            json.put("AvgStrideLength", avgStrideLength);
            json.put("HRMonitorActive", heartRateMonitorActive);
            return json;
        } catch (JSONException ex)
        {
            FileLogger.warn(TAG, "Error creating training performance JSONObject! ", ex);
        }
        return json;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public int getMaxAltitude()
    {
        return maxAltitude;
    }

    public int getElevationGain()
    {
        return elevationGain;
    }

    public int getMaxHeartRate()
    {
        return maxHeartRate;
    }

    public float getMaxVelocity()
    {
        return maxVelocity;
    }

    /**
     * Each tier's upper bound is exclusive, so exactly 6.0 km/h gives 5.0, not 3.8. Below 0.2
     * gives 0.0, and 16.0 or more gives 18.0.
     */
    public float estimateMet(float velocityKph)
    {
        if (velocityKph < 0.2)
            return 0.0f; // None

        if (velocityKph < 2.0) // Super slow
            return 1.0f;

        if (velocityKph < 4.0) // Slow
            return 2.0f;

        if (velocityKph < 4.5) // Normal
            return 3.0f;
        if (velocityKph < 5.5) // Normal +
            return 3.3f;

        if (velocityKph < 6.0) // Fast
            return 3.8f;

        if (velocityKph < 7.0) // Speedy
            return 5.0f;

        if (velocityKph < 8.0) // Super speedy
            return 6.3f;
        if (velocityKph < 8.5) // Super speedy +
            return 8.0f;

        if (velocityKph < 9.0) // Super duper speedy
            return 9.0f;

        if (velocityKph < 10.0) // Super duper crazy speedy
            return 10.0f;
        if (velocityKph < 11.5) // Super duper crazy extra speedy
            return 11.0f;

        if (velocityKph < 12.0) // Offensive speed
            return 11.5f;
        if (velocityKph < 12.5) // Offensive speed +
            return 12.5f;

        if (velocityKph < 13.5) // Absurdly fast
            return 13.3f;
        if (velocityKph < 14.0) // Absurdly fast +
            return 14.0f;

        if (velocityKph < 15.0) // Incredibly fast
            return 15.0f;

        if (velocityKph < 16.0) // Super incredibly fast
            return 16.0f;

        return 18.0f; // Blazing the trail
    }

    public float getPaceSetpoint()
    {
        return paceSetpoint;
    }

    /**
     * Metabolic power in W: MET x kg is kcal/h, and 1 kcal/h is 1.162 W. Uses the current
     * velocity, unlike updateCalories, which uses the average.
     */
    public double estimateMetabolicPower()
    {
        // Example: at 10 km/h the MET is 11.0, and with a weight of 70 this gives 11 × 1.162 × 70
        // = 894.74 W.
        return estimateMet(velocity) * 1.162 * weight;
    }

    public float getPulseSetpoint()
    {
        return pulseSetpoint;
    }
}
