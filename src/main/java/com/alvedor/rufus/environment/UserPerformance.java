/*
 * Holds aggregated workout figures (a workout count, totals and averages) and converts them to and
 * from a flat JSON object whose keys come from JsonKeys. The JSON constructor and getJSON use the
 * same ten keys, so an object written by getJSON can be read back by the constructor as long as
 * every value passes JSONObject's checks.
 */
package com.alvedor.rufus.environment;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPerformance {

    /**
     * Shared by the constructor and getJSON, so renaming a key changes the read and written format
     * together, and JSON stored under the old name will no longer load.
     */
    public static final class JsonKeys {
        public static final String NUM_WORKOUTS = "nWorkouts";
        public static final String DURATION = "duration";
        public static final String DISTANCE = "distance";
        public static final String CALORIES_BURNED = "caloriesBurned";
        public static final String AVG_EXERTED_POWER = "avgExertedPower";
        public static final String AVG_PACE = "avgPace";
        public static final String AVG_SPEED = "avgSpeed";
        public static final String AVG_HEART_RATE = "avgHeartRate";
        public static final String HEARTBEATS_PER_KM = "heartbeatsPerKm";
        public static final String FITNESS_LEVEL = "fitnessLevel";
    }

    private int numWorkouts;
    private double duration;
    private double distance;
    private double caloriesBurned;
    private double avgExertedPower;
    private double avgPace;
    private double avgSpeed;
    private double avgHeartRate;
    private double heartbeatsPerKm;
    private String fitnessLevel;

    /**
     * Zeroes the numbers and sets an empty fitness level, so getJSON does not meet a null string;
     * duration is not set explicitly and keeps its primitive default of 0.0.
     */
    public static UserPerformance createWithDefaults() {
        UserPerformance userPerformance = new UserPerformance();
        userPerformance.setNumWorkouts(0);
        userPerformance.setDistance(0.0);
        userPerformance.setCaloriesBurned(0.0);
        userPerformance.setAvgExertedPower(0.0);
        userPerformance.setAvgPace(0.0);
        userPerformance.setAvgSpeed(0.0);
        userPerformance.setAvgHeartRate(0.0);
        userPerformance.setHeartbeatsPerKm(0.0);
        userPerformance.setFitnessLevel("");
        return userPerformance;
    }

    /**
     * Leaves every number at 0 and fitnessLevel null.
     */
    public UserPerformance() {
        // Nothing to do here
    }

    /**
     * Every key is required: each get call throws JSONException when its key is missing or its
     * value cannot be coerced to the requested type, so a partial object fails construction.
     * getInt on a fractional number truncates, so 3.9 becomes 3.
     */
    public UserPerformance(JSONObject json) throws JSONException {
        this.numWorkouts = json.getInt(UserPerformance.JsonKeys.NUM_WORKOUTS);
        this.duration = json.getDouble(UserPerformance.JsonKeys.DURATION);
        this.distance = json.getDouble(UserPerformance.JsonKeys.DISTANCE);
        this.caloriesBurned = json.getDouble(UserPerformance.JsonKeys.CALORIES_BURNED);
        this.avgExertedPower = json.getDouble(UserPerformance.JsonKeys.AVG_EXERTED_POWER);
        this.avgPace = json.getDouble(UserPerformance.JsonKeys.AVG_PACE);
        this.avgSpeed = json.getDouble(UserPerformance.JsonKeys.AVG_SPEED);
        this.avgHeartRate = json.getDouble(UserPerformance.JsonKeys.AVG_HEART_RATE);
        this.heartbeatsPerKm = json.getDouble(UserPerformance.JsonKeys.HEARTBEATS_PER_KM);
        this.fitnessLevel = json.getString(UserPerformance.JsonKeys.FITNESS_LEVEL);

    }

    /**
     * put with a double throws JSONException for NaN or infinite values, and putting a null
     * fitnessLevel drops that key, so the constructor would reject such output.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(UserPerformance.JsonKeys.NUM_WORKOUTS, this.numWorkouts);
        json.put(UserPerformance.JsonKeys.DURATION, this.duration);
        json.put(UserPerformance.JsonKeys.DISTANCE, this.distance);
        json.put(UserPerformance.JsonKeys.CALORIES_BURNED, this.caloriesBurned);
        json.put(UserPerformance.JsonKeys.AVG_EXERTED_POWER, this.avgExertedPower);
        json.put(UserPerformance.JsonKeys.AVG_PACE, this.avgPace);
        json.put(UserPerformance.JsonKeys.AVG_SPEED, this.avgSpeed);
        json.put(UserPerformance.JsonKeys.AVG_HEART_RATE, this.avgHeartRate);
        json.put(UserPerformance.JsonKeys.HEARTBEATS_PER_KM, this.heartbeatsPerKm);
        json.put(UserPerformance.JsonKeys.FITNESS_LEVEL, this.fitnessLevel);
        return json;
    }

    public int getNumWorkouts() {
        return numWorkouts;
    }

    public void setNumWorkouts(int numWorkouts) {
        this.numWorkouts = numWorkouts;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Pairs with setDistance and the "distance" JSON key; the stored value is returned as is, with
     * no unit conversion.
     */
    public double getDistanceInKm() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getCaloriesBurned() {
        return caloriesBurned;
    }

    public void setCaloriesBurned(double caloriesBurned) {
        this.caloriesBurned = caloriesBurned;
    }

    public double getAvgExertedPower() {
        return avgExertedPower;
    }

    public void setAvgExertedPower(double avgExertedPower) {
        this.avgExertedPower = avgExertedPower;
    }

    public double getAvgPace() {
        return avgPace;
    }

    public void setAvgPace(double avgPace) {
        this.avgPace = avgPace;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public double getAvgHeartRate() {
        return avgHeartRate;
    }

    public void setAvgHeartRate(double avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public double getHeartbeatsPerKm() {
        return heartbeatsPerKm;
    }

    public void setHeartbeatsPerKm(double heartbeatsPerKm) {
        this.heartbeatsPerKm = heartbeatsPerKm;
    }

    public String getFitnessLevel() {
        return fitnessLevel;
    }

    public void setFitnessLevel(String fitnessLevel) {
        this.fitnessLevel = fitnessLevel;
    }
}
