/*
 * Carries one recorded run between the JSON activity format and public Java fields. The JSON
 * constructor fills each field through opt* lookups with defaults, so an absent key produces zero,
 * an empty string or a fixed default instead of an exception. The no-arg constructor leaves the
 * fields for direct assignment. getJSON emits the same keys plus plan and unit. Several keys are
 * renamed on the way, such as activityId for id, elevationGain for positiveAltitude and
 * consummedEnergy for caloriesBurned.
 */
package com.alvedor.rufus.server.jsonutilobject;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingRun {
    public int id;
    public int userid;
    public int plan;
    public int unit;
    public String timeStart;
    public String timeEnd;
    public double effectiveDuration;
    public double distance;
    public String folder;
    public int numFiles;
    public int complete;
    public int deleted;
    public int positiveAltitude = 0;
    public double pace = 0.0;
    public double avgVelocity = 0.0;
    public double maxVelocity = 0.0;
    public int hr = 0;
    public int maxHR = 0;
    public int caloriesBurned = 0;
    public int hrMonitorActive = 0;
    public double hrPerKm = 0.0;
    public String controlMode = "";
    public double bestPace = 0.0;
    public String serialNumber = "undefined";

    /**
     * Reference fields without initializers (timeStart, timeEnd, folder) stay null here. Putting a
     * null value into a JSONObject removes that key, so getJSON then leaves them out instead of
     * writing them.
     */
    public TrainingRun() {}

    public TrainingRun(JSONObject jtr) throws JSONException {
        this.id = jtr.optInt("activityId", 0);
        this.userid = jtr.optInt("userId", 0);
        // plan and unit are not read from JSON even though getJSON writes them, so a round trip
        // through JSON resets both to 0.
        this.plan = 0;
        this.unit = 0;
        this.timeStart = jtr.optString("timeStart", "");
        this.timeEnd = jtr.optString("timeEnd", "");
        this.effectiveDuration = jtr.optDouble("duration", 0);
        this.distance = jtr.optDouble("distance", 0);
        this.folder = jtr.optString("folder", "");
        this.numFiles = jtr.optInt("numberOfFiles", 0);
        this.complete = jtr.optInt("complete", 0);
        this.deleted = jtr.optInt("deleted", 0);
        this.positiveAltitude = jtr.optInt("elevationGain", 0);
        this.pace = jtr.optDouble("avgPace", 0.0);
        this.avgVelocity = jtr.optDouble("avgSpeed", 0.0);
        this.maxVelocity = jtr.optDouble("maxSpeed", 0.0);
        this.hr = jtr.optInt("avgHeartRate", 0);
        this.maxHR = jtr.optInt("maxHeartRate", 0);
        this.caloriesBurned = jtr.optInt("consummedEnergy", 0);
        this.hrMonitorActive = jtr.optInt("hrMonitorActive", 0);
        this.hrPerKm = jtr.optDouble("heartbeatsPerKm", 0.0);
        this.bestPace = jtr.optDouble("bestPace", 0.0);
        // A missing controlMode key becomes "velocityControl" here. Only the no-arg constructor
        // keeps the empty-string initializer.
        this.controlMode = jtr.optString("controlMode", "velocityControl");
        this.serialNumber = jtr.optString("serialNumber", "undefined");
    }
    public JSONObject getJSON() {
        JSONObject jtr = new JSONObject();
        try {
            jtr.put("activityId", id);
            jtr.put("userId", userid);
            jtr.put("plan", plan);
            jtr.put("unit", unit);
            jtr.put("timeStart", timeStart);
            jtr.put("timeEnd", timeEnd);
            // A NaN or infinite value in any double field makes put throw. The catch then discards
            // the error, and the object is returned with only the keys written before that point.
            jtr.put("duration", effectiveDuration);
            jtr.put("distance", distance);
            jtr.put("folder", folder);
            jtr.put("numberOfFiles", numFiles);
            jtr.put("complete", complete);
            jtr.put("deleted", deleted);
            jtr.put("elevationGain", positiveAltitude);
            jtr.put("avgPace", pace);
            jtr.put("avgSpeed", avgVelocity);
            jtr.put("maxSpeed", maxVelocity);
            jtr.put("avgHeartRate", hr);
            jtr.put("maxHeartRate", maxHR);
            jtr.put("consummedEnergy", caloriesBurned);
            jtr.put("hrMonitorActive", hrMonitorActive);
            jtr.put("heartbeatsPerKm", hrPerKm);
            jtr.put("controlMode", controlMode);
            jtr.put("bestPace", bestPace);
            jtr.put("serialNumber", serialNumber);
        } catch (JSONException e) {

        }
        return jtr;
    }
}
