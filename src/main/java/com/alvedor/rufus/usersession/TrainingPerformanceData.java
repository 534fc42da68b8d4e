/*
 * Keeps the running figures of one training session in static fields of a class that cannot be
 * instantiated, fed by sensor, position and chronometer callbacks and read back through static
 * getters. resetTrainingSession clears the session totals and is meant to run before a new session
 * starts. The chronometer flag decides where duration and distance updates go: while it is off,
 * the increments are added to idle offsets, and getDurationSeconds and getDistanceKm subtract
 * those offsets. Derived values build on each other: setDistanceKm uses the current net duration
 * to compute average speed and pace, and computeCaloriesBurned picks a MET factor from that
 * average speed. getJSONObject takes a snapshot of the totals.
 */
package com.alvedor.rufus.usersession;

import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.ConfigurationParameters;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrainingPerformanceData {

    private static final String TAG = TrainingPerformanceData.class.getSimpleName();
    /**
     * Formatter that keeps up to four fractional digits; resetTrainingSession switches it to
     * ceiling rounding.
     */
    private static DecimalFormat df = new DecimalFormat("#.####");

    /**
     * Multipliers for the calorie formula, chosen by speed band in computeCaloriesBurned. Go by
     * that method's band limits rather than the constant names, because the names do not match the
     * band edges: MET_0_0 covers below 0.2 km/h and MET_1_0 covers 0.2 to 2 km/h.
     */
    public static class MET {
        static final float MET_0_0_kM_H = 0.0f;
        static final float MET_1_0_kM_H = 1.0f;
        static final float MET_2_0_kM_H = 2.0f;
        static final float MET_4_0_kM_H = 3.0f;
        static final float MET_4_5_kM_H = 3.3f;
        static final float MET_5_5_kM_H = 3.8f;
        static final float MET_6_0_kM_H = 5.0f;
        static final float MET_7_0_kM_H = 6.3f;
        static final float MET_8_0_kM_H = 8.0f;
        static final float MET_8_5_kM_H = 9.0f;
        static final float MET_9_5_kM_H = 10.0f;
        static final float MET_11_0_kM_H = 11.0f;
        static final float MET_11_5_kM_H = 11.5f;
        static final float MET_12_0_kM_H = 12.5f;
        static final float MET_12_5_kM_H = 13.3f;
        static final float MET_13_0_kM_H = 14.0f;
        static final float MET_14_0_kM_H = 15.0f;
        static final float MET_15_0_kM_H = 16.0f;
        static final float MET_16_0_kM_H = 18.0f;
    }

    /**
     * While this is false, setDurationSeconds and setDistanceKm put their increments into idle
     * offsets and onNewHeartRate skips the average, so paused time counts toward none of these.
     */
    public static void setIsChronometerActive(boolean aIsChronometerActive) {
        isChronometerActive = aIsChronometerActive;
    }

    public static boolean getIsChronometerActive() {
        return isChronometerActive;
    }

    public static void setOrientation(float aYaw, float aPitch, float aRoll) {
        mYaw = aYaw;
        mPitch = aPitch;
        mRoll = aRoll;
    }

    public static void setPosition(float aEcefX, float aEcefY, float aEcefZ) {
        mEcefX = aEcefX;
        mEcefY = aEcefY;
        mEcefZ = aEcefZ;
    }

    /**
     * Longitude comes before latitude in the parameter list, the reverse of the field assignments
     * below; callers must follow this order.
     */
    public static void setGnssData(double aGnssLongitude, double aGnssLatitude, double aGnssAltitude, double aGnssAccurce, double aGnssCourse){
        mGnssLatitude = aGnssLatitude;
        mGnssLongitude = aGnssLongitude;
        mGnssAltitude = aGnssAltitude;
        mGnssAccuracy = aGnssAccurce;
        mGnssCourse = aGnssCourse;
    }

    public static void setGnssFix(int aGnssFix, int aGnssDiff){
        mGnssFix = aGnssFix;
        mGnssDiff = aGnssDiff;
    }

    public static void setAutopilotEngaged(boolean aAutopilotEngaged){
        mAutopilotEngaged = aAutopilotEngaged;
    }

    public static void setAutopilotData(int aAutopilotStatus, double aAutopilotLatitude, double aAutopilotLongitude, double aAutopilotDistance, double aAutopilotTime){
        mAutopilotStatus = aAutopilotStatus;
        mAutopilotLatitude = aAutopilotLatitude;
        mAutopilotLongitude = aAutopilotLongitude;
        mAutopilotDistance = aAutopilotDistance;
        mAutopilotTime = aAutopilotTime;
    }

    public static void setAutopilotRoute(WaypointRoute route) {
        mAutopilotRoute = route;
    }

    public static WaypointRoute getAutopilotRoute() {
        return mAutopilotRoute;
    }

    /**
     * Reported as "Time" in getJSONObject; a reset sets it back to "00:00:00".
     */
    public static void setStartTime(String sTime) {
        startTime = sTime;
    }

    private TrainingPerformanceData() {
        // private constructor
    }

    /**
     * Clears the session totals, live readings and set points. Orientation, position, GNSS, fix
     * and autopilot fields keep their values across a reset.
     */
    public static void resetTrainingSession() {

        // Applied on every reset, so df has ceiling rounding only after the first call.
        df.setRoundingMode(RoundingMode.CEILING);

        durationSeconds = 0;
        durationIdleSeconds = 0;
        burnedCalories = 0;
        avgHeartRate = 0;
        heartRateSum = 0;
        mHeartRate = 0;
        heartRateCount = 0;
        maxHeartRate = 0;
        heartRateGain = 0;
        avgCadence = 0;
        maxCadence = 0;
        elevationGain = 0;
        minAltitude = 0;
        maxAltitude = 0;
        lastAltitude = 0;

        // Zone text is copied from the zone limits at reset time, e.g. limits 120 and 140 give
        // "120-140"; changing the limits later does not update these strings until the next reset.
        fatBurningZone = UserHeartRateZoneData.z3LowerLimit+"-"+UserHeartRateZoneData.z3UpperLimit;
        aerobicZone = UserHeartRateZoneData.z4LowerLimit+"-"+UserHeartRateZoneData.z4UpperLimit;
        anaerobicZone = UserHeartRateZoneData.z5LowerLimit+"-"+UserHeartRateZoneData.z5UpperLimit;

        distanceKm = 0;
        distanceIdleKm = 0;
        avgVelocityKmH = 0;
        maxVelocityKmH = 0;
        avgPaceMinKm = 0;
        bestPaceMinKm = 0;
        avgStrideLength = 0;

        firstAltitudeReceived = false;

        HRMonitorActive = false;

        mlatitude= 0;
        mlongitude= 0;
        mAltitude = 0;
        mSpeed=0;
        mCadence=0;

        // setControlMode can only switch to heart-rate control, so a reset is what restores
        // velocity control.
        controlMode = "velocityControl";

        mAccuracy=0;

        startTime = "00:00:00";

        // Starting at zero lets the first calorie computation charge everything from the session
        // start.
        prevDuration = 0;

        isChronometerActive = false;

        mSpeedSetPoint = 0;
        mPaceSetPoint = 0;
        mPulseSetPoint = 0;

    }

    /**
     * Only PULSE_MODE changes the stored mode; any other value leaves the current string as it is.
     */
    public static void setControlMode(ConfigurationParameters.ControlMode currentControlMode) {
        if (currentControlMode == ConfigurationParameters.ControlMode.PULSE_MODE ){
            controlMode = "heartRateControl";
        }
    }

    /**
     * The argument is the cumulative elapsed time. While paused, the whole increment goes to the
     * idle offset: stored 100 s, paused, then 130 s adds 30 idle seconds, and the net duration
     * stays unchanged.
     */
    public static void setDurationSeconds(int duration) {
        if (!isChronometerActive) {
            durationIdleSeconds += (duration - durationSeconds);
        }
        durationSeconds = duration;
    }

    /**
     * Adds calories only for the net seconds since the previous call, using the MET band of the
     * whole-session average speed. For example, weight 70, average 10.5 km/h gives MET 11.0, and
     * 60 s gives 70 × 11 × 60/3600 ≈ 12.83 kcal.
     */
    public static void computeCaloriesBurned() {
        float currentMET;

        // MET value chosen from the average speed (km/h)
        if (avgVelocityKmH < 0.2){
            currentMET = MET.MET_0_0_kM_H;
        } else if (avgVelocityKmH < 2.0) {
            currentMET = MET.MET_1_0_kM_H;
        } else if (avgVelocityKmH < 4) {
            currentMET = MET.MET_2_0_kM_H;
        } else if (avgVelocityKmH < 4.5){
            currentMET = MET.MET_4_0_kM_H;
        } else if (avgVelocityKmH < 5.5) {
            currentMET = MET.MET_4_5_kM_H;
        } else if (avgVelocityKmH < 6) {
            currentMET = MET.MET_5_5_kM_H;
        } else if (avgVelocityKmH < 7) {
            currentMET = MET.MET_6_0_kM_H;
        } else if (avgVelocityKmH < 8) {
            currentMET = MET.MET_7_0_kM_H;
        } else if (avgVelocityKmH < 8.5) {
            currentMET = MET.MET_8_0_kM_H;
        } else if (avgVelocityKmH < 9.5) {
            currentMET = MET.MET_8_5_kM_H;
        } else if (avgVelocityKmH < 10) {
            currentMET = MET.MET_9_5_kM_H;
        } else if (avgVelocityKmH < 11.5) {
            currentMET = MET.MET_11_0_kM_H;
        } else if (avgVelocityKmH < 12) {
            currentMET = MET.MET_11_5_kM_H;
        } else if (avgVelocityKmH < 12.5) {
            currentMET = MET.MET_12_0_kM_H;
        } else if (avgVelocityKmH < 13.5) {
            currentMET = MET.MET_12_5_kM_H;
        } else if (avgVelocityKmH < 14) {
            currentMET = MET.MET_13_0_kM_H;
        } else if (avgVelocityKmH < 15) {
            currentMET = MET.MET_14_0_kM_H;
        } else if (avgVelocityKmH < 16) {
            currentMET = MET.MET_15_0_kM_H;
        } else {
            currentMET = MET.MET_16_0_kM_H;
        }

        // Storing the net duration means repeated calls do not charge the same seconds twice; a
        // call with no elapsed time adds zero.
        int currentDurationSeconds = getDurationSeconds() - prevDuration;
        prevDuration = getDurationSeconds();

        // kcal = body weight x MET x hours
        double currentAddedBurnedCalories = ConfigurationParameters.weigth * currentMET * ( (float) currentDurationSeconds / 3600f );

        // The total is kept as a double, so fractional kilocalories carry over between calls and
        // are truncated only in getBurnedCalories.
        burnedCalories += currentAddedBurnedCalories;
    }

    public static int getPowerExerted() {
        return 0;
    }

    /**
     * Marks the monitor active on any reading. The current value and the maximum update even while
     * paused.
     */
    public static void onNewHeartRate(int heartRate) {

        HRMonitorActive = true;
        //start count heart rate only when chronometer is active
        if (isChronometerActive){
              heartRateSum += heartRate;
              ++heartRateCount;
              // Integer division truncates the average: a sum of 301 over 2 readings gives 150.
              avgHeartRate = (int) (heartRateSum/heartRateCount);
        }

        mHeartRate = heartRate;

        if (maxHeartRate < heartRate) {
            maxHeartRate = heartRate;
        }
    }

    /**
     * Call setDurationSeconds first, because the derived values use the current net duration. The
     * idle offset takes the signed change while the stored total takes the absolute value. Average
     * speed needs more than 5 m and at least 1 s: 2.0 km in 600 s gives 12 km/h. Pace needs more
     * than 100 m: the same figures give 5.0 min/km.
     */
    public static void setDistanceKm(float distance) {
        if (!isChronometerActive) {
            distanceIdleKm += (distance - distanceKm);
        }
        distanceKm = Math.abs(distance);
        if (getDistanceKm() > 0.005 && getDurationSeconds() >= 1.0) {
            avgVelocityKmH = getDistanceKm() / ((float) getDurationSeconds() / 3600);
        }
        if (getDistanceKm() > 0.1 && getDurationSeconds() > 0.01) {
            avgPaceMinKm = (float) getDurationSeconds() / 60.0f / getDistanceKm();
            // Best pace is seeded only when the average pace exceeds 1 min/km, which skips
            // unrealistically fast early values. After that it keeps the lowest pace seen.
            if (bestPaceMinKm == 0 && avgPaceMinKm > 1) {
                bestPaceMinKm = avgPaceMinKm;
            }
            if (avgPaceMinKm < bestPaceMinKm) {
                bestPaceMinKm = avgPaceMinKm;
            }
        }
    }

    public static void onNewVelocity( float velocity) {

        mSpeed = velocity;

        // Zero and negative speeds still become the current speed but never set the maximum.
        if ( (velocity > 0) && (velocity > maxVelocityKmH) ) {
            maxVelocityKmH = velocity;
        }
    }

    /**
     * The first sample only seeds min, max and last altitude, without adding gain. Every call
     * updates the current position fields, whatever its accuracy.
     */
    public static void onNewAltitude(double latitude, double longitude, int altitude, double accuracy) {

        if (!firstAltitudeReceived) {
            minAltitude = altitude;
            maxAltitude = altitude;
            lastAltitude = altitude;
            firstAltitudeReceived = true;
        } else {
            if (minAltitude > altitude) {
                minAltitude = altitude;
            } else if (maxAltitude < altitude) {
                maxAltitude = altitude;
            }
            // Gain is counted only between samples with accuracy of 5 or better, and lastAltitude
            // advances only on those. For example, last 100, then 104 accurate adds 4; 90
            // inaccurate is skipped; 102 accurate adds nothing and sets last to 102.
            if ( (accuracy <= 5) ) {
                int curElevationGain = altitude - lastAltitude;
                if (curElevationGain > 0) {
                    elevationGain += curElevationGain;
                }
                lastAltitude =  altitude;
            }
        }
        mlatitude = latitude;
        mlongitude = longitude;
        mAltitude = altitude;
        mAccuracy = accuracy;
    }


    /**
     * Truncates toward zero: 1.2345 km gives 1234 m.
     */
    public static int getDistanceMeters() {
        return (int) (getDistanceKm() * 1000);
    }

    public static int getCadence(){
        return mCadence;
    }

    public static float getSpeed(){
        return mSpeed;
    }

    public static int getHeartRate(){
        return mHeartRate;
    }

    public static double getAltitude(){
        return mAltitude;
    }

    public static double getLatitude(){
        return mlatitude;
    }

    public static double getLongitude(){
        return mlongitude;
    }

    public static float getAvgVelocityKmH(){
        return avgVelocityKmH;
    }

    public static float getMaxVelocityKmH() {
        return maxVelocityKmH;
    }


    public static float getAvgPaceMinKm(){
        return avgPaceMinKm;
    }

    public static String getControlMode(){
        return controlMode;
    }

    public static double getGnssLatitude(){
        return mGnssLatitude;
    }

    public static double getGnssLongitude(){
        return mGnssLongitude;
    }

    public static double getGnssAltitude(){
        return mGnssAltitude;
    }

    public static int getGnssFix() {
        return mGnssFix;
    }

    public static int getGnssDiff() {
        return mGnssDiff;
    }

    public static double getGnssAccuracy(){
        return mGnssAccuracy;
    }

    public static double getGnssCourse(){
        return mGnssCourse;
    }

    public static int getAutopilotStatus(){
        return mAutopilotStatus;
    }

    public static boolean isAutopilotEngaged(){
        return mAutopilotEngaged;
    }

    public static double getAutopilotLatitude(){
        return mAutopilotLatitude;
    }

    public static double getAutopilotLongitude(){
        return mAutopilotLongitude;
    }

    public static double getAutopilotDistance(){
        return mAutopilotDistance;
    }

    /**
     * Returned as 1 or 0 rather than a boolean.
     */
    public static int getHRMonitorActive() {
        return HRMonitorActive ? 1 : 0;
    }


    public static float getPitch() { return mPitch; }

    public static float getYaw() {
        return mYaw;
    }

    public static float getRoll() {
        return mRoll;
    }

    public static float getX() {
        return mEcefX;
    }

    public static float getY() {
        return mEcefY;
    }

    public static float getZ() {
        return mEcefZ;
    }

    public static double getAccuracy(){ return mAccuracy; }

    public static float getBestPaceMinKm() {return bestPaceMinKm;}

    public static int getMaxHeartRate() {return maxHeartRate;}

    //HR gain needs to be implemented
    public static int getHeartRateGain() {return heartRateGain;}

    public static int getAvgCadence() {return avgCadence;}

    public static int getMaxCadence() {return maxCadence;}

    public static int getElevationGain() { return elevationGain;}

    public static int getMinAltitude() {return minAltitude;}

    public static int getMaxAltitude() {return maxAltitude;}

    /**
     * Net distance: the raw total minus the distance covered while the chronometer was stopped.
     */
    public static float getDistanceKm() {
        return distanceKm - distanceIdleKm;
    }

    public static float getAvgStrideLength() { return avgStrideLength;}

    //This duration cutouts any time when chronometer is stopped
    public static int getDurationSeconds() {return durationSeconds - durationIdleSeconds;}

    /**
     * Has a side effect: it charges calories up to now and advances prevDuration before returning
     * the truncated total.
     */
    public static int getBurnedCalories() {
        computeCaloriesBurned();
        return (int) burnedCalories;
    }

    public static int getAvgHeartRate() {return avgHeartRate;}

    public static String getFatBurningZone() {return fatBurningZone;}

    public static String getAerobicZone() {return aerobicZone;}

    public static String getAnaerobicZone() {return anaerobicZone;}

    public static void setSpeedSetPoint(float speedSetPoint) {mSpeedSetPoint = speedSetPoint;}

    public static void setPaceSetPoint(float paceSetPoint) {mPaceSetPoint = paceSetPoint;}

    public static void setPulseSetPoint(float pulseSetPoint) {mPulseSetPoint = pulseSetPoint;}

    public static float getSpeedSetPoint() {return mSpeedSetPoint;}

    public static float getPaceSetPoint() {return mPaceSetPoint;}

    public static float getPulseSetPoint() {return mPulseSetPoint;}

    /**
     * Builds the session summary. Duration is in minutes (90 s gives 1.5). Date is the current
     * clock date, not the start date. Calories reads the stored total without recomputing, so
     * calling getBurnedCalories first makes it current. If a put fails, the warning is logged and
     * the partly filled object is still returned.
     */
    public static JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Class.toString yields "class " followed by the fully qualified class name.
            json.put("Name", TrainingPerformanceData.class.toString());
            json.put("Type", "unknown");
            json.put("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date(Clock.now())));
            json.put("Time", startTime);
            json.put("Duration",(float) getDurationSeconds()/60);
            json.put("Distance", getDistanceKm());
            json.put("Calories", burnedCalories);
            json.put("AvgHR", avgHeartRate);
            json.put("MaxHR", maxHeartRate);
            json.put("GainHR", heartRateGain);
            json.put("AvgCadence", avgCadence);
            json.put("MaxCadence", maxCadence);
            json.put("ElevationGain", elevationGain);
            json.put("MinAltitude", minAltitude);
            json.put("MaxAltitude", maxAltitude);
            json.put("AvgVelocity", avgVelocityKmH);
            json.put("MaxVelocity", maxVelocityKmH);
            json.put("AvgPace", avgPaceMinKm);
            json.put("BestPace", bestPaceMinKm);
            json.put("AvgStrideLength", avgStrideLength);
            json.put("HRMonitorActive", HRMonitorActive);
        } catch (JSONException e) {
            Log.w(TAG, "Error creating training performance JSONObject! ", e);
        }
        return json;
    }

    // -----------------------------------------------
    private static double mAutopilotDistance;
    private static boolean mAutopilotEngaged;
    private static double mAutopilotLatitude;
    private static double mAutopilotLongitude;
    private static int mAutopilotStatus;
    private static double mAutopilotTime;
    private static double mGnssAccuracy;
    private static double mGnssAltitude;
    private static double mGnssLatitude;
    private static double mGnssLongitude;
    /**
     * Raw cumulative seconds as last passed in, including paused time.
     */
    private static int durationSeconds = 0;
    /**
     * Seconds that elapsed while the chronometer was stopped; subtracted in getDurationSeconds.
     */
    private static int durationIdleSeconds = 0;
    private static double burnedCalories = 0;
    /**
     * A long keeps the heart-rate sum and count from overflowing over long sessions.
     */
    private static long heartRateSum=0;
    private static long heartRateCount=0;
    private static int mHeartRate = 0;
    private static int avgHeartRate = 0;
    private static int maxHeartRate=0;
    private static int heartRateGain=0;
    private static int avgCadence=0;
    private static int maxCadence=0;
    private static int mCadence = 0;
    private static int elevationGain=0;
    private static int minAltitude=0;
    private static int maxAltitude=0;
    /**
     * Altitude of the last sample accepted for gain, i.e. one with accuracy of 5 or better.
     */
    private static int lastAltitude=0;
    private static String fatBurningZone="";
    private static String aerobicZone="";
    private static String anaerobicZone="";
    /**
     * Absolute value of the last distance passed in, including distance covered while paused.
     */
    private static float distanceKm = 0;
    /**
     * Distance added while the chronometer was stopped; subtracted in getDistanceKm.
     */
    private static float distanceIdleKm = 0;
    private static float avgVelocityKmH = 0;
    private static float mSpeed = 0;
    private static float maxVelocityKmH = 0;
    private static float avgPaceMinKm = 0;
    private static float bestPaceMinKm = 0;
    private static float avgStrideLength = 0;
    /**
     * False until the first altitude sample arrives after a reset, so that sample seeds the
     * extremes instead of adding gain.
     */
    private static boolean firstAltitudeReceived = false;
    private static boolean HRMonitorActive = false;
    private static double mlatitude= 0;
    private static double mlongitude= 0;
    private static double mAltitude = 0;
    /**
     * Holds either "velocityControl" or "heartRateControl".
     */
    private static String controlMode = "velocityControl";
    private static double mAccuracy=0;
    private static float mEcefX = 0;
    private static float mEcefY = 0;
    private static float mEcefZ = 0;
    private static float mYaw = 0;
    private static float mPitch = 0;
    private static float mRoll = 0;
    private static double mGnssCourse;
    private static String startTime = "00:00:00";
    /**
     * Net duration at the last calorie computation; the next computation charges only the seconds
     * after it.
     */
    private static int prevDuration = 0;
    /**
     * Starts false, so updates count as idle until the chronometer is switched on.
     */
    private static boolean isChronometerActive = false;
    private static int mGnssFix = 0;
    private static int mGnssDiff = 0;
    private static WaypointRoute mAutopilotRoute = null;
    private static float mSpeedSetPoint = 0;
    private static float mPaceSetPoint = 0;
    private static float mPulseSetPoint = 0;

}
