/*
 * Collects one workout's live readings (heart rate, speed, distance, altitude, GNSS, orientation,
 * autopilot state) and derives session statistics from them. Callers push readings through the
 * setters and on* methods. setDurationSeconds and setDistanceKm split the cumulative totals into
 * active and idle parts using isChronometerActive, and the getters return only the active part.
 * Average velocity, pace and calories are computed from those net values, so the duration for an
 * update should be set before its distance and calories. getJSONObject snapshots the summary
 * figures for storage or transfer.
 */
package com.alvedor.rufus.environment;

import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.usersession.WaypointRoute;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The TrainingPerformanceData stores the values of all available data values and sensors.
 *
 */
public final class TrainingPerformanceData {
    private static final String TAG = TrainingPerformanceData.class.getSimpleName();

    private static DecimalFormat df = new DecimalFormat("#.####");
    /**
     * Formats startTime as a 24-hour clock time for the "Time" entry of getJSONObject.
     */
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

    private int mGnssFix;       // Quality of GNSS fix
    private int mGnssDiff;      // Differential state

    /**
     * Only stored and handed back by getAutopilotRoute; it stays null until setAutopilotRoute is
     * called.
     */
    private WaypointRoute mAutopilotRoute;
    /**
     * Raw cumulative seconds exactly as last passed to setDurationSeconds, idle time included.
     */
    private int durationSeconds;
    /**
     * Seconds that passed while the chronometer was inactive; getDurationSeconds subtracts them
     * from durationSeconds.
     */
    private int durationIdleSeconds;
    private double burnedCalories;
    private int avgHeartRate;
    /**
     * Running sum and count of heart-rate samples that arrived while the chronometer was active;
     * avgHeartRate is derived from them.
     */
    private long heartRateSum;
    private int mHeartRate;
    private long heartRateCount;
    private int maxHeartRate;
    private int heartRateGain;
    private int avgCadence;
    private int maxCadence;
    private int elevationGain;
    private int minAltitude;
    private int maxAltitude;
    /**
     * Baseline for elevationGain; it only moves on the first sample or on samples accurate to 5 or
     * better.
     */
    private int lastAltitude;
    private String fatBurningZone;
    private String aerobicZone;
    private String anaerobicZone;
    /**
     * Raw cumulative distance from setDistanceKm; distanceIdleKm holds the part covered while the
     * chronometer was inactive.
     */
    private float distanceKm;
    private float distanceIdleKm;
    private float avgVelocityKmH;
    private float mSpeed;
    private float maxVelocityKmH;
    private float avgPaceMinKm;
    private float bestPaceMinKm;
    private float avgStrideLength;
    /**
     * False until the first altitude sample, which then seeds min, max and last altitude instead
     * of being compared against zero.
     */
    private boolean firstAltitudeReceived;
    private boolean HRMonitorActive;
    private double mlatitude;
    private double mlongitude;
    private double mAltitude;
    private int mCadence;
    private String controlMode;
    private double mAccuracy;
    private double mEcefX;
    private double mEcefY;
    private double mEcefZ;
    private float mYaw;
    private float mPitch;
    private float mRoll;
    private Date startTime;
    /**
     * Net duration at the previous calorie computation, so each computation adds only the seconds
     * since then.
     */
    private int prevDuration;
    private boolean isChronometerActive;
    private double mGnssLatitude;
    private double mGnssLongitude;
    private double mGnssAltitude;
    private double mGnssAccuracy;
    private double mGnssCourse;
    private boolean mAutopilotEngaged;
    private boolean mAutopilotReady;
    private int mAutopilotStatus;
    private double mAutopilotLatitude;
    private double mAutopilotLongitude;
    private double mAutopilotDistance;
    private double mAutopilotTime;
    private float mSpeedSetPoint;
    private float mPaceSetPoint;
    private float mPulseSetPoint;

    public TrainingPerformanceData() {
        mAutopilotRoute = null;
        mGnssFix = 0;
        mGnssDiff = 0;
        this.firstAltitudeReceived = false;
        this.HRMonitorActive = false;
        // Epoch placeholder until setStartTime supplies the real start.
        this.startTime = new Date(0);
        this.prevDuration = 0;
        this.durationSeconds = 0;
        this.durationIdleSeconds = 0;
        this.burnedCalories = 0.0f;
        this.avgHeartRate = 0;
        this.heartRateSum = 0;
        this.mHeartRate = 0;
        this.heartRateCount = 0;
        this.maxHeartRate = 0;
        this.heartRateGain = 0;
        this.avgCadence = 0;
        this.maxCadence = 0;
        this.elevationGain = 0;
        this.minAltitude = 0;
        this.maxAltitude = 0;
        this.lastAltitude = 0;
        this.distanceKm = 0;
        this.distanceIdleKm = 0;
        this.avgVelocityKmH = 0;
        this.maxVelocityKmH = 0;
        this.avgPaceMinKm = 0;
        this.bestPaceMinKm = 0.0F;
        this.avgStrideLength = 0;
        this.fatBurningZone = "";
        this.aerobicZone = "";
        this.anaerobicZone = "";
        this.mlatitude = 0;
        this.mlongitude = 0;
        this.mAltitude = 0;
        this.mCadence = 0;
        // Default mode string; setControlMode can only replace it with "heartRateControl".
        this.controlMode="velocityControl";
        this.mAccuracy = 0;
        this.mEcefX = 0;
        this.mEcefY = 0;
        this.mEcefZ = 0;
        this.mYaw = 0;
        this.mPitch = 0;
        this.mRoll = 0;
        this.isChronometerActive = false;
        mSpeed = 0;
        mGnssLatitude = 0;
        mGnssLongitude = 0;
        mGnssAltitude = 0;
        mGnssAccuracy = 0;
        mGnssCourse = 0;
        mAutopilotEngaged = false;
        mAutopilotReady = false;
        mAutopilotStatus = 0;
        mAutopilotLatitude = 0;
        mAutopilotLongitude = 0;
        mAutopilotDistance = 0;
        mAutopilotTime = 0;
        mSpeedSetPoint = 0;
        mPaceSetPoint  = 0;
        mPulseSetPoint = 0;
    }

    public void setIsChronometerActive(boolean chronActive){
        this.isChronometerActive = chronActive;
    }

    public boolean getIsChronometerActive(){
        return this.isChronometerActive;
    }

    public void setOrientation(float yaw, float pitch, float roll){
        mYaw = yaw;
        mPitch = pitch;
        mRoll = roll;
    }

    public void setPosition(double x, double y, double z){
        mEcefX = x;
        mEcefY = y;
        mEcefZ = z;
    }

    public void setGnssData(double lon,
                            double lat,
                            double alt,
                            double acc,
                            double course) {
        mGnssLatitude = lat;
        mGnssLongitude = lon;
        mGnssAltitude = alt;
        mGnssAccuracy = acc;
        mGnssCourse = course;
    }

    public void setGnssFix(int fix, int diff) {
        mGnssFix = fix;
        mGnssDiff = diff;
    }

    public void setAutopilotEngaged(boolean autopilotEngaged) {
        mAutopilotEngaged = autopilotEngaged;
    }


    public void setAutopilotReady(boolean autopilotReady) {
        mAutopilotReady = autopilotReady;
    }

    public void setAutopilotData(int state,
                                 double latitude,
                                 double longitude,
                                 double distance,
                                 double time) {
        mAutopilotStatus = state;
        mAutopilotLatitude = latitude;
        mAutopilotLongitude = longitude;
        mAutopilotDistance = distance;
        mAutopilotTime = time;
    }

    public void setAutopilotRoute(WaypointRoute route) {
        mAutopilotRoute = route;
    }

    public WaypointRoute getAutopilotRoute() {
        return mAutopilotRoute;
    }

    public void setStartTime(Date sTime){
        this.startTime=sTime;
    }

    /**
     * System here is not java.lang.System, which has no ControlMode. Only PULSE_MODE changes the
     * string; any other mode leaves the current value, so once set to "heartRateControl" it stays
     * that way.
     */
    public void setControlMode(System.ControlMode currentControlMode){
        if(currentControlMode== System.ControlMode.PULSE_MODE){
            this.controlMode = "heartRateControl";
        }
    }

    /**
     * Expects the cumulative raw elapsed seconds. While the chronometer is inactive, the growth
     * since the last call counts as idle. Example: the last call passed 100 with no idle time, and
     * now 130 arrives while inactive, so idle becomes 30 and getDurationSeconds still returns 100.
     */
    public void setDurationSeconds(int _duration) {
        if(!isChronometerActive){
            durationIdleSeconds += (_duration - durationSeconds);
        }
        durationSeconds = _duration;
    }

    /**
     * MET multipliers, one per speed band; computeCaloriesBurned picks one from the band
     * avgVelocityKmH falls in.
     */
    public class MET{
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
     * Adds the calories burned since the previous call to the running total: MET × body weight ×
     * hours elapsed. Example: an average of 10.5 km/h falls in the band below 11.5, giving 11.0;
     * at 70 kg with 360 new net seconds, 11 × 70 × 0.1 = 77 kcal is added. The current average
     * speed is applied to the whole interval.
     */
    public void computeCaloriesBurned(double userBodyWeightKg){

        float met = 0.0f;

        // Bands are tested in rising order and the first matching upper bound wins; an average
        // below 0.2 km/h counts as rest and adds nothing.
        if(avgVelocityKmH < 0.2f) { met = MET.MET_0_0_kM_H; }
        else if(avgVelocityKmH < 2.0f) { met = MET.MET_1_0_kM_H; }
        else if(avgVelocityKmH < 4.0f) { met = MET.MET_2_0_kM_H; }
        else if(avgVelocityKmH < 4.5f) { met = MET.MET_4_0_kM_H; }
        else if(avgVelocityKmH < 5.5f) { met = MET.MET_4_5_kM_H; }
        else if(avgVelocityKmH < 6.0f) { met = MET.MET_5_5_kM_H; }
        else if(avgVelocityKmH < 7.0f) { met = MET.MET_6_0_kM_H; }
        else if(avgVelocityKmH < 8.0f) { met = MET.MET_7_0_kM_H; }
        else if(avgVelocityKmH < 8.5f) { met = MET.MET_8_0_kM_H; }
        else if(avgVelocityKmH < 9.5f) { met = MET.MET_8_5_kM_H; }
        else if(avgVelocityKmH < 10.0f) { met = MET.MET_9_5_kM_H; }
        else if(avgVelocityKmH < 11.5f) { met = MET.MET_11_0_kM_H; }
        else if(avgVelocityKmH < 12.0f) { met = MET.MET_11_5_kM_H; }
        else if(avgVelocityKmH < 12.5f) { met = MET.MET_12_0_kM_H; }
        else if(avgVelocityKmH < 13.5f) { met = MET.MET_12_5_kM_H; }
        else if(avgVelocityKmH < 14.0f) { met = MET.MET_13_0_kM_H; }
        else if(avgVelocityKmH < 15.0f) { met = MET.MET_14_0_kM_H; }
        else if(avgVelocityKmH < 16.0f) { met = MET.MET_15_0_kM_H; }
        else { met = MET.MET_16_0_kM_H; }

        // Net seconds since the last computation; updating prevDuration right after keeps repeated
        // calls from counting the same time twice.
        int dur = getDurationSeconds() - prevDuration;
        prevDuration = getDurationSeconds();
        // Dividing by 3600f keeps fractional hours; integer division would turn any interval under
        // an hour into zero.
        double burned = met * userBodyWeightKg * (dur / 3600f);

        burnedCalories += burned;

    }

    public int getPowerExerted(){
        int power = 0;

        return power;
    }

    /**
     * Any reading marks the monitor as active and updates the current and maximum rates. Only
     * readings taken while the chronometer is active feed the average.
     */
    public void onNewHeartRate(int newHeartRate) {
        HRMonitorActive = true;
        if(isChronometerActive){
            heartRateSum += newHeartRate;
            heartRateCount++;
            // Integer division truncates: a sum of 301 over 2 samples gives 150.
            avgHeartRate = (int) (heartRateSum/heartRateCount);
        }
        mHeartRate = newHeartRate;
        if (maxHeartRate < newHeartRate)
            maxHeartRate = newHeartRate;
    }

    /**
     * Expects the cumulative raw distance. While the chronometer is inactive, the growth since the
     * last call is moved into the idle distance. Average velocity and pace are then derived from
     * the net distance and the net duration that is already stored.
     */
    public void setDistanceKm(float diskm) {

        if(!isChronometerActive){
            distanceIdleKm += (diskm - distanceKm);
        }
        distanceKm = Math.abs(diskm);

        // Requires more than 5 m and at least 1 s, which avoids dividing by zero and very noisy
        // early values. Example: 2.5 km in 900 s gives 2.5 / 0.25 = 10 km/h.
        if(getDistanceKm() > 0.005 && getDurationSeconds() >= 1.0) {
            avgVelocityKmH = (getDistanceKm() / (getDurationSeconds() / 3600.0f));
        }

        // Pace is only computed after 100 m. Example: 1800 s over 5 km gives 30 / 5 = 6 min/km.
        if(getDistanceKm() > 0.100 && (getDurationSeconds() > 0.01)) {
            avgPaceMinKm = ((getDurationSeconds() / 60.0f) / getDistanceKm());

            // The best pace is seeded from the first average pace above 1 min/km, then lowered
            // whenever the running average improves, so it tracks the best running average rather
            // than a split.
            if(this.bestPaceMinKm == 0.0f && this.avgPaceMinKm > 1.0f)
                this.bestPaceMinKm = this.avgPaceMinKm;

            if(avgPaceMinKm < bestPaceMinKm){
                bestPaceMinKm = avgPaceMinKm;
            }
        }
    }

    /**
     * The current speed is always stored, but only positive values can raise the maximum.
     */
    public void onNewVelocity(float velocity) {
        mSpeed = velocity;
        if (velocity > 0) {
            if (velocity > maxVelocityKmH)
                maxVelocityKmH = velocity;
        }
    }

    /**
     * Min and max use every sample, while elevation gain sums only the rises between samples
     * accurate to 5 or better. Example: starting from 100, accurate samples of 103, 101 and 106
     * add 3 + 5 = 8. The position and accuracy are stored for every sample.
     */
    public void onNewAltitude(double lat, double lon, int altitude, double accuracy) {
        if (!firstAltitudeReceived) {
            minAltitude = altitude;
            maxAltitude = altitude;
            lastAltitude = altitude;
            firstAltitudeReceived = true;
        } else {
            if (minAltitude > altitude)
                minAltitude = altitude;
            else if (maxAltitude < altitude)
                maxAltitude = altitude;

            if(accuracy <= 5){
                int curElevationGain = altitude - lastAltitude;
                if (curElevationGain > 0) {
                    elevationGain += curElevationGain;
                }
                lastAltitude = altitude;
            }
        }
        mlatitude = lat;
        mlongitude = lon;
        mAltitude = altitude;
        mAccuracy = accuracy;
    }

    /**
     * The cast truncates: a net distance of 1.2345 km gives 1234.
     */
    public int getDistanceMeters() {
        return (int)(getDistanceKm() * 1000);
    }

    public int getCadence() {
        return mCadence;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public int getHeartRate() {
        return mHeartRate;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public double getLatitude() {
        return mlatitude;
    }

    public double getLongitude() {
        return mlongitude;
    }

    public float getAvgVelocityKmH(){
        return avgVelocityKmH;
    }

    public float getMaxVelocityKmH(){
        return maxVelocityKmH;
    }

    public float getAvgPaceMinKm(){
        return avgPaceMinKm;
    }

    public String getControlMode(){
        return controlMode;
    }

    public double getGnssLatitude() {
        return mGnssLatitude;
    }

    public double getGnssLongitude() {
        return mGnssLongitude;
    }

    public double getGnssAltitude() {
        return mGnssAltitude;
    }

    public int getGnssFix() {
        return mGnssFix;
    }

    public int getGnssDiff() {
        return mGnssDiff;
    }

    public double getGnssAccuracy() {
        return mGnssAccuracy;
    }

    public double getGnssCourse() {
        return mGnssCourse;
    }

    public int getAutopilotStatus() {
        return mAutopilotStatus;
    }

    public boolean isAutopilotEngaged() {
        return mAutopilotEngaged;
    }

    public boolean isAutopilotReady() {
        return mAutopilotReady;
    }

    public double getAutopilotLatitude() {
        return mAutopilotLatitude;
    }

    public double getAutopilotLongitude() {
        return mAutopilotLongitude;
    }

    public double getAutopilotDistance() {
        return mAutopilotDistance;
    }

    /**
     * Reports the flag as 1 or 0; it becomes 1 on the first heart-rate reading and is never reset.
     */
    public int getHRMonitorActive(){
        return (HRMonitorActive) ? 1 : 0;
    }

    public float getPitch(){
        return mPitch;
    }

    public float getYaw(){
        return mYaw;
    }

    public float getRoll(){
        return mRoll;
    }

    public double getX(){
        return mEcefX;
    }

    public double getY(){
        return mEcefY;
    }

    public double getZ(){
        return mEcefZ;
    }

    public double getAccuracy(){ return mAccuracy; }

    public float getBestPaceMinKm() {
        return bestPaceMinKm;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public int getHeartRateGain() {
        return heartRateGain;
    }

    public int getAvgCadence() {
        return avgCadence;
    }

    public int getMaxCadence() {
        return maxCadence;
    }

    public int getElevationGain() {
        return elevationGain;
    }

    public int getMinAltitude() {
        return minAltitude;
    }

    public int getMaxAltitude() {
        return maxAltitude;
    }

    /**
     * Net distance, with the distance covered while the chronometer was inactive removed.
     */
    public float getDistanceKm() {
        return distanceKm - distanceIdleKm;
    }

    public float getAvgStrideLength() {
        return avgStrideLength;
    }

    /**
     * Net seconds, with the time counted while the chronometer was inactive removed.
     */
    public int getDurationSeconds(){ return durationSeconds-durationIdleSeconds; }

    /**
     * Calling this accrues calories up to now as a side effect, then returns the total truncated
     * to whole kcal.
     */
    public int getBurnedCalories(double weightKg){
        computeCaloriesBurned(weightKg);
        return (int) burnedCalories;
    }

    public int getAvgHeartRate() {
        return avgHeartRate;
    }

    public String getFatBurningZone() {
        return fatBurningZone;
    }

    public String getAerobicZone() {
        return aerobicZone;
    }

    public String getAnaerobicZone() {
        return anaerobicZone;
    }

    public void setSpeedSetPoint(float speedSetPoint) {
        mSpeedSetPoint = speedSetPoint;
    }

    public void setPaceSetPoint(float paceSetPoint) {
        mPaceSetPoint = paceSetPoint;
    }

    public void setPulseSetPoint(float pulseSetPoint) {
        mPulseSetPoint = pulseSetPoint;
    }

    public float getSpeedSetPoint() {
        return mSpeedSetPoint;
    }

    public float getPaceSetPoint() {
        return mPaceSetPoint;
    }

    public float getPulseSetPoint() {
        return mPulseSetPoint;
    }

    /**
     * Duration is reported in minutes of net time. Date is today's date from Clock, while Time is
     * the time of day of startTime. Calories is the stored total, not recomputed here. If a put
     * fails, the exception is logged and the object filled so far is returned.
     */
    public JSONObject getJSONObject(){
        JSONObject jsCTPD = new JSONObject();

        try {
            // Class.toString gives "class " followed by the fully qualified name.
            jsCTPD.put("Name", TrainingPerformanceData.class.toString());
            jsCTPD.put("Type", "unknown");
            jsCTPD.put("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date(Clock.now())));
            jsCTPD.put("Time", sdfTime.format(this.startTime));
            jsCTPD.put("Duration", this.getDurationSeconds()/60f);
            jsCTPD.put("Distance", this.getDistanceKm());
            jsCTPD.put("Calories", this.burnedCalories);
            jsCTPD.put("AvgHR", avgHeartRate);
            jsCTPD.put("MaxHR", maxHeartRate);
            jsCTPD.put("GainHR", heartRateGain);
            jsCTPD.put("AvgCadence", avgCadence);
            jsCTPD.put("MaxCadence", maxCadence);
            jsCTPD.put("ElevationGain", elevationGain);
            jsCTPD.put("MinAltitude", minAltitude);
            jsCTPD.put("MaxAltitude", maxAltitude);
            jsCTPD.put("AvgVelocity", avgVelocityKmH);
            jsCTPD.put("MaxVelocity", maxVelocityKmH);
            jsCTPD.put("AvgPace", avgPaceMinKm);
            jsCTPD.put("BestPace", bestPaceMinKm);
            jsCTPD.put("AvgStrideLength", avgStrideLength);
            jsCTPD.put("HRMonitorActive", HRMonitorActive);
        } catch (JSONException jsex){
            Log.w(TAG , "Error creating training performance JSONObject! ", jsex);
        }

        return jsCTPD;
    }
}
